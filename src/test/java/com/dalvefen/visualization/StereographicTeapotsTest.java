/*
 * Shows the modal StereographicTeapots dialog twice, closing it once with Esc and once with its
 * button. Screen captures check that the animated teapots are drawn and move, then the test checks
 * that closing stops the canvas animator and disposes the dialog. The dialog is opened from a
 * queued task because its modal setVisible does not return until it closes; this thread finds it
 * by title, captures it with Robot and sends the closing input.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.jogamp.opengl.awt.GLCanvas;

public class StereographicTeapotsTest {
	@Test
	public void drawsAnimatedTeapotsUntilEscOrCloseStopsTheAnimator() throws Exception {
		for (boolean esc : new boolean[] { true, false }) {
			AtomicReference<StereographicTeapots> teapots = new AtomicReference<>();
			TestSamples.onEventThread(() -> teapots.set(new StereographicTeapots(null, 240, 180)));
			// the dialog is modal: its setVisible(true) returns when it closes
			SwingUtilities.invokeLater(() -> teapots.get().setVisible(true));
			JDialog dialog = null;
			// Polls every 100 ms, for up to 10 s, for a showing dialog with the expected title.
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && "Stereoscopic image".equals(((JDialog) w).getTitle())) {
						dialog = (JDialog) w;
					}
				}
			}
			assertNotNull(dialog, "the dialog shows");
			GLCanvas canvas = find(dialog, GLCanvas.class);
			// Half a second lets the animator start and draw before the first capture.
			Thread.sleep(500);
			assertTrue(canvas.getAnimator().isAnimating());
			BufferedImage first = drawnFrame(canvas);
			// The 300 ms between captures gives the animation time to change more than 50 pixels.
			Thread.sleep(300);
			BufferedImage later = drawnFrame(canvas);
			TestSamples.save(later, "teapots");
			assertTrue(TestSamples.countDiffering(later, 0) > 500, "the teapots are drawn over the black background");
			assertTrue(TestSamples.countDiffering(first, later) > 50, "the teapots move");

			JDialog shown = dialog;
			TestSamples.onEventThread(() -> {
				if (esc) {
					canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
							KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
				} else {
					// The dialog's first JButton in component order is the one clicked.
					find(shown, JButton.class).doClick();
				}
			});
			// An empty event-thread task lets events the close queued run before the checks.
			TestSamples.onEventThread(() -> {});
			assertFalse(canvas.getAnimator().isAnimating(), (esc ? "Esc" : "Close") + " stops the animator");
			assertFalse(dialog.isDisplayable(), (esc ? "Esc" : "Close") + " disposes the dialog");
		}
	}

	/**
	 * A screen capture of the canvas showing a drawn frame: the dialog's single buffer is seen
	 * cleared between frames, so a capture is taken again (up to 20 times) until it shows one.
	 */
	private static BufferedImage drawnFrame(GLCanvas canvas) throws Exception {
		BufferedImage img = capture(canvas);
		// A capture with 500 or fewer non-black pixels counts as a cleared buffer. Twenty retries
		// 50 ms apart cap the wait at about one second.
		for (int i = 0; i < 20 && TestSamples.countDiffering(img, 0) <= 500; i++) {
			Thread.sleep(50);
			img = capture(canvas);
		}
		return img;
	}

	private static BufferedImage capture(GLCanvas canvas) throws Exception {
		AtomicReference<Rectangle> bounds = new AtomicReference<>();
		// The screen bounds are read on the event thread, while the Robot capture runs on the
		// calling thread.
		TestSamples.onEventThread(() -> bounds.set(new Rectangle(canvas.getLocationOnScreen(), canvas.getSize())));
		return new Robot().createScreenCapture(bounds.get());
	}

	private static <T> T find(Container c, Class<T> type) {
		// Searches nested containers depth first and returns the first match, or null if there is
		// none.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
