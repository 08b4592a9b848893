package com.obbenor.woodstock.util.frame.jdbc;

import com.obbenor.woodstock.util.BaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Database services: connections (see Conn), blobs and named SQL. A blob column of a business
 * table holds the id of a row of the blob table (DATA_ID, DATA_OBJECT) that holds the bytes.
 * Blob SQL runs on the caller's connection, so it is part of the caller's transaction.
 */
public class JDBCService {
	/** SQL texts by name, for the one database used (H2). */
	private static final Map<String, String> m_namedSQL = Map.of(
			"getCertWithoutRSA", "SELECT * FROM CERTS_AND_PRI_KEY WHERE OBJECT_ID = ? AND (NORM_ISSUER_RDN IS NULL OR NORM_ISSUER_RDN <> 'RSA')",
			"getCertByID", "SELECT * FROM CERTS_AND_PRI_KEY WHERE OBJECT_ID = ?",
			"getCertOrderBy", "SELECT * FROM CERTS_AND_PRI_KEY ORDER BY NAME",
			"escapeString", "ESCAPE '\\'");

	public static Connection getConnection() throws SQLException {
		return Conn.getConnection();
	}

	public static void freeConnection(Connection c) {
		Conn.freeConnection(c);
	}

	/** The SQL text registered under name, or null. */
	public static String getNamedSQL(Connection c, String name) {
		return m_namedSQL.get(name);
	}

	/** The SQL text registered under name, or null. */
	public static String getNamedSQL(String pool, String name) {
		return m_namedSQL.get(name);
	}

	public static byte[] getBlob(Connection c, ResultSet rs, int col) throws SQLException {
		return getBlob(c, rs, col, JDBCBlobTable.CONFIGURATION_DATA);
	}

	public static byte[] getBlob(Connection c, ResultSet rs, String colName, JDBCBlobTable t) throws SQLException {
		return readBlob(c, rs.getString(colName), t);
	}

	/** The bytes of the blob whose id is in column col of the current row; null if none. */
	public static byte[] getBlob(Connection c, ResultSet rs, int col, JDBCBlobTable t) throws SQLException {
		return readBlob(c, rs.getString(col), t);
	}

	public static void setBlob(Connection c, PreparedStatement ps, int idx, byte[] data) throws SQLException {
		setBlob(c, ps, idx, data, JDBCBlobTable.CONFIGURATION_DATA, null);
	}

	/**
	 * Stores data as a new blob and binds its id to parameter idx of ps; null data binds NULL.
	 * ownerTable, the table that refers to the blob, is not stored.
	 */
	public static void setBlob(Connection c, PreparedStatement ps, int idx, byte[] data, JDBCBlobTable t, String ownerTable) throws SQLException {
		if (data == null) {
			ps.setNull(idx, Types.VARCHAR);
			return;
		}
		String id = BaseUtil.createGUID();
		insertBlob(c, id, data, t);
		ps.setString(idx, id);
	}

	/** Replaces the bytes of blob id (a blob row is made if there is none); a null id does nothing. */
	public static void updateBlob(Connection c, String id, byte[] data, JDBCBlobTable t, String ownerTable) throws SQLException {
		if (id == null)
			return;
		int count;
		try (PreparedStatement ps = c.prepareStatement("UPDATE " + t.m_ssTableName + " SET DATA_OBJECT = ? WHERE DATA_ID = ?")) {
			ps.setBytes(1, data);
			ps.setString(2, id);
			count = ps.executeUpdate();
		}
		if (count == 0)
			insertBlob(c, id, data, t);
	}

	/** Deletes the blob whose id is in column col of the current row, if any. */
	public static void deleteBlob(Connection c, ResultSet rs, int col, JDBCBlobTable t) throws SQLException {
		String id = rs.getString(col);
		if (id == null)
			return;
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t.m_ssTableName + " WHERE DATA_ID = ?")) {
			ps.setString(1, id);
			ps.executeUpdate();
		}
	}

	private static byte[] readBlob(Connection c, String id, JDBCBlobTable t) throws SQLException {
		if (id == null || id.isBlank())
			return null;
		try (PreparedStatement ps = c.prepareStatement("SELECT DATA_OBJECT FROM " + t.m_ssTableName + " WHERE DATA_ID = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getBytes(1) : null;
			}
		}
	}

	private static void insertBlob(Connection c, String id, byte[] data, JDBCBlobTable t) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t.m_ssTableName + " (DATA_ID, DATA_OBJECT) VALUES (?, ?)")) {
			ps.setString(1, id);
			ps.setBytes(2, data);
			ps.executeUpdate();
		}
	}
}
