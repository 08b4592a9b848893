package com.obbenor.woodstock.jni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a password: from the console without echo, or, when there is no console (for example
 * when it is piped in), one line of standard input.
 */
public class Password {
	/** The password typed; "" at the end of input. */
	public static String getPassword() {
		java.io.Console console = System.console();
		if (console != null) {
			char[] pw = console.readPassword();
			return pw == null ? "" : new String(pw);
		}
		return readLine();
	}

	/**
	 * One line of standard input, read byte by byte so that nothing after the line is taken
	 * from the stream and the next call gets the next line.
	 */
	private static synchronized String readLine() {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = System.in.read()) != -1 && b != '\n')
				line.write(b);
		} catch (IOException e) {
			// end of input: the part read so far is the password
		}
		String s = line.toString();
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
