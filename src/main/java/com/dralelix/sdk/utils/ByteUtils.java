/*
 * Static helpers for bit reversal, boxed-to-primitive conversion, stream reading, and trimming or
 * padding byte collections. Trimming edits the given collection in place, while padding builds a
 * new Vector.
 */
package com.dralelix.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

public class ByteUtils {

    public static long reverseBits(long value, int finalSize) {
        long inputNumber = value;
        long outputNumber = 0;
        for (int i = 0; i < finalSize; i++) {
            // Bit i of the input moves to position finalSize-1-i, and bits at or above finalSize
            // are dropped. For example, value 6 (110) with finalSize 3 gives 3 (011), and with
            // finalSize 4 gives 6 (0110).
            outputNumber = outputNumber | (((inputNumber & (1L << i)) >>> i) << (finalSize - 1 - i));
        }
        return outputNumber;
    }

    public static long reverseBits(long value) {
        // The width is the position of the highest set bit plus one, so 6 uses floor(log2 6)+1 = 3
        // bits.
        return reverseBits(value, (int)Math.floor(Math.log(value)/Math.log(2))+1);
    }

    public static long reverseBits(double value, int finalSize) {
        // The cast truncates toward zero, so 6.9 is reversed as 6; formula values such as in are
        // doubles.
        return reverseBits((long) value, finalSize);
    }

    public static long reverseBits(double value) {
        return reverseBits((long) value);
    }

    /*
     * getPrimitiveArray
     * This method converts a list of Bytes into an array of bytes.
     */

    public static byte[] getPrimitiveArray(Collection<? extends Byte> bytes){
        // A null element makes toPrimitive throw NullPointerException.
        return ArrayUtils.toPrimitive(bytes.toArray(new Byte[bytes.size()]));
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            content.write(chunk, 0, n);
        }
        return content.toByteArray();
    }

    public static Collection<? extends Byte> getLastBytes(Collection<? extends Byte> bytes, int size){
        // With 5 bytes and size 2, three are removed from the front, leaving the last two. A
        // collection holding size or fewer elements is left unchanged and null is returned.
        if(bytes.size()<=size) return null;
        int numberOfBytesToDelete = bytes.size()-size;
        Iterator<? extends Byte> iterator = bytes.iterator();
        for (int i=0;i<numberOfBytesToDelete && iterator.hasNext();i++) {
            iterator.next();
            iterator.remove();
        }
        return bytes;
    }
    public static Collection<? extends Byte> getFirstBytes(Collection<? extends Byte> bytes, int size){
        if(bytes.size()<=size) return null;
        int numberOfBytesToDelete = bytes.size()-size;
        Iterator<? extends Byte> iterator = bytes.iterator();
        // Skip the bytes to keep, then drop the remaining ones
        for (int i=0;i<size;i++) iterator.next();
        // With 5 bytes and size 2, the first two are kept and the next three are removed.
        for (int i=0;i<numberOfBytesToDelete && iterator.hasNext();i++) {
            iterator.next();
            iterator.remove();
        }
        return bytes;
    }
    public static Collection<? extends Byte> fillToSize(Collection<? extends Byte> bytes, int sizeRequired, Byte bytesAdded, boolean add_starting_bytes){
        if(bytes.size()>=sizeRequired) return null;
        // For example, [1,2] padded to size 4 with 0 and add_starting_bytes true gives [0,0,1,2],
        // and the input stays unchanged.
        int total_added_bytes = sizeRequired - bytes.size();
        Vector<Byte> finalBytes = new Vector<Byte>(sizeRequired);
        if(!add_starting_bytes) {
            finalBytes.addAll(bytes);
            for (int i=0;i<total_added_bytes;i++) finalBytes.add(bytesAdded);
        } else {
            for (int i=0;i<total_added_bytes;i++) finalBytes.add(bytesAdded);
            finalBytes.addAll(bytes);
        }
        return finalBytes;
    }
}
