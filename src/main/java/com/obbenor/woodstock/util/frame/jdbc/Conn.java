package com.obbenor.woodstock.util.frame.jdbc;

import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Hands out database connections. Every pool name ("dbPool", "dbNoTransPool", the default) is
 * served by one embedded H2 database, set in the property set "jdbc" (jdbc.properties):
 * "file" is the database file without its .mv.db ending (a relative path is taken from the
 * settings folder), "user" and "password" the login. The URL used is
 * jdbc:h2:file:ABSOLUTE_FILE;DB_CLOSE_DELAY=-1;AUTO_SERVER=TRUE, so the database stays open until
 * the JVM ends and several programs (a tool beside a running one) can use it at once.
 * When the first connection is made, the resource schema.sql creates the missing tables.
 * Connections come with autocommit on; freeing one closes it.
 */
public class Conn {
	private static final String DEFAULT_POOL_NAME = "default";

	private static JdbcDataSource m_dataSource = null;

	public static Connection getConnection() throws SQLException {
		return getConnection(DEFAULT_POOL_NAME);
	}

	public static Connection getConnection(String pool) throws SQLException {
		try {
			return getDataSource().getConnection();
		} catch (SQLException e) {
			throw new JDBCConnectionException("Cannot connect to the database for pool " + pool + ": " + e.getMessage(), e);
		}
	}

	public static void freeConnection(Connection c) {
		freeConnection(c, DEFAULT_POOL_NAME);
	}

	public static void freeConnection(Connection c, String pool) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (SQLException e) {
			LogService.logException("Cannot close a connection of pool " + pool, e);
		}
	}

	public static String getDefaultPoolName() {
		return DEFAULT_POOL_NAME;
	}

	private static synchronized JdbcDataSource getDataSource() throws SQLException {
		if (m_dataSource == null) {
			Properties props = Manager.getProperties("jdbc");
			File file = new File(props.getProperty("file", "security"));
			if (!file.isAbsolute())
				file = new File(Manager.getPropertiesDir(), file.getPath());
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:file:" + file.getAbsolutePath() + ";DB_CLOSE_DELAY=-1;AUTO_SERVER=TRUE");
			ds.setUser(props.getProperty("user", ""));
			ds.setPassword(props.getProperty("password", ""));
			try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
				s.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			}
			m_dataSource = ds;
		}
		return m_dataSource;
	}
}
