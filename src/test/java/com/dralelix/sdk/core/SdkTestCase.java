/*
 * Gives each Robolectric test a fresh SDK, since its singletons outlive a test, together with the
 * host, the stub server and one sensor device. startSdk runs before each test in a fixed order:
 * server, host Application, resetSdk, then setListener, which hands the context to the SDK, before
 * clearObjectsCache. waitFor, settle and advance are the three ways a test lets work run, on real
 * time or on the main looper's clock.
 */
package com.dralelix.sdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dralelix.stubs.device.AndroidHost;
import com.dralelix.stubs.device.UnitDevice;
import com.dralelix.stubs.server.ApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a fresh SDK (its singletons outlive a Robolectric test), the host's part, the
 * server stand-in and one device per unit, and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected Application app;
    protected RecordingListener listener;
    protected UnitDevice sensor;

    @Before
    public void startSdk() throws Exception {
        ApiServer.start();
        ApiServer.setDelay("", 0);
        app = AndroidHost.start();
        resetSdk();
        listener = new RecordingListener(app);
        DQManager.MAIN_INSTANCE.setListener(listener);
        DQManager.MAIN_INSTANCE.clearObjectsCache();
        ApiServer.requests.clear();
        sensor = new UnitDevice("SN00000000000001", "00:11:22:33:44:01");
    }

    /** What a new process would hold: no objects or units, new discoverer and modules. */
    static void resetSdk() throws Exception {
        // Replaces the discoverer and the modules at key 1, then empties the private objects and
        // units maps through reflection. serviceBound is static, so it is reset with a null
        // instance.
        AppContext context = AppContext.MAIN_INSTANCE;
        context.discoverers.clear();
        context.discoverers.add(new BleDiscoverer(CoreLogic.MAIN_INSTANCE));
        context.hardwareModules.put(1, new BluetoothLEHardwareModule());
        context.driverModules.put(1, new IODriverModule());
        for (String name : new String[] {"objects", "units"}) {
            Field field = AppContext.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(context)).clear();
        }
        Field bound = BluetoothLEHardwareModule.class.getDeclaredField("serviceBound");
        bound.setAccessible(true);
        bound.set(null, false);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds of real time, running due main-looper tasks between 5 ms
        // sleeps so callbacks posted from other threads arrive; when time runs out it throws
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lets pending work (HTTP answers, broadcasts, device replies) finish. */
    protected static void settle() throws InterruptedException {
        // Forty rounds of idle plus a 5 ms sleep, about 200 ms of real time, without moving the
        // looper's clock.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    protected static void advance(int seconds) {
        // idleFor moves the main looper's clock forward and runs every task due by then, so SDK
        // timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected DQObject discoverGreenhouse() throws Exception {
        sensor.advertise();
        DQManager.MAIN_INSTANCE.startDiscovering();
        // Waits for the first object to have all three properties, not just for the discovery
        // callback.
        waitFor(() -> !listener.discovered.isEmpty() && listener.discovered.get(0).getPropertiesByName().size() == 3);
        DQObject greenhouse = listener.discovered.get(0);
        // Without this the object-level "object: " events would not be logged.
        greenhouse.setListener(listener);
        return greenhouse;
    }

    protected DQObject connectGreenhouse() throws Exception {
        DQObject greenhouse = discoverGreenhouse();
        // The return value is ignored; the wait below fails the test if the connection never
        // completes.
        greenhouse.connect();
        waitFor(greenhouse::isConnected);
        return greenhouse;
    }
}
