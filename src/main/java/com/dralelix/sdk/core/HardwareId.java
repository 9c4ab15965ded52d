package com.dralelix.sdk.core;

/**
 * Identifies the hardware a unit was found on (e.g. a BluetoothDevice); two ids holding the same
 * device are equal, so a unit seen again keeps one entry.
 */
class HardwareId {
    private final Object value;

    HardwareId(Object device) {
        this.value = device;
    }

    Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // The class check keeps ids of different subclasses apart even for the same device.
        return o instanceof HardwareId && o.getClass() == getClass() && value.equals(((HardwareId) o).value);
    }

    @Override
    public int hashCode() {
        // value must not be null; equals and hashCode call it.
        return value.hashCode();
    }
}
