package com.dralelix.sdk.core;

import android.os.Environment;

/**
 * Utility class used to retrieve the path to the various folders concerning storage
 * of different file types.
 */
class StoragePaths {
    /**
     * The root directory containing all the files stored by the library
     */
    static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/SensorHub/";

    /**
     * The directory containing files with information about the unit (such as its properties)
     */
    static final String UNITS_CONFIGURATION_DIR = ROOT_DIR + "UnitsConfiguration/";

    /**
     * The directory containing information about the units
     */
    static final String UNITS_INFO_DIR = ROOT_DIR + "UnitsInfo/";

    /**
     * The directory containing information about the objects
     */
    static final String OBJECTS_INFO_DIR = ROOT_DIR + "ObjectsInfo/";
}
