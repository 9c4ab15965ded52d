/*
 * Runs the jobs an app does with the SDK against the stub devices and server from SdkTestCase:
 * discovery, the configuration cache, connect and disconnect, reads, subscriptions, writes, raw
 * packets through the bound service and picture download. Tests start from discoverGreenhouse or
 * connectGreenhouse and then wait on RecordingListener.events. In that log, manager-level
 * callbacks appear plain and per-object ones carry an "object: " prefix, so the order between the
 * two can be asserted.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dralelix.stubs.device.UnitDevice;
import com.dralelix.stubs.server.ApiServer;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** One test a job, through the public API as an app calls it. */
public class JobsTest extends SdkTestCase {

    @Test
    public void discoveryReportsObjectsWithTheirUnitsProperties() throws Exception {
        sensor.advertise();
        new UnitDevice("SN00000000000002", "00:11:22:33:44:02").advertise();
        new UnitDevice("SN00000000000003", "00:11:22:33:44:03").advertise();
        DQManager.MAIN_INSTANCE.startDiscovering();
        // Three units give two objects with five properties in all: three for the greenhouse and
        // two for the weather station. Waiting for the property sum as well as the discovery
        // events covers properties that are filled in after the object is reported.
        waitFor(() -> DQManager.MAIN_INSTANCE.knownObjects().stream()
                .mapToInt(o -> o.getPropertiesByName().size()).sum() == 5
                && listener.events.containsAll(List.of("discovered Greenhouse", "discovered Weather station")));

        DQObject greenhouse = find("Greenhouse");
        assertEquals(47.3769, greenhouse.getLat(), 1e-9);
        assertEquals(8.5417, greenhouse.getLon(), 1e-9);
        assertEquals("public", greenhouse.getVisibility());
        assertEquals(Set.of("temperature", "label", "pump"), greenhouse.getPropertiesByName().keySet());
        assertEquals("°C", greenhouse.getPropertiesByName().get("temperature").getUm());
        assertEquals(Set.of("humidity", "wind"), find("Weather station").getPropertiesByName().keySet());
    }

    /**
     * get throws NoSuchElementException when no discovered object has that name, which fails the
     * test.
     */
    private DQObject find(String name) {
        return listener.discovered.stream().filter(o -> name.equals(o.getName())).findFirst().get();
    }

    @Test
    public void knownObjectsComeFromTheCacheUntilItIsCleared() throws Exception {
        DQObject greenhouse = discoverGreenhouse();
        assertEquals(List.of(greenhouse), List.copyOf(DQManager.MAIN_INSTANCE.knownObjects()));
        // Discovery writes the unit's configuration to a file named after its serial number.
        File configuration = new File(StoragePaths.UNITS_CONFIGURATION_DIR, "SN00000000000001.json");
        assertTrue(configuration.isFile());

        resetSdk();
        ApiServer.requests.clear();
        listener.discovered.clear();
        discoverGreenhouse();
        // After resetSdk the in-memory maps are empty, yet rediscovery makes no server request, so
        // the object must come from the files on disk.
        assertEquals(List.of(), ApiServer.requests);

        DQManager.MAIN_INSTANCE.clearObjectsCache();
        assertFalse(configuration.exists());
        resetSdk();
        listener.discovered.clear();
        discoverGreenhouse();
        // Once the cache is cleared, discovery asks for the unit, then its configuration, then the
        // object, in that order.
        assertEquals(List.of("/api/v1/units/SN00000000000001", "/api/v1/units/SN00000000000001/configuration",
                "/api/v1/objects/5f1a2b3c4d5e6f7081920a1b"), ApiServer.requests);
    }

    @Test
    public void connectAndDisconnectNotifyBothListeners() throws Exception {
        DQObject greenhouse = connectGreenhouse();
        assertTrue(sensor.isConnected());
        // The manager's listener hears of the connection before the object's listener does.
        assertTrue(listener.events.indexOf("connected Greenhouse") < listener.events.indexOf("object: connectionEstablished"));
        // Every broadcast sent so far is addressed to this app's own package.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            assertEquals(app.getPackageName(), broadcast.getPackage());

        assertTrue(greenhouse.disconnect());
        waitFor(() -> !greenhouse.isConnected());
        settle();
        assertFalse(sensor.isConnected());
        // The last two events are the two disconnection callbacks, the manager's first.
        List<String> tail = listener.events.subList(listener.events.size() - 2, listener.events.size());
        assertEquals(List.of("disconnected Greenhouse", "object: disconnection"), tail);
    }

    @Test
    public void readDeliversTheValueConvertedByTheFormula() throws Exception {
        DQObject greenhouse = connectGreenhouse();
        assertTrue(greenhouse.read("temperature"));
        // The listener receives the converted value in DQData's string form, not the raw bytes.
        waitFor(() -> listener.events.contains("data temperature=25.0"));

        assertTrue(greenhouse.readProperties(Arrays.asList("label", "pump")));
        // Label and pump come back printed as hex bytes, the label as eight bytes and the pump as
        // one; one readProperties call covers both.
        waitFor(() -> listener.events.contains("data label=6F6C640000000000") && listener.events.contains("data pump=00"));
    }

    @Test
    public void subscribedPropertyNotifiesChangesUntilUnsubscribed() throws Exception {
        DQObject greenhouse = connectGreenhouse();
        assertTrue(greenhouse.subscribe("pump"));
        settle();
        // The device changes the value on its own side; while subscribed the change is pushed to
        // the listener, and after unsubscribing the change to 02 must not arrive.
        sensor.setValue("pump", new byte[] {1});
        waitFor(() -> listener.events.contains("data pump=01"));

        assertTrue(greenhouse.unsubscribe("pump"));
        settle();
        sensor.setValue("pump", new byte[] {2});
        settle();
        assertFalse(listener.events.contains("data pump=02"));
    }

    @Test
    public void writtenValuesReachTheUnit() throws Exception {
        DQObject greenhouse = connectGreenhouse();
        assertTrue(greenhouse.write(true, "pump"));
        assertTrue(greenhouse.write("basil", "label"));
        settle();
        // true reaches the unit as the single byte 0xFF, and the label as ASCII padded with zero
        // bytes to eight.
        assertArrayEquals(new byte[] {(byte) 0xFF}, sensor.getValue("pump"));
        assertArrayEquals("basil\0\0\0".getBytes(StandardCharsets.US_ASCII), sensor.getValue("label"));
    }

    @Test
    public void aPacketWrittenThroughTheBoundServiceReachesTheUnit() throws Exception {
        connectGreenhouse();
        // The one-element array lets the anonymous ServiceConnection hand the service out; settle
        // runs the bind so bound[0] is set before it is used.
        BluetoothLEService[] bound = new BluetoothLEService[1];
        app.bindService(new Intent(app, BluetoothLEService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((BluetoothLEService.LocalBinder) binder).getService();
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        settle();
        BluetoothGattCharacteristic out = bound[0].getSupportedGattServices().get(0)
                .getCharacteristic(UUID.fromString(BluetoothLEService.PROTO_OUT_CHAR));
        byte[] packet = new byte[16];
        // A 16-byte zero packet written straight to the outgoing protocol characteristic must be
        // the device's last received write, byte for byte.
        assertTrue(bound[0].writeCharacteristic(out, packet));
        settle();
        assertArrayEquals(packet, sensor.writes.get(sensor.writes.size() - 1));
    }

    @Test
    public void unitNotificationsReachManagerAndObjectListeners() throws Exception {
        DQObject greenhouse = connectGreenhouse();
        assertTrue(greenhouse.subscribeToProperties(List.of("temperature")));
        settle();
        // The raw value 0x01F4 (500) reaches both listeners as 10.0, the value after the
        // property's conversion.
        sensor.setValue("temperature", new byte[] {0x01, (byte) 0xF4});
        waitFor(() -> listener.events.contains("object: data temperature=10.0"));
        assertTrue(listener.events.contains("data temperature=10.0"));
    }

    @Test
    public void pictureIsDownloadedAsADrawable() throws Exception {
        DQObjectPicture picture = discoverGreenhouse().getPicture();
        assertTrue(picture.requestPicDrawable(listener));
        waitFor(() -> listener.picture != null);
        // The stub server's image decodes to a 64 by 48 drawable.
        assertEquals(64, listener.picture.getIntrinsicWidth());
        assertEquals(48, listener.picture.getIntrinsicHeight());
    }
}
