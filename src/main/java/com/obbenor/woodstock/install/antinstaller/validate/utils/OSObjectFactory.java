package com.obbenor.woodstock.install.antinstaller.validate.utils;

import com.obbenor.woodstock.install.utils.OSSetup;

/**
 * Makes the object for the platform the installer runs on.
 */
public class OSObjectFactory {
	public static OSObject getOSObject(InstallMatrixUtil matrix) {
		return OSSetup.DetermineOS().equals("windows") ? new WindowsObject() : new OSObject();
	}
}
