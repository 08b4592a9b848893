package com.obbenor.woodstock.xml.encrypt;

/**
 * A failure in KeyUtil.
 */
public class KeyUtilException extends Exception {
	public KeyUtilException(String msg) {
		super(msg);
	}
}
