package com.obbenor.woodstock.util.frame.log;

/**
 * A named logger. Every message goes to standard error as "[name] LEVEL: message", exceptions
 * with their stack trace. Debug messages are written only when debug is on, which is the case
 * when the system property security.debug is "true" at the time the logger is made.
 */
public class Logger {
	public static final int LOG_DEBUG = 0;

	public boolean debug = Boolean.getBoolean("security.debug");

	private final String m_ssName;

	Logger(String ssName) {
		m_ssName = ssName;
	}

	/** True when messages of the given level are written. */
	public boolean logOn(int level) {
		return level != LOG_DEBUG || debug;
	}

	public void logDebug(String msg) {
		if (debug)
			write("DEBUG", msg, null);
	}

	public void logDebug(String msg, Throwable t) {
		if (debug)
			write("DEBUG", msg, t);
	}

	/** The callers pass (message, "", ""); the non-empty parts are joined. */
	public void logDebug(String a, String b, String c) {
		if (debug)
			write("DEBUG", join(a, b, c), null);
	}

	public void logError(String msg) {
		write("ERROR", msg, null);
	}

	/** The callers pass (class, method, message); the non-empty parts are joined. */
	public void logError(String a, String b, String c) {
		write("ERROR", join(a, b, c), null);
	}

	public void logInfo(String msg) {
		write("INFO", msg, null);
	}

	public void logWarn(String msg) {
		write("WARN", msg, null);
	}

	public void log(String msg) {
		write("INFO", msg, null);
	}

	public void logException(String msg, Throwable t) {
		write("ERROR", msg, t);
	}

	public void logException(Throwable t) {
		write("ERROR", "Exception", t);
	}

	static String join(String a, String b, String c) {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { a, b, c }) {
			if (s != null && s.length() != 0) {
				if (sb.length() != 0)
					sb.append(": ");
				sb.append(s);
			}
		}
		return sb.toString();
	}

	private void write(String ssLevel, String msg, Throwable t) {
		synchronized (System.err) {
			System.err.println("[" + m_ssName + "] " + ssLevel + ": " + msg);
			if (t != null)
				t.printStackTrace(System.err);
		}
	}
}
