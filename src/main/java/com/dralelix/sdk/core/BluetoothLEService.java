package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * DraleLix SDK Internal, Service for managing connection and data communication with a GATT server hosted
 * on a given Bluetooth LE device.
 *
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLEService extends Service {
    private final static String logTag = BluetoothLEService.class.getSimpleName();

    // BLE Connection states
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SERVICE_DISCOVERED = 3;
    /**
     * Shared by every instance and reassigned on each state change, always under stateLock.
     */
    public static Integer mConnectionState = STATE_DISCONNECTED;
    private static final Object stateLock = new Object();

    public final static String ACTION_GATT_CONNECTED =
            "com.dralelix.sdk.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.dralelix.sdk.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.dralelix.sdk.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "com.dralelix.sdk.EXTRA_DATA";
    public final static String AUTH_DATA =
            "com.dralelix.sdk.AUTH_DATA";
    /**
     * Proto characteristic and service UUIDs, compared case-insensitively against the platform's
     * string form of a characteristic UUID.
     */
    public static String PROTO_IN_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935A";
    public static String PROTO_OUT_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935B";
    public static String PROTO_SERVICE = "88FE7F19-B739-4029-909B-38A74465DD7B";
    /**
     * Client Characteristic Configuration descriptor; notifications only reach the device once
     * this descriptor is written.
     */
    protected static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /// Binder handed out to bound clients
    private final IBinder binder = new LocalBinder();
    /// Bluetooth components
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String bluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Resolves the Bluetooth manager and adapter from the SDK's application context. Returns false
     * when there is no context, no BLE feature, no manager or adapter, or the adapter is disabled;
     * connect() then refuses to start.
     */
    private boolean initialize() {
        AppContext appContext = AppContext.MAIN_INSTANCE;
        Context ctx = null;
        try {
            ctx = appContext.getContext();
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }
        // Check if Bluetooth Low Energy are supported
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e(logTag, "Bluetooth LE not supported.");
            return false;
        }
        // Check if a NOT-NULL BluetoothManager exist
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                DQLog.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // Check if Bluetooth Adapter and BLE are supported on device
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            DQLog.e(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // Ensure that Bluetooth Adapter is enabled
        if (!bluetoothAdapter.isEnabled()) {
            DQLog.e(logTag, "Bluetooth not enabled.");
            bluetoothAdapter = null;
            return false;
        }
        return true;
    }

    /**
     * Connect to GATT server hosted on a given Bluetooth LE device. The connection result is reported
     * via Broadcast {@link BluetoothLEService#ACTION_GATT_CONNECTED} or {@link BluetoothLEService#ACTION_GATT_DISCONNECTED},
     * depending on the current connection state.
     *
     * @param device Remote Bluetooth LE Device for its GATT server connection.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback
     */
    public boolean connect(BluetoothDevice device) {
        // Initialisation is retried on each call until an adapter has been obtained, so a later
        // connect can succeed once Bluetooth is turned on.
        if (bluetoothAdapter == null && !initialize()) {
            return false;
        }
        // Check if the address is valid or not
        if (device == null || device.getAddress() == null) {
            DQLog.w(logTag, "BluetoothAdapter not initialized or wrong devices.");
            return false;
        }
        // In case the device already exist and its GATT instance is not NULL, then try to reconnect
        if (bluetoothDeviceAddress != null && device.getAddress().equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            DQLog.d(logTag, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                synchronized (stateLock) {
                    mConnectionState = STATE_CONNECTING;
                }
                return true;
            } else {
                return false;
            }
        }
        // Otherwise, create a new connection
        bluetoothGatt = device.connectGatt(BluetoothLEService.this, false, gattCallback);
        if (bluetoothGatt == null) {
            return false;
        }
        bluetoothDeviceAddress = device.getAddress();
        DQLog.d(logTag, "Trying to create a new connection.");
        synchronized (stateLock) {
            mConnectionState = STATE_CONNECTING;
        }
        return true;
    }

    public void disconnect() {
        // Check if Bluetooth Adapter seems to be ready
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            DQLog.w(logTag, "BluetoothAdapter not initialized");
            return;
        }
        // Start the disconnection process
        bluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT client. After this, connect() always creates a new connection because
     * bluetoothGatt is null.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            DQLog.w(logTag, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Set just before each queued write and cleared by onCharacteristicWrite, whatever its status.
     */
    private boolean writeInProgress = false;
    /**
     * Stays null until the first connection; writeCharacteristic throws before then. Each
     * connection replaces it, discarding pending writes.
     */
    ConcurrentLinkedQueue<HashMap<BluetoothGattCharacteristic, byte[]>> writeQueue = null;
    Handler handler = new Handler();
    Runnable writeRunnable;

    /**
     * Enqueues the write and posts writeRunnable, which drains the queue; each map holds exactly
     * one characteristic/value pair.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] packetToSend) {
        if (packetToSend == null)
            return false;
        HashMap<BluetoothGattCharacteristic, byte[]> queueItem = new HashMap<BluetoothGattCharacteristic, byte[]>();
        queueItem.put(characteristic, packetToSend);
        boolean queued = writeQueue.add(queueItem);
        handler.post(writeRunnable);
        return queued;
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Check if Bluetooth Adapter seems to be ready
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            DQLog.w(logTag, "BluetoothAdapter not initialized");
            return false;
        }
        // Set current Characteristic notification
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Asynchronous. Writing the descriptor while another GATT operation is pending may be
        // rejected by the stack, and the return value is ignored.
        bluetoothGatt.writeDescriptor(descriptor);
        return true;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Handle new connection state
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A new write queue is created before anything is broadcast, so listeners reacting
                // to ACTION_GATT_CONNECTED can already enqueue writes.
                initWriteQueue();
                intentAction = ACTION_GATT_CONNECTED;
                synchronized (stateLock) {
                    mConnectionState = STATE_CONNECTED;
                }
                broadcastAction(intentAction);
                DQLog.i(logTag, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                boolean result = bluetoothGatt.discoverServices();
                DQLog.i(logTag, "Attempting to start service discovery:" + result);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                synchronized (stateLock) {
                    mConnectionState = STATE_DISCONNECTED;
                }
                // The GATT handle is closed on every disconnect and the address is cleared, so the
                // next connect always builds a new connection.
                close();
                bluetoothDeviceAddress = null;
                DQLog.i(logTag, "Disconnected from GATT server.");
                broadcastAction(intentAction);
            }
        }

        // Handle GATT services is discovered result
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (stateLock) {
                    mConnectionState = STATE_SERVICE_DISCOVERED;
                }
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                DQLog.w(logTag, "onServicesDiscovered received: " + status);
            }
        }

        // Handle new characteristic is read result
        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristicUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any status ends the write in progress, so the queue moves on.
            DQLog.d(logTag, "onCharacteristicWrite status " + status);
            writeInProgress = false;
        }

        // Handle characteristic notifications
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristicUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Broadcasts go to this app's own package only.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Broadcast information received from the device's characteristic.
     * Only values of the Proto input characteristic are broadcast.
     *
     * @param action  Intent action
     * @param characteristic Bluetooth GATT characteristic
     */
    private void broadcastCharacteristicUpdate(final String action,
                                               final BluetoothGattCharacteristic characteristic) {
        Intent intent = null;
        // Only the Proto input characteristic carries data for the SDK
        if (characteristic.getUuid().toString().equalsIgnoreCase(PROTO_IN_CHAR)) {
            final byte[] data = characteristic.getValue();
            intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_DATA, data);
        }
        if (intent != null)
            sendBroadcast(intent);
    }

    /**
     * Builds the queue and the runnable that drains it. The runnable busy-waits between writes on
     * whatever thread runs it, so it must not run on the thread that delivers GATT callbacks.
     */
    private void initWriteQueue() {
        writeQueue = new ConcurrentLinkedQueue<HashMap<BluetoothGattCharacteristic, byte[]>>();
        writeRunnable = new Runnable() {
            public void run() {
                while (writeQueue.size() > 0) {
                    HashMap<BluetoothGattCharacteristic, byte[]> queueItem = writeQueue.poll();
                    if (queueItem != null) {
                        // Each queue item is a single-entry map, so element 0 of the key set and
                        // of the values pair up.
                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) queueItem.keySet().toArray()[0];
                        byte[] packetToSend = (byte[]) queueItem.values().toArray()[0];
                        if (characteristic != null && packetToSend != null) {
                            // Wait until the previous write operation has finished
                            while (writeInProgress) {
                                // Wait in a loop
                            }
                            writeInProgress = true;
                            characteristic.setValue(packetToSend);
                            bluetoothGatt.writeCharacteristic(characteristic);
                        }
                    }

                }
            }
        };
    }
}
