package com.dalvefen.visualization;

import com.scigress.ResourceManager;
import com.sun.jna.Native;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class GDIWatcher {

	public static native int GetGuiResources(int hProcess, int uiFlags);

	private static final String WARNING_TEXT = ResourceManager
			.getString("GDI_WATCHER_MESSAGE");

	private static final String WARNING_TITLE = ResourceManager
			.getString("GDI_WATCHER_TITLE");

	/**
	 * GDI object count above which the warning is shown.
	 */
	private static final int WARNING_THRESHOLD = 5000;

	/**
	 * The warning is displayed at most once per session.
	 */
	private static boolean warningDisplayed = false;

	private static GDIWatcher instance;

	private GDIWatcher() {
		// To disallow external construction
	}

	public static GDIWatcher getInstance() throws UnsatisfiedLinkError {
		if (instance == null) {
			// Binds the native methods of this class to user32 through JNA; where there is no
			// user32, every call throws UnsatisfiedLinkError.
			Native.register(GDIWatcher.class, "user32");
			instance = new GDIWatcher();
		}
		return instance;
	}

	/**
	 * Warns the user (once) when the GDI object count of the current process
	 * exceeds the threshold.
	 */
	public void checkGDILevel(final JFrame parent) {

		// -1 is the pseudo handle of the current process
		final int currentProcess = -1;

		// 0 requests the count of GDI objects
		int gdiLevel = GetGuiResources(currentProcess, 0);

		if (gdiLevel > WARNING_THRESHOLD && !warningDisplayed) {
			// Set before the dialog is queued, so calls made before it appears do not queue
			// another.
			warningDisplayed = true;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(parent, WARNING_TEXT,
							WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
				}
			});
		}
	}
}
