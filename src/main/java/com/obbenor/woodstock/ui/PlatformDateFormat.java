package com.obbenor.woodstock.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date formats of the platform's locale.
 */
public class PlatformDateFormat {
	public static final int SHORT = DateFormat.SHORT;

	/** The locale's date format of the given style (DateFormat.SHORT, ...). */
	public static SimpleDateFormat getDateInstance(int style) {
		return (SimpleDateFormat) DateFormat.getDateInstance(style);
	}
}
