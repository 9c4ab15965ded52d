/*
 * Wraps an Android BluetoothDevice as a HardwareId for a classic Bluetooth device.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

class BluetoothClassicDevice extends HardwareId {

    BluetoothClassicDevice(BluetoothDevice device){

        super(device);

    }

}
