/*
 * Checks ProtocolParser's framing on packets built by dataPacket. A packet is a four-byte header
 * (start byte 0xFE, version byte, two-byte payload length), then the payload encrypted in 16-byte
 * blocks, then one byte holding the sum of everything before it. KEY, IV, dataPacket(BlockCipher,
 * ...) and bytes are static so that ObjectRequestsTest can build incoming data the same way.
 */
package com.dralelix.sdk.core;

import static com.dralelix.sdk.core.ObjectRequestsTest.toList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.dralelix.sdk.utils.ByteUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ProtocolParserTest extends SdkTestCase {

    /**
     * A 32-byte key and a 16-byte IV taken from ASCII text, shared with ObjectRequestsTest.
     */
    static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    static final byte[] IV = "fedcba9876543210".getBytes();

    private final ProtocolParser parser = new ProtocolParser();
    private final AesCipher cipher = new AesCipher(KEY, IV);

    /** A unit's data packet: packlets padded to whole blocks (a full block more when aligned). */
    private Vector<Byte> dataPacket(int... values) {
        return dataPacket(cipher, values);
    }

    static Vector<Byte> dataPacket(BlockCipher cipher, int... values) {
        byte[] packlets = bytes(values);
        // Pads to the next multiple of 16 and adds a whole block when already aligned: 4 packlet
        // bytes become 16, and 16 become 32. The header's length byte holds the count before
        // padding.
        byte[] clear = Arrays.copyOf(packlets, packlets.length + 16 - packlets.length % 16);
        Vector<Byte> packet = new Vector<>(toList(new byte[] {(byte) 0xFE, 0x54, 0, (byte) packlets.length}));
        packet.addAll(cipher.encrypt(toList(clear)));
        // The byte sum wraps modulo 256, matching the one-byte checksum field.
        byte sum = 0;
        for (byte b : packet)
            sum += b;
        packet.add(sum);
        return packet;
    }

    private static Vector<Byte> vector(int... values) {
        return new Vector<>(toList(bytes(values)));
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void extractPacketDropsNoiseBeforeTheStartAndTheControlByte() {
        // Noise before 0xFE is dropped and the 0x21 after it removed, turning {0, 0x12, 0xFE,
        // 0x21, 0x54, 0, 1} into {0xFE, 0x54, 0, 1}. Without a 0xFE the result is empty; an empty
        // input gives null.
        assertEquals(toList(new byte[] {(byte) 0xFE, 0x54, 0, 1}), ProtocolParser.extractPacket(toList(new byte[] {0, 0x12, (byte) 0xFE, 0x21, 0x54, 0, 1})));
        assertEquals(toList(new byte[] {}), ProtocolParser.extractPacket(toList(new byte[] {0, 1, 2})));
        assertNull(ProtocolParser.extractPacket(toList(new byte[] {})));
    }

    @Test
    public void packetCompletenessNeedsStartVersionAndTheWholeLength() {
        Vector<Byte> packet = dataPacket(0, 1, 1, 7);
        // Four payload bytes pad to one block, giving 4 + 16 + 1 = 21.
        assertEquals(4 + 16 + 1, parser.getPacketLength(packet, cipher));
        assertTrue(parser.isPacketComplete(packet, cipher));
        // A header that announces four bytes but carries none is incomplete, and so are 20 of 21
        // bytes.
        assertFalse(parser.isPacketComplete(vector(0xFE, 0x54, 0, 4), cipher));
        assertFalse(parser.isPacketComplete(new Vector<>(packet.subList(0, 20)), cipher));

        Vector<Byte> wrongStart = new Vector<>(packet);
        wrongStart.set(0, (byte) 0xFD);
        assertFalse(parser.isPacketComplete(wrongStart, cipher));
        Vector<Byte> wrongVersion = new Vector<>(packet);
        wrongVersion.set(1, (byte) 0x64);
        assertFalse(parser.isPacketComplete(wrongVersion, cipher));

        // Bytes of a following packet after a whole one do not make it incomplete.
        Vector<Byte> oneAndAHalf = new Vector<>(packet);
        oneAndAHalf.addAll(packet.subList(0, 10));
        assertTrue(parser.isPacketComplete(oneAndAHalf, cipher));

        Vector<Byte> aligned = dataPacket(new int[16]);
        assertEquals(4 + 32 + 1, parser.getPacketLength(aligned, cipher));
    }

    @Test
    public void checksumIsTheByteSumOfHeaderAndPayload() {
        Vector<Byte> packet = dataPacket(0, 1, 1, 7);
        assertTrue(parser.isChecksumValid(packet));
        // Changing one payload byte breaks the sum, and a two-byte input is too short to carry
        // one.
        packet.set(5, (byte) (packet.get(5) + 1));
        assertFalse(parser.isChecksumValid(packet));
        assertFalse(parser.isChecksumValid(vector(0xFE, 0x54)));
    }

    @Test
    public void payloadSplitsIntoPackletsByIdentifier() {
        // Packlets are a two-byte identifier, a length byte and data: (0x0001, 2, AA BB) and
        // (0x0102 = 258, 1, CC). A packlet announcing 5 bytes with only one present gives null.
        SparseArray<Vector<Byte>> packlets = parser.parsePayload(dataPacket(0, 1, 2, 0xAA, 0xBB, 1, 2, 1, 0xCC), cipher);
        assertEquals(2, packlets.size());
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, ByteUtils.getPrimitiveArray(packlets.get(1)));
        assertArrayEquals(new byte[] {(byte) 0xCC}, ByteUtils.getPrimitiveArray(packlets.get(258)));

        assertNull(parser.parsePayload(dataPacket(0, 1, 5, 1), cipher));
        Vector<Byte> clear = vector(0xFE, 0x51, 0, 4, 0, 9, 1, 0x33, 0);
        // With NullCrypter the payload is read in clear; the trailing 0 is that packet's checksum
        // byte.
        assertEquals(List.of((byte) 0x33), parser.parsePayload(clear, new NullCrypter()).get(9));
    }

    @Test
    public void writePacketsCarryIdentifierLengthAndDataEncrypted() {
        // Identifier 0x0203 with data 9, 8 gives header 0xFE 0x55 and length 5: 2 identifier
        // bytes, 1 length byte and 2 data bytes, encrypted into one block.
        Vector<Byte> packet = parser.buildSinglePacket((short) 0x0203, toList(new byte[] {9, 8}), cipher);
        assertEquals(toList(new byte[] {(byte) 0xFE, 0x55, 0, 5}), packet.subList(0, 4));
        assertEquals(4 + 16 + 1, packet.size());
        Vector<Byte> clear = cipher.decrypt(packet.subList(4, 20));
        assertEquals(toList(new byte[] {2, 3, 2, 9, 8}), clear.subList(0, 5));
        assertTrue(parser.isChecksumValid(packet));
    }
}
