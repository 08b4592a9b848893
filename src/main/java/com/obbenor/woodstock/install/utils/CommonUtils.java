package com.obbenor.woodstock.install.utils;

import com.obbenor.woodstock.util.frame.Manager;

import java.util.Properties;

/**
 * Installer helpers.
 */
public class CommonUtils {
	/** The properties of the file at path; empty when it cannot be read. */
	public static Properties LoadPropertiesFile(String path) {
		return Manager.readPropFromDisk(new String[] { path });
	}
}
