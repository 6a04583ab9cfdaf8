/*
 * Tests the GDIWatcher singleton's warning. A native user32 library is loaded through JNA to set
 * the GDI object count, checkGDILevel is called at the limit and above it, and the showing dialogs
 * are found by their resource title. The second test starts a child JVM that runs main, to see how
 * getInstance fails when no user32 library can be loaded.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import com.scigress.ResourceManager;
import com.sun.jna.Library;
import com.sun.jna.Native;

public class GDIWatcherTest {
	/** The setter that the user32 stand-in (stubs/native/user32.c) exports for tests. */
	public interface User32StandIn extends Library {
		void SetGuiResources(int flags, int count);
	}

	@Test
	public void warnsOnceAboveFiveThousandGdiObjects() throws Exception {
		// Native.load binds the interface's method by name to the library it finds as user32. Its
		// setter fixes the count that each checkGDILevel call below is judged against.
		User32StandIn user32 = Native.load("user32", User32StandIn.class);
		GDIWatcher watcher = GDIWatcher.getInstance();

		user32.SetGuiResources(0, 5000);
		watcher.checkGDILevel(null);
		// An empty task run on the event thread lets anything the check queued there run before
		// the assertion. A dialog it meant to show is then already showing.
		TestSamples.onEventThread(() -> {
		});
		assertTrue(dialogs().isEmpty(), "no warning at 5000");

		user32.SetGuiResources(0, 5001);
		watcher.checkGDILevel(null);
		List<JDialog> shown = dialogs();
		// The warning can appear only after checkGDILevel returns, so the test polls for it up to
		// 100 times, 50 ms apart, about five seconds in all.
		for (int i = 0; i < 100 && shown.isEmpty(); i++) {
			Thread.sleep(50);
			shown = dialogs();
		}
		assertEquals(1, shown.size(), "one warning above 5000");
		JDialog dialog = shown.get(0);
		// An option-pane dialog holds its JOptionPane as the first content component, which is how
		// its message is reached.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertEquals(ResourceManager.getString("GDI_WATCHER_MESSAGE"), pane.getMessage());
		TestSamples.onEventThread(dialog::dispose);

		// The count is still 5001 here, so only state kept by the one watcher instance stops this
		// call from warning again.
		watcher.checkGDILevel(null);
		TestSamples.onEventThread(() -> {
		});
		assertTrue(dialogs().isEmpty(), "the warning is shown once");
	}

	@Test
	public void withoutUser32EveryCallThrowsUnsatisfiedLinkError() throws Exception {
		// a JVM that is not pointed at the stand-in, where the system has no user32
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), GDIWatcherTest.class.getName()).redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe. The output
		// also serves as the failure message when the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// Two identical names show that the second call fails the same way as the first, not with
		// a different error.
		assertEquals("UnsatisfiedLinkError UnsatisfiedLinkError", out.trim());
	}

	/** Calls getInstance twice and prints what each call threw. */
	public static void main(String[] args) {
		for (int i = 0; i < 2; i++) {
			try {
				GDIWatcher.getInstance();
				System.out.print("none ");
			} catch (Throwable t) {
				System.out.print(t.getClass().getSimpleName() + " ");
			}
		}
	}

	/** The warning dialogs showing, found by the title that ResourceManager gives. */
	private static List<JDialog> dialogs() {
		List<JDialog> shown = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()
					&& ((JDialog) w).getTitle().equals(ResourceManager.getString("GDI_WATCHER_TITLE")))
				shown.add((JDialog) w);
		return shown;
	}
}
