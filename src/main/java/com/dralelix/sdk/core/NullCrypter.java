package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

/**
 * The cipher of a unit before its session is set up: bytes pass through unchanged.
 */
class NullCrypter implements BlockCipher
{
	public Vector<Byte> encrypt(Collection<? extends Byte> message)
	{
		// A new Vector, so changes to it do not reach message.
		return new Vector<Byte>(message);
	}

	public Vector<Byte> decrypt(Collection<? extends Byte> message)
	{
		return new Vector<Byte>(message);
	}

	public int getBlockSize()
	{
		// Block size 1: messages of any length need no padding.
		return 1;
	}
}
