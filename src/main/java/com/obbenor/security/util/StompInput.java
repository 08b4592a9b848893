package com.obbenor.security.util;

import java.io.PrintStream;

/**
 * Masks console input while a passphrase is typed: until setDone is called, the thread keeps
 * writing a backspace and a blank, so each echoed character is wiped at once.
 */
public class StompInput extends Thread {

	private final PrintStream m_Out;
	private volatile boolean m_bDone = false;

	public StompInput(PrintStream out) {
		m_Out = out;
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY);
	}

	public void run() {
		while (!m_bDone) {
			m_Out.print("\010 ");
			m_Out.flush();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void setDone() {
		m_bDone = true;
	}
}
