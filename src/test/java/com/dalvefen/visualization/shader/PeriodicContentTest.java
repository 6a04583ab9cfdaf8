/*
 * Renders periodic and crystal content and checks colours near projected model points. view fits
 * the window to a box and tilts the camera; px turns a model point into an image pixel with y
 * downward; near and count look for a colour within 2 or 6 pixels of that pixel. Other tests call
 * the generators directly and check vertex counts and edge coordinates. boxed makes a cubic MD
 * box, crystal stores lattice, unit and optional asymmetric edge lists built by boxEdges, and
 * showAllCells switches the three edge sets on. The image size W by H is used by px and count, so
 * only images of that size can be checked with them.
 */
package com.dalvefen.visualization.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.TestSamples;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Crystal;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MoleculeGun;
import com.scigress.chemicalsample.MoleculeGunPart;
import com.scigress.chemicalsample.TrajectoryPart;
import com.scigress.chemicalsample.TrajectoryPart.TrajVertex3D;
import com.scigress.chemicalsample.TrajectoryView;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.util.RangeDouble;

/** Job 9: periodic cell and collage, crystal cells, trajectories, molecule gun, cleave plane. */
public class PeriodicContentTest {
	private static final int W = 300, H = 300;

	private static final IntPredicate RED = c -> r(c) > 120 && g(c) < 60 && b(c) < 60;
	private static final IntPredicate BLUE = c -> b(c) > r(c) + 60 && b(c) > g(c) + 60;
	private static final IntPredicate GREY = c -> r(c) > 120 && r(c) < 190 && Math.abs(r(c) - g(c)) < 12 && Math.abs(g(c) - b(c)) < 12;
	private static final IntPredicate ORANGE = c -> r(c) > 220 && g(c) > 100 && g(c) < 160 && b(c) < 40;
	private static final IntPredicate CYAN = c -> r(c) < 40 && g(c) > 170 && b(c) > 170;
	private static final IntPredicate MAGENTA = c -> r(c) > 220 && g(c) < 40 && b(c) > 220;
	private static final IntPredicate GREEN = c -> g(c) > 120 && r(c) < 120 && b(c) < 60;
	/**
	 * Any pixel that is not pure black matches.
	 */
	private static final IntPredicate ANY = c -> (c & 0xffffff) != 0;

	@Test
	public void periodicCellFrameAndCollage() {
		ChemicalSample cs = boxed(6);
		// The two atoms sit at x 2 and 4 inside the 6 Å box, so the bond's middle is at (3, 3, 3).
		TestSamples.bond(cs, TestSamples.atom(cs, 7, 2, 3, 3), TestSamples.atom(cs, 7, 4, 3, 3), BondType.Single);
		PartRef win = TestSamples.window(cs, W, H);
		// room for a frame of three cells a side, so one too many would show
		ViewSettings vs = view(cs, win, new double[] { -6, -6, -6 }, new double[] { 12, 12, 12 }, 0.3, 0.4);
		vs.setDisplayPeriodicCell(true);
		vs.setCellCount(new int[] { 2, 2, 2 });
		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "periodic-cell-2x2x2");

		// 2 cells a side sit at lattice offsets -1 and 0: the molecule in eight places
		int minX = W, maxX = 0, minY = H, maxY = 0;
		for (int i = -1; i <= 0; i++)
			for (int j = -1; j <= 0; j++)
				for (int k = -1; k <= 0; k++) {
					// Cell (i, j, k) shifts the atom by 6 per unit on each axis; the second probe
					// checks the bond's middle in the same cell.
					assertTrue(near(img, px(vs, 2 + 6 * i, 3 + 6 * j, 3 + 6 * k), BLUE), "atom in cell " + i + j + k);
					assertTrue(near(img, px(vs, 3 + 6 * i, 3 + 6 * j, 3 + 6 * k), BLUE), "bond in cell " + i + j + k);
				}
		// the frame: spheres on its outer corners at -6 and 6 on each axis, and nothing beyond them
		for (int i = -6; i <= 6; i += 12)
			for (int j = -6; j <= 6; j += 12)
				for (int k = -6; k <= 6; k += 12) {
					int[] p = px(vs, i, j, k);
					assertTrue(near(img, p, RED), "frame corner " + i + "," + j + "," + k);
					minX = Math.min(minX, p[0]);
					maxX = Math.max(maxX, p[0]);
					minY = Math.min(minY, p[1]);
					maxY = Math.max(maxY, p[1]);
				}
		// Every red pixel must lie within 6 pixels of the screen rectangle spanned by the
		// projected corners.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if (RED.test(img.getRGB(x, y)))
					assertTrue(x >= minX - 6 && x <= maxX + 6 && y >= minY - 6 && y <= maxY + 6, "red outside the frame at " + x + "," + y);
	}

	/** Even cell counts: the frame has exactly the cells' edges, each once, within what it reserves. */
	@Test
	public void periodicFramePipesFitTheCellCounts() {
		ChemicalSample cs = boxed(6);
		ViewSettings vs = cs.getViewSettings(TestSamples.window(cs, W, H));
		PrimitiveStorage primitives = new PrimitiveStorage();
		int sphere = primitives.getSphere().getVertices().length / 3;
		int pipe = primitives.getCylinder(BondType.Single, false).getVertices().length / 3;
		for (int[] n : new int[][] { { 1, 1, 1 }, { 2, 2, 2 }, { 2, 1, 3 }, { 4, 1, 1 } }) {
			vs.setCellCount(n);
			MDBoxVertexGenerator gen = new MDBoxVertexGenerator(primitives, cs.getMDBox(), vs, true, 0, 0, 20);
			// A grid of n0 × n1 × n2 cells has n0(n1+1)(n2+1) edges along x, and likewise on the
			// other axes. For {2, 1, 3} that is 16 + 12 + 18 = 46; for {1, 1, 1} it is 12.
			int edges = n[0] * (n[1] + 1) * (n[2] + 1) + (n[0] + 1) * n[1] * (n[2] + 1) + (n[0] + 1) * (n[1] + 1) * n[2];
			FloatBuffer data = FloatBuffer.allocate(gen.getGeneratedVertexCount() * 9);
			IntBuffer indices = IntBuffer.allocate(gen.getGeneratedIndicesCount());
			// Starting at 0, the returned offset must equal 8 corner spheres plus one pipe per
			// edge, so no edge is drawn twice.
			assertEquals(8 * sphere + edges * pipe, gen.generateVertices(data, indices, 0), java.util.Arrays.toString(n));
		}
	}

	@Test
	public void crystalCellEdgesAndLabels() {
		ChemicalSample cs = crystal(true);
		PartRef win = TestSamples.window(cs, W, H);
		ViewSettings vs = showAllCells(cs, win);
		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "crystal-cells");

		// (12, 3, 6) lies on the lattice box beyond the unit cell, and (6, 3, 6) on the unit
		// cell's far face. (4.5, 0, 6) is on an edge the two share, where orange must win. (1, 0,
		// 2) lies on an edge of the 2 Å asymmetric cell.
		assertTrue(near(img, px(vs, 12, 3, 6), GREY), "lattice box edge");
		assertTrue(near(img, px(vs, 6, 3, 6), ORANGE), "unit cell edge");
		assertTrue(near(img, px(vs, 4.5, 0, 6), ORANGE), "unit cell edge over the lattice edge it shares");
		assertTrue(near(img, px(vs, 1, 0, 2), CYAN), "asymmetric cell edge");
		assertLabels(img, vs);

		// each set is drawn only when switched on
		vs.setShowUnitCellBoundaries(false);
		vs.setShowAsymmetricCell(false);
		img = TestSamples.render(cs, win, W, H);
		// With the unit cell off, the shared edge shows in lattice grey.
		assertTrue(near(img, px(vs, 4.5, 0, 6), GREY), "whole lattice edge");
		assertFalse(near(img, px(vs, 6, 3, 6), ANY), "no unit cell");
		assertFalse(near(img, px(vs, 1, 0, 2), ANY), "no asymmetric cell");
	}

	/** A crystal with no asymmetric cell still draws its unit cell and labels (it threw). */
	@Test
	public void crystalWithoutAsymmetricCell() {
		ChemicalSample cs = crystal(false);
		PartRef win = TestSamples.window(cs, W, H);
		ViewSettings vs = showAllCells(cs, win);
		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "crystal-no-asym");
		assertTrue(near(img, px(vs, 12, 3, 6), GREY), "lattice box edge");
		assertTrue(near(img, px(vs, 6, 3, 6), ORANGE), "unit cell edge");
		// (1, 0, 0) is where an asymmetric cell would share the unit cell's edge; without one,
		// that part is orange.
		assertTrue(near(img, px(vs, 1, 0, 0), ORANGE), "whole unit cell edge");
		assertLabels(img, vs);
	}

	/**
	 * Lattice and unit cell edges leave out what the cell inside them draws on the same line, at
	 * its place, and every pass counts just the vertices it writes.
	 */
	@Test
	public void crystalEdgesSharedWithTheCellInsideAreDrawnOnce() {
		ChemicalSample cs = crystal(true);
		CrystalVertexGenerator gen = new CrystalVertexGenerator(r -> {}, cs, showAllCells(cs, TestSamples.window(cs, W, H)));
		// Two passes over the same generator must give the same output, so it can run again.
		for (int pass = 0; pass < 2; pass++) {
			// These vertices take six floats each; the first three are the position.
			FloatBuffer data = FloatBuffer.allocate(gen.getGeneratedVertexCount() * 6);
			// 8 lattice, 12 unit and 12 asymmetric edges
			assertEquals(10 + 64, gen.generateVertices(data, null, 10), "pass " + pass);
			List<String> edges = new ArrayList<>();
			// Vertices v and v + 1 are a segment's two ends, at floats 6v and 6v + 6.
			for (int v = 0; v < 64; v += 2)
				edges.add(String.format("%.0f,%.0f,%.0f-%.0f,%.0f,%.0f", data.get(6 * v), data.get(6 * v + 1), data.get(6 * v + 2),
						data.get(6 * v + 6), data.get(6 * v + 7), data.get(6 * v + 8)));
			// The lattice box loses its four edges on the x = 0 face, where the unit cell lies,
			// and its x edges start at 6 instead of 0.
			assertEquals(List.of("6,0,0-12,0,0", "6,6,0-12,6,0", "6,0,6-12,0,6", "6,6,6-12,6,6", "12,0,0-12,6,0",
					"12,0,6-12,6,6", "12,0,0-12,0,6", "12,6,0-12,6,6"), edges.subList(0, 8), "the lattice box beyond the unit cell");
			// Segments 8, 12 and 16 are the unit cell's edges from the origin, each starting at 2,
			// where the asymmetric cell's edge ends.
			assertEquals(List.of("2,0,0-6,0,0", "0,2,0-0,6,0", "0,0,2-0,0,6"), List.of(edges.get(8), edges.get(12), edges.get(16)),
					"the unit cell axes beyond the asymmetric cell");
		}
	}

	@Test
	public void trajectoryLinesInEveryCell() {
		ChemicalSample cs = boxed(10);
		PartRef win = TestSamples.window(cs, W, H);
		TrajectoryPart trajectories = (TrajectoryPart) cs.getOrMakeSamplePart(DataDictionary.TRAJECTORYID);
		TrajectoryView views = (TrajectoryView) cs.getOrMakeSamplePart(DataDictionary.TRAJECTORYVIEWID);
		// The true flag on the fourth frame, (1, 9, 5), starts a new piece. With FrameRange 1 to
		// 3, only (9, 1) to (9, 9) is joined.
		PartRef shown = trajectory(cs, win, trajectories, views, new TrajVertex3D(1, 1, 5, false), new TrajVertex3D(9, 1, 5, false),
				new TrajVertex3D(9, 9, 5, false), new TrajVertex3D(1, 9, 5, true), new TrajVertex3D(1, 5, 5, false));
		((IntProperty) views.getOrMakeProperty("FrameRange")).set(shown, new int[] { 1, 3 });
		((DoubleProperty) views.getProperty("Color")).set(shown, 1, 0, 1);
		PartRef hidden = trajectory(cs, win, trajectories, views, new TrajVertex3D(2, 3, 5, false), new TrajVertex3D(8, 3, 5, false));
		((IntProperty) views.getProperty("Visible")).set(hidden, new int[] { 0 });
		// The box spans x from -10 to 10 so both copies show; 2 cells along x put the second copy
		// 10 to the left.
		ViewSettings vs = view(cs, win, new double[] { -10, 0, 0 }, new double[] { 10, 10, 10 }, 0, 0);
		vs.setCellCount(new int[] { 2, 1, 1 });
		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "trajectories");

		// frames 1..3: (9,1)-(9,9), then (1,9) starts a new piece; in cells at offsets -1 and 0
		assertTrue(near(img, px(vs, 9, 5, 5), MAGENTA), "segment in cell 0");
		assertTrue(near(img, px(vs, -1, 5, 5), MAGENTA), "segment in cell -1");
		assertFalse(near(img, px(vs, 5, 1, 5), ANY), "frame 0 is outside the range");
		assertFalse(near(img, px(vs, 5, 9, 5), ANY), "a new piece is not joined to the frame before");
		assertFalse(near(img, px(vs, 5, 3, 5), ANY), "hidden trajectory");
	}

	@Test
	public void moleculeGunRectangle() {
		ChemicalSample cs = boxed(10);
		((MoleculeGunPart) cs.getOrMakeSamplePart(DataDictionary.MOLECULEGUNID))
				.setGun(new MoleculeGun(new RangeDouble(2, 8), new RangeDouble(3, 7), 9));
		PartRef win = TestSamples.window(cs, W, H);
		ViewSettings vs = view(cs, win, new double[] { 0, 0, 0 }, new double[] { 10, 10, 10 }, 0.3, 0.4);
		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "molecule-gun");

		// The probes are two corners and the midpoints of all four sides.
		for (double[] p : new double[][] { { 2, 3 }, { 8, 7 }, { 5, 3 }, { 5, 7 }, { 2, 5 }, { 8, 5 } })
			assertTrue(near(img, px(vs, p[0], p[1], 9), GREEN), "gun side at " + p[0] + "," + p[1]);
		assertFalse(near(img, px(vs, 5, 5, 9), ANY), "inside the rectangle");
		assertFalse(near(img, px(vs, 5, 5, 0), ANY), "gun drawn at its height only");
	}

	@Test
	public void cleavePlane() {
		ChemicalSample cs = TestSamples.sample();
		PartRef win = TestSamples.window(cs, W, H);
		ViewSettings vs = view(cs, win, new double[] { 0, 0, 0 }, new double[] { 10, 10, 10 }, 0, 0);
		// The quad rises from z 2 at y 0 to z 8 at y 10, so its height is 2 + 0.6y: 5 at the
		// centre and 7.4 at y 9.
		vs.setCleaveSurface(new Vector3f[] { new Vector3f(0, 0, 2), new Vector3f(10, 0, 2), new Vector3f(10, 10, 8), new Vector3f(0, 10, 8) });
		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "cleave-plane");

		assertTrue(GREEN.test(img.getRGB(px(vs, 5, 5, 5)[0], px(vs, 5, 5, 5)[1])), "plane centre");
		assertTrue(GREEN.test(img.getRGB(px(vs, 1, 9, 7.4)[0], px(vs, 1, 9, 7.4)[1])), "plane corner region");
		assertFalse(near(img, px(vs, -1, 5, 5), ANY), "left of the plane");
		assertFalse(near(img, px(vs, 11, 5, 5), ANY), "right of the plane");
	}

	/** A sample with a cubic MD box. */
	private static ChemicalSample boxed(double edge) {
		ChemicalSample cs = TestSamples.sample();
		cs.setMDBox(new MDBox(new Crystal(new double[] { edge, 0, 0 }, new double[] { 0, edge, 0 }, new double[] { 0, 0, edge })));
		return cs;
	}

	/** Lattice box 2x1x1 unit cells of 6 Å, unit cell at the origin, optionally a 2 Å asymmetric cell. */
	private static ChemicalSample crystal(boolean withAsymmetricCell) {
		ChemicalSample cs = TestSamples.sample();
		Crystals crystals = (Crystals) cs.getOrMakeSamplePart(DataDictionary.CRYSTALID);
		crystals.setCrystal(new Crystal(new double[] { 6, 0, 0 }, new double[] { 0, 6, 0 }, new double[] { 0, 0, 6 }));
		PartRef row = crystals.getPartRef(0);
		((DoubleProperty) crystals.getOrMakeProperty("lattice_box_edges")).set(row, boxEdges(12, 6, 6));
		((DoubleProperty) crystals.getOrMakeProperty("unit_cell_edges")).set(row, boxEdges(6, 6, 6));
		if (withAsymmetricCell)
			((DoubleProperty) crystals.getOrMakeProperty("asymmetric_edges")).set(row, boxEdges(2, 2, 2));
		return cs;
	}

	/** The window's oblique view of the crystal, with the lattice box, unit cell and asymmetric cell switched on. */
	private static ViewSettings showAllCells(ChemicalSample cs, PartRef win) {
		ViewSettings vs = view(cs, win, new double[] { 0, 0, 0 }, new double[] { 12, 6, 6 }, 0.3, 0.4);
		vs.setShowLatticeBoundaries(true);
		vs.setShowUnitCellBoundaries(true);
		vs.setShowAsymmetricCell(true);
		return vs;
	}

	/** a, b, c in the unit-cell colour at the middle of the cell axes: more orange there than on a plain edge. */
	private static void assertLabels(BufferedImage img, ViewSettings vs) {
		int plain = count(img, px(vs, 3, 6, 6), ORANGE);
		assertTrue(count(img, px(vs, 3, 0, 0), ORANGE) > plain + 5, "label a");
		assertTrue(count(img, px(vs, 0, 3, 0), ORANGE) > plain + 5, "label b");
		assertTrue(count(img, px(vs, 0, 0, 3), ORANGE) > plain + 5, "label c");
	}

	private static PartRef trajectory(ChemicalSample cs, PartRef win, TrajectoryPart trajectories, TrajectoryView views, TrajVertex3D... frames) {
		PartRef t = trajectories.addNewPart();
		trajectories.setTrajectory(t, frames);
		PartRef v = views.addNewPart();
		cs.getConnectorsTable().connect(v, t, 0);
		cs.getConnectorsTable().connect(v, win, 0);
		return v;
	}

	/** The 12 edges of an axis-aligned box at the origin, 6 doubles each. */
	private static double[] boxEdges(double x, double y, double z) {
		int[][] ends = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 }, { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
		double[] out = new double[72];
		for (int e = 0; e < 12; e++)
			for (int end = 0; end < 2; end++) {
				int c = ends[e][end];
				// Bit 0 of the corner index selects x, bit 1 y and bit 2 z; corner 5 is (x, 0, z).
				// The first four pairs differ in bit 0, so they are the x edges, then come four y
				// edges and four z edges.
				out[6 * e + 3 * end] = (c & 1) * x;
				out[6 * e + 3 * end + 1] = ((c >> 1) & 1) * y;
				out[6 * e + 3 * end + 2] = ((c >> 2) & 1) * z;
			}
		return out;
	}

	/** The window's view fitted to the box, seen from +z, turned by (dx, dy) for an oblique look. */
	private static ViewSettings view(ChemicalSample cs, PartRef win, double[] min, double[] max, double dx, double dy) {
		ViewSettings vs = cs.getViewSettings(win);
		vs.setBoundingBox(new BoundingBox(min, max), ViewSettings.ResetViewStyle.RESET);
		Vector3dc c = vs.getViewCenter();
		// The eye moves to the centre plus (dx, dy, 1), scaled to the current camera distance, so
		// the tilt keeps the distance.
		Vector3d eye = new Vector3d(dx, dy, 1).normalize(vs.getCameraPosition().distance(c)).add(c);
		vs.setCameraPosition(eye.x, eye.y, eye.z);
		// The view matrix is rebuilt after the camera moves, so projections use the new position.
		vs.updateViewMatrix();
		return vs;
	}

	/** Image pixel (x, y down) of a model point. */
	private static int[] px(ViewSettings vs, double x, double y, double z) {
		double[] w = vs.project(new double[] { x, y, z }, ViewSettings.ScreenYStyle.OPENGL);
		// OPENGL projection counts y up from the bottom, so H - y gives the image row; floor
		// rounds both coordinates down to whole pixels.
		return new int[] { (int) Math.floor(w[0]), (int) Math.floor(H - w[1]) };
	}

	/** Some pixel within 2 of p matches. */
	private static boolean near(BufferedImage img, int[] p, IntPredicate colour) {
		return count(img, p, colour, 2) > 0;
	}

	/** Matching pixels within 6 of p. */
	private static int count(BufferedImage img, int[] p, IntPredicate colour) {
		return count(img, p, colour, 6);
	}

	private static int count(BufferedImage img, int[] p, IntPredicate colour, int d) {
		int n = 0;
		// The square is clipped to the W by H image, so probes near the border count only pixels
		// that exist.
		for (int y = Math.max(0, p[1] - d); y <= Math.min(H - 1, p[1] + d); y++)
			for (int x = Math.max(0, p[0] - d); x <= Math.min(W - 1, p[0] + d); x++)
				if (colour.test(img.getRGB(x, y)))
					n++;
		return n;
	}

	private static int r(int c) {
		return (c >> 16) & 0xff;
	}

	private static int g(int c) {
		return (c >> 8) & 0xff;
	}

	private static int b(int c) {
		return c & 0xff;
	}
}
