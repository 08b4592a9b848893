package com.obbenor.woodstock.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of (name, value) pairs; a name may occur more than once.
 */
public class NameValuePairs {
	private final List<String[]> m_pairs = new ArrayList<>();

	public void addElement(String name, String value) {
		m_pairs.add(new String[] { name, value });
	}

	/** The value of the first pair with this name, or null. */
	public Object getValue(String name) {
		for (String[] pair : m_pairs) {
			if (pair[0].equals(name))
				return pair[1];
		}
		return null;
	}
}
