/*
 * Wraps the platform's AES in CBC mode with no library padding, turning a Byte collection into
 * ciphertext and back through the BlockCipher contract. The constructor accepts only a 32-byte key
 * and a 16-byte IV, and builds the key spec, IV spec and Cipher once. Encrypt and decrypt
 * re-initialise that shared Cipher with the same key and IV on every call, then copy the output
 * into a new Vector<Byte>. Plaintext is zero-filled up to a 16-byte multiple before encryption,
 * and decryption returns the bytes with that fill still in place.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;

import java.util.Collection;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher implements BlockCipher
{
	private boolean initialized = false;
	private byte[] key;
	private byte[] iv;
	IvParameterSpec ivSpec = null;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public AesCipher(byte[] key, byte[] iv)
	{
		// Any other key or IV length leaves initialized false and keySpec, ivSpec and cipher null,
		// so later encrypt or decrypt calls throw inside their try block and return null.
		if(key != null && iv != null && key.length == 32 && iv.length == 16)
		{			
			this.key = key;
			this.iv = iv;
			initialized = true;
		
			ivSpec = new IvParameterSpec(this.iv);
			keySpec = new SecretKeySpec(this.key, "AES");
			
			try
			{			
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}															
		}
	}
	
	public Vector<Byte> encrypt(Collection<? extends Byte> message)
	{				
		try
		{					
			// Re-initialising on each call restarts CBC chaining from the stored IV, so each
			// message is encrypted without depending on earlier calls.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);			        								    
			
		    // NoPadding needs a length that is a multiple of 16, so the input is padded here
		    // first; for example, a 20-byte message becomes 32 bytes, the last 12 of them zero.
		    byte[] paddedMessage = padToBlock(ByteUtils.getPrimitiveArray(message), (byte)0, 16);		    
			byte[] encrypted = cipher.doFinal(paddedMessage);
		    
		    Vector<Byte> result = new Vector<Byte>();
		    
		    for(byte currByte: encrypted)
		    	result.add(currByte);
		    
		    return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
    }
	
	public Vector<Byte> decrypt(Collection<? extends Byte> message)
	{	
		try
		{								
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		    // The ciphertext length must already be a multiple of 16, or doFinal throws and null
		    // is returned; the zero fill added by encrypt is not stripped.
		    byte[] decrypted = cipher.doFinal(ByteUtils.getPrimitiveArray(message));		    
		    
		    Vector<Byte> result = new Vector<Byte>();
		    
		    for(byte currByte: decrypted)
		    	result.add(currByte);
		    
		    return result;					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
    }
	
    /**
     * Both branches return a new array, so the caller never gets back the input array itself. For
     * a 5-byte message and a block size of 16, padding is 11 and the result is 16 bytes long. An
     * empty message has a remainder of 0 and yields an empty array.
     */
    private static byte[] padToBlock(byte[] message, byte paddingValue, int blockSize)
    {    	
    	byte[] result = null;
    	
        if(message.length % blockSize != 0)
        {
        	int padding = blockSize - (message.length % blockSize);
            int paddedMessageLength = (message.length + padding);
            result = new byte[(message.length + padding)];
            
            for(int i = 0; i < paddedMessageLength; i++)
            {
                if(i < message.length)
                    result[i] = message[i];
               else
               	result[i] = 0;
            }
        }
        else
        {
        	result = new byte[message.length];
            System.arraycopy(message, 0, result, 0, message.length);
        }

        return result;
    }
    
    public int getBlockSize()
    {
    	return 16;
    }
}
