package com.obbenor.security.kcapi;

import java.security.Provider;

/**
 * The provider "SCIConvertKS" that serves the key store type "SCIConvertKS" through
 * SCIConvertKeyStore, used by PrivateKeyInfo.convertKeyStores to read old key stores.
 */
public class SCIConvertKS extends Provider
{
	public SCIConvertKS()
	{
		super("SCIConvertKS", "1.0", "SCIConvertKS key store conversion provider");
		put("KeyStore.SCIConvertKS", SCIConvertKeyStore.class.getName());
	}
}
