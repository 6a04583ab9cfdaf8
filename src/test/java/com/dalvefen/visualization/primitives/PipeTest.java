/*
 * Renders Pipe segments in bare GL2 frames from TestSamples.drawGL2 and scans rows of pixels to
 * check the coverage of a solid pipe, the dashes and gaps of a dashed pipe, the end cap, and the
 * lighting of a solid pipe drawn after a dashed one.
 */
package com.dalvefen.visualization.primitives;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.TestSamples;

public class PipeTest {
	/**
	 * At 50 pixels per unit, x = -1.5..1.5 spans columns 25..175 along row 100.
	 */
	private static final double[] START = { -1.5, 0, 0 }, END = { 1.5, 0, 0 };

	@Test
	public void drawsSolidAndDashedPipesAlongTheSegment() {
		// view x, y in -2..2 on 200 pixels: the segment is image row 100 from column 25 to 175
		BufferedImage solid = TestSamples.drawGL2(200, 200, gl -> new Pipe(0.2, 16, 2, gl).render(START, END));
		BufferedImage dashed = TestSamples.drawGL2(200, 200, gl -> new Pipe(0.2, 16, 2, 0.25, gl).renderDashed(START, END));
		TestSamples.save(solid, "pipe-solid");
		TestSamples.save(dashed, "pipe-dashed");
		int solidOn = 0, dashedOn = 0, gaps = 0;
		boolean wasOn = true;
		for (int x = 20; x <= 180; x++) {
			boolean on = !TestSamples.close(solid.getRGB(x, 100), 0);
			// Counts lit pixels only in columns 26..174, which is 149 columns, so the edge columns
			// do not matter.
			solidOn += on && x >= 26 && x <= 174 ? 1 : 0;
			boolean dash = !TestSamples.close(dashed.getRGB(x, 100), 0);
			dashedOn += dash ? 1 : 0;
			// Counts each change from lit to dark strictly inside columns 31..169, that is, each
			// gap that begins there.
			gaps += wasOn && !dash && x > 30 && x < 170 ? 1 : 0;
			wasOn = dash;
			// Row 120 lies 0.4 units below the axis, where no part of the pipe may be drawn.
			assertTrue(TestSamples.close(solid.getRGB(x, 120), 0), "nothing beyond the radius");
		}
		assertEquals(149, solidOn, "the solid pipe covers the segment");
		assertTrue(gaps >= 4, "dashes with gaps: " + gaps);
		assertTrue(dashedOn > 50 && dashedOn < 130, "about half the segment is dashes: " + dashedOn);
		// Column 16 lies 9 pixels (0.18 units) before the start of the segment, so a lit pixel
		// there shows the end cap.
		assertFalse(TestSamples.close(solid.getRGB(16, 100), 0), "sphere at the start point");
	}

	@Test
	public void dashedWithoutDashLengthAndSolidAfterDashed() {
		// a pipe made without a dash length, drawn dashed, returns with one solid piece
		BufferedImage noDash = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> TestSamples.drawGL2(200, 200, gl -> new Pipe(0.2, 16, 2, gl).renderDashed(START, END)));
		TestSamples.save(noDash, "pipe-nodash");
		for (int x = 26; x <= 174; x++)
			assertFalse(TestSamples.close(noDash.getRGB(x, 100), 0), "x " + x);

		// a solid pipe drawn after a dashed one is lit as one drawn first (outward faces)
		BufferedImage fresh = TestSamples.drawGL2(200, 200, gl -> new Pipe(0.2, 16, 2, 0.25, gl).render(START, END));
		BufferedImage afterDashed = TestSamples.drawGL2(200, 200, gl -> {
			Pipe pipe = new Pipe(0.2, 16, 2, 0.25, gl);
			pipe.renderDashed(new double[] { -1.5, 1.5, 0 }, new double[] { 1.5, 1.5, 0 });
			pipe.render(START, END);
		});
		// Row 95 lies 5 pixels above the axis, on the pipe's lit side, and is compared every 10
		// columns.
		for (int x = 30; x <= 170; x += 10)
			assertTrue(TestSamples.close(fresh.getRGB(x, 95), afterDashed.getRGB(x, 95)), "x " + x);
	}
}
