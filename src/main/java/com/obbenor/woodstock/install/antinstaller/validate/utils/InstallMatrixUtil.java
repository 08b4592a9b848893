package com.obbenor.woodstock.install.antinstaller.validate.utils;

/**
 * The install matrix, a file that lists the supported platforms.
 */
public class InstallMatrixUtil {
	/** matrixFile may be null; it is not read, since OSObjectFactory tells the platform from the system. */
	public InstallMatrixUtil(String matrixFile) {
	}
}
