/*
 * Represents a unit property with optional read and write configurations and keeps a static
 * per-unit index from read code to property, which the driver uses to map incoming identifiers
 * back to properties. Setting a read configuration marks the property readable, copies its data
 * type and registers it in that index; setting a write configuration only updates writability and
 * the write data type.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashMap;
import java.util.Map;

class IOProperty extends DQProperty {

	// Each object of this class represents a property of a unit of the type given to the constructor
	private PropertyInfo readConf, writeConf;  // Reading and writing configurations

	/**
	 * Keyed by unit, then by readConf.code; a later property registered with the same code on the
	 * same unit replaces the earlier one.
	 */
	private static Map<DQUnit, SparseArray<IOProperty>> propertiesByUnit = new HashMap<DQUnit, SparseArray<IOProperty>>();

	/**
	 * Returns null, with a log, for a null unit, a unit with nothing registered or an unknown
	 * code.
	 */
	static IOProperty findByReadIdentifier(DQUnit unit, short identifier){
		if(unit == null){
			DQLog.e("DraleLixProperty", "Called getDraleLixPropertyForIdentifier() with null DQUnit");
			return null;
		}
		SparseArray<IOProperty> properties = propertiesByUnit.get(unit);
		if(properties == null){
			DQLog.w("DraleLixProperty", "No DraleLixProperties found for DQUnit " + unit.toString());
			return null;
		}
		IOProperty prop = properties.get(identifier);
		if(prop == null){
			DQLog.w("DraleLixProperty", "DraleLixProperty not found for identifier " + identifier + " on DQUnit " + unit.toString());
		}
		return prop;
	}

	IOProperty(DQUnit unit, String name) {
		this(unit, name, null, null);
	}


	IOProperty(DQUnit unit, String name, PropertyInfo readConf, PropertyInfo writeConf){
		super(unit, name);

		if(readConf != null){
			setReadConf(readConf);
		}

		if(writeConf != null){
			setWriteConf(writeConf);
		}


	}

	PropertyInfo getReadConf(){
		return readConf;
	}

	PropertyInfo getWriteConf(){
		return writeConf;
	}

	/**
	 * A property becomes findable by findByReadIdentifier only through this setter, which the
	 * four-argument constructor calls when readConf is given.
	 */
	void setReadConf(PropertyInfo p){
		readConf = p;
		super.readable = readConf != null;
		if( super.readable )
		{
			super.readDataType = p.dataType;
		}
		registerByUnit(unit);
	}

	void setWriteConf(PropertyInfo p){
		writeConf = p;
		super.writable = writeConf != null;
		if( super.writable )
		{
			super.writeDataType = p.dataType;
		}
	}

	private void registerByUnit(DQUnit unit){
		// Register property in the properties list
		// Get property list
		SparseArray<IOProperty> props = propertiesByUnit.get(unit);
		if(props == null){
			props = new SparseArray<IOProperty>(1);
			propertiesByUnit.put(unit, props);
		}

		if(readConf != null){
			props.put(readConf.code, this);
		}
	}

}
