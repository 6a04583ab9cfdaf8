/*
 * Tests ChemicalSamplePreviewDisplay in a real 320×240 frame. It takes images through
 * getBufferedImage after synthetic mouse events dispatched on the event thread. It checks that
 * every atom's projected centre is drawn and that a drag changes the picture. It also checks that
 * a notch away moves the camera 10% further out and that the drawn area follows the zoom. Finally,
 * a null sample must leave only background. The frame is disposed in finally even when an
 * assertion fails.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.example.PreviewExample;
import com.jogamp.opengl.awt.GLJPanel;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleReference;
import com.scigress.chemicalsample.ViewSettings;

public class ChemicalSamplePreviewDisplayTest {
	@Test
	public void showsTheSampleAndFollowsDragAndWheel() {
		ChemicalSample cs = PreviewExample.buildMolecule();
		AtomicReference<ChemicalSamplePreviewDisplay> ref = new AtomicReference<>();
		AtomicReference<JFrame> frame = new AtomicReference<>();
		TestSamples.onEventThread(() -> {
			ref.set(new ChemicalSamplePreviewDisplay(null, cs, GLDisplay.getGLCapabilities()));
			frame.set(new JFrame("preview test"));
			ref.get().getGLCanvas().setPreferredSize(new java.awt.Dimension(320, 240));
			frame.get().getContentPane().add(ref.get().getGLCanvas());
			frame.get().pack();
			frame.get().setVisible(true);
		});
		ChemicalSamplePreviewDisplay display = ref.get();
		try {
			// The same ViewSettings object is read again after the wheel events, so it must
			// reflect the display's camera.
			ViewSettings view = cs.getViewSettings(display.getWindowPartRef());
			int bg = rgb(view.getBackgroundColor());
			BufferedImage first = frame(display);
			TestSamples.save(first, "preview-first");
			assertEquals(320, first.getWidth());
			assertEquals(240, first.getHeight());
			assertFalse(display.isDisplayEmpty());
			assertAtomsDrawn(cs, view, first, bg);

			// a drag across the panel turns the molecule
			GLJPanel canvas = display.getGLCanvas();
			// The drag presses at (100, 120), sends 12 drag events from x = 110 to 220 in steps of
			// 10, and releases at 220.
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 100, 120);
			for (int x = 110; x <= 220; x += 10)
				mouse(canvas, MouseEvent.MOUSE_DRAGGED, x, 120);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 220, 120);
			BufferedImage turned = frame(display);
			TestSamples.save(turned, "preview-dragged");
			assertTrue(TestSamples.countDiffering(first, turned) > 200, "the drag changed the picture");
			assertAtomsDrawn(cs, view, turned, bg);

			// one wheel notch away from the user moves the camera 10% further out: the molecule shrinks
			double distance = view.getCameraPosition().distance(view.getViewCenter());
			wheel(canvas, 1);
			BufferedImage out = frame(display);
			assertEquals(1.1 * distance, view.getCameraPosition().distance(view.getViewCenter()), 1e-6);
			wheel(canvas, -1);
			// Two notches toward the user must leave the camera nearer than before the first
			// notch, so the drawn counts must rise from out to turned to in.
			wheel(canvas, -1);
			BufferedImage in = frame(display);
			TestSamples.save(in, "preview-zoomed-in");
			// The counts are pixels that differ from the background colour.
			int drawnOut = TestSamples.countDiffering(out, bg), drawn = TestSamples.countDiffering(turned, bg);
			assertTrue(drawnOut < drawn && drawn < TestSamples.countDiffering(in, bg), drawnOut + " " + drawn);

			// a null sample gives the empty display, drawn as background only
			TestSamples.onEventThread(() -> display.setChemicalSample(null, true));
			assertTrue(display.isDisplayEmpty());
			assertEquals(0, TestSamples.countDiffering(frame(display), bg));
		} finally {
			TestSamples.onEventThread(() -> frame.get().dispose());
		}
	}

	private static BufferedImage frame(ChemicalSamplePreviewDisplay display) {
		AtomicReference<BufferedImage> img = new AtomicReference<>();
		TestSamples.onEventThread(() -> img.set(display.getBufferedImage(new ChemicalSampleReference())));
		return img.get();
	}

	/** Each atom's centre, projected through the window's view, is drawn over the background. */
	private static void assertAtomsDrawn(ChemicalSample cs, ViewSettings view, BufferedImage img, int bg) {
		Atoms atoms = cs.getAtomsTable();
		for (int i = 0; i < atoms.size(); i++) {
			// With the SCREEN y style the result is used directly as image pixel coordinates,
			// truncated by the cast.
			double[] p = view.project(atoms.getXYZProperty().getXYZ(i), ViewSettings.ScreenYStyle.SCREEN);
			assertFalse(TestSamples.close(img.getRGB((int) p[0], (int) p[1]), bg), "atom " + i + " drawn");
		}
	}

	private static void mouse(GLJPanel c, int id, int x, int y) {
		// Button 1 is held for press and drag, and the release carries no modifiers.
		int mask = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
		TestSamples.onEventThread(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1,
				false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1)));
	}

	private static void wheel(GLJPanel c, int notches) {
		// Each event is one unit-scroll step of 3 units at the panel centre (160, 120). Positive
		// notches turn the wheel away from the user.
		TestSamples.onEventThread(() -> c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 160, 120, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, notches)));
	}

	private static int rgb(float[] c) {
		// Components from 0 to 1 are packed as 0xRRGGBB. For example, {0, 0.5, 1} gives 0x0080FF,
		// because 127.5 rounds to 128.
		return (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
	}
}
