/*
 * Checks the atom drawing in two ways. One test renders a sample through
 * ChemicalSampleOffScreenDisplay, with per-window atom view settings for sphere type, shape,
 * velocity arrows and labels, and inspects pixel boxes around the projected atoms, including the
 * copies in a crystal-cell collage. The other runs every vertex generator from a SampleDataSource
 * into buffers of exactly the reserved size, so any overrun throws. It also asserts that there is
 * one atom generator per atom. The helpers set view columns, build atoms with velocities or four
 * ligands, and measure how many pixels are lit.
 */
package com.dalvefen.visualization.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.ChemicalSampleOffScreenDisplay;
import com.dalvefen.visualization.GLDisplay;
import com.dalvefen.visualization.TestSamples;
import com.scigress.chemicalsample.AtomView;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Crystal;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class AtomVertexGeneratorTest {
	static final int W = 400, H = 300;
	/**
	 * Four corners of a cube, each √3 from the centre, used as ligand offsets for a tetrahedral
	 * hull.
	 */
	static final double[][] TETRAHEDRON = { { 1, 1, 1 }, { -1, -1, 1 }, { -1, 1, -1 }, { 1, -1, -1 } };

	/** Sets an int column of the atom's own view in the window. */
	static void view(ChemicalSample cs, PartRef atom, PartRef win, String column, int value) {
		AtomView views = cs.getAtomViewTable();
		((IntProperty) views.getProperty(column)).set(views.getAtomView(atom, win, false), new int[] { value });
	}

	static PartRef movingAtom(ChemicalSample cs, int anum, double x, double y) {
		PartRef atom = TestSamples.atom(cs, anum, x, y, 0);
		((DoubleProperty) cs.getAtomsTable().getOrMakeProperty("velocity")).set(atom, 0, 3, 0);
		return atom;
	}

	/** A centre atom with four bonded ligands at centre + offsets. */
	static PartRef ligated(ChemicalSample cs, int anum, double x, double y, double[][] offsets) {
		PartRef centre = TestSamples.atom(cs, anum, x, y, 0);
		for (double[] o : offsets) {
			// Each ligand is a hydrogen placed at the centre plus the offset and single-bonded to
			// the centre atom.
			TestSamples.bond(cs, centre, TestSamples.atom(cs, 1, x + o[0], y + o[1], o[2]), BondType.Single);
		}
		return centre;
	}

	static int brightness(int rgb) {
		// The largest of the three channels; a pixel above 40 counts as lit.
		return Math.max((rgb >> 16) & 0xff, Math.max((rgb >> 8) & 0xff, rgb & 0xff));
	}

	/** Counts the lit (not black) pixels in the (2r+1)² box around p; {lit, dark}. */
	static int[] litAround(BufferedImage img, int[] p, int r) {
		int lit = 0, dark = 0;
		// The box is not clipped, so p must lie at least r pixels inside the image or getRGB
		// throws.
		for (int y = p[1] - r; y <= p[1] + r; y++) {
			for (int x = p[0] - r; x <= p[0] + r; x++) {
				if (brightness(img.getRGB(x, y)) > 40) {
					lit++;
				} else {
					dark++;
				}
			}
		}
		return new int[] { lit, dark };
	}

	/** One frame of the window through the off-screen display, with show-selection-only as given. */
	static BufferedImage render(ChemicalSample cs, PartRef win, boolean selectionOnly) {
		AtomicReference<BufferedImage> image = new AtomicReference<BufferedImage>();
		TestSamples.onEventThread(() -> {
			ChemicalSampleOffScreenDisplay display = new ChemicalSampleOffScreenDisplay(cs,
					GLDisplay.getGLCapabilities(), W, H, win);
			// Selection-only is set on this display's renderer before the frame is captured.
			display.getChemicalSampleRenderer().setSelectionOnly(selectionOnly);
			display.startImageCapture(false);
			display.repaint();
			image.set(display.getSnapshot());
			display.destroy();
		});
		return image.get();
	}

	/**
	 * Runs every generator of one pass the way a VertexPipe does, each into buffers of exactly its
	 * reserved size, and checks that it writes no more than it reserved and counts what it wrote.
	 * Returns the number of atom generators.
	 */
	static int generateAll(ChemicalSample cs, PartRef win) {
		SampleDataSource source = new SampleDataSource(cs, cs.getViewSettings(win), new RenderSettingsSource() {
			public boolean isShowSelectionOnly() {
				return false;
			}

			public int getBackBoneStyle() {
				return 0;
			}
		});
		// The source is told the sample changed before it is asked for generators.
		source.sampleChanged();
		int atoms = 0;
		// getData hands out generators one by one until it returns null.
		for (VertexGenerator g; (g = source.getData()) != null;) {
			VertexStorage.Type type = g.getRequiredStorageType();
			// The buffer is sized exactly to the reserved vertex count, so a put beyond it throws
			// a BufferOverflowException.
			FloatBuffer data = FloatBuffer.allocate(g.getGeneratedVertexCount() * type.getCompsPerElement());
			IntBuffer indices = type.isIndexed() ? IntBuffer.allocate(g.getGeneratedIndicesCount()) : null;
			// The offset 10 is added to the count; a generator that writes 5 vertices must return
			// 15.
			int count = g.generateVertices(data, indices, 10);
			assertEquals(data.position() / type.getCompsPerElement(), count - 10, g + " counts what it writes");
			atoms += g instanceof AtomVertexGenerator ? 1 : 0;
		}
		return atoms;
	}

	@Test
	public void drawsAtomShapesSphereTypesArrowsLabelsSelectionAndCellCopies() {
		ChemicalSample cs = TestSamples.sample();
		PartRef[] spheres = new PartRef[4];
		for (int i = 0; i < 4; i++) {
			// Four oxygens at x = 0, 3, 6 and 9, one for each sphere type 0..3.
			spheres[i] = TestSamples.atom(cs, 8, 3 * i, 0, 0);
		}
		((DoubleProperty) cs.getAtomsTable().getOrMakeProperty("velocity")).set(spheres[0], 0, 5, 0);
		PartRef point = TestSamples.atom(cs, 8, 0, -3, 0);
		PartRef unselected = TestSamples.atom(cs, 8, 3, -3, 0);
		cs.getAtomsTable().setPartSelected(unselected, SelFlag.USELECT, false);
		PartRef polyhedron = ligated(cs, 6, 6, -3, TETRAHEDRON);
		PartRef labelled = TestSamples.atom(cs, 8, 9, -3, 0);
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		AtomView views = cs.getAtomViewTable();
		for (int i = 0; i < 4; i++) {
			// The sphere type is set to 0..3 and the scale to 0.5 on each atom's view in this
			// window.
			view(cs, spheres[i], win, "SphereType", i);
			((DoubleProperty) views.getProperty("Scale")).set(views.getAtomView(spheres[i], win, false), 0.5);
		}
		((DoubleProperty) views.getProperty("Scale")).set(views.getAtomView(unselected, win, false), 0.5);
		view(cs, spheres[0], win, "DrawVelocity", 1);
		view(cs, point, win, "ShapeType", 4);
		view(cs, polyhedron, win, "ShapeType", 1);
		view(cs, labelled, win, "ShapeType", 3);
		view(cs, labelled, win, "LabelSymbol", 1);

		BufferedImage img = render(cs, win, false);
		TestSamples.save(img, "atoms");
		int[] solid = TestSamples.pixel(cs, win, 0, 0, 0);
		// The radius-6 box around sphere type 0 must have no dark pixels.
		assertEquals(0, litAround(img, solid, 6)[1], "a solid sphere is filled");
		for (int i = 1; i < 4; i++) {
			int[] lit = litAround(img, TestSamples.pixel(cs, win, 3 * i, 0, 0), 8);
			assertTrue(lit[0] > 20 && lit[1] > 0, "sphere type " + i + " shows gaps: " + lit[0] + "/" + lit[1]);
		}
		assertTrue(litAround(img, TestSamples.pixel(cs, win, 0, 1.4, 0), 3)[0] > 0, "velocity arrow above the sphere");
		assertTrue(litAround(img, TestSamples.pixel(cs, win, 0, -3, 0), 2)[0] > 0, "the point is drawn");
		// Half a unit to the right of the point atom, nothing may be lit.
		assertEquals(0, litAround(img, TestSamples.pixel(cs, win, 0.5, -3, 0), 2)[0], "a point is no sphere");
		int dimmed = img.getRGB(TestSamples.pixel(cs, win, 3, -3, 0)[0], TestSamples.pixel(cs, win, 3, -3, 0)[1]);
		assertTrue(brightness(dimmed) > 40 && brightness(dimmed) < 0.75 * brightness(img.getRGB(solid[0], solid[1])),
				"an unselected atom is dimmed");
		// The point 0.7 units right of the polyhedron's centre lies on a face, so its box is fully
		// lit.
		assertEquals(0, litAround(img, TestSamples.pixel(cs, win, 6.7, -3, 0), 2)[1], "polyhedron face");
		int white = 0;
		int[] label = TestSamples.pixel(cs, win, 9, -3, 0);
		for (int y = label[1] - 10; y <= label[1] + 10; y++) {
			for (int x = label[0] - 15; x <= label[0] + 15; x++) {
				// A pixel counts as white when it is exactly white or its brightest channel is
				// above 200.
				white += (img.getRGB(x, y) & 0xffffff) == 0xffffff || brightness(img.getRGB(x, y)) > 200 ? 1 : 0;
			}
		}
		assertTrue(white > 3, "the label O of a stick atom is drawn in white");

		// copies in a 2×1×1 cell collage sit one lattice vector lower; selection-only hides the unselected atom
		cs.setMDBox(new MDBox(new Crystal(new double[] { 12, 0, 0 }, new double[] { 0, 12, 0 }, new double[] { 0, 0, 12 })));
		ViewSettings vs = cs.getViewSettings(win);
		vs.setCellCount(new int[] { 2, 1, 1 });
		// Zooming out by 1.5 keeps both cells in the frame.
		vs.zoom(1.5);
		img = render(cs, win, true);
		TestSamples.save(img, "atoms-cells-selection-only");
		// The copy of sphere 0 appears at x = -12, one lattice vector lower.
		assertEquals(0, litAround(img, TestSamples.pixel(cs, win, -12, 0, 0), 2)[1], "copy of the solid sphere");
		assertEquals(0, litAround(img, TestSamples.pixel(cs, win, 0, 0, 0), 2)[1], "the solid sphere");
		assertEquals(0, litAround(img, TestSamples.pixel(cs, win, 3, -3, 0), 2)[0], "unselected atom hidden");
		assertEquals(0, litAround(img, TestSamples.pixel(cs, win, -9, -3, 0), 2)[0], "and its copy");
	}

	@Test
	public void everyAtomGeneratorWritesWhatItReserves() {
		ChemicalSample cs = TestSamples.sample();
		// A copper centre with four ligands in a plane at distance 2.
		PartRef squarePlanar = ligated(cs, 29, 0, 0, new double[][] { { 2, 0, 0 }, { -2, 0, 0 }, { 0, 2, 0 }, { 0, -2, 0 } });
		PartRef movingPolyhedron = ligated(cs, 6, 6, 0, TETRAHEDRON);
		((DoubleProperty) cs.getAtomsTable().getOrMakeProperty("velocity")).set(movingPolyhedron, 0, 3, 0);
		PartRef movingPoint = movingAtom(cs, 8, 10, 0);
		PartRef point = TestSamples.atom(cs, 8, 12, 0, 0);
		PartRef movingSphere = movingAtom(cs, 8, 14, 0);
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		view(cs, squarePlanar, win, "ShapeType", 1);
		view(cs, movingPolyhedron, win, "ShapeType", 1);
		view(cs, movingPolyhedron, win, "DrawVelocity", 1);
		view(cs, movingPoint, win, "ShapeType", 4);
		view(cs, movingPoint, win, "DrawVelocity", 1);
		view(cs, point, win, "ShapeType", 4);
		view(cs, movingSphere, win, "DrawVelocity", 1);
		// square planar ligands have no 3D hull; arrows fit only into sphere storage
		assertEquals(cs.getAtomCount(), generateAll(cs, win));

		// a point atom writes one vertex in every cell of the collage
		cs.setMDBox(new MDBox(new Crystal(new double[] { 20, 0, 0 }, new double[] { 0, 20, 0 }, new double[] { 0, 0, 20 })));
		// Four cells of 20 units, 2×2×1, and still one generator per atom.
		cs.getViewSettings(win).setCellCount(new int[] { 2, 2, 1 });
		assertEquals(cs.getAtomCount(), generateAll(cs, win));
	}
}
