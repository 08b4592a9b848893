package com.obbenor.woodstock.util;

import com.obbenor.woodstock.jni.Password;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks for a password in a dialog box. Without a display it reads the password like
 * jni.Password (console without echo, or standard input).
 */
public class PassGUI {
	public String getPass() {
		return enterPass();
	}

	/** The password typed, or "" when the dialog is cancelled. */
	public String enterPass() {
		if (GraphicsEnvironment.isHeadless())
			return Password.getPassword();
		JPasswordField field = new JPasswordField(20);
		int choice = JOptionPane.showConfirmDialog(null, field, "Enter password",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return choice == JOptionPane.OK_OPTION ? new String(field.getPassword()) : "";
	}
}
