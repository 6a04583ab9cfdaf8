/*
 * Holds the helpers that the shader tests share, together with tests of the screen overlay: the
 * trackball circle, the selection box, the pencil line, the axes gizmo and the colour legends.
 * frames drives a real off-screen display through a series of steps. grey, brightNear and brightIn
 * read the captured images. The overlay tests check fixed pixel positions that depend on the
 * 400×300 or 700×300 window sizes used.
 */
package com.dalvefen.visualization.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.ChemicalSampleOffScreenDisplay;
import com.dalvefen.visualization.ChemicalSampleRenderer;
import com.dalvefen.visualization.GLDisplay;
import com.dalvefen.visualization.TestSamples;
import com.dalvefen.visualization.example.PreviewExample;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ColorLegend;
import com.scigress.chemicalsample.ColorLegendPart;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

/** Job 11: the screen overlay of the MAIN use case. */
public class ScreenSurfaceRendererTest {
	/** Frames of one off-screen display of the window: the first as built, then one after each step. */
	@SafeVarargs
	static BufferedImage[] frames(ChemicalSample cs, PartRef win, int w, int h,
			Consumer<ChemicalSampleOffScreenDisplay>... steps) {
		// There is one image for the frame as built plus one for each step.
		BufferedImage[] images = new BufferedImage[steps.length + 1];
		TestSamples.onEventThread(() -> {
			ChemicalSampleOffScreenDisplay display = new ChemicalSampleOffScreenDisplay(cs, GLDisplay.getGLCapabilities(), w, h, win);
			try {
				// Image capture starts before the first repaint, so every repaint can be read back
				// with getSnapshot.
				display.startImageCapture(false);
				display.repaint();
				images[0] = display.getSnapshot();
				for (int i = 0; i < steps.length; i++) {
					// Each step runs between repaints, so images[i + 1] shows exactly the effect
					// of steps[i].
					steps[i].accept(display);
					display.repaint();
					images[i + 1] = display.getSnapshot();
				}
			} finally {
				// The display is destroyed even if a step or a capture throws.
				display.destroy();
			}
		});
		return images;
	}

	/** The view settings of the display's own window, the part it added last. */
	static ViewSettings displayView(ChemicalSample cs) {
		WindowView windows = cs.getWindowViewTable();
		// The display's window is taken as the last row of the window table. An empty table would
		// give index -1.
		return cs.getViewSettings(windows.getPartRef(windows.size() - 1));
	}

	/** Grey level (mean of R, G, B) of a pixel. */
	static int grey(BufferedImage img, int x, int y) {
		int rgb = img.getRGB(x, y);
		// Example: 0xff8000 gives (255 + 128 + 0) / 3 = 127.
		return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
	}

	/** Whether a near-white pixel lies within r pixels of (x, y). */
	static boolean brightNear(BufferedImage img, int x, int y, int r) {
		// The square checked has side 2r + 1 and is not clipped, so (x, y) must lie at least r
		// pixels inside the image or getRGB throws.
		for (int j = y - r; j <= y + r; j++)
			for (int i = x - r; i <= x + r; i++)
				if (grey(img, i, j) > 150)
					return true;
		return false;
	}

	/** The number of near-white pixels in the rectangle. */
	static int brightIn(BufferedImage img, int x0, int y0, int x1, int y1) {
		int n = 0;
		// The bounds are half-open: x0 to x1 - 1 and y0 to y1 - 1.
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (grey(img, x, y) > 150)
					n++;
		return n;
	}

	private static ChemicalSample withLegends(ChemicalSample cs, int count) {
		ColorLegendPart part = (ColorLegendPart) cs.getOrMakeSamplePart(DataDictionary.COLORLEGENDID);
		for (int i = 0; i < count; i++)
			part.addLegend(new ColorLegend("Speed", new Color[] { Color.BLUE, Color.GREEN, Color.RED }, 0, 1000 * (i + 1)));
		return cs;
	}

	@Test
	public void drawsTrackballSelectionPencilAxesAndLegend() {
		ChemicalSample cs = withLegends(PreviewExample.buildMolecule(), 1);
		PartRef win = TestSamples.fittedWindow(cs, 400, 300);
		ViewSettings view = cs.getViewSettings(win);
		view.setSelectionRange(new ViewSettings.ScreenRange(new Point(150, 100), new Point(250, 200)));
		view.setPencilLine(new ViewSettings.ScreenRange(new Point(100, 250), new Point(300, 270)));

		// The trackball is switched on only in the step, so img[0] shows it idle.
		BufferedImage[] img = frames(cs, win, 400, 300, d -> displayView(cs).setTrackBallActive(true));
		TestSamples.save(img[1], "overlay-main");
		// trackball circle, radius 0.9 of the half height: top at (200, 15), left at (65, 150)
		assertFalse(brightNear(img[0], 200, 15, 2), "no circle while the trackball is idle");
		// The circle is centred at (200, 150) with radius 0.9 * 150 = 135, which gives 150 - 135 =
		// 15 and 200 - 135 = 65.
		assertTrue(brightNear(img[1], 200, 15, 2));
		assertTrue(brightNear(img[1], 65, 150, 2));
		// Everything except the trackball circle must look the same in both frames.
		for (BufferedImage frame : img) {
			assertTrue(brightNear(frame, 150, 150, 1), "selection box, left edge");
			assertTrue(brightNear(frame, 200, 200, 1), "selection box, bottom edge");
			assertTrue(brightNear(frame, 200, 260, 2), "pencil line");
			assertTrue(brightNear(frame, 70, 250, 1), "x axis of the gizmo");
			assertTrue(brightNear(frame, 50, 230, 1), "y axis of the gizmo");
			// legend on the right: bars x 340..370, y 60..270, top band red (highest values)
			assertTrue(TestSamples.close(frame.getRGB(355, 95), 0xff0000));
			assertTrue(TestSamples.close(frame.getRGB(355, 165), 0x00ff00));
			assertTrue(TestSamples.close(frame.getRGB(355, 235), 0x0000ff));
			assertTrue(brightIn(frame, 325, 5, 385, 32) > 10, "caption above the bars");
			assertTrue(brightIn(frame, 280, 50, 337, 70) > 10, "top value left of the bars");
			assertTrue(brightIn(frame, 280, 260, 337, 280) > 10, "bottom value left of the bars");
		}
	}

	@Test
	public void legendsOnOneSideLeaveRoomForTheValuesOfTheOuterOne() {
		// legends alternate right, left, right: the third sits inside the first
		ChemicalSample cs = withLegends(PreviewExample.buildMolecule(), 3);
		PartRef win = TestSamples.fittedWindow(cs, 700, 300);
		BufferedImage img = TestSamples.render(cs, win, 700, 300);
		TestSamples.save(img, "overlay-legends");
		// The outer bar's left edge is 700 minus a 30 px margin minus a 30 px bar, which is 640.
		// Its middle is at 655.
		int outerLeft = 700 - 30 - 30;
		assertTrue(TestSamples.close(img.getRGB(outerLeft + 15, 95), 0xff0000));
		int innerRight = outerLeft - 1;
		// The scan runs left from the outer bar until it finds red, and gives up at x = 400.
		while (innerRight > 400 && !TestSamples.close(img.getRGB(innerRight, 95), 0xff0000))
			innerRight--;
		assertTrue(innerRight > 400, "inner legend drawn on the right");
		// the outer legend's values ("1.00e+03") sit in the gap, clear of the inner bars
		assertTrue(brightIn(img, innerRight + 3, 50, outerLeft - 1, 70) > 10);
		// the gap is the margin (30 px) plus the width of those values
		assertTrue(outerLeft - innerRight > 60, "gap " + (outerLeft - innerRight));
	}

	@Test
	public void overlayDrawsAgainAfterTheRendererIsDisposedAndInitialised() {
		ChemicalSample cs = withLegends(PreviewExample.buildMolecule(), 1);
		PartRef win = TestSamples.fittedWindow(cs, 400, 300);
		BufferedImage[] img = frames(cs, win, 400, 300, d -> {
			ChemicalSampleRenderer renderer = d.getChemicalSampleRenderer();
			// as a display does when its canvas is taken down and realised again
			d.getGLCanvas().invoke(true, drawable -> {
				renderer.dispose(drawable);
				renderer.initialize(drawable);
				renderer.reshape(drawable, 0, 0, 400, 300);
				return true;
			});
		});
		// The legend and value text are checked at the same pixels as in the main overlay test.
		assertTrue(TestSamples.close(img[1].getRGB(355, 95), 0xff0000), "legend bars drawn again");
		assertTrue(brightIn(img[1], 280, 50, 337, 70) > 10);
	}
}
