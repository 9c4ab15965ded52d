/*
 * Scans for nearby Bluetooth LE devices advertising the name DQIO and reports each one's serial to
 * the discovery listener, taken from the advertisement with its byte order reversed. The
 * constructor picks a scanner by API level: the filter-based one from API 21, the adapter callback
 * on 18 to 20, and none below 18. start and stop first make sure Bluetooth is set up and enabled,
 * reporting any failure to the listener, then hand off to the chosen scanner. start also arms a
 * timer that calls stop after 30 seconds, and the handler field doubles as the flag that a scan is
 * running.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.List;

@TargetApi(18)
class BleDiscoverer extends Discoverer {

    /**
     * Stored once by initBluetooth; start and stop run initBluetooth only while this is still
     * null.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Read from the manager by initBluetooth on each of its runs; both scanners use it directly.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null only between start and stop. It is created on the thread that calls start, so that
     * thread needs a Looper, and the auto-stop runs there.
     */
    private Handler handler;
    /**
     * Null below API 18, which turns start and stop into no-ops.
     */
    private ScannerStrategy strategy;

    /**
     * Posted by start with a 30000 ms delay, so a scan that is never stopped ends on its own.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            BleDiscoverer.this.stop();
        }
    };

    BleDiscoverer(DiscoveryListener listener) {
        super(listener);

        // API 21 and up use scan filters; API 18 to 20 use the adapter callback, which matches the
        // advertisement bytes by hand.
        if( Build.VERSION.SDK_INT >= 21 ) {
            strategy = new LollipopScanner();
        } else if(Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21) {
            strategy = new LegacyScanner();
        } else {
            DQLog.i("BLEDiscoverer", "Will not use BLE since Android API < 18");
            strategy = null;
        }
    }

    /**
     * Start discovery.
     *
     * <p>
     * Scans for BLE devices advertising the "DQIO" name. The serial number of a found device is
     * read reversed from its advertised data and passed to the listener together with the device.
     * The scan is stopped automatically after 30 seconds.
     * </p>
     *
     * @see #stop()
     */
    @Override
    void start() {
        if(this.strategy == null) return;
        // Bluetooth is set up lazily on the first start or stop; any failure has already gone to
        // the listener.
        if(this.bluetoothManager == null) {
            if(initBluetooth() == false) return;
        }

        // A scan already in progress is stopped, which also removes its pending auto-stop, before
        // the 30000 ms timer restarts.
        if(this.handler != null) {
            this.stop();
        }

        this.handler = new Handler();
        this.handler.postDelayed(stopScanTask, 30000);

        this.strategy.start();
    }

    /**
     * Stops discovery.
     *
     * @see #start()
     */
    @Override
    void stop() {
        if(this.strategy == null) return;
        // Setting up here means stop can also send an error to the listener, for example when
        // Bluetooth is disabled.
        if(this.bluetoothManager == null) {
            if(initBluetooth() == false) return;
        }

        this.strategy.stop();

        // The pending auto-stop goes with the scan, and dropping the handler marks that no scan is
        // running, so the next start skips the restart step.
        if(this.handler != null) this.handler.removeCallbacks(stopScanTask);
        this.handler = null;
    }

    /**
     * Checks in order: app context, the BLE hardware feature, the manager, the adapter, and
     * whether the adapter is enabled. It stops at the first failure and returns false. Each
     * failure after the context step reaches the listener as a DQError, while a missing context
     * only prints a stack trace.
     */
    private boolean initBluetooth() {
        Context context = null;
        try {
            context = AppContext.MAIN_INSTANCE.getContext();
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }

        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e("BLEDiscoverer", "Bluetooth LE not supported.");
            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth LE not supported."));
            return false;
        }

        // The manager is kept across calls, while the adapter is read again from it on every run.
        if(bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if(bluetoothManager == null) {
                DQLog.e("BLEDiscoverer", "Unable to initialize BluetoothManager.");
                listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Unable to initialize BluetoothManager."));
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null) {
            DQLog.e("BLEDiscoverer", "Unable to obtain a BluetoothAdapter.");
            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Unable to obtain a BluetoothAdapter."));
            return false;
        }

        // Disabled Bluetooth gives E_NOTENABLED rather than E_UNSUPPORTED, so a switched-off radio
        // can be told apart from missing hardware.
        if (!bluetoothAdapter.isEnabled()) {
            DQLog.e("BLEDiscoverer", "Bluetooth not enabled.");
            listener.onDiscoveryError(new DQError(DQError.E_NOTENABLED, "Bluetooth LE"));
            return false;
        }

        return true;
    }

    /**
     * Hides the API-level difference; both implementations read bluetoothAdapter from the outer
     * class and report to its listener.
     */
    private interface ScannerStrategy {
        public void start();
        public void stop();
    }

    private class LegacyScanner implements ScannerStrategy {

        @Override
        public void start() {
            DQLog.d("BLEDiscoverer", "BLEDiscovery - startDiscovery");
            // A null adapter makes start and stop silent no-ops.
            if(bluetoothAdapter != null)
                bluetoothAdapter.startLeScan(leScanCallback);
        }

        @Override
        public void stop() {
            DQLog.d("BLEDiscoverer", "BLEDiscovery - stopDiscovery");
            if(bluetoothAdapter != null)
                bluetoothAdapter.stopLeScan(leScanCallback);
        }

        private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String serial = null;

                // Index 30 is the highest offset read, so a record needs at least 31 bytes;
                // shorter ones are ignored.
                if(scanRecord == null || scanRecord.length <= 30) return;

                // Offset 4 must hold the Complete Local Name type 0x09, with the 4-byte name in
                // offsets 5 to 8. Offset 10 must hold the manufacturer-specific type 0xFF, and the
                // byte at 30 must match as well.
                if((scanRecord[4] == (byte)0x09) && // it's a name device
                        ((scanRecord[10] & 0x00FF) == 0x00FF) && // it's a manufacturer specific
                        (scanRecord[30] == (byte)0x06)
                        ) {
                    String devName = new String(scanRecord, 5, 4);
                    if(!devName.equals("DQIO")) return;

                    byte[] serialDataRaw = new byte[16];
                    // Offsets 13 to 28 hold the 16 serial bytes.
                    System.arraycopy(scanRecord, 13, serialDataRaw, 0, 16);

                    // Revert the byte order
                    for(int i=0; i<(serialDataRaw.length/2); i++) {
                        byte tmp = serialDataRaw[i];
                        serialDataRaw[i] = serialDataRaw[serialDataRaw.length - 1 - i];
                        serialDataRaw[serialDataRaw.length - 1 - i] = tmp;
                    }

                    // After the 8 swaps, advertised bytes b0..b15 sit as b15..b0, so the text
                    // reads back to front; it is decoded with the platform default charset.
                    serial = new String(serialDataRaw, 0,16);

                    DQLog.d("BLEDiscoverer", "BLEDiscovery - found new device with serial: " + serial);
                    // Fires on every matching advertisement, so the same serial can reach the
                    // listener many times in one scan.
                    listener.onDeviceFound(serial, new BluetoothLEDevice(device));
                }

            }
        };

    }

    @TargetApi(21)
    private class LollipopScanner implements ScannerStrategy {

        /**
         * Obtained on the first start and reused afterwards; stop does nothing while it is null.
         */
        private BluetoothLeScanner bluetoothLeScanner;

        @Override
        public void start() {
            DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - startDiscovery");

            if( bluetoothLeScanner == null && bluetoothAdapter != null) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner == null) {
                    DQLog.e("BLEDiscoverer", "Unable to obtain a BluetoothLeScanner");
                    listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Unable to obtain a BluetoothLeScanner"));
                    return;
                }
            }

            // Filter for Local Name and for the Service UUID
            ScanFilter.Builder builder = new ScanFilter.Builder();
            // A result must match both the name and the service UUID.
            builder.setDeviceName("DQIO").setServiceUuid(ParcelUuid.fromString(BluetoothLEService.PROTO_SERVICE));

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(builder.build());

            // Set no delays in reporting and balanced power/performance
            ScanSettings.Builder settings = new ScanSettings.Builder();
            // A delay of 0 delivers each result as it arrives instead of in batches.
            settings.setReportDelay(0L).setScanMode(ScanSettings.SCAN_MODE_BALANCED);

            // Start the Scan
            this.bluetoothLeScanner.startScan(filters, settings.build(), this.scanCallback);
        }

        @Override
        public void stop() {
            DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - stopDiscovery");

            if (bluetoothLeScanner ==null) return;

            // The same callback object passed to startScan must be passed here for that scan to
            // stop.
            this.bluetoothLeScanner.stopScan(this.scanCallback);
        }

        private ScanCallback scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - onScanResult");

                // Only the manufacturer-specific block stored under key 0xBBBB is read, so unlike
                // the legacy path no fixed byte offsets are involved.
                byte[] serialDataRaw = result.getScanRecord().getManufacturerSpecificData(0xBBBB);
                // Fewer than 16 bytes can't hold a serial; any bytes past the 16th are ignored.
                if (serialDataRaw == null || serialDataRaw.length < 16) return;

                // Swap (revert) the serial array bytes
                byte [] serial = new byte[16];
                System.arraycopy(serialDataRaw, 0, serial, 0, 16);

                // Same reversal as the legacy path: bytes b0..b15 become b15..b0.
                for(int i=0; i<(serial.length/2); i++) {
                    byte tmp = serial[i];
                    serial[i] = serial[serial.length - 1 - i];
                    serial[serial.length - 1 - i] = tmp;
                }

                String serialId = new String(serial, 0, 16);

                DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - found new device with serial: " + serialId);
                listener.onDeviceFound(serialId, new BluetoothLEDevice(result.getDevice()));

            }

            @Override
            public void onScanFailed(int errorCode) {
                // The scan is not retried here, and the 30-second auto-stop stays pending.
                DQLog.e("BLEDiscoverer", "BLEDiscoveryLollipop - onScanFailed with errorcode " + errorCode);
                listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "onScanFailed with errorcode " + errorCode));
            }
        };
    }
}
