package com.obbenor.security.ocsp;

import com.ibm.security.util.BitArray;
import com.ibm.security.x509.X509Key;

/**
 * Extends X509Key to make getKey accessible within this package.
 */
public class X509KeyForCertPath extends com.ibm.security.x509.X509Key
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returns internal representation.
	 */
	protected BitArray getKey()
	{
		// Protected here also grants access to other classes in this package.
		return super.getKey();
	}
}
