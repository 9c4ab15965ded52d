package com.dralelix.sdk.core;

/**
 * Represents a DQProperty.
 * A property represents a measure in a unit.
 */
public class DQProperty {
    protected DQUnit unit;
    private String name;
    protected String measurementUnit;
    protected DQDataType readDataType;
    protected DQDataType writeDataType;
    protected boolean readable;
    protected boolean writable;

    /**
     * @return the unit relative to this property
     */
    DQUnit getUnit() {
        return unit;
    }

    /**
     * @return the property name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the measurement unit of this property value
     */
    public String getUm() {
        return measurementUnit;
    }

    /**
     * @return the DQ data type of a value read from this property
     */
    public DQDataType getReadDataType() {
        return readDataType;
    }

    /**
     * @return the DQ data type of a value that can be written on this property
     */
    public DQDataType getWriteDataType() {
        return writeDataType;
    }

    /**
     * @return true if this property is readable, false otherwise
     */
    public boolean isReadable() {
        return readable;
    }

    /**
     * @return true if this property is writable, false otherwise
     */
    public boolean isWritable() {
        return writable;
    }

    /**
     * @return true if this property is available, false otherwise
     */
    public boolean isAvailable() {
        // Availability follows the owning unit's connection flag; a null unit would throw here.
        return this.unit.connected;
    }

    /**
     * Blocks construction without a unit and a name.
     */
    private DQProperty() {}

    /**
     * Creates a new DQProperty with the given name.
     * @param unit the unit this property belongs to
     * @param name the property name
     */
    DQProperty(DQUnit unit, String name) {
        // Binds the property to its unit, which is the route every read, write and subscribe takes
        // to a driver.
        this.unit = unit;
        this.name = name;
    }
}
