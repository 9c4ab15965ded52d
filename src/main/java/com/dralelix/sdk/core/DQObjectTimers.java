/*
 * Keeps one connect and one disconnect timeout per DQObject, each a 10000 ms task posted on a
 * main-looper Handler. Starting a timer replaces any pending copy of the same task, and stopping
 * it removes that task. Callers start a timer when a connect or disconnect begins and stop it when
 * the outcome arrives. If the connect task fires, the object's listener and DQManager are told of
 * a connection failure. If the disconnect task fires, all units and the object are marked
 * disconnected and a disconnection with a timeout error is announced.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.dralelix.sdk.utils.DQLog;

import java.util.Iterator;

class DQObjectTimers
{
	private DQObjectTimers () { /* Not publicly allowed */ }

	private Handler connectHandler = null;
	private Handler disconnectHandler = null;
	
	private ConnectTimeoutTask connectTask = null;
	private DisconnectTimeoutTask disconnectTask = null;
	
	DQObjectTimers(DQObject object)
	{		
		connectHandler = new Handler(Looper.getMainLooper()); 
		disconnectHandler = new Handler(Looper.getMainLooper()); 
		
		connectTask = new ConnectTimeoutTask(object);
		disconnectTask = new DisconnectTimeoutTask(object);
	}
	
	abstract class ObjectTimeoutTask implements Runnable
	{
		protected final DQObject object;
		
		ObjectTimeoutTask(DQObject object)
		{
			this.object = object;
		}
	}
	
	class ConnectTimeoutTask extends ObjectTimeoutTask
	{
		ConnectTimeoutTask(DQObject object)
		{
			super(object);
		}
		
		@Override
		public void run()
		{
			DQError error = new DQError(DQError.E_TIMEOUT, "DQObject.connect()");
			
			if(object.listener != null)
				object.listener.onConnectionFailed(error);
			
			DQManager.MAIN_INSTANCE.notifyObjectConnectionFailed(object, error);					
		}		
	}
	
	class DisconnectTimeoutTask extends ObjectTimeoutTask
	{
		DisconnectTimeoutTask(DQObject object)
		{
			super(object);
		}

		@Override
		public void run()
		{
			// State is reset only locally; no hardware module is asked to disconnect.
			Iterator<DQUnit> iterator = object.units.iterator();
			while(iterator.hasNext())
				iterator.next().connected = false;
			
			object.connected = false;
			
			DQError error = new DQError(DQError.E_TIMEOUT, "DQObject.disconnect()");
			
			if(object.listener != null)
			{
				// The listener hears onDisconnection first and the timeout error second, and
				// DQManager is notified last.
				object.listener.onDisconnection();
				object.listener.onErrorOccurred(error);
			}

			DQManager.MAIN_INSTANCE.notifyObjectDisconnectedWithError(object, error);
		}		
	}

	private void postTask(Handler handler, ObjectTimeoutTask task, int timeoutMs)
	{
		// Removing before posting means repeated start calls push the deadline back instead of
		// stacking timeouts.
		handler.removeCallbacks(task);
		handler.postDelayed(task, timeoutMs);				
	}
	
	void startConnectTimer()
	{
		DQLog.i("DQObjectTimersHandler", "startConnectTimer");
		postTask(connectHandler, connectTask, 10000);
	}
	
	void stopConnectTimer()
	{
		DQLog.i("DQObjectTimersHandler", "stopConnectTimer");
		connectHandler.removeCallbacks(connectTask);
	}
	
	void startDisconnectTimer()
	{
		DQLog.i("DQObjectTimersHandler", "startDisconnectTimer");
		postTask(disconnectHandler, disconnectTask, 10000);
	}
	
	void stopDisconnectTimer()
	{
		DQLog.i("DQObjectTimersHandler", "stopDisconnectTimer");
		disconnectHandler.removeCallbacks(disconnectTask);
	}		
}
