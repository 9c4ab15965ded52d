/*
 * Stand-in for the Android host's part (the host here is Robolectric): the device has BLE and its
 * adapter is on, the app holds its permissions, and binding BluetoothLEService hands over the
 * service's binder, as Android would for the service the manifest declares.
 */
package com.dralelix.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dralelix.sdk.core.BluetoothLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AndroidHost {

    private AndroidHost() {
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Granted outright here, whereas on Android the user grants scan, connect and location at
        // run time.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        Intent intent = new Intent(app, BluetoothLEService.class);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLEService.class), service.onBind(intent));
        return app;
    }
}
