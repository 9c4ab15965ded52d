/*
 * Record for one discovered device, identified by its serial. It holds the hardware module and
 * transport chosen for the device, its object id, a connection flag, and a cipher that defaults to
 * NullCrypter. connect and disconnect delegate to the hardware module and return false when the
 * flag already matches the request.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashSet;

class DQUnit
{
    //Private constructor that sets the default cipher
    private DQUnit() { cipher = new NullCrypter(); }
    
    DQUnit(String serial)
	{
    	this();
		this.serial = serial;
		hardwareIds = new HashSet<HardwareId>();
	}

    String serial = null;
    String objectId = null;
    boolean connected = false;
	BlockCipher cipher = null;
	HashSet<HardwareId> hardwareIds = null;
	
	HardwareModule hwModule;
	UnitTransport driverModule;
		
	synchronized boolean isReady()
	{
		// A unit is usable only once discovery info has set all three fields; CoreLogic drops
		// hardware events for any unit that is not ready.
		return hwModule != null && driverModule != null && objectId != null;				
	}
	
	boolean connect()
	{
		// The flag is set by CoreLogic when the transport reports the connection, not here, so a
		// connect that is still pending still reads as not connected.
		if(connected)
			return false;
		
		DQLog.d("DQUnit", "DQUnit (" + serial + ") calling connect on its hw module");
		
		boolean success = false;
		if(hwModule != null)
			success = hwModule.connect(this);		
		
		return success;
	}
			
	boolean disconnect()
	{
		if(!connected)
			return false;
		
		DQLog.d("DQUnit", "DQUnit (" + serial + ") calling disconnect on its hw module");
		
		boolean success = false;
		if(hwModule != null)
			success = hwModule.disconnect(this);
		
		return success;
	}
	
    @Override
    public boolean equals(Object o)
    {
        // Equality and hash use only the serial, so the serial must be non-null, and two instances
        // with the same serial are equal.
        return (o instanceof DQUnit && ((DQUnit) o).serial.equals(serial));
    }

    @Override
    public int hashCode()
    {
        return serial.hashCode();
    }
}
