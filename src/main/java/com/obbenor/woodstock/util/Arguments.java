package com.obbenor.woodstock.util;

/**
 * A command-line option parser. Options are tokens "-x"; the letters given as taking a value
 * take the rest of the token ("-pfile") or else the next token ("-p file"). The options end at
 * the last token, at "--" or at the first token that is not an option.
 */
public class Arguments {
	private String[] m_usage = new String[0];
	private String[] m_args = new String[0];
	private String m_ssOptionsWithValue = "";
	private int m_iNext = 0;
	private String m_ssParameter = null;

	public void setUsage(String[] lines) {
		m_usage = lines;
	}

	public void printUsage() {
		for (String line : m_usage)
			System.out.println(line);
	}

	public void parseArgumentTokens(String[] args, char[] optionsWithValue) {
		m_args = args;
		m_ssOptionsWithValue = new String(optionsWithValue);
		m_iNext = 0;
	}

	/** The letter of the next option (unknown ones too), or -1 when the options have ended. */
	public int getArguments() {
		m_ssParameter = null;
		if (m_iNext >= m_args.length)
			return -1;
		String token = m_args[m_iNext];
		if (token.length() < 2 || token.charAt(0) != '-' || token.equals("--"))
			return -1;
		m_iNext++;
		char letter = token.charAt(1);
		if (m_ssOptionsWithValue.indexOf(letter) >= 0) {
			if (token.length() > 2)
				m_ssParameter = token.substring(2);
			else if (m_iNext < m_args.length)
				m_ssParameter = m_args[m_iNext++];
		}
		return letter;
	}

	/** The value of the option last returned, or null if it has none. */
	public String getStringParameter() {
		return m_ssParameter;
	}
}
