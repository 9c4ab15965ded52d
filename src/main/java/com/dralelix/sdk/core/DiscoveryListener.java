/*
 * Receives each device a discoverer finds, keyed by serial, plus any discovery error.
 */
package com.dralelix.sdk.core;

interface DiscoveryListener {
    void onDeviceFound(String serial, HardwareId hardwareId);
    void onDiscoveryError(DQError error);
}
