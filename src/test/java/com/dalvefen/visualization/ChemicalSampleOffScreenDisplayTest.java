/*
 * Renders the example molecule offscreen through a window's view, first opaque and then
 * transparent. It checks the image size, the background alpha and the molecule's pixels, and that
 * the window's view and the window table are unchanged afterwards.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.example.PreviewExample;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class ChemicalSampleOffScreenDisplayTest {
	@Test
	public void capturesTheSampleThroughACopyOfTheWindowView() {
		ChemicalSample cs = PreviewExample.buildMolecule();
		PartRef win = TestSamples.fittedWindow(cs, 200, 150);
		ViewSettings reference = cs.getViewSettings(win);
		// The camera and the window count are recorded before rendering, to compare afterwards.
		Vector3dc camera = reference.getCameraPosition();
		int windows = cs.getWindowViewTable().size();

		BufferedImage opaque = TestSamples.render(cs, win, 200, 150);
		TestSamples.save(opaque, "offscreen-opaque");
		assertEquals(200, opaque.getWidth());
		assertEquals(150, opaque.getHeight());
		// the molecule is drawn in the middle over the black background
		assertTrue(TestSamples.countDiffering(opaque, 0) > 500);
		// (100, 75) is the centre of the 200×150 image.
		assertFalse(TestSamples.close(opaque.getRGB(100, 75), 0));
		// Alpha sits in the top 8 bits, and >>> keeps an opaque pixel at 255 instead of a negative
		// value.
		assertEquals(255, opaque.getRGB(0, 0) >>> 24);

		BufferedImage transparent = TestSamples.render(cs, win, 200, 150, true);
		assertEquals(0, transparent.getRGB(0, 0) >>> 24, "background is transparent");
		assertEquals(255, transparent.getRGB(100, 75) >>> 24, "the molecule is opaque");

		assertEquals(camera, reference.getCameraPosition(), "reference view left as it was");
		assertSame(reference, cs.getViewSettings(win));
		assertEquals(windows, cs.getWindowViewTable().size(), "destroy removes the added window part");
	}
}
