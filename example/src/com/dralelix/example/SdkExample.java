/*
 * Drives the SDK end to end inside a Robolectric test. It starts a local API server and Android
 * host, advertises three simulated devices, then uses DQManager as an app would, printing each
 * call's return value and each listener event. The anonymous DQManagerListener records discovered
 * objects by name and counts data events. The test thread moves forward only through waitFor,
 * which polls a condition while idling the main looper and fails after 10 seconds. The steps
 * depend on their order: discovery finishes before an object is picked, and the connection is up
 * before reads, writes and the picture request.
 */
package com.dralelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQManager;
import com.dralelix.sdk.core.DQManagerListener;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.DQObjectPicture;
import com.dralelix.sdk.core.DQObjectPictureListener;
import com.dralelix.sdk.core.DQProperty;
import com.dralelix.stubs.device.AndroidHost;
import com.dralelix.stubs.device.UnitDevice;
import com.dralelix.stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The example app: does the host's part, then uses the SDK as an app does and prints what comes
 * back. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Discovered objects keyed by display name, kept in discovery order so the listing after
     * discovery prints them as they were found; a later object reporting the same name replaces
     * the earlier entry.
     */
    private final Map<String, DQObject> objects = new LinkedHashMap<>();
    /**
     * Set only by onPicReceived; the picture wait polls it until it is non-null.
     */
    private Drawable picture;
    /**
     * Count of onDataReceived calls so far; waitForData compares against it to wait for a given
     * number of new values.
     */
    private int dataEvents;

    @Test
    public void run() throws Exception {
        ApiServer.start();
        Context app = AndroidHost.start();
        UnitDevice sensor = new UnitDevice("SN00000000000001", "00:11:22:33:44:01");
        UnitDevice hygrometer = new UnitDevice("SN00000000000002", "00:11:22:33:44:02");
        UnitDevice anemometer = new UnitDevice("SN00000000000003", "00:11:22:33:44:03");

        DQManager manager = DQManager.MAIN_INSTANCE;
        manager.setListener(new DQManagerListener() {
            public Context provideApplicationContext() { return app; }
            public void onNewObjectDiscovered(DQObject o) { print("onNewObjectDiscovered: " + o.getName()); objects.put(o.getName(), o); }
            public void onObjectConnected(DQObject o) { print("onObjectConnected: " + o.getName()); }
            public void onObjectConnectionFail(DQObject o, DQError e) { print("onObjectConnectionFail: " + e.description); }
            public void onObjectPropertiesUpdated(DQObject o) { print("onObjectPropertiesUpdated: " + o.getPropertiesByName().keySet()); }
            public void onObjectDisconnected(DQObject o) { print("onObjectDisconnected: " + o.getName()); }
            public void onErrorOccurred(DQError e) { print("onErrorOccurred: " + e.description); }
            public void onDiscoveryError(DQError e) { print("onDiscoveryError: " + e.description); }
            public void onDataReceived(DQObject o, DQProperty p, DQData d) {
                dataEvents++;
                // Number-typed properties get their unit of measure appended; for the label
                // property the raw bytes are also shown decoded as US-ASCII, trimmed of
                // surrounding whitespace and quoted.
                print("onDataReceived: " + p.getName() + " = " + d.getStringValue()
                        + (p.getReadDataType() == com.dralelix.sdk.core.DQDataType.DQ_NUMBER ? " " + p.getUm() : "")
                        + (p.getName().equals("label") ? " (\"" + new String(d.getRawValue(), StandardCharsets.US_ASCII).trim() + "\")" : ""));
            }
        });
        print("SDK " + manager.getSdkVersion());

        sensor.advertise();
        hygrometer.advertise();
        anemometer.advertise();
        manager.startDiscovering();
        // Discovery counts as done once two distinct object names have been reported and the
        // Weather station object lists both its properties; objects.get is reached only after the
        // size check has passed.
        waitFor(() -> objects.size() == 2 && objects.get("Weather station").getPropertiesByName().size() == 2);
        for (DQObject o : objects.values()) {
            print("object " + o.getName() + " (" + o.getVisibility() + ") at lat " + o.getLat() + ", lon " + o.getLon());
            for (DQProperty p : o.getPropertiesByName().values())
                print("  property " + p.getName() + " [" + p.getUm() + "] readable=" + p.isReadable() + " writable=" + p.isWritable());
        }

        DQObject object = objects.get("Greenhouse");

        print("connect() -> " + object.connect());
        // Polls isConnected so the reads below start only once the object reports a connection,
        // whatever connect() returned.
        waitFor(object::isConnected);

        print("read(temperature) -> " + object.read("temperature"));
        // Each value read comes back as one onDataReceived event, so the wait asks for one event
        // per requested property: one here, two for the pair below.
        waitForData(1);
        print("readProperties([label, pump]) -> " + object.readProperties(Arrays.asList("label", "pump")));
        waitForData(2);

        print("subscribe(pump) -> " + object.subscribe("pump"));
        // With the pump subscribed, the write is followed by a single data event, which
        // waitForData(1) waits for.
        print("write(true, pump) -> " + object.write(true, "pump"));
        waitForData(1);
        print("unsubscribe(pump) -> " + object.unsubscribe("pump"));
        print("write(false, pump) -> " + object.write(false, "pump"));
        print("write(\"basil\", label) -> " + object.write("basil", "label"));
        print("write(1, nozzle) -> " + object.write(1, "nozzle"));
        // Reading label and pump again shows the values written after unsubscribing.
        print("readProperties([label, pump]) -> " + object.readProperties(Arrays.asList("label", "pump")));
        waitForData(2);

        DQObjectPicture pic = object.getPicture();
        print("requestPicDrawable() -> " + pic.requestPicDrawable(new DQObjectPictureListener() {
            public void onThumbReceived(DQObjectPicture p, Drawable d) { }
            public void onThumbRequestError(DQObjectPicture p, DQError e) { }
            public void onPicReceived(DQObjectPicture p, Drawable d) { picture = d; }
            public void onPicRequestError(DQObjectPicture p, DQError e) { print("onPicRequestError: " + e.description); }
        }));
        // onPicRequestError only prints, so a failed request leaves picture null and this wait
        // ends in an AssertionError after 10 seconds.
        waitFor(() -> picture != null);
        print("onPicReceived: " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight());

        print("disconnect() -> " + object.disconnect());
        waitFor(() -> !object.isConnected());
        manager.stopDiscovering();
        print("stopDiscovering()");
        // The count is printed before clearObjectsCache so it reflects what discovery found.
        print("knownObjects() -> " + manager.knownObjects().size() + " object(s)");
        manager.clearObjectsCache();
        print("clearObjectsCache()");
    }

    private void waitForData(int events) throws InterruptedException {
        // The target is fixed from the count at call time, so events received before this call
        // don't count toward the wait.
        int target = dataEvents + events;
        waitFor(() -> dataEvents >= target);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline, measured from the start of each wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the SDK did not answer in time");
            // Idling the Robolectric main looper runs the tasks posted to it on this thread; the
            // 10 ms sleep gives background work time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
