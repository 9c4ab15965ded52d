/*
 * Drives the SDK into timeouts and failures through the SdkTestCase fixture and checks what
 * reaches the RecordingListener. advance moves main-looper time forward, so the ten-second and
 * thirty-second limits fire at once. settle and waitFor let background work such as the stub
 * server's replies run on real time. Where the server is given a 1500 ms delay, Thread.sleep(1500)
 * waits out that real delay after the looper-time timeout has already fired.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.dralelix.stubs.server.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/** Timeouts and failures, as the app's listeners see them. */
public class ErrorPathsTest extends SdkTestCase {

    @Test
    public void aUnitThatNeverAnswersFailsTheConnectionAfterTenSeconds() throws Exception {
        sensor.setAnswersHandshake(false);
        DQObject greenhouse = discoverGreenhouse();
        assertTrue(greenhouse.connect());
        settle();
        // Nine seconds keeps the handshake one second short of its limit, so no failure may be
        // logged yet; the next second crosses it and both listeners hear of it, the object's
        // listener with code 1 too.
        advance(9);
        assertFalse(listener.events.contains("connectionFail 1"));
        advance(1);
        assertTrue(listener.events.contains("object: connectionFailed 1"));
        assertTrue(listener.events.contains("connectionFail 1"));
        assertFalse(greenhouse.isConnected());
    }

    @Test
    public void objectInfoThatNeverArrivesIsReportedAndForgotten() throws Exception {
        requestObjectInfoThatComesLate();
        settle();
        advance(10);
        // Only the last event is checked, because discovery may have logged others before; the
        // missing object info must end in a single error with code 1 and leave no known object.
        assertEquals(List.of("error 1"), listener.events.subList(listener.events.size() - 1, listener.events.size()));
        assertTrue(DQManager.MAIN_INSTANCE.knownObjects().isEmpty());
        // Lets the delayed server answer arrive after the timeout; it must not bring the dropped
        // object back as a discovery.
        Thread.sleep(1500);
        settle();
        assertTrue(listener.discovered.isEmpty());
    }

    private void requestObjectInfoThatComesLate() throws Exception {
        ApiServer.setDelay("/objects/", 1500);
        sensor.advertise();
        DQManager.MAIN_INSTANCE.startDiscovering();
        // Waiting until the stub server has seen the object request makes sure the timeout is
        // measured against a request already in flight.
        waitFor(() -> ApiServer.requests.contains("/api/v1/objects/5f1a2b3c4d5e6f7081920a1b"));
    }

    @Test
    public void anErrorWithNoListenerSetIsDropped() throws Exception {
        requestObjectInfoThatComesLate();
        // With the listener cleared after the request went out, the ten-second timeout has nowhere
        // to report; the test only needs the object to be dropped and nothing to throw.
        DQManager.MAIN_INSTANCE.setListener(null);
        advance(10);
        assertTrue(DQManager.MAIN_INSTANCE.knownObjects().isEmpty());
        Thread.sleep(1500);
        settle();
    }

    @Test
    public void aSecondConnectWhileTheFirstIsPendingSendsNothing() throws Exception {
        DQObject greenhouse = discoverGreenhouse();
        assertTrue(greenhouse.connect());
        // The second call returns false while the first handshake is still pending, and the first
        // one still completes.
        assertFalse(greenhouse.connect());
        waitFor(greenhouse::isConnected);
    }

    @Test
    public void aLinkLostDuringTheHandshakeLeavesNoBytesForTheNextOne() throws Exception {
        sensor.dropLinkDuringHandshake();
        DQObject greenhouse = discoverGreenhouse();
        assertTrue(greenhouse.connect());
        settle();
        // The device drops the link mid-handshake; after the ten-second timeout a new connect is
        // accepted and reaches isConnected.
        assertFalse(sensor.isConnected());
        advance(10);
        assertTrue(greenhouse.connect());
        waitFor(greenhouse::isConnected);
    }

    @Test
    public void discoveryWithoutBleOrWithBluetoothOffIsAnError() throws Exception {
        // A device without BLE reports code 2 and one with Bluetooth switched off reports code 3,
        // each through onDiscoveryError and in call order.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        DQManager.MAIN_INSTANCE.startDiscovering();
        assertEquals(List.of("discoveryError 2"), listener.events);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        DQManager.MAIN_INSTANCE.startDiscovering();
        assertEquals(List.of("discoveryError 2", "discoveryError 3"), listener.events);
    }

    @Test
    public void theScanStopsByItselfAfterThirtySeconds() throws Exception {
        DQManager.MAIN_INSTANCE.startDiscovering();
        ShadowBluetoothLeScanner scanner = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        advance(29);
        assertEquals(1, scanner.getActiveScans().size());
        advance(1);
        assertEquals(0, scanner.getActiveScans().size());

        // Stopping and starting again restarts the limit: 20 + 15 = 35 seconds after this start
        // the scan is still active, because only 15 have passed since the restart.
        DQManager.MAIN_INSTANCE.startDiscovering();
        advance(20);
        DQManager.MAIN_INSTANCE.stopDiscovering();
        DQManager.MAIN_INSTANCE.startDiscovering();
        advance(15);
        assertEquals(1, scanner.getActiveScans().size());
    }

    @Test
    public void aPictureTheServerLacksIsOneError() throws Exception {
        // The stub server answers 404 for this name; advancing ten seconds afterwards proves that
        // no later timeout adds a second error.
        assertTrue(new DQObjectPicture("missing", null, 1, 1).requestPicDrawable(listener));
        waitFor(() -> !listener.events.isEmpty());
        advance(10);
        assertEquals(1, listener.events.size());
        assertTrue(listener.events.get(0), listener.events.get(0).startsWith(
                "pictureError " + DQError.E_GENERIC + " Generic error: 404 Not Found: "));
    }
}
