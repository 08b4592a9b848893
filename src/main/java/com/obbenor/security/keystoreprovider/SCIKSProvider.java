package com.obbenor.security.keystoreprovider;

import java.security.Provider;

/**
 * The provider "SCIKS" that serves the key store type "SCIKS" through SCIKeyStore.
 */
public class SCIKSProvider extends Provider
{
	public SCIKSProvider()
	{
		super("SCIKS", "1.0", "SCIKS password-protected key store provider");
		put("KeyStore.SCIKS", SCIKeyStore.class.getName());
	}
}
