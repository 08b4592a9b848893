package com.obbenor.woodstock.util.frame;

import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings. The property set "name" is the file name.properties in the settings folder, which
 * the system property security.properties.dir names (default: "properties" in the working
 * directory). Values are returned as they are in the files; nothing is decrypted here.
 */
public class Manager {
	private static final Hashtable<String, Properties> m_htSets = new Hashtable<>();

	/** The settings folder. */
	public static File getPropertiesDir() {
		return new File(System.getProperty("security.properties.dir", "properties"));
	}

	/** The property set read once and kept; empty when the file is missing. */
	public static Properties getProperties(String name) {
		return m_htSets.computeIfAbsent(name, n -> {
			Properties props = getPropertiesFromDisk(n);
			return props != null ? props : new Properties();
		});
	}

	/** The property set read from its file on every call; null when the file is missing. */
	public static Properties getPropertiesFromDisk(String name) {
		return load(new File(getPropertiesDir(), name + ".properties"));
	}

	/** Same as getPropertiesFromDisk. */
	public static Properties getPropertiesFromDiskWithoutDecrypted(String name) {
		return getPropertiesFromDisk(name);
	}

	/** The given files (full paths) read into one set; missing files are skipped. */
	public static Properties readPropFromDisk(String[] files) {
		Properties all = new Properties();
		for (String file : files) {
			Properties props = load(new File(file));
			if (props != null)
				all.putAll(props);
		}
		return all;
	}

	/** A system property of that name, else the value in security.properties, else null. */
	public static String getProperty(String key) {
		String value = System.getProperty(key);
		return value != null ? value : getProperties("security").getProperty(key);
	}

	public static String getProperty(String name, String key) {
		return getProperties(name).getProperty(key);
	}

	public static String getStringProperty(String name, String key, String def) {
		return getProperties(name).getProperty(key, def);
	}

	/** The running environment: the programs here are command-line tools, "shell". */
	public static String getVendor() {
		return "shell";
	}

	private static Properties load(File file) {
		if (!file.isFile())
			return null;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
			return props;
		} catch (IOException e) {
			LogService.logException("Cannot read " + file, e);
			return null;
		}
	}
}
