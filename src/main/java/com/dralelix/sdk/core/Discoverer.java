/*
 * Holds the listener that discovery subclasses report to, and declares their start and stop.
 */
package com.dralelix.sdk.core;

abstract class Discoverer {
    protected DiscoveryListener listener;

    Discoverer(DiscoveryListener listener) {
        this.listener = listener;
    }

    abstract void start();
    abstract void stop();
}
