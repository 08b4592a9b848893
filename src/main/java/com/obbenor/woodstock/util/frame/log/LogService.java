package com.obbenor.woodstock.util.frame.log;

import java.util.Hashtable;

/**
 * The logging facade: the system logger "out" and named loggers (see Logger). It depends on
 * nothing else, so it can be used from any static initializer.
 */
public final class LogService {
	public static Logger out = new Logger("system");

	private static final Hashtable<String, Logger> m_htLoggers = new Hashtable<>();

	/** The logger with this name; the same name always gives the same logger. */
	public static Logger getLogger(String id) {
		return m_htLoggers.computeIfAbsent(id, Logger::new);
	}

	public static void logDebug(String msg) {
		out.logDebug(msg);
	}

	public static void logError(String msg) {
		out.logError(msg);
	}

	public static void log(String msg) {
		out.log(msg);
	}

	public static void logException(String msg, Throwable t) {
		out.logException(msg, t);
	}

	/** (component, subsystem, message) and the exception. */
	public static void logException(String a, String b, String c, Throwable t) {
		out.logException(Logger.join(a, b, c), t);
	}
}
