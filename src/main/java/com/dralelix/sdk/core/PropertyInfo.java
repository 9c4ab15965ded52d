/*
 * Holds a property's code, size and data type, with a formula and visibility that are set
 * afterwards.
 */
package com.dralelix.sdk.core;

class PropertyInfo {
    short code;
    int size;
    DQDataType dataType;
    String formula;
    String visibility;

    private PropertyInfo() {}

    PropertyInfo(int code, int size, int dataTypeIndex)
    {
        // The cast keeps only the low 16 bits, so 0x12345 becomes 0x2345.
        this.code = (short) code;
        this.size = size;
        // The index is an ordinal into DQDataType; a value out of range throws.
        this.dataType = DQDataType.values()[dataTypeIndex];
    }

    void setFormula(String formula)
    {
        this.formula = formula;
    }

    void setVisibility(String visibility)
    {
        this.visibility = visibility;
    }
}
