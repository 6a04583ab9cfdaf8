// Stand-in for the host application's message dialog (see README, "Stand-ins").
package com.scigress.dialog;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MessageDialog {
	/**
	 * Shows a JOptionPane message of the given type (1 = information) unless the environment is
	 * headless. doNotShowKey names a "do not show again" preference; the stand-in always shows.
	 */
	public static void showMessage(JFrame parent, String title, String message, String doNotShowKey, int type) {
		if (GraphicsEnvironment.isHeadless())
			return;
		JOptionPane.showMessageDialog(parent, message, title, type);
	}
}
