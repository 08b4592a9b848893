package com.obbenor.woodstock.util.frame.jdbc;

/**
 * A table that holds blobs as (DATA_ID, DATA_OBJECT) rows.
 */
public final class JDBCBlobTable {
	/** The blob table DATA_TABLE. */
	public static final JDBCBlobTable CONFIGURATION_DATA = new JDBCBlobTable("DATA_TABLE");

	final String m_ssTableName;

	private JDBCBlobTable(String ssTableName) {
		m_ssTableName = ssTableName;
	}
}
