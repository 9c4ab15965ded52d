package com.dralelix.sdk.core;

import android.content.Context;

/**
 * The manager listener interface for receiving asynchronous dQ objects and data events.
 * The interface notifies the class including connection, update and error events.
 *
 */

public interface DQManagerListener {

    /**
     * This method is called when a new dQ object has been discovered. It
     * delivers the object instance such that the caller can add an observer and
     * handle updates.
     *
     * @param object The object that has been discovered.
     */
    void onNewObjectDiscovered(DQObject object);

    /**
     * This method is called when a dQ object successfully fulfilled
     * {@link DQObject#connect()}, which also implies the corresponding communication channel
     * has been established.
     * <p>
     *
     * @param object The object that has been connected.
     */
    void onObjectConnected(DQObject object);

    /**
     * This method is called when a dQ object did not connect successfully. This implies
     * that {@link DQObject#connect()} has been called previously.
     * <p>
     *
     * @param object The object that failed to connect.
     * @param error  The reason of the failure.
     */
    void onObjectConnectionFail(DQObject object, DQError error);

    /**
     * This method is called when a connected dQ object's properties have been updated.
     * <p>
     *
     * @param object The object that has been updated.
     */
    void onObjectPropertiesUpdated(DQObject object);

    /**
     * This method is called when an existing dQ object is disconnected.
     * <p>
     *
     * @param object The object that has been disconnected.
     */
    void onObjectDisconnected(DQObject object);

    /**
     * This method is called when an error occurred.
     *
     * @param error The error that occurred.
     */
    void onErrorOccurred(DQError error);

    /**
     * Provide the call back to received new dQ object data from a DQ Object's property
     *
     * @param dqObject   The dQ Object.
     * @param dqProperty The Property the data is associated with.
     * @param data       The new DQ Data.
     */
    void onDataReceived(DQObject dqObject, DQProperty dqProperty, DQData data);

    /**
     * Provide the application context for the manager; it is requested when this listener is set.
     * <p>
     * The SDK needs the application context ( hint: use getApplicationContext() ).
     *
     * @return current application context
     */
    Context provideApplicationContext();

    /**
     * Called when an error occurred while discovering new devices
     *
     * @param error The error that occurred.
     */
    void onDiscoveryError(DQError error);
}
