/*
 * Checks ambient occlusion from three angles. It is switched on and off on a live display, it is
 * kept per sample when the renderer's sample is swapped, and it keeps depth and brightness in its
 * lighting pass. Each frame is judged by counting differing pixels or by the brightest grey, not
 * by exact colours.
 */
package com.dalvefen.visualization.shader;

import static com.dalvefen.visualization.shader.ScreenSurfaceRendererTest.frames;
import static com.dalvefen.visualization.shader.ScreenSurfaceRendererTest.grey;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.ChemicalSampleDisplayTypeSetter;
import com.dalvefen.visualization.TestSamples;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.AtomAttributes;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

/** Job 12, ambient occlusion: MultiTypeSampleRenderer switching to SSAOSampleRenderer. */
public class SSAOSampleRendererTest {
	private static final int W = 300, H = 200;

	/** Carbons 3 Å apart, whose spheres meet at full radius. */
	private static ChemicalSample pair() {
		ChemicalSample cs = TestSamples.sample();
		TestSamples.atom(cs, 6, -1.5, 0, 0);
		TestSamples.atom(cs, 6, 1.5, 0, 0);
		return cs;
	}

	/** An ambient-occlusion frame of the sample in the window. */
	private static BufferedImage occluded(ChemicalSample cs, PartRef win) {
		// The flag is set on the window's view settings before rendering, so the frame uses the
		// occlusion path.
		cs.getViewSettings(win).setAmbientOcclusion(true);
		return TestSamples.render(cs, win, W, H);
	}

	@Test
	public void ambientOcclusionDrawsTheAtomsAndSwitchesOnAndOff() {
		ChemicalSample cs = pair();
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		// There are three frames: plain, with occlusion on, then off again. The steps go through
		// displayView because the display draws its own window, not win.
		BufferedImage[] img = frames(cs, win, W, H,
				d -> ScreenSurfaceRendererTest.displayView(cs).setAmbientOcclusion(true),
				d -> ScreenSurfaceRendererTest.displayView(cs).setAmbientOcclusion(false));
		TestSamples.save(img[1], "ambient-occlusion");
		// The occluded frame must show more than three times as many non-zero pixels as the plain
		// one.
		assertTrue(TestSamples.countDiffering(img[1], 0) > 3 * TestSamples.countDiffering(img[0], 0),
				"full-radius spheres with ambient occlusion");
		// Turning occlusion off must give back the plain frame pixel for pixel.
		assertEquals(0, TestSamples.countDiffering(img[0], img[2]), "switched off: the plain frame again");
	}

	@Test
	public void swappedInSampleIsDrawnWithItsOwnAmbientOcclusionSetting() {
		ChemicalSample plain = pair(), swapped = pair();
		PartRef win = TestSamples.fittedWindow(plain, W, H);
		PartRef swappedWin = TestSamples.fittedWindow(swapped, W, H);
		// Only the swapped sample's window has occlusion on. plain never does, so a matching frame
		// shows the setting came with the sample.
		swapped.getViewSettings(swappedWin).setAmbientOcclusion(true);
		BufferedImage[] img = frames(plain, win, W, H,
				d -> d.getChemicalSampleRenderer().setChemicalSample(swapped, swappedWin));
		BufferedImage direct = occluded(swapped, swappedWin);
		int n = TestSamples.countDiffering(img[1], direct);
		// Fewer than a twentieth of the direct frame's lit pixels may differ.
		assertTrue(n < TestSamples.countDiffering(direct, 0) / 20, n + " pixels differ from its own frame");
	}

	@Test
	public void lightingPassKeepsTheDepthAndTheLightOfTheAtoms() {
		// 3D labels drawn after the lighting pass are depth-tested against the atoms (perspective)
		ChemicalSample cs = pair();
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		cs.getViewSettings(win).setAmbientOcclusion(true);
		// Perspective is a global preference and is reset in the finally block.
		SCIGRESSPreferences.setUsesPerspective(true);
		try {
			BufferedImage unlabelled = TestSamples.render(cs, win, W, H);
			AtomAttributes attributes = cs.getAtomAttributes(win);
			attributes.setLabelSymbol(1);
			// The label symbol set on the attributes takes effect only once they are written back
			// into the sample's window.
			attributes.setInChemicalSample(cs, win, true);
			BufferedImage labelled = TestSamples.render(cs, win, W, H);
			TestSamples.save(labelled, "ambient-occlusion-labels");
			assertTrue(TestSamples.countDiffering(unlabelled, labelled) > 20, "labels on the atoms");
		} finally {
			SCIGRESSPreferences.setUsesPerspective(false);
		}

		// a 5x5x5 block seen whole is lit about as brightly as without ambient occlusion
		ChemicalSample block = TestSamples.sample();
		for (int i = 0; i < 125; i++)
			TestSamples.atom(block, 6, i % 5 * 1.2, i / 5 % 5 * 1.2, i / 25 * 1.2);
		PartRef blockWin = TestSamples.fittedWindow(block, W, H);
		ChemicalSampleDisplayTypeSetter.displayAsBallCylinder(block, blockWin);
		int plainMax = maxGrey(TestSamples.render(block, blockWin, W, H));
		block.getViewSettings(blockWin).setAmbientOcclusion(true);
		BufferedImage occluded = TestSamples.render(block, blockWin, W, H);
		TestSamples.save(occluded, "ambient-occlusion-block");
		// The brightest occluded pixel must reach more than 80% of the plain maximum.
		assertTrue(maxGrey(occluded) > 0.8 * plainMax, maxGrey(occluded) + " against " + plainMax);
	}

	private static int maxGrey(BufferedImage img) {
		// The scan starts at x = 100, so the images must be wider than that. The caller uses W =
		// 300.
		int max = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 100; x < img.getWidth(); x++) // right of the axes gizmo
				max = Math.max(max, grey(img, x, y));
		return max;
	}
}
