package com.dralelix.sdk.core;

/**
 * DQObject listener protocol.
 */
public interface DQObjectListener {
    /**
     * Notify that connection on all dqUnits has been established.
     */
    void onConnectionEstablished ();

    /**
     * Notifies that the attempt to connect to the units of an object has failed.
     * <p>
     * An object is composed by one or more units.
     * </p>
     */
    void onConnectionFailed(DQError error);

    /**
     * Notifies the object disconnection.
     * <p>
     * An object is composed by one or more units. The object is disconnected when ALL his units are
     * disconnected.
     * </p>
     */
    void onDisconnection();

    /**
     * Notifies that an error related to this object has occurred.
     * @param error The occurred error
     */
    void onErrorOccurred(DQError error);

    /**
     * Notifies that the properties of a DQUnit which belongs to this object has changed.
     */
    void onPropertiesUpdated();

    /**
     * Notifies that a DQProperty has received a DQData
     * @param dqProperty The DQProperty wich received the DQData
     * @param dqData the DQData received
     */
    void onDataReceived(DQProperty dqProperty, DQData dqData);
}
