/*
 * Connects DQUnit objects to BLE peripherals through a bound BluetoothLEService, reacting to the
 * service's GATT broadcasts and running a 128-byte handshake before a unit is reported connected.
 * connect() binds the service, or reuses it, and stores the device and pending unit;
 * onServiceConnected registers gattReceiver and starts the GATT connection. Service discovery
 * enables notifications on the input characteristic and records the output characteristic.
 * Incoming bytes are buffered until 128 arrive, HandshakeCodec decrypts and checks them and builds
 * a reply, and once the reply is queued the pending unit becomes connectedUnit with an AesCipher.
 * Later notifications go straight to the listener, and outgoing data is split into zero-padded
 * 16-byte packets queued on the service.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.dralelix.sdk.utils.DQLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) class BluetoothLEHardwareModule extends HardwareModule {

    /**
     * Static, so the bound state is shared by all instances of this module, while leService is
     * held per instance; only serviceConnection sets and clears it.
     */
    private static boolean serviceBound = false;
    private BluetoothLEService leService = null;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Unit whose GATT connection or handshake is in progress; it moves to connectedUnit only after
     * the handshake reply is queued.
     */
    private DQUnit pendingUnit = null;
    private DQUnit connectedUnit = null;
    /**
     * Output characteristic found during service discovery; writePackets returns false while it is
     * still null.
     */
    private BluetoothGattCharacteristic outCharacteristic = null;
    /**
     * Gates onDataReceived: false routes notifications into the handshake buffer, true forwards
     * them to the listener. Reset on GATT disconnect.
     */
    private boolean handshakeDone = false;
    /**
     * Accumulates handshake bytes across notifications until at least 128 are held; replaced with
     * a fresh vector after a reply is produced and on disconnect.
     */
    Vector<Byte> receiveBuffer = new Vector<>(128);

    /**
     * Reports BLE support from the package manager's FEATURE_BLUETOOTH_LE flag; if the app context
     * is unavailable the exception is printed and false is returned.
     */
    @Override
    boolean isSupported() {

        try {

            return AppContext.MAIN_INSTANCE.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        } catch (DQNullContextException e) {

            e.printStackTrace();
        }

        return false;

    }

    @Override
    boolean connect(DQUnit unit) {

        // Refuses a unit that is already pending or connected, so a repeated call does not start a
        // second connection for it.
        if(this.pendingUnit == unit || this.connectedUnit == unit) return false;

        DQLog.i("BluetoothLEHardwareModule","connect");

        // Only the first hardware id that is a BluetoothLEDevice wrapping a BluetoothDevice is
        // used, and the method returns from inside the loop for it; with no such id the result is
        // false.
        for (HardwareId hardwareId : unit.hardwareIds){

            if(hardwareId instanceof BluetoothLEDevice){

                if(hardwareId.getValue() instanceof BluetoothDevice){

                    if (!serviceBound) {

                        Context context;

                        try {

                            context = AppContext.MAIN_INSTANCE.getContext();

                        } catch (DQNullContextException e) {

                            e.printStackTrace();

                            this.listener.onError(this, unit, new DQError(DQError.E_GENERIC, "Context error"));

                            return false;
                        }

                        // Binding is asynchronous: true here only means the bind was accepted, and
                        // the GATT connection starts later in onServiceConnected, which reads the
                        // bluetoothDevice stored below.
                        if (context.bindService(new Intent(context, BluetoothLEService.class), serviceConnection, BluetoothLEService.BIND_AUTO_CREATE)) {

                            bluetoothDevice = ((BluetoothDevice)hardwareId.getValue());

                            this.pendingUnit = unit;

                            return true;
                        }

                        else{

                            DQLog.e("BluetoothLEHardwareModule","Unable to start BLE service");
                            this.listener.onError(this, unit, new DQError(DQError.E_GENERIC, "Unable to start BLE service"));

                            return false;

                        }
                    }
                    else{

                        // With the service already bound, the GATT connection starts at once and
                        // its result is returned.
                        bluetoothDevice = ((BluetoothDevice)hardwareId.getValue());

                        this.pendingUnit = unit;

                        return leService.connect(bluetoothDevice);

                    }
                }
            }
        }

        return false;
    }

    @Override
    boolean disconnect(DQUnit unit) {

        // The unit argument is not consulted; the service's connection is closed and state cleanup
        // waits for the ACTION_GATT_DISCONNECTED broadcast handled in onGattDisconnected.
        if(serviceBound){

            leService.disconnect();

            return true;
        }

        else return false;

    }

    @Override
    boolean send(DQUnit unit, byte[] message) {

        // Sends the bytes as given, since writePackets only splits and pads them; the unit
        // argument is not used.
        return this.writePackets(message);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            serviceBound = true;

            leService = ((BluetoothLEService.LocalBinder) binder).getService();

            // The receiver is registered before leService.connect so the connection and discovery
            // broadcasts reach gattReceiver. If the context is unavailable the method returns
            // without connecting and pendingUnit stays set.
            try {
                AppContext.MAIN_INSTANCE.getContext().registerReceiver(gattReceiver, createGattFilter());
            } catch (DQNullContextException e) {
                e.printStackTrace();
                return;
            }

            leService.connect(bluetoothDevice);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Reverses onServiceConnected: unregisters the receiver, then clears the bound flag
            // and the service reference.
            try {
                AppContext.MAIN_INSTANCE.getContext().unregisterReceiver(gattReceiver);
            } catch (DQNullContextException e) {
                e.printStackTrace();
            }
            serviceBound = false;
            leService = null;
        }
    };

    /**
     * Builds a filter for exactly the four actions that gattReceiver dispatches on.
     */
    private static IntentFilter createGattFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLEService.ACTION_DATA_AVAILABLE);

        return intentFilter;
    }

    /**
     * Only logs; a unit is reported connected after the handshake in onDataReceived, not when GATT
     * connects.
     */
    private void onGattConnected() {

        DQLog.d("BluetoothLEHardwareModule","gattConnected");

    }

    private void onGattDisconnected() {

        DQLog.d("BluetoothLEHardwareModule","gattDisconnected");

        // Clears handshake state so the next connection starts a fresh 128-byte handshake; the
        // listener then gets connectedUnit, which is null if the link dropped before the handshake
        // finished.
        handshakeDone = false;

        receiveBuffer = new Vector<>(128);

        this.listener.onDisconnected(this,connectedUnit);

        connectedUnit = null;

        pendingUnit = null;

    }

    private void onServicesDiscovered(List<BluetoothGattService> services) {

        DQLog.d("BluetoothLEHardwareModule","gattServicesDiscovered");

        for (BluetoothGattService gattService : services) {

            DQLog.d("BluetoothLEHardwareModule","Service UUID: " + gattService.getUuid().toString());

            // Service and characteristic UUIDs are compared as strings, ignoring case.
            if (gattService.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_SERVICE)) {

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    DQLog.d("BluetoothLEHardwareModule","Characteristic UUID: " + gattCharacteristic.getUuid().toString());

                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_IN_CHAR)) {

                        // Notifications on the input characteristic deliver the
                        // ACTION_DATA_AVAILABLE broadcasts that carry the handshake bytes; a
                        // failure is reported and the loop continues.
                        if (!leService.setCharacteristicNotification(gattCharacteristic, true)) {

                            this.listener.onError(this, connectedUnit, new DQError(DQError.E_GENERIC, "Unable to start notification"));

                        }
                    }

                    if(gattCharacteristic.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_OUT_CHAR)){

                        outCharacteristic = gattCharacteristic;

                    }
                }
            }
        }
    }

    private void onDataReceived(byte[] message) {

        DQLog.d("BluetoothLEHardwareModule","gattDataReceived");

        // Before the handshake, each notification is appended to receiveBuffer instead of being
        // passed to the listener.
        if(!handshakeDone) {

            for(byte element : message){

                receiveBuffer.add(element);

            }

            // the handshake is processed once 128 bytes have been collected
            if(receiveBuffer.size() >= 128) {

                // The whole buffer is copied, even past 128 bytes, but unpackHandshake reads only
                // the first 128. For example, 20-byte notifications reach 140 bytes after seven,
                // and bytes 0 to 127 are parsed.
                Object[] element = receiveBuffer.toArray();

                byte[] handshakePacket = new byte[receiveBuffer.size()];

                for(int i = 0; i < receiveBuffer.size(); i++){

                    handshakePacket[i] = (byte)element[i];

                }

                // The result holds the 64-byte reply at index 0 and the two AesCipher arguments at
                // indexes 1 and 2, or is null when decryption or the marker checks fail.
                Vector<byte[]> cipherInfo = HandshakeCodec.unpackHandshake(handshakePacket);

                byte[] reply = cipherInfo != null ? cipherInfo.elementAt(0) : null;

                // Only a produced reply resets the buffer; when the result is null the collected
                // bytes remain in receiveBuffer.
                if (reply != null) {

                    receiveBuffer = new Vector<>(128);

                    // If the reply cannot be queued, the pending unit is marked not connected and
                    // dropped, and handshakeDone stays false.
                    if (!this.writePackets(reply)) {

                        this.listener.onError(this, pendingUnit, new DQError(DQError.E_GENERIC, "Connection Failed"));

                        pendingUnit.connected = false;

                        pendingUnit = null;

                        return;

                    }

                    // handshakeDone is set and pendingUnit promoted before the cipher is attached
                    // and onConnected fires, so the listener receives a unit whose cipher is
                    // already in place.
                    handshakeDone = true;

                    connectedUnit = pendingUnit;

                    pendingUnit = null;

                    // Index 1 is a 32-byte interleave of the timestamp block and mix_block_1, and
                    // index 2 is the 16-byte mix_block_3, as built by parseHandshake.
                    connectedUnit.cipher = new AesCipher(cipherInfo.elementAt(1),cipherInfo.elementAt(2));

                    this.listener.onConnected(this, connectedUnit);
                }
            }
        }

        else{

            // After the handshake every notification is forwarded unchanged to the listener for
            // connectedUnit.
            this.listener.onDataReceived(this, connectedUnit, message);

        }
    }

    /**
     * Offers each 16-byte packet to leService.writeQueue as a one-entry map from outCharacteristic
     * to its bytes, then posts writeRunnable once to drain the queue. Returns false for null
     * input, a missing output characteristic, no service or a refused offer.
     */
    boolean writePackets(byte[] message){

        if(message != null) {

            int packetCount = 0;
            int cipherChunkLast = 0;
            int cipherChunkLenght = 16;

            // Example: 37 bytes give 2 full packets with 5 left over, so packetCount becomes 3 and
            // the last packet holds 5 bytes. 32 bytes give 2 packets with the last one full. An
            // empty array gives 0 packets, so nothing is queued, yet the runnable is still posted
            // and true returned.
            packetCount = message.length / 16;

            cipherChunkLast = message.length % 16;

            if (cipherChunkLast != 0) {

                packetCount = packetCount + 1;

            } else {

                cipherChunkLast = cipherChunkLenght;

            }

            // divide data into 16-bytes packets


            for (int i = 0; i < packetCount; i++) {

                if (i == (packetCount - 1)) {

                    cipherChunkLenght = cipherChunkLast;

                }

                // Packet i covers message bytes from i*16 up to i*16 plus the chunk length, which
                // is 16 except for the last packet.
                byte[] encPacket = Arrays.copyOfRange(message, (i * 16), ((i * 16) + cipherChunkLenght));

                BluetoothGattCharacteristic gattCharacteristic;

                if(outCharacteristic == null) {

                    return false;

                }

                gattCharacteristic = outCharacteristic;

                // zero-pad the packet to a full 16-byte block
                encPacket = AesCodec.padToBlockSize(encPacket,(byte) 0,16);

                // A new map per packet keeps each queue entry to one characteristic and one
                // 16-byte value.
                HashMap<BluetoothGattCharacteristic, byte[]> queue = new HashMap<BluetoothGattCharacteristic, byte[]>();

                queue.put(gattCharacteristic, encPacket);

                if (leService != null) {

                    // A refused offer returns false at once; packets already offered stay queued
                    // and the runnable is not posted.
                    if (!leService.writeQueue.offer(queue))
                        return false;
                }

                else return false;


            }

            // Posted once, after all packets are queued, on the service's handler.
            leService.handler.post(leService.writeRunnable);

            return true;
        }
        else return false;
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothLEService.ACTION_GATT_CONNECTED.equals(action)) {
                onGattConnected();
            } else if (BluetoothLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                onGattDisconnected();
            } else if (BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Reads the discovered services from leService, so this branch relies on the
                // service still being bound.
                onServicesDiscovered(leService.getSupportedGattServices());
            } else if (BluetoothLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Incoming notification bytes arrive in the EXTRA_DATA extra.
                byte[] message = intent.getByteArrayExtra(BluetoothLEService.EXTRA_DATA);

                onDataReceived(message);
            }
        }
    };

    /**
     * Decrypts and checks the 128-byte handshake and builds the reply and the cipher values from
     * its fields.
     */
    static class HandshakeCodec {

        /**
         * Compared with the 32 key bytes decoded as a string; the handshake is accepted only when
         * they match.
         */
        private static String magic = "AU_!_CU_NI_CURRISPUNNI_PPI_TTIA?";

        /**
         * Scatters the four decrypted 32-byte parts into fields, using each of the 128 bytes once.
         * Part1 gives key bytes 0 to 15 and the first halves of mix_block_1 and mix_block_2. Part2
         * gives uuid_ext_1, key bytes 16 to 31 and the first half of mix_block_3. Part3 gives the
         * second half of mix_block_1, the first half of the IV, uuid_int_1 and the second half of
         * mix_block_2. Part4 gives the second half of the IV, uuid_ext_2, uuid_int_2 and the
         * second half of mix_block_3.
         */
        private static Vector<byte[]> parseHandshake(byte[] part1, byte[] part2, byte[] part3, byte[] part4){

            byte[] key = new byte[32];

            // 8-byte identifiers

            byte[] uuid_int_1 = new byte[8];
            byte[] uuid_ext_1 = new byte[8];
            byte[] uuid_int_2 = new byte[8];
            byte[] uuid_ext_2 = new byte[8];

            // 16-byte blocks

            byte[] key_block_1 = new byte[16];
            byte[] key_block_2 = new byte[16];
            byte[] mix_block_1 = new byte[16];
            byte[] mix_block_2 = new byte[16];
            byte[] mix_block_3 = new byte[16];
            byte[] iv_block_encrypt = new byte[16];

            System.arraycopy(part1, 0, key_block_1, 0, 16);
            System.arraycopy(part2, 8, key_block_2, 0, 16);

            // join the two parts to get the real key

            System.arraycopy(key_block_1, 0, key, 0, 16);
            System.arraycopy(key_block_2, 0, key, 16, 16);

            System.arraycopy(part1, 16, mix_block_1, 0, 8);
            System.arraycopy(part3, 0, mix_block_1, 8, 8);

            System.arraycopy(part1, 24, mix_block_2, 0, 8);
            System.arraycopy(part3, 24, mix_block_2, 8, 8);

            System.arraycopy(part2, 24, mix_block_3, 0, 8);
            System.arraycopy(part4, 24, mix_block_3, 8, 8);

            System.arraycopy(part2, 0, uuid_ext_1, 0, 8);
            System.arraycopy(part3, 8, iv_block_encrypt, 0, 8);
            System.arraycopy(part4, 0, iv_block_encrypt, 8, 8);
            System.arraycopy(part3, 16, uuid_int_1, 0, 8);
            System.arraycopy(part4, 16, uuid_int_2, 0, 8);
            System.arraycopy(part4, 8, uuid_ext_2, 0, 8);

            // The strings use the platform default charset; each marker must match exactly, case
            // included, or null is returned.
            String magicString = new String(key);
            String exUuidString1 = new String(uuid_ext_1);
            String exUuidString2 = new String(uuid_ext_2);
            String inUuidString1 = new String(uuid_int_1);
            String inUuidString2 = new String(uuid_int_2);

            // the decrypted handshake must carry the expected magic and identifier markers
            if(magicString.equals(magic) && exUuidString1.equals("UUID_ext") && exUuidString2.equals("uuid_EXT") && inUuidString1.equals("UUID_int") && inUuidString2.equals("uuid_INT")) {

                long date = System.currentTimeMillis();

                // In this 16-byte block the first 8 bytes hold the current time in milliseconds,
                // big-endian as ByteBuffer defaults, and the last 8 stay zero.
                ByteBuffer dbuf = ByteBuffer.allocate(16);
                dbuf.putLong(date);
                byte[] dateBytes = dbuf.array();

                // mix_1 takes its even positions from mix_block_3 and its odd positions from
                // mix_block_2; mix_2 takes even from mix_block_1 and odd from dateBytes.
                byte[] mix_1 = interleaveBlocks(mix_block_3, mix_block_2);
                byte[] mix_2 = interleaveKeys(mix_block_1, dateBytes);

                try {

                    // Both 32-byte inputs are encrypted with the key and IV from the handshake;
                    // being block-aligned they get no padding, so each result is 32 bytes and the
                    // reply is 64.
                    byte[] dvEnc1 = AesCodec.encryptAes(iv_block_encrypt, key, mix_1);

                    byte[] dvEnc2 = AesCodec.encryptAes(iv_block_encrypt, key, mix_2);

                    byte[] message = new byte[32 * 2];

                    System.arraycopy(dvEnc1, 0, message, 0, 32);
                    System.arraycopy(dvEnc2, 0, message, 32, 32);

                    // Here dateBytes takes the even positions and mix_block_1 the odd ones, the
                    // reverse of mix_2. Inserting the reply at index 0 shifts these values to
                    // indexes 1 and 2.
                    Vector<byte[]> cipherInfo = interleaveWithTail(dateBytes, mix_block_1, mix_block_3);

                    cipherInfo.add(0, message);

                    return cipherInfo;

                } catch (Exception e) {
                    // Any encryption failure falls through to null, which the caller treats as no
                    // reply.
                    e.printStackTrace();
                }

            }

            return null;
        }

        /**
         * Splits the first 128 bytes into four 32-byte parts and decrypts each one on its own, so
         * every part starts from the same IV rather than chaining on from the previous part. Any
         * exception yields null.
         */
        static Vector<byte[]> unpackHandshake(byte[] handshakePacket) {

            byte[] part1 = Arrays.copyOfRange(handshakePacket, 0, 32);
            byte[] part2 = Arrays.copyOfRange(handshakePacket, 32, 64);
            byte[] part3 = Arrays.copyOfRange(handshakePacket, 64, 96);
            byte[] part4 = Arrays.copyOfRange(handshakePacket, 96, 128);

            // 32-byte decryption

            try {

                byte[] part1_decoded = AesCodec.decryptAes(part1);
                byte[] part2_decoded = AesCodec.decryptAes(part2);
                byte[] part3_decoded = AesCodec.decryptAes(part3);
                byte[] part4_decoded = AesCodec.decryptAes(part4);

                return parseHandshake(part1_decoded, part2_decoded, part3_decoded, part4_decoded);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns the 32-byte interleave of block_1 and block_2 in a vector, followed by block_3
         * unchanged; both interleaved inputs need at least 16 bytes.
         */
        private static Vector<byte[]> interleaveWithTail(byte[] block_1, byte[] block_2, byte[] block_3) {

            // 32-byte interleaves of two 16-byte blocks ( even and odd positions )

            byte[] key_interleave = new byte[32];


            int count_1 = 0;
            int count_2 = 0;

            for (int i = 0; i < 32; i++) {

                if ((i % 2) == 0) {


                    key_interleave[i] = block_1[count_1];
                    count_1++;

                } else {

                    key_interleave[i] = block_2[count_2];
                    count_2++;
                }


            }

            Vector<byte[]> interleavePack = new Vector<byte[]>();

            interleavePack.add(key_interleave);
            interleavePack.add(block_3);

            return interleavePack;
        }

        /**
         * Example: block_1 a0..a15 and block_2 b0..b15 give a0 b0 a1 b1 ... a15 b15; an input
         * shorter than 16 bytes makes the index run out of range.
         */
        private static byte[] interleaveBlocks(byte[] block_1, byte[] block_2) {

            // 32-byte interleaves of two 16-byte blocks ( even and odd positions )

            byte[] key_interleave = new byte[32];


            int count_1 = 0;
            int count_2 = 0;

            for (int i = 0; i < 32; i++) {

                if ((i % 2) == 0) {


                    key_interleave[i] = block_1[count_1];
                    count_1++;

                } else {

                    key_interleave[i] = block_2[count_2];
                    count_2++;
                }

            }

            return key_interleave;
        }

        /**
         * Uses the same even/odd interleave as interleaveBlocks; here it is applied to the block
         * that carries the timestamp.
         */
        private static byte[] interleaveKeys(byte[] block_1, byte[] block_2) {

            // 32-byte interleaves of two 16-byte blocks ( even and odd positions )

            byte[] interleave = new byte[32];


            int count_1 = 0;
            int count_2 = 0;

            for (int i = 0; i < 32; i++) {

                if ((i % 2) == 0) {

                    interleave[i] = block_1[count_1];
                    count_1++;

                } else {

                    interleave[i] = block_2[count_2];
                    count_2++;
                }


            }

            return interleave;
        }

    }

    static class AesCodec {

        /**
         * Decrypts with a key and IV built from fixed strings encoded as UTF-8. With NoPadding the
         * input length must be a multiple of 16, here always 32, and the output has the same
         * length.
         */
        static byte[] decryptAes(byte[] ciphertext) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

            byte[] keyBytes = "AES_KEY_PLACEHOLDER_32_BYTES____".getBytes("UTF8");

            IvParameterSpec iv = new IvParameterSpec("mysecretpassword".getBytes("UTF8"));

            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");


            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            return cipher.doFinal(ciphertext);

        }

        /**
         * The key length selects the AES variant, 32 bytes in the handshake. The plaintext is
         * zero-padded first because NoPadding rejects lengths that are not a multiple of 16.
         */
        static byte[] encryptAes(byte[] ivBytes, byte[] keyBytes, byte[] plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {


            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            plaintext = padToBlockSize(plaintext,(byte) 0,16);

            return cipher.doFinal(plaintext);

        }


        /**
         * Returns a new array in both branches. Example: 5 bytes with block size 16 give diff 5,
         * padding 11 and length 16, with bytes 5 to 15 set to 0. An aligned length, including 0,
         * is copied unchanged.
         */
        static byte[] padToBlockSize(byte[] input,byte padByte, int blockSize){
            byte[] paddedInput = null;

            if(input.length % blockSize != 0){
                int inputLen = input.length;
                int diff = inputLen % blockSize;
                int padding = blockSize - diff;
                int newLength = inputLen + padding;

                paddedInput = new byte[newLength];
                for(int i = 0; i < newLength; i++){
                    if(i<inputLen){
                        paddedInput[i] = input[i];
                    }else{
                        paddedInput[i] = 0;
                    }

                }

            }else{

                paddedInput = Arrays.copyOfRange(input, 0, input.length);

            }

            return paddedInput;

        }
    }


}
