package com.obbenor.woodstock.install.antinstaller.validate.utils;

/**
 * The install matrix, a file that lists the supported platforms.
 */
public class InstallMatrixUtil {
	private final String m_ssMatrixFile;

	/** matrixFile may be null. */
	public InstallMatrixUtil(String matrixFile) {
		m_ssMatrixFile = matrixFile;
	}
}
