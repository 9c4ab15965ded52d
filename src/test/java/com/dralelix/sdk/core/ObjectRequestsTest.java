/*
 * Builds a connected unit by hand in connectedUnit instead of discovering one. Its link is a Wire
 * that keeps the packets it is given, and its properties come from CONFIGURATION through
 * ConfigurationParser. Tests call DQObject methods and compare the recorded bytes, or feed bytes
 * back through CoreLogic.onDataReceived to check reassembly and conversion. The driver module is
 * the one AppContext holds at key 1, with CoreLogic set as its listener, so incoming data takes
 * the same path as from a real link.
 */
package com.dralelix.sdk.core;

import static com.dralelix.sdk.core.ProtocolParserTest.IV;
import static com.dralelix.sdk.core.ProtocolParserTest.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralelix.sdk.utils.ByteUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * DQObject's argument rules and the packets IODriverModule builds, on a unit whose link records
 * what it is given.
 */
public class ObjectRequestsTest extends SdkTestCase {

    /**
     * Identifiers 1 to 7 give a read-only property (temp), a readable and writable one (flag) and
     * write-only ones. payloadLen fixes the field size a written value is cut or padded to; blob's
     * 0 leaves the size to the data.
     */
    static final String CONFIGURATION = "{\"serialNumber\": \"T000000000000001\", \"objectProperties\": ["
            + "{\"propertyName\": \"temp\", \"propertyReadConf\": {\"identifier\": 1, \"payloadLen\": 2, \"dataType\": 0}},"
            + "{\"propertyName\": \"flag\", \"propertyReadConf\": {\"identifier\": 2, \"payloadLen\": 1, \"dataType\": 2},"
            + "  \"propertyWriteConf\": {\"identifier\": 3, \"payloadLen\": 2, \"dataType\": 2}},"
            + "{\"propertyName\": \"name\", \"propertyWriteConf\": {\"identifier\": 4, \"payloadLen\": 3, \"dataType\": 1}},"
            + "{\"propertyName\": \"pad\", \"propertyWriteConf\": {\"identifier\": 5, \"payloadLen\": 8, \"dataType\": 1}},"
            + "{\"propertyName\": \"level\", \"propertyWriteConf\": {\"identifier\": 6, \"payloadLen\": 2, \"dataType\": 0}},"
            + "{\"propertyName\": \"blob\", \"propertyWriteConf\": {\"identifier\": 7, \"payloadLen\": 0, \"dataType\": 3}}]}";

    /** A link that records every packet the SDK sends. */
    static class Wire extends HardwareModule {
        /**
         * Packets in send order; nothing is transmitted, and send always reports success.
         */
        final List<byte[]> sent = new ArrayList<>();
        @Override boolean isSupported() { return true; }
        @Override boolean connect(DQUnit unit) { return true; }
        @Override boolean disconnect(DQUnit unit) { return true; }
        @Override boolean send(DQUnit unit, byte[] message) { sent.add(message); return true; }
    }

    private final Wire wire = new Wire();
    private DQUnit unit;
    private DQObject object;

    @Before
    public void connectedUnit() {
        unit = new DQUnit("T000000000000001");
        // connected is set directly, so requests pass the connection check without a handshake;
        // the refusal test turns it off again.
        unit.objectId = "T";
        unit.connected = true;
        unit.hwModule = wire;
        unit.driverModule = AppContext.MAIN_INSTANCE.driverModules.get(1);
        unit.driverModule.setListener(CoreLogic.MAIN_INSTANCE);
        object = AppContext.MAIN_INSTANCE.getOrCreateObject("T");
        // The parsed properties are copied into an ArrayList before addUnit binds them to this
        // unit inside the object.
        object.addUnit(unit, new ArrayList<>(ConfigurationParser.parseProperties(unit, CONFIGURATION)));
    }

    @Test
    public void badNamesAndValuesAreRefusedBeforeAnythingIsSent() {
        // Nothing reaches the wire for null, empty or unknown names, for reads or subscriptions on
        // the write-only "name", for writes to the read-only "temp", or for a value of a type the
        // property cannot take. One bad name in a list rejects the whole list.
        assertFalse(object.read(null));
        assertFalse(object.read(""));
        assertFalse(object.read("nozzle"));
        assertFalse(object.read("name"));
        assertFalse(object.subscribe("name"));
        assertFalse(object.unsubscribe("nozzle"));
        assertFalse(object.readProperties(null));
        assertFalse(object.readProperties(Collections.emptyList()));
        assertFalse(object.readProperties(Arrays.asList("temp", "nozzle")));
        assertFalse(object.subscribeToProperties(Arrays.asList("flag", "name")));
        assertFalse(object.write(null, "flag"));
        assertFalse(object.write(true, ""));
        assertFalse(object.write(true, "nozzle"));
        assertFalse(object.write(1, "temp"));
        assertFalse(object.write(new Object(), "level"));
        assertEquals(0, wire.sent.size());

        // A disconnected unit refuses even requests that were valid above.
        unit.connected = false;
        assertFalse(object.read("temp"));
        assertFalse(object.write(true, "flag"));
        assertEquals(0, wire.sent.size());
    }

    private byte[] lastPayload() {
        byte[] packet = wire.sent.get(wire.sent.size() - 1);
        // Drops the four header bytes (start, version, two-byte length) and the trailing checksum,
        // leaving the identifier, field length and data.
        return Arrays.copyOfRange(packet, 4, packet.length - 1);
    }

    @Test
    public void writesAreSizedToTheField() {
        assertTrue(object.write(true, "flag"));
        // Identifier 0x0003, field length 2, and true filled as 0xFF 0xFF; the checksum is the
        // byte sum 0xFE+0x51+5+3+2+0xFF+0xFF = 855, whose low byte is 0x57.
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x51, 0, 5, 0, 3, 2, (byte) 0xFF, (byte) 0xFF, 0x57}, wire.sent.get(0));
        assertTrue(object.write("basil", "name"));
        // "basil" is cut to the field's 3 bytes, "ab" is padded with zeros to 8, and 258 is
        // written big-endian as 1, 2.
        assertArrayEquals(new byte[] {0, 4, 3, 'b', 'a', 's'}, lastPayload());
        assertTrue(object.write("ab", "pad"));
        assertArrayEquals(new byte[] {0, 5, 8, 'a', 'b', 0, 0, 0, 0, 0, 0}, lastPayload());
        assertTrue(object.write(258, "level"));
        assertArrayEquals(new byte[] {0, 6, 2, 1, 2}, lastPayload());

        // With payloadLen 0 the 300 bytes are cut to 255, announced by a 255 length byte; the
        // header length 0x0102 = 258 counts 2 identifier bytes, 1 length byte and 255 data bytes.
        assertTrue(object.write(new byte[300], "blob"));
        byte[] packet = wire.sent.get(wire.sent.size() - 1);
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x51, 1, 2, 0, 7, (byte) 255}, Arrays.copyOf(packet, 7));
        assertEquals(4 + 258 + 1, packet.length);
    }

    @Test
    public void readPacketsCarryOneTripletPerPropertyInClearOrEncrypted() {
        assertTrue(object.readProperties(Arrays.asList("temp", "flag")));
        // Each property takes three bytes, a leading 0 and its two-byte identifier: length 6. The
        // checksum 0x5B is the low byte of 347, the sum of the bytes before it.
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x54, 0, 6, 0, 0, 1, 0, 0, 2, 0x5B}, wire.sent.get(0));

        // With a cipher set, the 3-byte unsubscribe triplet (2, then identifier 0x0002) is padded
        // to one 16-byte block and encrypted. The length field still says 3, and the checksum
        // covers the encrypted bytes.
        unit.cipher = new AesCipher(KEY, IV);
        assertTrue(object.unsubscribe("flag"));
        byte[] packet = wire.sent.get(1);
        assertEquals(4 + 16 + 1, packet.length);
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x54, 0, 3}, Arrays.copyOf(packet, 4));
        byte[] clear = new byte[16];
        clear[0] = 2;
        clear[2] = 2;
        assertEquals(new AesCipher(KEY, IV).encrypt(toList(clear)), toList(Arrays.copyOfRange(packet, 4, 20)));
        assertTrue(new ProtocolParser().isChecksumValid(new java.util.Vector<>(toList(packet))));
    }

    /**
     * The result is fixed-size, so callers that add elements wrap it in a Vector.
     */
    static List<Byte> toList(byte[] bytes) {
        return Arrays.asList(ArrayUtils.toObject(bytes));
    }

    @Test
    public void aPacketSplitOverNotificationsIsReassembledAndConverted() {
        unit.cipher = new AesCipher(KEY, IV);
        object.setListener(listener);
        // One packlet, identifier 0x0001 with two bytes 0x01F4, sent in three chunks. Nothing is
        // reported until the last chunk completes the packet; then 500 reaches the manager's
        // listener and then the object's.
        byte[] bytes = ByteUtils.getPrimitiveArray(ProtocolParserTest.dataPacket(unit.cipher, 0, 1, 2, 0x01, 0xF4));

        CoreLogic.MAIN_INSTANCE.onDataReceived(wire, unit, Arrays.copyOfRange(bytes, 0, 7));
        CoreLogic.MAIN_INSTANCE.onDataReceived(wire, unit, Arrays.copyOfRange(bytes, 7, 15));
        assertEquals(List.of(), listener.events);
        CoreLogic.MAIN_INSTANCE.onDataReceived(wire, unit, Arrays.copyOfRange(bytes, 15, bytes.length));
        assertEquals(List.of("data temp=500.0", "object: data temp=500.0"), listener.events);

        // A packet with a broken checksum is dropped whole, so the event count stays at two.
        bytes[bytes.length - 1]++;
        CoreLogic.MAIN_INSTANCE.onDataReceived(wire, unit, bytes);
        assertEquals(2, listener.events.size());
    }

    @Test
    public void objectsAreEqualByNameAlsoInHashSets() {
        object.setName("Lab");
        DQObject twin = new DQObject("V");
        twin.setName("Lab");
        assertFalse(object.equals(new DQObject("U")));
        assertTrue(new HashSet<>(List.of(object)).contains(twin));
    }
}
