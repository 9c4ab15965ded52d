package com.dralelix.sdk.core;

/**
 * Receives link events of units from a HardwareModule.
 */
interface UnitEventListener {
    /**
     * hardwareModule tells which link raised the event.
     */
    void onConnected(HardwareModule hardwareModule, DQUnit unit);

    void onDisconnected(HardwareModule hardwareModule, DQUnit unit);

    void onDataReceived(HardwareModule hardwareModule, DQUnit unit, byte[] data);

    void onError(HardwareModule hardwareModule, DQUnit unit, DQError error);
}
