package com.obbenor.security.control;

/**
 * The Java name and key length of an algorithm, as Controller.getKeyTransAlgInfo returns them.
 */
public class SCIAlgData {

	private final String m_ssJavaName;
	private final int m_iKeyLen;

	public SCIAlgData(String ssJavaName, int iKeyLen) {
		m_ssJavaName = ssJavaName;
		m_iKeyLen = iKeyLen;
	}

	public String getJavaName() {
		return m_ssJavaName;
	}

	public int getKeyLen() {
		return m_iKeyLen;
	}
}
