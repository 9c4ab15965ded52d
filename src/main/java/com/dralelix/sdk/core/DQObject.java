package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Represents an object.
 * <p>
 * An object is composed of one or more units.
 * </p>
 */
public class DQObject {
    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "DQObject";

    private String name;
    private String objectId;

    private String visibility;

    /**
     * The picture associated to this object
     */
    private DQObjectPicture picture;

    /**
     * Associated with the DQObject, a DQObjectPicture. It contains an url to downaload the picture if any.
     * @return the picture of this object
     */
    public DQObjectPicture getPicture() {
        return picture;
    }

    void setPicture(DQObjectPicture picture) {
        this.picture = picture;
    }

    /**
     * Defines whether or not an object is "searchable" to non-owner users.
     * @return the visibility of this object
     */
    public String getVisibility() {
        return visibility;
    }

    void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * Units owned by this object; membership decides which status notifications are acted on.
     */
    HashSet<DQUnit> units = new HashSet<>();
    DQObjectListener listener;
    /**
     * Property lookup by name across all units; a later property with the same name replaces an
     * earlier one.
     */
    private HashMap<String, DQProperty> propertiesByName= new HashMap<>();
    /**
     * Object-level connection flag, changed only in onUnitStatusChanged.
     */
    boolean connected = false;
    private double lat = 0D;
    private double lon = 0D;

    /**
     *
     * @return this DQObject's name
     */
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return this DQObject's latitude
     */
    public double getLat() {
        return lat;
    }

    void setLat(double lat) {
        this.lat = lat;
    }

    /**
     *
     * @return this DQObject's longitude
     */
    public double getLon() {
        return lon;
    }

    void setLon(double lon) {
        this.lon = lon;
    }


    /**
     * Runs the connect and disconnect timers; built in the private constructor so every instance
     * has one.
     */
    private DQObjectTimers connectionNotifier;

    private DQObject() {
        connectionNotifier = new DQObjectTimers(this);
    }

    /**
     * Creates a new DQObject with a given id
     * @param objectId the DQObject's id
     */
    DQObject(String objectId) {
        // Chains to the private constructor so the timer helper exists before the id is set.
        this();
        this.objectId = objectId;
    }

    /**
     * Retrieves this object's id.
     * @return the object id
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Checks whether this object has a name or not.
     * @return true if this object has a name, false otherwise
     */
    boolean hasName() {
        // An object without a name is treated as not ready, and connect() and disconnect() refuse
        // to act on it.
        return name!=null;
    }

    /**
     * Adds a new unit to this object's units
     *
     * @param unit the dqUnit to be added
     * @param properties a List containing all the DQUnit's properties
     */
    synchronized void addUnit(DQUnit unit, List<DQProperty> properties) {
        // The unit goes into a set, so adding the same unit twice keeps one entry, while its
        // properties are still re-put by name.
        units.add(unit);

        for (final DQProperty p : properties) {
            propertiesByName.put(p.getName(), p);
        }
    }

    /**
     * Callback method receiving notification when the connection status of a unit changes
     *
     * @param unit the dqUnit notifying a status change
     */
    synchronized void onUnitStatusChanged(DQUnit unit) {
        // Logs the notifying serial and every owned serial, which helps match a notification to
        // its owner.
        DQLog.i(TAG, "onDQUnitStatusChanged - unit serial: "+unit.serial);
        for(DQUnit u:units) {
            DQLog.i(TAG, "Object has unit with serial "+u.serial);
        }

        // Notifications from units this object does not own are only logged.
        if(units.contains(unit)) {
            // True as soon as at least one owned unit reports connected, because
            // allUnitsDisconnected() is true only when none is.
            boolean nowConnected = !allUnitsDisconnected();

            // Only a change of state acts: the pending timer is stopped before units are
            // contacted, so a late timeout cannot fire after the change.
            if(!connected && nowConnected) { // previously NOT connected, now connected
                connected = true;
                connectionNotifier.stopConnectTimer();
                connectUnits();
            } else if(connected && !nowConnected) { // previously connected -> notify the disconnection
                connected = false;
                connectionNotifier.stopDisconnectTimer();
                disconnectUnits();
            } else {
                // Reached when the state did not change, including the case where it stays
                // connected.
                DQLog.d(TAG, "DQObject already disconnected, onObjectDisconnection() will not be fired");
            }
        } else {
            DQLog.w(TAG, "DQObject "+objectId+" ("+name+") received a notification for a dqUnit ("+unit.serial+") it doesn't own");
        }
    }

    /***
     * Receives data from the transport layer and passes them to the client (if a listener is set)
     * @param property
     * @param data
     */
    void onDataReceived(DQProperty property, DQData data) {
        // Hex-dumps the raw payload for debugging before anyone is notified.
        DQLog.d(TAG, "Received data " + StringUtils.bytesToHex(data.getRawValue()) + " for property " + property.getName());

        // Notify Manager of the new Property Value
        DQManager.MAIN_INSTANCE.notifyDataReceived(this, property, data);

        // The manager is always told first; the object listener is optional.
        if(listener != null) {
            // Call the object Listener
            listener.onDataReceived(property, data);
        }
    }

    /**
     *
     * @return the DQProperty HashMap
     */
    public HashMap<String,DQProperty> getPropertiesByName() {
        // Returns the live map, not a copy, so callers' edits affect lookups here.
        return propertiesByName;
    }

    /**
     * Sets a DQObjectListener on this object in order to be notified events like DQUnit
     * connection or disconnection.
     * @param listener the listener to set
     */
    public void setListener(DQObjectListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to all the units that belong to this object.
     *
     * @return true if the connect requests have been sent to the units.
     *         False if this object is not ready or is already connected.
     */
    public synchronized boolean connect() {
        DQLog.d(TAG, "DQObject ("+objectId+") calling connect() on all its DQUnits");

        boolean requestSent=false;

        if (hasName()) {
            if (!this.connected) {
                requestSent |= connectUnits();
            } else {
                DQLog.i(TAG, "DQObject ("+objectId+") already connected");
            }
        } else {
            DQLog.i(TAG, "DQObject ("+objectId+") not ready, cannot call connect()");
        }

        // The connect timer starts only when requests went out, and is stopped by the first status
        // change to connected.
        if (requestSent) {
            connectionNotifier.startConnectTimer();
        }

        return requestSent;
    }

    /**
     * Disconnects from all the units that belong to this object.
     *
     * @return true if the disconnect requests have been sent to the units.
     *         False if this object is not ready or is already disconnected.
     */
    public synchronized boolean disconnect() {
        DQLog.d(TAG, "DQObject ("+objectId+") calling disconnect() on all its DQUnits");

        boolean disconnected=false;

        if (hasName()) {
            if (connected) {
                disconnected |= disconnectUnits();
            } else {
                DQLog.i(TAG, "DQObject ("+objectId+") already disconnected");
            }
        } else {
            DQLog.i(TAG, "DQObject ("+objectId+") not ready, cannot call disconnect()");
        }

        // The disconnect timer starts only when requests went out, and is stopped when the status
        // change to disconnected arrives.
        if (disconnected) {
            connectionNotifier.startDisconnectTimer();
        }

        return disconnected;
    }

    /**
     * Checks the DQObject connection status.
     * @return true if the object is connected, false otherwise
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Finds a readable property
     * @param propertyName the property name
     * @return the found property or null if no property has been found
     */
    private DQProperty findReadableProperty(String propertyName) {
        // Null, empty, unknown and non-readable names all give null, each with its own warning.
        if(propertyName == null) {
            DQLog.w(TAG, "Trying to make a read request with null propertyName");
            return null;
        } else if(propertyName.length() == 0) {
            DQLog.w(TAG, "Trying to make a read request with empty propertyName");
            return null;
        }

        // Get the DQProperty
        DQProperty property = propertiesByName.get(propertyName);

        if(property==null) {
            DQLog.w(TAG, "DQProperty " + propertyName + " not found");
            return null;
        } else if(property.isReadable() == false) {
            DQLog.w(TAG, "Cannot read DQProperty " + propertyName + ": it is not readable");
            return null;
        } else {
            return property;
        }
    }

    /**
     * Make a Map bindiing a DQunit to a list of properties
     * @param propertiesNames
     * @return the made Map
     */
    private Map<DQUnit, Collection<DQProperty>> groupPropertiesByUnit(Collection<String> propertiesNames) {
        // Check for null
        if(propertiesNames == null) {
            // A null or empty collection gives null, which callers treat as failure.
            DQLog.w(TAG, "Trying to make a multiple read request with null propertiesNames");
            return null;
        } else if(propertiesNames.size() == 0) {
            DQLog.w(TAG, "Trying to make a multiple read request with empty propertiesNames");
            return null;
        }

        Map<DQUnit, Collection<DQProperty>> map = new HashMap<>();

        // For every property
        for(String propertyName : propertiesNames) {
            // Find it
            DQProperty property = findReadableProperty(propertyName);

            // If not found
            if(property == null) {
                // Stop here
                return null;
            } else {
                // Find the unit in the Map
                if (!map.containsKey(property.getUnit())) {
                    // Make a new collection if needed
                    map.put(property.getUnit(), new ArrayList<DQProperty>());
                }

                // Add the DQProperty to the map
                map.get(property.getUnit()).add(property);
            }
        }

        return map;
    }

    /**
     * Request a read of passed property
     * @param propertyName the name of the property to read
     */
    public boolean read(String propertyName) {
        // Find the property
        DQProperty property = findReadableProperty(propertyName);
        // Fails before any driver call when the property is missing or not readable.
        if(property == null) {
            return false;
        } else {
            // Call the read method
            return property.getUnit().driverModule.readProperty(property.getUnit(), property);
        }
    }

    /**
     * Request a read for a list of properties
     * @param propertiesNames the list of names of the properties
     * @return true if at least one unit request went fine
     */
    public boolean readProperties(Collection<String> propertiesNames) {
        // OR-accumulates, so one successful unit is enough for true; an empty or invalid batch
        // returns false.
        boolean requestSent = false;

        Map<DQUnit, Collection<DQProperty>> map = groupPropertiesByUnit(propertiesNames);

        if(map == null) {
            // An error has occurred in the "groupPropertiesByUnit" function
            return requestSent;
        } else {
            // For every unit with relative properties
            for(DQUnit unit : map.keySet()) {
                // Get the units properties
                Collection<DQProperty> properties = map.get(unit);

                // Make the readProperties on the unit
                requestSent |= unit.driverModule.readProperties(unit, properties);
            }

            return requestSent;
        }
    }

    /**
     * Subscribe to a single property
     * @param propertyName the name of the property to subscribe
     * @return true if the request went fine
     */
    public boolean subscribe(String propertyName) {
        // Find the property
        DQProperty property = findReadableProperty(propertyName);
        // Subscription uses the same readability check as a read.
        if(property == null) {
            return false;
        } else {
            // Call the driverModule's Subscirbe method
            return property.getUnit().driverModule.subscribeProperty(property.getUnit(), property);
        }
    }

    /**
     * Subscribe to a list of properties
     * @param propertiesNames the list of names of the properties
     * @return true if at least one unit subscribe request went fine
     */
    public boolean subscribeToProperties(Collection<String> propertiesNames) {
        // True if any unit accepted its subscribe batch.
        boolean requestSent = false;

        Map<DQUnit, Collection<DQProperty>> map = groupPropertiesByUnit(propertiesNames);

        if(map == null) {
            // An error has occurred in the "groupPropertiesByUnit" function
            return requestSent;
        } else {
            // For every unit with relative properties
            for(DQUnit unit : map.keySet()) {
                // Get the units properties
                Collection<DQProperty> properties = map.get(unit);

                // Make the subscribe request on the unit
                requestSent |= unit.driverModule.subscribeProperties(unit, properties);
            }

            return requestSent;
        }
    }

    /**
     * Unsubscribe from a single property
     * @param propertyName the name of the property
     * @return true if the request went fine
     */
    public boolean unsubscribe(String propertyName) {
        // Find the property
        DQProperty property = findReadableProperty(propertyName);
        // Unsubscribing also requires the property to be readable.
        if(property == null) {
            return false;
        } else {
            // Call the driverModule's Unsubscribe method
            return property.getUnit().driverModule.unsubscribeProperty(property.getUnit(), property);
        }
    }

    /**
     * Unsubscribe from a list of properties
     * @param propertiesNames the list of properties
     * @return true if at least one unit request went fine
     */
    public boolean unsubscribeFromProperties(Collection<String> propertiesNames) {
        // True if any unit accepted its unsubscribe batch.
        boolean requestSent = false;

        Map<DQUnit, Collection<DQProperty>> map = groupPropertiesByUnit(propertiesNames);

        if(map == null) {
            // An error has occurred in the "groupPropertiesByUnit" function
            return requestSent;
        } else {
            // For every unit with relative properties
            for(DQUnit unit : map.keySet()) {
                // Get the units properties
                Collection<DQProperty> properties = map.get(unit);

                // Make the unsubscribeProperties on the unit
                requestSent |= unit.driverModule.unsubscribeProperties(unit, properties);
            }

            return requestSent;
        }
    }

    /**
     * Write a property with an object parameter. The Object must be of one of the following classes:
     * (String, Boolean, Number, byte[]). Otherwise the write cannot be performed.
     * @param value the object to write
     * @param propertyName the name of the property to write
     * @return true if the write call went fine
     */
    public boolean write(Object value, String propertyName) {
        // Checks run from cheapest to costliest: value, name, lookup, then writability.
        if (value == null) {
            DQLog.w(TAG, "Cannot write a null Object");
            return false;
        }

        if (propertyName == null || propertyName.length()==0) {
            DQLog.e(TAG, "Trying to writo to null or empty property: " + propertyName);
            return false;
        }

        DQProperty property = propertiesByName.get(propertyName);

        if (property == null) {
            DQLog.w(TAG, "DQProperty " + propertyName + " not found");
            return false;
        }

        if (property.isWritable() == false) {
            DQLog.w(TAG, "Cannot write on DQProperty " + propertyName + ": it is not writable");
            return false;
        }

        DQData dqData = null;

        // Dispatch order matters only for overlapping types; any Number, such as an Integer 3, is
        // sent as the double 3.0.
        if (value instanceof String) {
            // In case of String, create a new DQData with String initalization
            dqData = new DQData((String) value);
        } else if (value instanceof Boolean) {
            // In case of Boolean, create a new DQData with Bolean initialization
            dqData = new DQData((Boolean) value);
        } else if (value instanceof Number) {
            // In case of Number, create a new DQData with a number initalization
            dqData = new DQData(((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            // In case of byte[], create a new DQData with byte[] initalization
            dqData = new DQData((byte[]) value);
        } else {
            // In other cases do nothing
            DQLog.e(TAG, "Cannot create a DQData from Object of class \"" + value.getClass().getName() + "\"");
            // Unsupported value types fail without contacting the driver.
            return false;
        }

        // Write the DQData
        return property.getUnit().driverModule.writeProperty(property.getUnit(), property, dqData);
    }

    @Override
    public boolean equals(Object object) {
        // Equality is by name only; objects with different ids but the same name compare equal,
        // and so do two unnamed objects.
        return (object instanceof DQObject) &&
               (name == null ? ((DQObject)object).name == null : name.equals(((DQObject)object).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    // True when none of the units is connected
    private boolean allUnitsDisconnected() {
        // True when no owned unit is connected; an empty unit set also gives true.
        for(final DQUnit u:units) {
            if(u.connected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a connect request to every unit and logs each failure and each null entry; true when
     * at least one request went out.
     */
    private boolean connectUnits() {
        boolean requestSent = false;
        for(final DQUnit u: units) {
            if(u != null) {
                if(u.connect() == false) {
                    requestSent |= false;
                    DQLog.w(TAG, "Connect request to unit " + u.serial + " failed");
                } else {
                    requestSent |= true;
                }
            } else {
                requestSent |= false;
                DQLog.wtf(TAG, "DQObject (Name: " + this.name + ", id:" + this.objectId + ") has a reference to a null DQUnit!");
            }
        }

        return requestSent;
    }

    /**
     * Sends a disconnect request to every unit and logs each failure and each null entry; true
     * when at least one request went out.
     */
    private boolean disconnectUnits() {
        boolean disconnected = false;
        for(final DQUnit u: units) {
            if(u != null) {
                if(u.disconnect() == false) {
                    disconnected |= false;
                    DQLog.w(TAG, "Disconnect request to unit " + u.serial + " failed");
                } else {
                    disconnected |= true;
                }
            } else {
                disconnected |= false;
                DQLog.wtf(TAG, "DQObject (Name: " + this.name + ", id:" + this.objectId + ") has a reference to a null DQUnit!");
            }
        }

        return disconnected;
    }
}
