/*
 * Stand-in for one DQIO unit (a BLE device, which can't be had here), built on Robolectric's BLE
 * shadows. It advertises its serial, accepts the GATT connection with the PROTO service, sends the
 * handshake once notifications are on, derives the session cipher from the SDK's reply, and then
 * answers read, subscribe, unsubscribe and write packets with data packets of its current values.
 * Its properties (identifiers and sizes) come from the server stand-in's configuration file for
 * its serial; its starting raw values from stubs/device/data/<serial>.json.
 */
package com.dralelix.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UnitDevice {

    static final UUID PROTO_SERVICE = UUID.fromString("88FE7F19-B739-4029-909B-38A74465DD7B");
    static final UUID PROTO_IN = UUID.fromString("85279D3F-55E7-4963-8F34-09C40F0D935A");
    static final UUID PROTO_OUT = UUID.fromString("85279D3F-55E7-4963-8F34-09C40F0D935B");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The protocol's handshake constants: the transport key and IV, the session-setup key and markers.
    private static final byte[] TRANSPORT_KEY = "AES_KEY_PLACEHOLDER_32_BYTES____".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TRANSPORT_IV = "mysecretpassword".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SETUP_KEY = "AU_!_CU_NI_CURRISPUNNI_PPI_TTIA?".getBytes(StandardCharsets.UTF_8);

    private static final int NOTIFICATION_SIZE = 20;

    /** One property as the configuration describes it, with the device's current raw value. */
    static class Property {
        String name;
        int readId = -1;
        int writeId = -1;
        byte[] value = new byte[0];
    }

    private final String serial;
    private final BluetoothDevice device;
    private final Map<String, Property> properties = new LinkedHashMap<>();
    private final Set<Integer> subscribed = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    /** Every value the SDK wrote to the OUT characteristic, in order. */
    public final List<byte[]> writes = new ArrayList<>();

    private boolean answersHandshake = true;
    private boolean dropsDuringHandshake = false;
    private ScanResult advertisement;
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private BluetoothGattCharacteristic in;
    private byte[] setupMix1, setupMix2, setupMix3, setupIv;
    private byte[] sessionKey, sessionIv;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public UnitDevice(String serial, String address) throws Exception {
        this.serial = serial;
        JSONObject configuration = new JSONObject(read("stubs/server/data/units/" + serial + "/configuration.json"));
        JSONArray list = configuration.getJSONArray("objectProperties");
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Property property = new Property();
            property.name = json.getString("propertyName");
            if (json.has("propertyReadConf"))
                property.readId = json.getJSONObject("propertyReadConf").getInt("identifier");
            if (json.has("propertyWriteConf"))
                property.writeId = json.getJSONObject("propertyWriteConf").getInt("identifier");
            properties.put(property.name, property);
        }
        JSONObject values = new JSONObject(read("stubs/device/data/" + serial + ".json"));
        for (Iterator<String> names = values.keys(); names.hasNext(); ) {
            String name = names.next();
            properties.get(name).value = hex(values.getString(name));
        }
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** A unit that never sends its handshake, so a connection to it never completes. */
    public void setAnswersHandshake(boolean answers) {
        answersHandshake = answers;
    }

    /** The link drops once the first 40 bytes of the next handshake have gone out. */
    public void dropLinkDuringHandshake() {
        dropsDuringHandshake = true;
    }

    /**
     * Puts its advertisement in the air (name DQIO, the PROTO service, the serial reversed); a scan
     * started from now on sees it.
     */
    public void advertise() {
        byte[] reversed = serial.getBytes(StandardCharsets.US_ASCII);
        ArrayUtils.reverse(reversed);
        ByteBuffer uuid = ByteBuffer.allocate(16)
                .putLong(PROTO_SERVICE.getMostSignificantBits()).putLong(PROTO_SERVICE.getLeastSignificantBits());
        byte[] uuidLittleEndian = uuid.array();
        ArrayUtils.reverse(uuidLittleEndian);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        record.write(new byte[] {5, 0x09, 'D', 'Q', 'I', 'O'}, 0, 6);
        record.write(17);
        record.write(0x07);
        record.write(uuidLittleEndian, 0, 16);
        record.write(3 + reversed.length);
        record.write(0xFF);
        record.write(0xBB);
        record.write(0xBB);
        record.write(reversed, 0, reversed.length);
        if (advertisement == null)
            advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime());
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(advertisement);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    public byte[] getValue(String name) {
        return properties.get(name).value.clone();
    }

    /** The unit's own change of a value (a new reading), notified when subscribed. */
    public void setValue(String name, byte[] value) {
        Property property = properties.get(name);
        property.value = value.clone();
        if (subscribed.contains(property.readId))
            sendData(List.of(property));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        sessionKey = null;
        received.reset();
        subscribed.clear();
        BluetoothGattService service = new BluetoothGattService(PROTO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        in = new BluetoothGattCharacteristic(PROTO_IN, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        in.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(PROTO_OUT, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(in);
        sdkCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sees every GATT event the SDK gets and passes each on. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                subscribed.clear();
            sdkCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdkCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            sdkCallback.onDescriptorWrite(g, descriptor, status);
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && answersHandshake)
                handler.post(UnitDevice.this::sendHandshake);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            writes.add(value);
            handler.post(() -> onReceived(value));
            sdkCallback.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            sdkCallback.onCharacteristicRead(g, characteristic, status);
        }
    }

    private void sendHandshake() {
        setupMix1 = randomBlock();
        setupMix2 = randomBlock();
        setupMix3 = randomBlock();
        setupIv = randomBlock();
        byte[][] parts = new byte[4][32];
        put(parts[0], 0, SETUP_KEY, 0, 16);
        put(parts[0], 16, setupMix1, 0, 8);
        put(parts[0], 24, setupMix2, 0, 8);
        put(parts[1], 0, "UUID_ext".getBytes(StandardCharsets.US_ASCII), 0, 8);
        put(parts[1], 8, SETUP_KEY, 16, 16);
        put(parts[1], 24, setupMix3, 0, 8);
        put(parts[2], 0, setupMix1, 8, 8);
        put(parts[2], 8, setupIv, 0, 8);
        put(parts[2], 16, "UUID_int".getBytes(StandardCharsets.US_ASCII), 0, 8);
        put(parts[2], 24, setupMix2, 8, 8);
        put(parts[3], 0, setupIv, 8, 8);
        put(parts[3], 8, "uuid_EXT".getBytes(StandardCharsets.US_ASCII), 0, 8);
        put(parts[3], 16, "uuid_INT".getBytes(StandardCharsets.US_ASCII), 0, 8);
        put(parts[3], 24, setupMix3, 8, 8);
        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            byte[] encrypted = aes(Cipher.ENCRYPT_MODE, TRANSPORT_KEY, TRANSPORT_IV, part);
            handshake.write(encrypted, 0, encrypted.length);
        }
        if (dropsDuringHandshake) {
            dropsDuringHandshake = false;
            notifyBytes(Arrays.copyOf(handshake.toByteArray(), 40));
            handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
            return;
        }
        notifyBytes(handshake.toByteArray());
    }

    private void onReceived(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] buffer = received.toByteArray();
        if (sessionKey == null) {
            if (setupMix1 != null && buffer.length >= 64) {
                startSession(Arrays.copyOf(buffer, 64));
                keep(Arrays.copyOfRange(buffer, 64, buffer.length));
            }
            return;
        }
        int start = 0;
        while (start < buffer.length && buffer[start] != (byte) 0xFE)
            start++;
        if (buffer.length - start < 4) {
            keep(Arrays.copyOfRange(buffer, start, buffer.length));
            return;
        }
        int control = buffer[start + 1] & 0xFF;
        int length = (buffer[start + 2] & 0xFF) << 8 | (buffer[start + 3] & 0xFF);
        boolean encrypted = (control & 0x04) != 0;
        int padded = encrypted ? (length + 15) / 16 * 16 : length;
        int total = 4 + padded + 1;
        if (buffer.length - start < total) {
            keep(Arrays.copyOfRange(buffer, start, buffer.length));
            return;
        }
        byte[] packet = Arrays.copyOfRange(buffer, start, start + total);
        keep(Arrays.copyOfRange(buffer, start + total, buffer.length));
        if (checksum(packet, total - 1) != packet[total - 1])
            return;
        byte[] payload = Arrays.copyOfRange(packet, 4, 4 + padded);
        if (encrypted)
            payload = aes(Cipher.DECRYPT_MODE, sessionKey, sessionIv, payload);
        onPacket(control, Arrays.copyOf(payload, length));
    }

    private void keep(byte[] rest) {
        received.reset();
        received.write(rest, 0, rest.length);
    }

    /** Checks the SDK's reply and derives the session key and IV from it. */
    private void startSession(byte[] reply) {
        byte[] mixes = aes(Cipher.DECRYPT_MODE, SETUP_KEY, setupIv, Arrays.copyOf(reply, 32));
        byte[] dated = aes(Cipher.DECRYPT_MODE, SETUP_KEY, setupIv, Arrays.copyOfRange(reply, 32, 64));
        if (!Arrays.equals(mixes, interleave(setupMix3, setupMix2)))
            return;
        byte[] date = new byte[16];
        for (int i = 0; i < 16; i++)
            date[i] = dated[2 * i + 1];
        sessionKey = interleave(date, setupMix1);
        sessionIv = setupMix3;
    }

    private void onPacket(int control, byte[] payload) {
        if ((control & 0x01) != 0) {
            int id = (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF);
            int size = payload[2] & 0xFF;
            for (Property property : properties.values()) {
                if (property.writeId == id)
                    setValue(property.name, Arrays.copyOfRange(payload, 3, 3 + size));
            }
            return;
        }
        List<Property> asked = new ArrayList<>();
        for (int i = 0; i + 2 < payload.length; i += 3) {
            int id = (payload[i + 1] & 0xFF) << 8 | (payload[i + 2] & 0xFF);
            if (payload[i] == 0x01)
                subscribed.add(id);
            else if (payload[i] == 0x02)
                subscribed.remove(id);
            else
                for (Property property : properties.values())
                    if (property.readId == id)
                        asked.add(property);
        }
        if (!asked.isEmpty())
            sendData(asked);
    }

    /** A data packet: packlets of identifier, length and value, padded and encrypted. */
    private void sendData(List<Property> values) {
        if (sessionKey == null)
            return;
        ByteArrayOutputStream packlets = new ByteArrayOutputStream();
        for (Property property : values) {
            packlets.write(property.readId >> 8);
            packlets.write(property.readId & 0xFF);
            packlets.write(property.value.length);
            packlets.write(property.value, 0, property.value.length);
        }
        int length = packlets.size();
        byte[] clear = Arrays.copyOf(packlets.toByteArray(), length + 16 - length % 16);
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, sessionKey, sessionIv, clear);
        byte[] packet = new byte[4 + encrypted.length + 1];
        packet[0] = (byte) 0xFE;
        packet[1] = 0x54;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        put(packet, 4, encrypted, 0, encrypted.length);
        packet[packet.length - 1] = checksum(packet, packet.length - 1);
        notifyBytes(packet);
    }

    /** Notifies the bytes in notification-sized pieces, as the IN characteristic's value. */
    @SuppressWarnings("deprecation")
    private void notifyBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += NOTIFICATION_SIZE) {
            byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFICATION_SIZE));
            handler.post(() -> {
                if (!isConnected())
                    return;
                in.setValue(piece);
                sdkCallback.onCharacteristicChanged(gatt, in);
            });
        }
    }

    private byte[] randomBlock() {
        byte[] block = new byte[16];
        random.nextBytes(block);
        return block;
    }

    private static byte[] interleave(byte[] even, byte[] odd) {
        byte[] result = new byte[32];
        for (int i = 0; i < 16; i++) {
            result[2 * i] = even[i];
            result[2 * i + 1] = odd[i];
        }
        return result;
    }

    private static byte checksum(byte[] bytes, int count) {
        byte sum = 0;
        for (int i = 0; i < count; i++)
            sum += bytes[i];
        return sum;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(byte[] to, int at, byte[] from, int offset, int count) {
        System.arraycopy(from, offset, to, at, count);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
