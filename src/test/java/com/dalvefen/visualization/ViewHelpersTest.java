/*
 * Drives the view helpers of ChemicalSampleRenderer and MouseEventHandler on a four-atom sample
 * and checks the result in two ways: by projecting atoms through the window's ViewSettings, and by
 * rendering frames and looking at their pixels. Each test builds its sample, opens a window and
 * changes the view through the helpers. It calls updateViewMatrix before projecting or rendering
 * after a mouse helper has run. The atoms field is shared by the helper methods and filled by
 * sample(), so tests read atoms[i] only after calling it. Frames are also saved as snapshots so a
 * failure can be looked at.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MouseMode;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.ViewSettings.ResetViewStyle;
import com.scigress.chemicalsample.ViewSettings.ScreenYStyle;
import com.scigress.chemicalsample.datadictionary.PartRef;

/** ChemicalSampleRenderer's view statics and MouseEventHandler's trackball and pan helpers. */
public class ViewHelpersTest {
	/**
	 * The frame size used for every render; content() relies on H to locate the axes gizmo.
	 */
	private static final int W = 320, H = 240;
	private final PartRef[] atoms = new PartRef[4];

	/** Three carbons along x around (dx, 0, 0), and an oxygen in front of the middle one (toward +z). */
	private ChemicalSample sample(double dx) {
		ChemicalSample cs = TestSamples.sample();
		for (int i = 0; i < 3; i++) {
			// The carbons sit at x = dx - 2, dx and dx + 2; sample(30) places them at 28, 30 and
			// 32.
			atoms[i] = TestSamples.atom(cs, 6, dx + 2 * i - 2, 0, 0);
		}
		atoms[3] = TestSamples.atom(cs, 8, dx, 0, 2);
		TestSamples.bond(cs, atoms[0], atoms[1], BondType.Single);
		TestSamples.bond(cs, atoms[1], atoms[2], BondType.Single);
		TestSamples.bond(cs, atoms[1], atoms[3], BondType.Double);
		return cs;
	}

	private static MouseEvent drag(int x, int y) {
		return new MouseEvent(new Canvas(), MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 0, false);
	}

	/** Mean x of the oxygen's red pixels. */
	private static double redX(BufferedImage img) {
		double sum = 0;
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y), r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				// Red must be above 60 and must exceed twice each of the other channels by 30;
				// (200, 40, 40) passes, but (200, 90, 40) fails because 2·90 + 30 = 210.
				if (r > 60 && r > 2 * g + 30 && r > 2 * b + 30) {
					sum += x;
					n++;
				}
			}
		}
		// Needs at least 21 red pixels, so a missing oxygen fails here instead of dividing by
		// zero.
		assertTrue(n > 20, "the oxygen is seen");
		return sum / n;
	}

	/** Whether the pixel differs from the black background, outside the axes gizmo at the lower left. */
	private static boolean content(BufferedImage img, int x, int y) {
		// Skips the square x ≤ 115, y ≥ 125, where the gizmo is drawn even when no atom is
		// visible.
		return (x > 115 || y < H - 115) && !TestSamples.close(img.getRGB(x, y), 0);
	}

	private static double[] project(ViewSettings vs, ChemicalSample cs, PartRef atom) {
		// IDtoIndex turns the PartRef into the row index that getXYZ expects.
		return vs.project(cs.getAtomsTable().getXYZ(cs.getAtomsTable().IDtoIndex(atom)), ScreenYStyle.OPENGL);
	}

	@Test
	public void fitAndCenterPutTheSampleInView() {
		// Centred at x = 30, the sample lies outside a window that has not been fitted yet.
		ChemicalSample cs = sample(30);
		PartRef win = TestSamples.window(cs, W, H);
		ViewSettings vs = cs.getViewSettings(win);
		BufferedImage off = TestSamples.render(cs, win, W, H);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				assertFalse(content(off, x, y), "off to the side before a fit");
			}
		}

		ChemicalSampleRenderer.fitInWindow(cs, ResetViewStyle.RESET, false, win);
		BufferedImage all = TestSamples.render(cs, win, W, H);
		TestSamples.save(all, "view-fit-all");
		int minX = W, maxX = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean content = content(all, x, y);
				if (content) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
				}
				if (x == 0 || y == 0 || x == W - 1 || y == H - 1) {
					assertFalse(content, "the whole sample is inside the frame");
				}
			}
		}
		// The fitted sample must span more than 106 of the 320 columns.
		assertTrue(maxX - minX > W / 3, "and fills it: " + minX + ".." + maxX);

		// with only the right carbon selected: centre keeps the distance, the short form fits to it
		// unless the mouse mode is EDIT
		cs.clearAllSelectionFlag(SelFlag.USELECT);
		cs.getAtomsTable().setPartSelected(atoms[2], SelFlag.USELECT, true);
		// The camera distance is taken before centring so that it can be compared afterwards.
		double distance = vs.getCameraPosition().distance(vs.getViewCenter());
		ChemicalSampleRenderer.centerInWindow(cs, win, W, H);
		// After centring, the selected carbon projects to exactly (160, 120).
		assertArrayEquals(new double[] { W / 2, H / 2 }, Arrays.copyOf(project(vs, cs, atoms[2]), 2), 1e-6);
		assertEquals(distance, vs.getCameraPosition().distance(vs.getViewCenter()), 1e-9);
		BufferedImage centred = TestSamples.render(cs, win, W, H);
		TestSamples.save(centred, "view-centred");
		assertTrue(content(centred, W / 2, H / 2) && !content(centred, W / 2 + 70, H / 2), "the carbon in the middle");
		ChemicalSampleRenderer.fitInWindow(cs, ResetViewStyle.RESET, win);
		// With a selection, the short form of the fit centres on the one selected carbon at (32,
		// 0, 0).
		assertEquals(new Vector3d(32, 0, 0), vs.getViewCenter());
		assertTrue(vs.getCameraPosition().distance(vs.getViewCenter()) < 0.7 * distance, "zoomed in on the one atom");
		ChemicalSampleRenderer.setMouseMode(cs, win, MouseMode.EDIT);
		ChemicalSampleRenderer.fitInWindow(cs, ResetViewStyle.RESET, win);
		// In EDIT mode it fits all atoms instead: x spans 28..32 and z spans 0..2, so the centre
		// of the box is (30, 0, 1), and the distance is kept.
		assertEquals(new Vector3d(30, 0, 1), vs.getViewCenter());
		assertEquals(distance, vs.getCameraPosition().distance(vs.getViewCenter()), 1e-9);
	}

	@Test
	public void aDragTurnsOrPansTheCameraTheWayThePointerMoves() {
		ChemicalSample cs = sample(0);
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		ViewSettings vs = cs.getViewSettings(win);
		BufferedImage before = TestSamples.render(cs, win, W, H);
		TestSamples.save(before, "view-drag-before");
		// After the fit of sample(0), the oxygen at z = 2 projects onto the middle column, give or
		// take 3 pixels.
		assertEquals(W / 2, redX(before), 3, "the oxygen faces the viewer");

		// inside the trackball circle a drag to the right turns the front of the scene to the right
		assertTrue(MouseEventHandler.isInCircle(drag(W / 2 + 30, H / 2), vs));
		assertFalse(MouseEventHandler.isInCircle(drag(W - 5, H / 2), vs));
		// A 30-pixel drag to the right from the centre of the window, handled as a trackball turn.
		MouseEventHandler.mouseDraggedInCircle(drag(W / 2 + 30, H / 2), W / 2, H / 2, vs);
		// The view matrix is brought up to date from the turned camera before the frame is
		// rendered.
		vs.updateViewMatrix();
		BufferedImage turned = TestSamples.render(cs, win, W, H);
		TestSamples.save(turned, "view-drag-turned");
		assertTrue(redX(turned) > W / 2 + 5, "turned right: " + redX(turned));
		assertEquals(1, vs.getCameraUp().length(), 1e-9);

		// a pan moves camera and view centre by the same vector, and the scene follows the pointer
		Vector3dc camera = vs.getCameraPosition(), centre = vs.getViewCenter();
		double[] at = project(vs, cs, atoms[1]);
		// The pointer moves 20 pixels right and 10 up in AWT coordinates, where y grows downward.
		Vector3dc shift = MouseEventHandler.getTranslateVector(drag(W / 2 + 20, H / 2 - 10), W / 2, H / 2, vs, null);
		MouseEventHandler.translate(cs, shift, vs);
		assertTrue(new Vector3d(vs.getCameraPosition()).sub(camera).equals(shift, 1e-9));
		assertTrue(new Vector3d(vs.getViewCenter()).sub(centre).equals(shift, 1e-9));
		double[] moved = project(vs, cs, atoms[1]);
		assertEquals(20, moved[0] - at[0], 0.5);
		// OpenGL screen y grows upward, so the 10-pixel upward move shows as +10.
		assertEquals(10, moved[1] - at[1], 0.5, "up on the screen");
		BufferedImage panned = TestSamples.render(cs, win, W, H);
		TestSamples.save(panned, "view-drag-panned");
		assertEquals(20, redX(panned) - redX(turned), 3);

		// outside the circle a quarter turn around the centre turns the up vector about the line of sight
		Vector3dc up = vs.getCameraUp();
		camera = vs.getCameraPosition();
		// Relative to the pivot (230, 120), the start point (160, 120) lies at (-70, 0) and the
		// pointer at (0, 50), which is a right angle.
		assertEquals(Math.PI / 2, MouseEventHandler.getRotationAroundView(drag(W / 2, H / 2 + 50), W / 2 + 70, H / 2, vs).angle, 1e-9);
		at = project(vs, cs, atoms[1]);
		double[] right = project(vs, cs, atoms[2]);
		MouseEventHandler.mouseDraggedOutOfCircle(drag(W / 2, H / 2 + 50), W / 2 + 70, H / 2, vs);
		vs.updateViewMatrix();
		// Only the up vector turns; the camera position stays where it was.
		assertEquals(camera, vs.getCameraPosition());
		assertEquals(0, vs.getCameraUp().dot(up), 1e-9);
		assertTrue(vs.isTrackballActive());
		double[] down = project(vs, cs, atoms[2]);
		// The right carbon must drop by more than half of its horizontal offset from the middle
		// one.
		assertTrue(down[1] < at[1] - 0.5 * Math.abs(right[0] - at[0]), "the right end went down, as the pointer did");
	}

	@Test
	public void settingHelpersChangeTheWindowState() {
		ChemicalSample cs = sample(0);
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		ViewSettings vs = cs.getViewSettings(win);

		ChemicalSampleRenderer.setMousePoint(cs, win, new Point(10, 20));
		assertEquals(new Point(10, 20), vs.getLastMousePoint());
		ChemicalSampleRenderer.toggleMoveSelected(cs, win);
		assertTrue(ChemicalSampleRenderer.isMoveSelected(cs, win));
		ChemicalSampleRenderer.setMouseMode(cs, win, MouseMode.TRANSLATE);
		// Switching to TRANSLATE keeps move-selected on.
		assertTrue(ChemicalSampleRenderer.isMoveSelected(cs, win), "kept in translate mode");
		ChemicalSampleRenderer.toggleMoveSelected(cs, win);
		assertFalse(ChemicalSampleRenderer.isMoveSelected(cs, win));
		ChemicalSampleRenderer.setMoveSelected(cs, win, true);
		ChemicalSampleRenderer.initializeMoveSelectedAnchorPoint(cs, vs);
		ChemicalSampleRenderer.setMouseMode(cs, win, MouseMode.EDIT);
		// Entering EDIT clears move-selected even though the anchor point was initialised.
		assertFalse(ChemicalSampleRenderer.isMoveSelected(cs, win), "edit mode ends move-selected");
		assertEquals(MouseMode.EDIT, vs.getMouseMode());
		ChemicalSampleRenderer.setMoveSelected(cs, win, true);
		// Sets the mode and the mouse point, and clears move-selected as EDIT did.
		ChemicalSampleRenderer.setMouseAddAtom(cs, win, MouseMode.ROTATE, new Point(3, 4));
		assertFalse(ChemicalSampleRenderer.isMoveSelected(cs, win));
		assertEquals(MouseMode.ROTATE, vs.getMouseMode());
		assertEquals(new Point(3, 4), vs.getLastMousePoint());
		assertFalse(ChemicalSampleRenderer.isMoveSelected(cs, null), "no window, no move-selected");

		ChemicalSampleRenderer.setShowSurfaces(cs, false, win);
		assertFalse(vs.isShowSurfaces());

		// the display box flags the window's vertices for regeneration when it changes
		ChemicalSampleRenderer renderer = new ChemicalSampleRenderer(cs, win, ChemicalSampleRenderer.UseCase.PREVIEW);
		// The flag is cleared first so that only setDisplayBox can set it again.
		vs.setVertexRegenerationNeeded(false);
		renderer.setDisplayBox(cs, new double[] { 1, 2, 3 }, new double[] { 4, 5, 6 });
		assertTrue(renderer.getDisplayBox());
		assertTrue(vs.isVertexRegenerationNeeded());
		vs.setVertexRegenerationNeeded(false);
		renderer.setDisplayBox(cs, new double[] { 1, 2, 3 }, new double[] { 4, 5, 6 });
		// An identical box leaves the flag unset, so only a real change marks the vertices for
		// regeneration.
		assertFalse(vs.isVertexRegenerationNeeded(), "the same box again changes nothing");
		renderer.clearDisplayBox(cs);
		assertFalse(renderer.getDisplayBox());
		assertTrue(vs.isVertexRegenerationNeeded());
	}
}
