package com.obbenor.security.provider;

/**
 * Constants of the PEM texts written by the certificate classes.
 */
public interface SCICertConst {

	/**
	 * Ends the BEGIN and END marker lines.
	 */
	String NEWLINE = "\n";
}
