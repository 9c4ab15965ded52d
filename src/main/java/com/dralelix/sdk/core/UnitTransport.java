/*
 * Declares the per-unit operations a transport must supply: single and batched read, subscribe and
 * unsubscribe, plus write, each returning a boolean. It also declares hooks for connection events
 * and for incoming raw bytes. Subclasses push their results to the listener set through
 * setListener.
 */
package com.dralelix.sdk.core;

import java.util.Collection;

abstract class UnitTransport {
    protected UnitTransportListener listener;

    /**
     * Replaces any earlier listener; until this is called the field is null.
     */
    void setListener(UnitTransportListener listener) {
        this.listener = listener;
    }

    /*
        Public methods
     */
    abstract boolean readProperty(DQUnit dqUnit, DQProperty dqProperty);

    abstract boolean subscribeProperty(DQUnit dqUnit, DQProperty dqProperty);

    abstract boolean unsubscribeProperty(DQUnit dqUnit, DQProperty dqProperty);

    abstract boolean readProperties(DQUnit dqUnit, Collection<? extends DQProperty> properties);

    abstract boolean subscribeProperties(DQUnit dqUnit, Collection<? extends DQProperty> properties);

    abstract boolean unsubscribeProperties(DQUnit dqUnit, Collection<? extends DQProperty> properties);

    abstract boolean writeProperty(DQUnit dqUnit, DQProperty dqProperty, DQData dqData);

    abstract void onDisconnection(DQUnit dqUnit);

    abstract void onUnitAvailable(DQUnit dqUnit);

    abstract void onConnection(DQUnit dqUnit);

    /*
        Callbacks
     */
    abstract void onRawDataReceived(DQUnit dqUnit, byte [] data);
}
