package com.obbenor.woodstock.install.interfaces;

import com.obbenor.woodstock.util.frame.Manager;

/**
 * Makes the encryption handler named by the setting EncryptionHandlerClass in
 * security.properties (a class with a public no-argument constructor).
 */
public class EncryptionHandlerFactory {
	/** A new instance of the configured handler, or null when none is set. */
	public static IEncryptionHandler getEncryptionHandler() throws ReflectiveOperationException {
		String className = Manager.getProperty("security", "EncryptionHandlerClass");
		if (className == null || className.isBlank())
			return null;
		return (IEncryptionHandler) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
	}
}
