package com.obbenor.woodstock.util.frame.jdbc;

import java.sql.SQLException;

/**
 * Thrown when no database connection can be obtained.
 */
public class JDBCConnectionException extends SQLException {
	public JDBCConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
