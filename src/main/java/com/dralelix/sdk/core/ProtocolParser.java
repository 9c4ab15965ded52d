package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Frame layout: 0xFE, control byte (0x5 in the high nibble, command bits low), two-byte big-endian
 * payload length, payload (padded when encrypted), one checksum byte.
 */
class ProtocolParser {

	private static Vector<Byte> createHeader(byte cmd, short payloadLen){
		Vector<Byte> header = new Vector<>();
		header.add((byte) 0xFE);                   // Start of packet
		byte control = 0x50;                        // Protocol version in the high nibble
		control |= cmd;                        // Add command
		header.add(control);                       // Insert command in header
		header.add((byte) (payloadLen >> 8));  // MSB of payload length
		header.add((byte) (payloadLen & 0xFF));// LSB of payload length
		return header;
	}

	/**
	 * Sum of all bytes modulo 256, e.g. FE+51+00+03 gives 0x52.
	 */
	private static byte checksum(Collection<? extends Byte> packet){
		byte checksum = 0;
		for(Byte b : packet){
			checksum += b;
		}
		return checksum;
	}

	// Drops everything before the start of packet and between it and the control byte
	static Vector<Byte> extractPacket(Collection<? extends Byte> buffer){
		boolean startFound = false, controlBFound = false;
		if(buffer != null && buffer.size() > 0){
			Vector<Byte> extractedData = new Vector<>();
			for(int i=0; i<buffer.size(); i++){
				if(!startFound){  // Searching SOP (0xFE)
					if(buffer.toArray(new Byte[0])[i] == (byte)0xFE){
						startFound = true;
						extractedData.add((byte) 0xFE);
					}
				}else{  // Searching controlByte
					if(controlBFound){  // Control byte already found : used to append packet
						extractedData.add(buffer.toArray(new Byte[0])[i]);
					}else{  // Try to find control byte
						// Matches any byte whose 0x50 bits are set, so this test is looser than
						// the high-nibble check in isPacketComplete.
						if((buffer.toArray(new Byte[0])[i] & 0x50) == 0x50){
							controlBFound = true;
							extractedData.add(buffer.toArray(new Byte[0])[i]);
						}
					}
				}
			}
			return extractedData;
		}else{
			return null;
		}
	}

	Vector<Byte> buildSinglePacket(short identifier, Collection<? extends Byte> data, BlockCipher crypter){
		if(data == null || data.size() > 0xFF){
			return null;
		}
		byte ctrl = 0;
		// Bit 0x04 marks an encrypted payload; getTotalPayloadLength reads that bit to add block
		// padding.
		if(!(crypter instanceof NullCrypter)) ctrl |= 4;
		Vector<Byte> payload = new Vector<>();
		ctrl |= 0x01;  // OR the instruction bits
		// Length field is the clear payload length: 2 identifier bytes plus 1 length byte plus
		// data, e.g. 4 data bytes gives 7.
		Vector<Byte> packet = createHeader(ctrl, (short) (data.size() + 3));  // 1 length byte + 2 identifier bytes
		payload.add((byte) (identifier >> 8));     // Add identifier MSB
		payload.add((byte) (identifier & 0xFF));   // Add identifier LSB
		payload.add((byte) data.size());           // Add length
		payload.addAll(data);                      // Add payload data
		Vector<Byte> encryptedPayload = crypter.encrypt(payload);  // Encrypt payload
		if(encryptedPayload != null){
			packet.addAll(encryptedPayload);
		}else{
			return null;
		}

		// Add checksum
		packet.add(checksum(packet));

		return packet;
	}

	Vector<Byte> buildReadPacket(short[] identifiers, byte subCmd, BlockCipher crypter){
		if(identifiers == null || identifiers.length <= 0){
			return null;
		}

		byte ctrl = 0;
		Vector<Byte> payload = new Vector<>();
		ctrl |= 0x04;  // OR the instruction bits
		// Three clear bytes per identifier, e.g. two identifiers give a length of 6.
		Vector<Byte> packet = createHeader(ctrl, (short) (identifiers.length * 3));  // 1 Byte for subCmd and 2 for identifier
		for(short identifier : identifiers){
			payload.add(subCmd);                       // Add read bit field
			payload.add((byte) (identifier >> 8));     // Add identifier MSB
			payload.add((byte) (identifier & 0x00FF)); // Add identifier LSB
		}
		Vector<Byte> encryptedPayload = crypter.encrypt(payload);
		if(encryptedPayload != null){
			packet.addAll(encryptedPayload);
		}else{
			return null;
		}

		// Add checksum
		packet.add(checksum(packet));

		return packet;
	}

	private short getPayloadLength(Vector<Byte> packet){
		if(packet != null && packet.size() >= 4){
			// The high byte is sign-extended before shifting, so lengths of 0x8000 and above come
			// out negative.
			return (short) ((packet.get(3).byteValue() & 0xFF) | (((short)packet.get(2).byteValue()) << 8));
		}else{
			DQLog.e("DraleLixIOProtocolParser", "Trying to getPayloadLen() on null or invalid packet");
			return 0;
		}
	}

	short getTotalPayloadLength(Vector<Byte> packet, BlockCipher crypter){
		if(packet != null && packet.size() >= 4){
			short len = getPayloadLength(packet);
			boolean encrypted = (packet.get(1).byteValue() & 0x04) == 0x04;
			if(encrypted){
				// If payload is encrypted, it is padded to be a multiple of crypter block size
				len += crypter.getBlockSize() - (len % crypter.getBlockSize());
			}
			return len;
		}else{
			DQLog.e("DraleLixIOProtocolParser", "Trying to getTotalPayloadLen() on null or invalid packet");
			return 0;
		}
	}

	/**
	 * 2 + 3 is start, control, two length bytes and checksum, e.g. a 7-byte clear payload
	 * unencrypted gives 12.
	 */
	long getPacketLength(Vector<Byte> packet, BlockCipher crypter){
		// start byte + control byte + payload length (2 bytes) +
		// [encrypted] payload +
		// checksum (1 byte)
		return 2 + 3 + getTotalPayloadLength(packet, crypter);
	}

	// Check if packet has been fully received
	boolean isPacketComplete(Vector<Byte> packet, BlockCipher crypter){
		if(packet == null){
			DQLog.e("DraleLixIOProtocolParser", "Called isPacketComplete() with a null packet");
			return false;
		}
		// Validity check
		if(packet.size() < 5){
			DQLog.d("DraleLixIOProtocolParser", "Packet not complete since it is shorter than 5 bytes");
			return false;
		}
		// Check if it's DraleLix packet
		if(packet.get(0).byteValue() != ((byte) 0xFE)){
			DQLog.d("DraleLixIOProtocolParser", String.format("Not a DraleLixIO packet, SOP = 0x%2x, it should be 0x%2x", packet.get(0), (byte) 0xFE));
			return false;
		}
		// Check version byte
		if((packet.get(1).byteValue() & 0xF0) != (byte)0x50){
			DQLog.d("DraleLixIOProtocolParser", String.format("Not a DraleLixIO packet, SOP = 0x%2x%2x, it should be 0x%2x%2x", packet.get(0), packet.get(1) & 0xF0, (byte) 0xFE, (byte) 0x50));
			return false;
		}
		// Validity check
		if(packet.size() < getPacketLength(packet, crypter)){
			DQLog.d("DraleLixIOProtocolParser", String.format("Packet incomplete, len: " + packet.size() + ", it should be " + getPacketLength(packet, crypter)));
			return false;
		}else if(packet.size() > getPacketLength(packet, crypter)){
			DQLog.d("DraleLixIOProtocolParser", String.format("Packet complete (we also received " + (packet.size() - getPacketLength(packet, crypter)) + " bytes of the next one)"));
		}

		return true;
	}

	boolean isChecksumValid(Vector<Byte> packet){
		if(packet == null || packet.size() < 5){
			DQLog.e("DraleLixIOProtocolParser", "Packet invalid, please consider calling isPacketComplete() before checking validity");
			return false;
		}
		// Remove last byte (checksum)
		byte receivedChecksum = packet.get(packet.size()-1).byteValue();
		//Create a new object in order to manipulate the content without changing the original one
		Vector<Byte> packetWithoutChecksum = new Vector<>(packet);
		packetWithoutChecksum.remove(packetWithoutChecksum.size()-1);

		byte calculatedChecksum = checksum(packetWithoutChecksum);
		if(calculatedChecksum == receivedChecksum){
			return true;
		}else{
			return false;
		}
	}

	// Maps each packlet identifier to its data bytes
	SparseArray<Vector<Byte>> parsePayload(Vector<Byte> packet, BlockCipher crypter){
		if (packet == null || packet.size() < 5){
			DQLog.e("DraleLixIOProtocolParser", "Trying to parse invalid packet, please consider calling isPacketValid() and isPacketComplete() before parsing");
			return null;
		}
		if(crypter == null){
			DQLog.wtf("DraleLixIOProtocolParser", "Crypter cannot be null! Use NullCrypter() if you don't want encryption");
			return null;
		}
		// The subList views the caller's packet; it is only read here.
		List<Byte> encryptedPayload = packet.subList(4, packet.size()-1);  // Strip header and checksum


		Vector<Byte> payload = crypter.decrypt(encryptedPayload);
		if(payload == null || payload.size() == 0){
			DQLog.e("DraleLixIOProtocolParser", "Error while decrypting payload!");
			return null;
		}

		// Strip padding if the packet is encrypted
		short payloadLen = getPayloadLength(packet);
		if(payloadLen < 0 || payloadLen > payload.size()){
			DQLog.e("DraleLixIOProtocolParser", "Payload length " + payloadLen + " does not match decrypted payload size " + payload.size());
			return null;
		}
		// Drops cipher padding so only the declared clear length is split into packlets.
		payload.subList(payloadLen, payload.size()).clear();

		// Each packlet is: identifier (2 bytes), data length (1 byte), data

		DQLog.d("DraleLixIOProtocolParser", "Paket: " + StringUtils.bytesToHex(packet));
		DQLog.d("DraleLixIOProtocolParser", "Encrypted payload: " + StringUtils.bytesToHex(packet.subList(4, packet.size()-1)));
		DQLog.d("DraleLixIOProtocolParser", "Clear payload: " + StringUtils.bytesToHex(payload));

		SparseArray<Vector<Byte>> parsedData = new SparseArray<Vector<Byte>>();  // Bytes in key and data
		while(payload.size() > 0){  // Loop until payload is fully consumed
			try{
				// Get identifier
				short identifier = (short) ((payload.remove(0).byteValue() & 0xFF) << 8 | payload.remove(0).byteValue() & 0x00FF);
				int pktLen = payload.remove(0).byteValue() & 0xFF;
				Vector<Byte> data = new Vector<>(payload.subList(0, pktLen));
				payload.subList(0, pktLen).clear();
				parsedData.put(identifier, data);
			}catch (IndexOutOfBoundsException e){
				DQLog.wtf("DraleLixIOProtocolParser", "Packet parsing failed, the packet format is invalid!");
				return null;
			}
		}

		return parsedData;
	}

}
