/*
 * Wraps a BluetoothDevice as the HardwareId type that BluetoothLEHardwareModule.connect accepts
 * for BLE links.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

class BluetoothLEDevice extends HardwareId {

    BluetoothLEDevice(BluetoothDevice device){

        super(device);

    }
}
