package com.obbenor.security.asnutils;

/**
 * An ASN.1 ENUMERATED, decoded from BER like an INTEGER under its own tag.
 **/
public class SCICMSEnumerated extends SCICMSInteger {

	protected int getExpectedTag() {
		return TAG_ENUMERATED;
	}

	protected String getTypeName() {
		return "Enumerated";
	}
}
