/*
 * Renders a two-carbon sample with and without the fog preference and compares the grey level at
 * the projected pixel of each atom. Fog is a global preference, so each test switches it off again
 * in a finally block and later tests start without fog.
 */
package com.dalvefen.visualization.shader;

import static com.dalvefen.visualization.shader.ScreenSurfaceRendererTest.frames;
import static com.dalvefen.visualization.shader.ScreenSurfaceRendererTest.grey;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.TestSamples;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

/** Job 12, fog: RegularSampleRenderer with the fog preference. */
public class RegularSampleRendererTest {
	private static final int W = 300, H = 200;

	private final ChemicalSample cs = TestSamples.sample();
	private final PartRef win;
	private final int[] near, far;

	{
		// The two carbons are 6 Å apart in z, so they sit at different depths while their screen
		// spots stay apart in x.
		TestSamples.atom(cs, 6, -3, 0, 3);
		TestSamples.atom(cs, 6, 3, 0, -3);
		win = TestSamples.fittedWindow(cs, W, H);
		// The pixels are computed after fittedWindow, because the projection comes from the view
		// settings that the fit produced.
		near = pixel(-3, 0, 3);
		far = pixel(3, 0, -3);
	}

	private int[] pixel(double x, double y, double z) {
		double[] p = cs.getViewSettings(win).project(new double[] { x, y, z }, ViewSettings.ScreenYStyle.SCREEN);
		// Rounding turns the projected point into integer coordinates that index the rendered
		// images.
		return new int[] { (int) Math.round(p[0]), (int) Math.round(p[1]) };
	}

	private int greyAt(BufferedImage img, int[] p) {
		return grey(img, p[0], p[1]);
	}

	@Test
	public void fogBlendsTheFarAtomTowardTheBackground() {
		// The order matters: clear is rendered before fog is on, black before the background
		// changes, and white after it is set to opaque white.
		BufferedImage clear = TestSamples.render(cs, win, W, H);
		SCIGRESSPreferences.setUsesFog(true);
		try {
			BufferedImage black = TestSamples.render(cs, win, W, H);
			cs.getViewSettings(win).setBackgroundColor(new float[] { 1, 1, 1, 1 });
			BufferedImage white = TestSamples.render(cs, win, W, H);
			TestSamples.save(black, "fog");
			assertTrue(greyAt(clear, near) > 60);
			// Without fog the two atoms may differ by at most 8 grey levels.
			assertEquals(greyAt(clear, near), greyAt(clear, far), 8, "without fog both alike");
			assertTrue(greyAt(black, far) < greyAt(black, near) - 20, "far atom darker on black");
			assertTrue(greyAt(white, far) > greyAt(white, near) + 5, "far atom lighter on white");
		} finally {
			SCIGRESSPreferences.setUsesFog(false);
		}
	}

	@Test
	public void fogSwitchedOnBeforeTheNextRegenerationDrawsTheFrame() {
		try {
			// frames captures one image as built and one after fog is switched on between
			// repaints, so img[1] is the first frame drawn with fog.
			BufferedImage[] img = frames(cs, win, W, H, d -> SCIGRESSPreferences.setUsesFog(true));
			assertTrue(greyAt(img[1], near) > 60);
		} finally {
			SCIGRESSPreferences.setUsesFog(false);
		}
	}
}
