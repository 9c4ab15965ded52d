/*
 * Singleton that receives callbacks from discovery, hardware modules, unit transports and object
 * info requests. It turns them into state changes on the DQUnit and DQObject records held by
 * AppContext, and into notifications to DQManager and object listeners. A discovered serial gets a
 * DQUnit and an info request. The reply to that request sets the unit's object id, picks the first
 * supported hardware module from the server's ordered list and the first listed transport, and
 * registers this enum as listener on both. It then requests object info if the object has no name
 * yet. Inbound bytes flow from hardware modules into the unit's transport, and outbound packets
 * flow from the transport back to the hardware module. Object-level connection events come from
 * comparing the object's connected flag before and after onUnitStatusChanged.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.List;

enum CoreLogic implements DiscoveryListener, UnitTransportListener, UnitEventListener, ObjectEventListener
{	
	MAIN_INSTANCE;		
	
	@Override
	public void onConnected(HardwareModule driver, DQUnit unit)
	{
        // Hardware events are forwarded only for units that have a hardware module, a transport
        // and an object id; any other unit has no transport to route them to, so the event is
        // logged and dropped.
        if(unit == null || !unit.isReady())
        {
            DQLog.e("CoreLogic", "Received onConnection() for a null or not ready DQUnit: " + unit);
            return;
        }

        unit.driverModule.onConnection(unit);
	}
		
	@Override
	public void onDisconnected(HardwareModule driver, DQUnit unit)
	{		    	
        if(unit == null || !unit.isReady())
        {
            DQLog.e("CoreLogic", "Received onDisconnection() for a null or not ready DQUnit: " + unit);
            return;
        }

        unit.driverModule.onDisconnection(unit);
	}

	@Override
	public void onDataReceived(HardwareModule driver, DQUnit unit, byte[] data)
	{
        if(unit == null || !unit.isReady())
        {
            DQLog.wtf("CoreLogic", "Received onDataReceived() for a null or not ready DQUnit: " + unit);
            return;
        }

        unit.driverModule.onRawDataReceived(unit, data);
	}
	
	@Override
	public void onError(HardwareModule hardwareModule, DQUnit unit, DQError error)
	{
	    // error must be non-null here, because its description is read even on the rejection path.
	    if(unit == null || !unit.isReady())
        {
            DQLog.e("CoreLogic", "Received onHardwareError() (Error: " + error.description + ") for a null or not ready DQUnit: " + unit);
            return;
        }

        DQLog.e("CoreLogic", "HardwareModule " + hardwareModule.getClass().getName() + " threw an error communicating with unit " + unit.serial + ": " + error.description);
        // Every hardware error on a ready unit ends in a disconnect request; DQUnit.disconnect
        // does nothing unless the unit is already marked connected.
        unit.disconnect();
	}

    @Override
    public void onPropertiesRead(UnitTransport transportModule, DQUnit unit, List<DQProperty> properties)
    {
        // unit must be non-null because its objectId is read directly, unlike in the hardware
        // callbacks, which check for null.
        DQObject relatedObject = AppContext.MAIN_INSTANCE.findObject(unit.objectId);

        if(relatedObject != null)
        {
            if(properties != null)
            {
                relatedObject.addUnit(unit, properties);

                // If the object is already connected, the unit that just delivered properties is
                // connected too, so it joins the live session; otherwise the new properties are
                // only announced.
                if(relatedObject.connected)
                {
                    // connect returns false when the unit is already connected, has no hardware
                    // module, or the module refuses.
                    if(!unit.connect())
                    {
                        DQLog.w("CoreLogic", "Connect request to unit " + unit.serial + " failed");
                    }
                }
                else
                {
                    DQManager.MAIN_INSTANCE.notifyObjectPropertiesUpdated(relatedObject);

                    if(relatedObject.listener != null)
                        relatedObject.listener.onPropertiesUpdated();
                }

                // hasName() serves as the sign that object info has arrived, the same check
                // onUnitInfoReceived uses before it requests object info.
                if(relatedObject.hasName())
                    DQLog.d("CoreLogic", "DQObject (" + unit.objectId + ") received new properties");
                else
                    DQLog.d("CoreLogic", "DQObject (" + unit.objectId + ") received properties but it is not yet ready");
            }
            else
            {
                DQLog.e("CoreLogic", "Trying to register a null list of  DQProperties for DQObject (Name: " + relatedObject.getName() + ", id:" + relatedObject.getObjectId() + ")");
            }
        }
        else
        {
            DQLog.e("CoreLogic", "Received properties for unregistered object (" + unit.objectId + ")");
        }
    }

    @Override
    public void onDataReceived(DQProperty property, DQData data)
    {
        DQLog.d("CoreLogic", "Received new value for DQProperty " + property.getName() + ": " + StringUtils.bytesToHex(data.getRawValue()));
        // The property's unit must belong to an object registered in AppContext, because the
        // result of findObject is used without a null check.
        DQObject relatedObject = AppContext.MAIN_INSTANCE.findObject(property.getUnit().objectId);
        relatedObject.onDataReceived(property, data);
    }
	
    @Override
    public void onRawDataToSend(DQUnit unit, byte[] data)
    {
        //Forward the packet to the unit's hardware module
        unit.hwModule.send(unit, data);
    }
    
	@Override
	public void onUnitError(UnitTransport sender, DQUnit unit, DQError error)
	{		
		DQLog.e("CoreLogic", error.description);
	}
	
	@Override
	public void onUnitConnected(UnitTransport driver, DQUnit unit)
	{			
		if(unit == null)
		{
			DQLog.e("CoreLogic", "Received onDQUnitConnected() for a null dralelixUnit");
			return;
		}
		
		// The unit flag is set before onUnitStatusChanged runs, so the object sees the new value
		// when it reacts.
		unit.connected = true;		
		
		DQObject relatedObject = AppContext.MAIN_INSTANCE.findObject(unit.objectId);
		
		if(relatedObject != null && relatedObject.hasName())
		{
		    // Example: the object is already connected through one unit and a second unit
		    // connects. isReconnection is then true, so a properties-updated notice is sent
		    // instead of a second connection event.
		    boolean isReconnection = relatedObject.connected;
		    relatedObject.onUnitStatusChanged(unit);		    
			
			if(!isReconnection)
			{
				DQManager.MAIN_INSTANCE.notifyObjectConnected(relatedObject);
				
				if(relatedObject.listener != null)					
				    relatedObject.listener.onConnectionEstablished();
			}
			else if(isReconnection)
			{
				DQManager.MAIN_INSTANCE.notifyObjectPropertiesUpdated(relatedObject);
				
				if(relatedObject.listener != null)					
				    relatedObject.listener.onPropertiesUpdated();				
			}					
		}
		else
		{
			DQLog.e("CoreLogic", "Received onConnection() for a dralelixUnit referring to null or not ready DQObject: " + relatedObject);
		}					
	}

	@Override
	public void onUnitDisconnected(UnitTransport driver, DQUnit unit)
	{		
		if(unit == null)
		{
			DQLog.e("CoreLogic", "Received onDQUnitDisonnected() for a null dralelixUnit");
			return;
		}
		
		unit.connected = false;
				
		DQObject relatedObject = AppContext.MAIN_INSTANCE.findObject(unit.objectId);
		
		// Objects whose info has not yet arrived (no name) get no unit status change and no
		// events.
		if(relatedObject != null && relatedObject.hasName())
		{
		    // Disconnection is announced only on the object's true-to-false transition; if
		    // onUnitStatusChanged leaves the object connected, for example through another unit,
		    // nothing is reported.
		    boolean wasConnected = relatedObject.connected;
		    relatedObject.onUnitStatusChanged(unit);		    
			
			//After disconnection notify manager and listener
			if(wasConnected && !relatedObject.connected)
			{
				DQManager.MAIN_INSTANCE.notifyObjectDisconnected(relatedObject);
				
				if(relatedObject.listener != null)
				    relatedObject.listener.onDisconnection();
			}
		}
		else
		{
			DQLog.e("CoreLogic", "Received onDisconnection() for a dralelixUnit referring to null or not ready DQObject: " + relatedObject);
		}
	}

	@Override
	public void onDeviceFound(String serial, HardwareId hwId)
	{
		DQLog.d("CoreLogic", "DQUnit discovered (serial: " + serial + ", HW ID: " + hwId + ")");				
		
		// getOrCreateUnit makes a rediscovered serial reuse the same DQUnit, which collects the
		// hardware ids it has been seen through.
		DQUnit dralelixUnit = AppContext.MAIN_INSTANCE.getOrCreateUnit(serial);
		dralelixUnit.hardwareIds.add(hwId); 
		
		// Info is requested on every discovery event, including repeats for the same serial.
		InfoRequester.MAIN_INSTANCE.requestUnitInfo(serial);
	}
	
	@Override
	public void onDiscoveryError(DQError error)
	{
		DQLog.e("CoreLogic", error.description);
		DQManager.MAIN_INSTANCE.notifyDiscoveryError(error);
	}			
	
    @Override
    public synchronized void onUnitInfoReceived(String serial, String objId, List<Integer> hwModuleIds, List<Integer> driverModuleIds)
    {
        DQLog.d("CoreLogic", "DQUnit info received (serial: " + serial + ", DQObject ID: " + objId + ")");
        
        DQUnit unitInfo = AppContext.MAIN_INSTANCE.findUnit(serial);
        
        if(unitInfo != null)
        {                       
            // The object id is stored even when no module is chosen below, but isReady() stays
            // false until both modules are set.
            unitInfo.objectId = objId;
            
            if(hwModuleIds != null && hwModuleIds.size() > 0 && driverModuleIds != null && driverModuleIds.size() > 0)
            {                
                HardwareModule preferredModule = null;
                
                // The server's order is the priority. With ids [3, 1], where 3 is unregistered and
                // 1 is supported, the loop logs 3 and selects 1. If no listed module is supported,
                // preferredModule stays null.
                for(int i = 0; i < hwModuleIds.size(); i++)
                {
                    Integer currHwModuleId = hwModuleIds.get(i);                    
                    HardwareModule currHwModule = AppContext.MAIN_INSTANCE.hardwareModules.get(currHwModuleId);
                    
                    if(currHwModule == null)
                    {
                        DQLog.i("CoreLogic", "HwModule with id '" + currHwModuleId + "' was specified by server, but there is no HardwareModule with this id");
                    }
                    else if(currHwModule.isSupported())
                    {                        
                        DQLog.i("CoreLogic", "HardwareModule " + currHwModule.getClass().getName() + " (id '" + currHwModuleId + "') was specified by server and it is available, chosing it as preferred");
                        preferredModule = currHwModule;
                        break;
                    }
                    else
                    {                     
                        DQLog.i("CoreLogic", "HardwareModule " + currHwModule.getClass().getName() + " (id '" + currHwModuleId + "') was specified by server but it is not available, discarding it");
                    }
                }
                
                if(preferredModule != null)
                {                                 
                    unitInfo.hwModule = preferredModule;
                    // Registering this enum as listener is what routes the module's connection,
                    // data and error callbacks back into onConnected and the related methods
                    // above.
                    unitInfo.hwModule.setListener(this);                                    
                    
                    // Currently only one driver module is used
                    Integer currDrvModuleId = driverModuleIds.get(0);                                       
                    UnitTransport currDrvModule = AppContext.MAIN_INSTANCE.driverModules.get(currDrvModuleId);                    
                    
                    if(currDrvModule != null)
                    {                        
                        // With a non-null objId, isReady() becomes true once this field is set,
                        // and from then on hardware callbacks for the unit are forwarded.
                        unitInfo.driverModule = currDrvModule;
                        unitInfo.driverModule.setListener(this);
                                                
                        //Register DQObject if not already present
                        DQObject relatedObject = AppContext.MAIN_INSTANCE.getOrCreateObject(objId);                        
                        
                        //Configure DQUnit as soon as possible
                        unitInfo.driverModule.onUnitAvailable(unitInfo);
                        
                        //If DQObject information is not available yet, request it
                        if(!relatedObject.hasName())
                        {
                            InfoRequester.MAIN_INSTANCE.requestObjectInfo(objId);
                        }
                        //Otherwise notify that DQObject has been discovered
                        else
                        {                            
                            DQManager.MAIN_INSTANCE.notifyObjectDiscovered(relatedObject);
                        }                                                
                        
                    }
                    else
                    {                        
                        DQLog.e("CoreLogic", "No preferred driver module found for DQUnit (" + serial + ")");                                                
                    }                                                                                              
                }
                else
                {                    
                    DQLog.e("CoreLogic", "No preferred hardware module found for DQUnit (" + serial + ")");
                }
            }
            else
            {
                DQLog.i("CoreLogic", "No suitable HW/DRV module found for DQUnit " + serial + " (Obj ID: " + objId + ")");
            }
        }
        else
        {
            DQLog.e("CoreLogic", "Received info for nonexistant DQUnit (" + serial + ")");
        }
    }
	
	@Override
	public synchronized void onObjectInfoReceived(DQObject dralelixObject)
	{		
		DQLog.d("CoreLogic", "DQObject info received (id: " + dralelixObject.getObjectId() + ", name: " + dralelixObject.getName() + ", lat: " + dralelixObject.getLat() + ", lon: " + dralelixObject.getLon() + ")");
		
		// The argument is used only for its id and for logging; the discovery notice carries the
		// instance already registered in AppContext.
		DQObject objectInfo = AppContext.MAIN_INSTANCE.findObject(dralelixObject.getObjectId());
		
		if(objectInfo != null)
		{
			DQManager.MAIN_INSTANCE.notifyObjectDiscovered(objectInfo);		
		}
		else
		{
			DQLog.wtf("CoreLogic", "Received info for nonexistant DQObject (" + dralelixObject.getObjectId() + ")");
		}
	}

	@Override
	public void onObjectError(String objectId, DQError error)
	{		
		// Only timeouts are handled: the object is reset in AppContext and DQManager gets a new
		// timeout error that names the object. Any other code is only logged.
		switch(error.code)
		{
			case DQError.E_TIMEOUT:
				DQLog.d("CoreLogic", error.description);
				AppContext.MAIN_INSTANCE.resetObject(objectId);
				DQManager.MAIN_INSTANCE.notifyErrorOccurred(new DQError(DQError.E_TIMEOUT, "Requesting info for object " + objectId));
				break;
			default:
				DQLog.wtf("CoreLogic", "Unhandled error: " + error.description + " (code " + error.code + ")");
				break;
		}		
	}	
}
