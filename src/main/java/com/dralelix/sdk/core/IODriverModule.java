/*
 * Drives a unit over a byte protocol: property reads, subscriptions, unsubscriptions and writes
 * are turned into packets by ProtocolParser and handed to the listener through onRawDataToSend.
 * Bytes arriving in onRawDataReceived are buffered per unit until one whole packet is present,
 * then checked, decoded into identifier/data pairs and mapped back to IOProperty objects reported
 * with onDataReceived. When a unit becomes available its property configuration comes from a
 * cached JSON file or, failing that, from a ConfigurationRequest that calls back into this module.
 * The per-unit receive buffer and its timestamp are updated together at the end of each receive
 * call that passes the null/empty checks.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.FormulaParser;
import com.dralelix.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ArrayUtils;

class IODriverModule extends UnitTransport implements ConfigurationCallback {

	// Vector directly derives from Collection and is Thread-safe so it's used for each unit for processing incoming data

	private ProtocolParser protocolParser = new ProtocolParser();
	/**
	 * Bytes received for each unit that were not yet consumed as a packet; replaced by the
	 * leftover buffer at the end of onRawDataReceived.
	 */
	private ConcurrentMap<DQUnit, Vector<Byte>> pendingBuffers = new ConcurrentHashMap<>();
	/**
	 * Written together with pendingBuffers, so a unit that has a pending buffer also has a
	 * timestamp; used to discard a pending buffer older than 10 seconds.
	 */
	private Map<DQUnit, Long> lastReceiveTimes = new HashMap<>();

	public Integer getModuleId(){
		return 1;
	}

	@Override
	public void onConnection(DQUnit unit){
		DQLog.i("DraleLixIODriverModule", String.format("onConnection(%s)", unit.toString()));
		if(listener != null){
			listener.onUnitConnected(this, unit);
		}
	}

	@Override
	public void onDisconnection(DQUnit unit){
		DQLog.i("DraleLixIODriverModule", String.format("onDisconnection(%s)", unit.toString()));
		if(listener != null){
			listener.onUnitDisconnected(this, unit);
		}
	}

	/**
	 * Accepts only a non-null, available IOProperty that is marked readable and has a read
	 * configuration; a non-IOProperty is detected by the failed cast, and each rejection is logged
	 * and yields false.
	 */
	private boolean isPropertyReadable(DQProperty prop){

		if(prop == null){
			DQLog.e("DraleLixIODriverModule", "checkDraleLixPropertyReadness() on null DQProperty");
			return false;
		}
		if(!prop.isAvailable()){
			DQLog.i("DraleLixIODriverModule", "DQProperty " + prop.getName() + " not available");
			return false;
		}
		try {
			IOProperty p = (IOProperty) prop;
			PropertyInfo readConf = p.getReadConf();
			if(!prop.isReadable() || readConf == null){
				DQLog.w("DraleLixIODriverModule", "DQProperty " + prop.getName() + " is not readable");
				return false;
			}
		}catch(ClassCastException e){
			DQLog.e("DraleLixIODriverModule", "The DQProperty is not an instance of DraleLixProperty");
			return false;
		}
		return true;
	}

	@Override
	public boolean readProperty(DQUnit unit, DQProperty prop){
		Vector<DQProperty> vec = new Vector<>(1);
		vec.add(prop);
		return readProperties(unit, vec);
	}

	@Override
	public boolean subscribeProperty(DQUnit unit, DQProperty prop){
		Vector<DQProperty> vec = new Vector<>(1);
		vec.add(prop);
		return subscribeProperties(unit, vec);
	}

	@Override
	boolean unsubscribeProperty(DQUnit unit, DQProperty prop){
		Vector<DQProperty> vec = new Vector<>(1);
		vec.add(prop);
		return unsubscribeProperties(unit, vec);
	}

	/**
	 * Collects the read codes in iteration order, or returns null as soon as one property fails
	 * isPropertyReadable, so a request covers all properties or none. An empty collection gives an
	 * empty array, which buildReadPacket rejects with null, so the caller returns false.
	 */
	private short[] getReadIdentifiers(Collection<? extends DQProperty> props){

		if(props == null){
			DQLog.e("DraleLixIODriverModule", "readProperties() called with empty properties list");
			return null;
		}
		short identifiers[] = new short[props.size()];

		int i=0;
		for(DQProperty prop : props){
			if(!isPropertyReadable(prop)){
				DQLog.e("DraleLixIODriverModule", "Cannot use DQProperty " + prop.getName() + " for reading");
				return null;
			}
			IOProperty p = (IOProperty) prop;
			PropertyInfo readConf = p.getReadConf();
			identifiers[i] = readConf.code;
			i++;
		}
		return identifiers;
	}

	/**
	 * Sends one packet for all properties; the sub-command byte 0x00 is what distinguishes it from
	 * subscribeProperties (0x01) and unsubscribeProperties (0x02), which follow the same flow.
	 * True only means the packet was handed to the listener; values arrive later through
	 * onRawDataReceived.
	 */
	@Override
	boolean readProperties(DQUnit unit, Collection<? extends DQProperty> props){
		if( listener == null )
		{
			return false;
		}
		short identifiers[] = getReadIdentifiers(props);
		if(identifiers == null){
			DQLog.e("DraleLixIODriverModule", "Cannot perform readProperties() request");
			return false;
		}
		Vector<Byte> packet = protocolParser.buildReadPacket(identifiers, (byte) 0x00, unit.cipher);
		if(packet == null){
			DQLog.e("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a read message");
			return false;
		}
		for(DQProperty prop:props) {
			DQLog.i("DraleLixIODriverModule", String.format("readProperty %s of unit %s", prop.getName(), unit.toString()));
		}
		listener.onRawDataToSend(unit, ByteUtils.getPrimitiveArray(packet));
		return true;
	}

	@Override
	boolean subscribeProperties(DQUnit unit, Collection<? extends DQProperty> props){
		if( listener == null )
		{
			return false;
		}
		short identifiers[] = getReadIdentifiers(props);
		if(identifiers == null){
			DQLog.e("DraleLixIODriverModule", "Cannot perform readProperties() request");
			return false;
		}
		Vector<Byte> packet = protocolParser.buildReadPacket(identifiers, (byte) 0x01, unit.cipher);
		if(packet == null){
			DQLog.e("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a read message");
			return false;
		}
		for(DQProperty prop:props) {
			DQLog.i("DraleLixIODriverModule", String.format("subscribeToProperty %s of unit %s", prop.getName(), unit.toString()));
		}
		listener.onRawDataToSend(unit, ByteUtils.getPrimitiveArray(packet));
		return true;
	}

	/**
	 * The identifiers still come from each property's read configuration, so only readable
	 * properties can be unsubscribed.
	 */
	@Override
	boolean unsubscribeProperties(DQUnit unit, Collection<? extends DQProperty> props){
		if( listener == null )
		{
			return false;
		}
		short identifiers[] = getReadIdentifiers(props);
		if(identifiers == null){
			DQLog.e("DraleLixIODriverModule", "Cannot perform readProperties() request");
			return false;
		}
		Vector<Byte> packet = protocolParser.buildReadPacket(identifiers, (byte) 0x02, unit.cipher);
		if(packet == null){
			DQLog.e("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a read message");
			return false;
		}
		for(DQProperty prop:props) {
			DQLog.i("DraleLixIODriverModule", String.format("unsubscribeFromProperty %s of unit %s", prop.getName(), unit.toString()));
		}
		listener.onRawDataToSend(unit, ByteUtils.getPrimitiveArray(packet));
		return true;
	}


	/**
	 * Reshapes the raw value to writeConf.size bytes according to the write data type (or sends it
	 * unchanged when the size is 0) and wraps it with the write code via buildSinglePacket.
	 */
	@Override
	public boolean writeProperty(DQUnit unit, DQProperty prop, DQData data){

		if( listener == null )
		{
			return false;
		}

		if(data == null){
			DQLog.e("DraleLixIODriverModule", "Trying to write a null DQData");
			return false;
		}

		if(prop == null){
			DQLog.e("DraleLixIODriverModule", "Trying to write a null DQProperty");
			return false;
		}
		if(!prop.isAvailable()){
			DQLog.i("DraleLixIODriverModule", "DQProperty " + prop.getName() + " not available");
			return false;
		}

		IOProperty p = (IOProperty) prop;
		PropertyInfo writeConf = p.getWriteConf();
		if(!prop.isWritable() || writeConf == null){
			DQLog.w("DraleLixIODriverModule", "Trying to write a non-writable DQProperty: " + prop.getName());
			return false;
		}

		Vector<Byte> payload = new Vector<>(writeConf.size);

		byte[] rawData = data.getRawValue();
		if(rawData == null || rawData.length == 0){
			DQLog.w("DraleLixIODriverModule", "Unable to get raw data from DQData");
			return false;
		}
		// buildSinglePacket rejects data longer than 255 bytes, so longer values keep only their
		// first 255 bytes instead of failing.
		if(rawData.length > 0xFF){
			DQLog.w("DraleLixIODriverModule", "Data length > 255 ("+ rawData.length +"), it will be truncated");
			rawData = Arrays.copyOf(rawData, 255);
		}

		if(writeConf.size > 0){
			byte fillArray[];
			switch(writeConf.dataType){
				// Booleans repeat the first raw byte across the field, e.g. size 2 and raw {0x01}
				// give {0x01, 0x01}.
				case DQ_BOOLEAN:
					// Allocate array to write
					fillArray = new byte[writeConf.size];
					Arrays.fill(fillArray, rawData[0]);
					break;
				// Strings keep their leading bytes: shorter values are padded with 0x00 at the
				// end, longer ones are cut to the field size.
				case DQ_STRING:
					fillArray = Arrays.copyOf(rawData, writeConf.size);
					break;
				default:
					fillArray = new byte[writeConf.size];
					// Put data in the LSBs
					int offset = rawData.length - writeConf.size;
					int posDest, posSrc;
					if(offset > 0){
						posSrc = offset;
						posDest = 0;
					}else{
						posSrc = 0;
						posDest = -offset;
					}
					// Put data in result
					System.arraycopy(rawData, posSrc, fillArray, posDest, writeConf.size - posDest);
			}

			// Add bytes to write
			payload.addAll(Arrays.asList(ArrayUtils.toObject(fillArray)));
		}else{
			// With no fixed size the raw bytes go out as they are, and their count becomes the
			// packet's length byte.
			payload.addAll(Arrays.asList(ArrayUtils.toObject(rawData)));
		}
		DQLog.i("DraleLixIODriverModule", String.format("writeToProperty %s of unit %s data: %s", prop.getName(), unit.toString(), data.toHexString()));
		Vector<Byte> packet = protocolParser.buildSinglePacket(writeConf.code, payload, unit.cipher);
		if(packet == null){
			DQLog.e("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a write message");
			return false;
		}
		listener.onRawDataToSend(unit, ByteUtils.getPrimitiveArray(packet));
		return true;
	}

	/**
	 * Each identifier from parsePayload is looked up in the unit's IOProperty index; unknown or
	 * unreadable identifiers are skipped with a log. The bytes are resized to the read size,
	 * converted to DQData and reported to the listener one property at a time.
	 */
	private void parseNewData(SparseArray<Vector<Byte>> data, DQUnit unit){
		if(data == null){
			DQLog.wtf("DraleLixIODriverModule", "parseNewData() called with null data");
			return;
		}
		if(unit == null){
			DQLog.wtf("DraleLixIODriverModule", "parseNewData() called with null DQUnit");
			return;
		}
		// Nothing is reported when the unit's objectId does not resolve to a DQObject.
		final DQObject obj = AppContext.MAIN_INSTANCE.findObject(unit.objectId);
		if(obj == null){
			DQLog.wtf("DraleLixIODriverModule", "Cannot find a DQObject for the passed DQUnit " + unit.toString());
			return;
		}
		for(int i=0; i<data.size(); i++){
			int identifier = data.keyAt(i);
			Vector<Byte> rawData = data.get(identifier);
			IOProperty prop = IOProperty.findByReadIdentifier(unit, (short)identifier);
			if(prop == null){
				DQLog.e("DraleLixIODriverModule", "Cannot find a DraleLixProperty with read identifier " + identifier);
				continue;
			}

			if(!prop.isReadable()){
				DQLog.e("DraleLixIODriverModule", "DraleLixProperty " + prop.getName() + " is not readable!" + identifier);
				continue;
			}
			PropertyInfo readPropConf = prop.getReadConf();
			if(readPropConf == null){
				DQLog.e("DraleLixIODriverModule", "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
				continue;
			}

			// A size of 0 accepts any length. Otherwise shorter data is padded on the left and
			// longer data keeps its last bytes, e.g. size 4 and received {0x12, 0x34} become
			// {0x00, 0x00, 0x12, 0x34}, and size 2 with {0x01, 0x02, 0x03} becomes {0x02, 0x03}.
			if(readPropConf.size != 0 && readPropConf.size != rawData.size()) {
				DQLog.i("DraleLixIODriverModule", "Received data has size " + rawData.size() + " but readPropConf reports " + readPropConf.size);
				if (readPropConf.size > rawData.size()) {
					DQLog.i("DraleLixIODriverModule", "filling to " + readPropConf.size + " bytes with leading 0x00");
					Vector<Byte> filled = new Vector<>(readPropConf.size);
					filled.addAll(ByteUtils.fillToSize(rawData, readPropConf.size, (byte)0x00, true));
					rawData = filled;
				} else {
					DQLog.i("DraleLixIODriverModule", "taking the less significant " + readPropConf.size + " bytes");
					Vector<Byte> lastBytes = new Vector<>(readPropConf.size);
					lastBytes.addAll(ByteUtils.getLastBytes(rawData, readPropConf.size));
					rawData = lastBytes;
				}
			}

			DQData dataNumber = null;
			switch(prop.getReadDataType()){
				case DQ_NUMBER:
					// Only DQ_NUMBER is converted; every other read type is wrapped as the raw
					// bytes.
					long valueNumber = DQData.bytesToLong(ByteUtils.getPrimitiveArray(rawData));
					// The formula converts the raw integer into the reported double.
					Double d = (Double) (FormulaParser.compute(readPropConf.formula, valueNumber));
					dataNumber = new DQData(d.doubleValue());
					break;
				default:
					dataNumber = new DQData(rawData);
					break;
			}
			if(listener != null){
				listener.onDataReceived(prop, dataNumber);
			}
		}
	}


	/**
	 * Processes at most one packet per call. extractPacket drops bytes before the 0xFE start byte
	 * and before the control byte, isPacketComplete waits until the declared length has arrived,
	 * and then only that packet's bytes are moved out, so bytes of a following packet stay pending
	 * for the next call.
	 */
	@Override
	public void onRawDataReceived(DQUnit unit, byte[] rawData){
		// Check data
		if(unit == null){
			DQLog.e("DraleLixIODriverModule", "Received data for null DQUnit");
			return;
		}
		if(rawData == null || rawData.length == 0){
			DQLog.e("DraleLixIODriverModule", "Received empty or null data for DQUnit " + unit.toString());
			return;
		}
		DQLog.i("DraleLixIODriverModule", String.format("onDataReceived for DQunit %s: %s", unit.toString(), StringUtils.bytesToHex(rawData)));
		// Merges the pending buffer with the one read
		Vector<Byte> receivedBuffer = new Vector<>(Arrays.asList(ArrayUtils.toObject(rawData)));
		Vector<Byte> pendingBuffer = pendingBuffers.get(unit);
		// A pending buffer whose last data arrived more than 10000 ms ago is dropped, so a stale
		// partial packet is not joined with new bytes.
		if(pendingBuffer == null || (pendingBuffer != null && (System.currentTimeMillis() - lastReceiveTimes.get(unit)) > 10000)){
			pendingBuffer = new Vector<>(rawData.length);
		}
		pendingBuffer.addAll(receivedBuffer);
		// Extracts packet from buffer and removes it
		Vector<Byte> completeBuffer = ProtocolParser.extractPacket(pendingBuffer);
		DQLog.i("DraleLixIODriverModule", String.format("The complete buffer to analyze is: %s", StringUtils.bytesToHex(completeBuffer)));
		if(protocolParser.isPacketComplete(completeBuffer, unit.cipher)){
			// Extract the packet alone
			Vector<Byte> packet = new Vector<>(); // Packet to analyze

			// Five framing bytes plus the payload, rounded up for encrypted packets: an
			// unencrypted 6-byte payload gives 11 bytes; an encrypted one with a 16-byte block
			// size gives 5 + 16 = 21.
			long nPacketLen = protocolParser.getPacketLength(completeBuffer, unit.cipher);

			for( long i = 0; i < nPacketLen; ++i )
			{
				packet.add(completeBuffer.remove(0));
			}

			DQLog.i("DraleLixIODriverModule", String.format("Analyzing packet: %s", StringUtils.bytesToHex(packet)));
			// A packet with a wrong checksum has already been removed from the buffer and is
			// simply dropped.
			if(protocolParser.isChecksumValid(packet)){
				DQLog.w("DraleLixIODriverModule", "Received valid packet: " + StringUtils.bytesToHex(packet));
				SparseArray<Vector<Byte>> parsedPayload = protocolParser.parsePayload(packet, unit.cipher);
				if(parsedPayload != null){
					parseNewData(parsedPayload, unit);
				}else{
					DQLog.w("DraleLixIODriverModule", "Error while parsing packlet");
				}

			}else{
				DQLog.w("DraleLixIODriverModule", "Checksum invalid for packet: " + StringUtils.bytesToHex(packet));
			}
		}
		// Stores what remains after extraction, which is the whole extracted buffer when no packet
		// was complete.
		pendingBuffers.put(unit, completeBuffer);
		lastReceiveTimes.put(unit, System.currentTimeMillis());
	}

	/**
	 * A missing or unusable cached file is deleted and a ConfigurationRequest is started with this
	 * module as callback; its result comes back in onConfigurationReceived or
	 * onConfigurationError.
	 */
	@Override
	public void onUnitAvailable(DQUnit unit){
		DQLog.i("DraleLixIODriverModule", "onUnitAvaiable()");
		//The unit is available, now let's configure it
		String configuration = AppContext.MAIN_INSTANCE.readFile(StoragePaths.UNITS_CONFIGURATION_DIR, unit.serial + ".json");
		if(configuration == null || !applyConfiguration(unit, configuration)){
			DQLog.i("DraleLixIODriverModule", "no configuration found for unit with serial '" + unit.serial + "' (or error occurred while reading/parsing it). Asking server");
			AppContext.MAIN_INSTANCE.deleteFile(StoragePaths.UNITS_CONFIGURATION_DIR, unit.serial + ".json");
			new ConfigurationRequest(unit, this).start();
		}else{
			DQLog.i("DraleLixIODriverModule", "using cached configuration for unit with serial '" + unit.serial + "'");
		}
	}

	/**
	 * True only when the configuration parses to at least one IOProperty, which is then passed to
	 * the listener as a DQProperty list; a null or empty result returns false so onUnitAvailable
	 * falls back to the server.
	 */
	public boolean applyConfiguration(DQUnit unit, String configuration){
		List<IOProperty> properties = ConfigurationParser.parseProperties(unit, configuration);
		if(properties != null && properties.size() > 0){
			List<DQProperty> basicProperties = new ArrayList<>();
			for(IOProperty prop : properties){
				basicProperties.add(prop);
			}
			if(listener != null){
				listener.onPropertiesRead(this, unit, basicProperties);
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Only a configuration that applies successfully is cached, so onUnitAvailable can reuse it
	 * next time.
	 */
	@Override
	public void onConfigurationReceived(DQUnit unit, String configuration) {
		// Apply configuration if passed is ok
		if(unit != null && applyConfiguration(unit, configuration)){
			DQLog.i("DraleLixIODriverModule", "caching configuration for unit with serial '" + unit.serial + "'");
			AppContext.MAIN_INSTANCE.writeFile(StoragePaths.UNITS_CONFIGURATION_DIR, unit.serial + ".json", configuration, true);
		}
	}

	@Override
	public void onConfigurationError(DQUnit unit, DQError error) {
		if(listener != null){
			listener.onUnitError(this, unit, error);
		}
	}


}
