package com.obbenor.woodstock.ldr;

import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the dynamic class path, which is a class-path file (such as dynamicclasspath.cfg.in)
 * with one entry (a jar path) per line, earlier lines first in the search order. An entry may
 * start with the token &amp;INSTALL_DIR; for the installation folder.
 */
public class DynamicClassLoader {
	private static final String INSTALL_DIR_TOKEN = "&INSTALL_DIR;";

	private static final DynamicClassLoader m_loader = new DynamicClassLoader();

	private DynamicClassLoader() {
	}

	public static DynamicClassLoader getLoader() {
		return m_loader;
	}

	/** Removes the lines that are entry from the class-path file; n is not used. */
	public boolean removeFromSearchPathAndFile(String entry, String cfgFile, int n) {
		return removeFromSearchPathAndFile(entry, cfgFile, n, false, null);
	}

	/**
	 * Removes the lines that are entry from the class-path file. Entries and lines are compared
	 * with &amp;INSTALL_DIR; replaced by installDir and '\' by '/', so an entry in token form
	 * (tokenForm true) and one with the path written out both match either kind of line.
	 */
	public boolean removeFromSearchPathAndFile(String entry, String cfgFile, int n, boolean tokenForm, String installDir) {
		String wanted = expand(entry, installDir);
		List<String> lines = read(cfgFile);
		if (lines == null || !lines.removeIf(line -> expand(line.trim(), installDir).equals(wanted)))
			return false;
		return write(cfgFile, lines);
	}

	/** Puts entry first in the class-path file; n is not used. */
	public boolean prependToSearchPathAndFile(String entry, String cfgFile, int n) {
		List<String> lines = read(cfgFile);
		if (lines == null)
			return false;
		lines.add(0, entry);
		return write(cfgFile, lines);
	}

	private static String expand(String s, String installDir) {
		if (installDir != null)
			s = s.replace(INSTALL_DIR_TOKEN, installDir);
		return s.replace('\\', '/');
	}

	/** The lines of the file (none when it does not exist), or null when it cannot be read. */
	private static List<String> read(String cfgFile) {
		File file = new File(cfgFile);
		if (!file.exists())
			return new ArrayList<>();
		try {
			return new ArrayList<>(Files.readAllLines(file.toPath(), Charset.defaultCharset()));
		} catch (IOException e) {
			LogService.logException("Cannot read " + cfgFile, e);
			return null;
		}
	}

	private static boolean write(String cfgFile, List<String> lines) {
		try {
			Files.write(new File(cfgFile).toPath(), lines, Charset.defaultCharset());
			return true;
		} catch (IOException e) {
			LogService.logException("Cannot write " + cfgFile, e);
			return false;
		}
	}
}
