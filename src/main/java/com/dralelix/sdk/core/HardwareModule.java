package com.dralelix.sdk.core;

/**
 * A radio or link that carries a unit's bytes; events go to the single listener.
 */
abstract class HardwareModule {
    /**
     * One listener only; setListener replaces the previous one.
     */
    protected UnitEventListener listener;

    void setListener(UnitEventListener listener) {
        this.listener = listener;
    }

    abstract boolean isSupported();

    abstract boolean connect(DQUnit unit);

    abstract boolean disconnect(DQUnit unit);

    abstract boolean send(DQUnit unit, byte[] message);
}
