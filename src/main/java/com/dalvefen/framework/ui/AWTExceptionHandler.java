// Stand-in for the framework's AWT exception handler (see README, "Stand-ins").
package com.dalvefen.framework.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;

public class AWTExceptionHandler {
	/**
	 * Logs e and, unless headless, shows an error dialog titled messageLead later on the event
	 * thread, so it may be called from any thread. It never throws.
	 */
	public void handle(Component parent, Throwable e, String messageLead) {
		try {
			// Logging happens before the headless check, so the error is recorded even where no
			// dialog can be shown.
			LogManager.getLogger(AWTExceptionHandler.class).error(messageLead, e);
			if (GraphicsEnvironment.isHeadless())
				return;
			// With no message, the class name is used instead; for example, a lead of "Load
			// failed" with a message-less NullPointerException gives "Load failed:
			// java.lang.NullPointerException".
			String text = messageLead + ": " + (e.getMessage() != null ? e.getMessage() : e.getClass().getName());
			// The text is built here on the calling thread. The dialog runs only after handle has
			// returned, so it runs outside this try block.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, text, messageLead, JOptionPane.ERROR_MESSAGE));
		} catch (Throwable t) {
			// the last handler on a dying thread: nothing left to report to
		}
	}
}
