/*
 * Byte-collection encrypt and decrypt contract with a fixed block size; AesCipher implements it
 * and each DQUnit holds one.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

interface BlockCipher 
{
	public Vector<Byte> encrypt(Collection<? extends Byte> message);
	public Vector<Byte> decrypt(Collection<? extends Byte> message);
	public int getBlockSize();
}
