package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.Collection;

/**
 * The main management class of the DraleLix SDK for android, which is used as singleton object to manage all
 * discoverers and control the discovery process for the dQ objects in the environment.
 * <p>
 * The DQManager class defines a method used for notifying observers of events within the
 * connection of dQ objects.
 * <p>
 * The DQManager provides only one instance that handles one listener.
 * <p>
 */

public enum DQManager {

    /**
     * Enum singleton; only one listener is held at a time.
     */
    MAIN_INSTANCE;

    private final String logTag = DQManager.class.getSimpleName();

    private DQManagerListener listener;

    public String getSdkVersion() {
        return "0.7.0";
    }

    /**
     * This method sets the listener object, which is notified in case of asynchronous events.
     * <p>
     * The listener object is responsible to react on the events and perform suitable actions, e.g.
     * pass the event to upper layers or provide user interaction.
     * <p>
     * The application context provided by the listener is handed to the SDK.
     *
     * @param listener A listener for asynchronous events.
     * @throws DQNullContextException if the application context cannot be set
     */
    public void setListener(DQManagerListener listener) throws DQNullContextException {
        // The listener is stored before the context is set, so if provideApplicationContext fails,
        // the new listener remains registered even though the method throws.
        this.listener = listener;
        if (listener != null)
			AppContext.MAIN_INSTANCE.setContext(listener.provideApplicationContext());
    }

    /**
     * Discovers the dQ objects in the environment and makes them available.
     * <p>
     * This method starts all discoverer instances known to the library.
     * <p>
     * The discovery process should be stopped using {@link #stopDiscovering()} as
     * soon as it is not needed anymore.
     */
    public void startDiscovering() {
        DQLog.d(logTag, "startDiscovering()");
		// Starts every registered discoverer, with no check of whether it is already running.
		for (Discoverer discoverer : AppContext.MAIN_INSTANCE.discoverers)
        {
            discoverer.start();
        }
    }

    /**
     * Stops the automatic sensor discovery.
     * <p>
     * This method stops all discoverer instances known to the library, which were started when
     * {@link #startDiscovering} has been invoked.
     */
    public void stopDiscovering() {
        DQLog.d(logTag, "stopDiscovering()");
		for (Discoverer discoverer : AppContext.MAIN_INSTANCE.discoverers)
        {
            discoverer.stop();
        }
    }

    void notifyObjectDiscovered(DQObject object) {
        DQLog.d(logTag, "onNewObjectDiscovered(): " + object.getObjectId() + "");
        if (listener != null)
            listener.onNewObjectDiscovered(object);
    }

    void notifyDiscoveryError(DQError error) {
        if (listener != null)
            listener.onDiscoveryError(error);
    }

    void notifyObjectConnected(DQObject object) {
        DQLog.d(logTag, "onObjectConnected(): " + object.getObjectId() + "");
        for (DQProperty prop : object.getPropertiesByName().values()) {
            DQLog.d(logTag, "  " + prop.getName() + " (" + (prop.getUnit().connected ? "Available" : "NotAvailable") + ")");
        }
        if (listener != null)
            listener.onObjectConnected(object);
    }

    void notifyObjectDisconnected(DQObject object) {
        notifyObjectDisconnectedWithError(object, null);
    }

    /**
     * The disconnect callback fires before the error callback, and the error callback only fires
     * if a listener is set.
     */
    void notifyObjectDisconnectedWithError(DQObject object, DQError error) {

        if (error != null)
            DQLog.e(logTag, "onObjectDisonnected(): " + object.getObjectId() + " (" + error.description + ")");
        else
            DQLog.d(logTag, "onObjectDisonnected(): " + object.getObjectId());

        for (DQProperty prop : object.getPropertiesByName().values()) {
            DQLog.d(logTag, "  " + prop.getName() + " (" + (prop.getUnit().connected ? "Available" : "NotAvailable") + ")");
        }
        if (listener != null) {
            listener.onObjectDisconnected(object);
            if (error != null)
                listener.onErrorOccurred(error);
        }
    }

    void notifyObjectConnectionFailed(DQObject object, DQError error) {
        // The error must be non-null here because its description is logged.
        DQLog.e(logTag, "DQObject (" + object.getObjectId() + ") failed connection" + " (" + error.description + ")");
        if (listener != null)
            listener.onObjectConnectionFail(object, error);
    }

    void notifyObjectPropertiesUpdated(DQObject object) {
        DQLog.d(logTag, "onObjectPropertiesUpdated(): " + object.getObjectId() + "");
        for (DQProperty prop : object.getPropertiesByName().values()) {
            DQLog.d(logTag, "  " + prop.getName() + " (" + (prop.getUnit().connected ? "Available" : "NotAvailable") + ")");
        }
        if (listener != null)
            listener.onObjectPropertiesUpdated(object);
    }

    /**
     * Notify about new data being updated by dQ Object to its properties
     *
     * @param dqObject   The dQ Object.
     * @param dqProperty The Property which DQ Data associated with.
     * @param data       The new DQ Data.
     */
    void notifyDataReceived(DQObject dqObject, DQProperty dqProperty, DQData data) {
        DQLog.d(logTag, "onDataReceived(): " + data.getStringValue());
        if (listener != null)
            listener.onDataReceived(dqObject, dqProperty, data);
    }

    public Collection<DQObject> knownObjects() {
        return AppContext.MAIN_INSTANCE.getKnownObjects();
    }

    public void clearObjectsCache() {
        // Clears the cache from the storage root using an empty sub-path.
        AppContext.MAIN_INSTANCE.clearCache(StoragePaths.ROOT_DIR, "");
    }

    void notifyErrorOccurred(DQError error) {
        if (listener != null)
            listener.onErrorOccurred(error);
    }
}
