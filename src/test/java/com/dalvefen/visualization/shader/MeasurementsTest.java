/*
 * Checks measurement content in two ways: the text requests that one generation pass collects, and
 * the colours of rendered images. Every test gets a chain of four bonded carbons from the field
 * initialisers, since JUnit 5 makes a new instance per test method. label adds a geometry label on
 * chosen atoms plus a view tying it to the window. texts builds a SampleDataSource for that
 * window, drains its generators into scratch buffers, and returns the text requests gathered.
 * Pixel counting uses channel helpers and colour predicates, optionally limited to a rectangle.
 */
package com.dalvefen.visualization.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.ChemicalSampleRenderer;
import com.dalvefen.visualization.TestSamples;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GeometryLabel;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.Orbitals;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.SuperpositionLabel;
import com.scigress.chemicalsample.VibrationalLevelPart;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** Job 10: geometry labels, bumps, ordered selection, dipole, electrons, vibrational modes, RMS text. */
public class MeasurementsTest {
	private ChemicalSample cs = TestSamples.sample();
	/**
	 * Positions give worked values: a0 to a1 is 1.54 Å, printed as "1.540". The angle at a1 uses
	 * vectors (-1.54, 0, 0) and (0.51, 1.45, 0), whose cosine is -0.51 / 1.537 = -0.332, about
	 * 109.4°.
	 */
	private PartRef[] a = {
			TestSamples.atom(cs, 6, 0, 0, 0), TestSamples.atom(cs, 6, 1.54, 0, 0),
			TestSamples.atom(cs, 6, 2.05, 1.45, 0), TestSamples.atom(cs, 6, 3.59, 1.45, 1.0) };

	{
		// This instance initialiser runs after cs and a are set, because initialisers run in text
		// order. It bonds a0-a1, a1-a2 and a2-a3.
		for (int i = 0; i < 3; i++) {
			TestSamples.bond(cs, a[i], a[i + 1], BondType.Single);
		}
	}

	/** A label of the table on the atoms, with a view in the window (as the host makes one). */
	private PartRef label(TableID table, PartRef win, PartRef... atoms) {
		// The table is made if the sample lacks it; atoms are connected in the order given, which
		// is the order the label measures them in.
		PartRef l = cs.getOrMakeSamplePart(table).addNewPart();
		for (PartRef atom : atoms) {
			cs.getConnectorsTable().connect(l, atom, 0);
		}
		PartRef v = cs.getGeomLabelViewTable().addNewPart();
		cs.getConnectorsTable().connect(v, l, 0);
		cs.getConnectorsTable().connect(v, win, 0);
		return l;
	}

	/** Runs one generation pass of the window and returns the text requests it collects. */
	private List<TextRequest> texts(PartRef win) {
		// Backbone style 0 and selection-only off are the only render settings the source is
		// given.
		SampleDataSource source = new SampleDataSource(cs, cs.getViewSettings(win), new RenderSettingsSource() {
			public int getBackBoneStyle() {
				return 0;
			}

			public boolean isShowSelectionOnly() {
				return false;
			}
		});
		// sampleChanged comes before getData, so the source has the sample's current contents when
		// it hands out generators.
		source.sampleChanged();
		// getData returns generators until it gives null. Each generator writes into buffers sized
		// from its own counts, at 9 floats per vertex and never less than 9 floats, starting at
		// vertex 0.
		for (VertexGenerator g; (g = source.getData()) != null;) {
			g.generateVertices(FloatBuffer.allocate(9 * Math.max(1, g.getGeneratedVertexCount())),
					IntBuffer.allocate(g.getGeneratedIndicesCount()), 0);
		}
		List<TextRequest> result = new ArrayList<>();
		// Text requests are read only after every generator has run, since the generation pass is
		// what collects them.
		source.getTextRequests().forEach(result::add);
		return result;
	}

	private static List<String> labels(List<TextRequest> requests) {
		List<String> result = new ArrayList<>();
		requests.forEach(r -> result.add(r.getLabel()));
		return result;
	}

	private static int count(BufferedImage img, IntPredicate rgb) {
		return count(img, 0, 0, img.getWidth(), img.getHeight(), rgb);
	}

	/** Pixels of the colour in [x0, x1) × [y0, y1). */
	private static int count(BufferedImage img, int x0, int y0, int x1, int y1, IntPredicate rgb) {
		int n = 0;
		// The rectangle is clipped to the image, so a window partly off screen counts just its
		// visible part, and an empty rectangle counts 0.
		for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y1); y++) {
			for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x1); x++) {
				n += rgb.test(img.getRGB(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	private static int r(int rgb) {
		return (rgb >> 16) & 0xff;
	}

	private static int g(int rgb) {
		return (rgb >> 8) & 0xff;
	}

	private static int b(int rgb) {
		return rgb & 0xff;
	}

	/** The dipole arrow's colour. */
	private static final IntPredicate PURPLE = p -> r(p) > g(p) + 50 && b(p) > g(p) + 30;

	private BufferedImage render(PartRef win, String name) {
		BufferedImage img = TestSamples.render(cs, win, 300, 300);
		TestSamples.save(img, name);
		return img;
	}

	@Test
	public void geometryLabelsDrawLinesAndValuesInTheirTypeColours() {
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		BufferedImage plain = render(win, "measurements-none");
		label(DataDictionary.ATOMDISTANCEID, win, a[0], a[1]);
		label(DataDictionary.BONDANGLEID, win, a[0], a[1], a[2]);
		label(DataDictionary.DIHEDRALID, win, a[0], a[1], a[2], a[3]);
		// The improper torsion lists a1 before a0, unlike the dihedral.
		label(DataDictionary.IMPROPERTORSIONID, win, a[1], a[0], a[2], a[3]);
		assertEquals(List.of("1.540", "109.4", "145.5", "-32.3"), labels(texts(win)));

		BufferedImage img = render(win, "measurements-geometry-labels");
		IntPredicate yellow = p -> r(p) > 180 && g(p) > 180 && b(p) < 80;
		IntPredicate blue = p -> b(p) > 180 && r(p) < 100 && g(p) < 150;
		IntPredicate green = p -> g(p) > 180 && r(p) < 80 && b(p) < 80;
		IntPredicate magenta = p -> r(p) > 180 && b(p) > 180 && g(p) < 80;
		for (IntPredicate colour : List.of(yellow, blue, green, magenta)) {
			assertEquals(0, count(plain, colour));
			assertTrue(count(img, colour) > 20, "each label type is drawn in its colour");
		}
	}

	@Test
	public void labelBumpsMakesOneBumpLabelForAtomsTooClose() {
		// The fixture sample is replaced, and texts and render read the field, so they see the new
		// two-atom sample.
		cs = TestSamples.sample();
		TestSamples.atom(cs, 6, 0, 0, 0);
		TestSamples.atom(cs, 6, 0.5, 0, 0);
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		ChemicalSampleRenderer.labelBumps(cs);
		// A second call must add nothing, so the label count stays at 1.
		ChemicalSampleRenderer.labelBumps(cs);
		assertEquals(1, cs.getDistanceLabelTable().size(), "one label per bumping pair, made once");
		assertSame(DataDictionary.BUMP, cs.getDistanceLabelTable().getType(cs.getDistanceLabelTable().getPartRef(0)));
		// The text is the 0.5 Å separation, with three decimals.
		assertEquals(List.of("0.500"), labels(texts(win)));

		BufferedImage img = render(win, "measurements-bump");
		assertTrue(count(img, p -> r(p) > 200 && g(p) > 60 && g(p) < 150 && Math.abs(g(p) - b(p)) < 30) > 10,
				"the bump label is drawn in salmon");
	}

	@Test
	public void orderedSelectionNumbersItsPathInOrder() {
		PartRef group = cs.getGroups().addNewPart();
		((NameProperty) cs.getGroups().getProperty("GroupType")).set(group, GroupType.ORDERED_SELECTION);
		// The path is connected in the order a2, a0, a3, a1. Label "2" sits at the origin, on a0,
		// so numbering follows the connection order, not the atom order.
		for (PartRef atom : new PartRef[] { a[2], a[0], a[3], a[1] }) {
			cs.getConnectorsTable().connect(group, atom, 0);
		}
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		List<TextRequest> requests = texts(win);
		assertEquals(List.of("1", "2", "3", "4"), labels(requests));
		assertEquals(0.0, requests.get(1).getLabelLocation().distance(0, 0, 0), 1e-9, "2 sits on the second atom of the path");

		BufferedImage img = render(win, "measurements-ordered-selection");
		assertTrue(count(img, p -> r(p) > 90 && r(p) > g(p) + 40 && g(p) > b(p) + 20) > 20, "the brown path is drawn");
	}

	@Test
	public void emptyOrderedSelectionsLeaveTheDipoleAfterThemDrawn() {
		// one group for each of the four vertex pipes, none with atoms yet
		for (int i = 0; i < 4; i++) {
			PartRef group = cs.getGroups().addNewPart();
			((NameProperty) cs.getGroups().getProperty("GroupType")).set(group, GroupType.ORDERED_SELECTION);
		}
		addDipole();
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		((IntProperty) cs.getWindowViewTable().getProperty("ShowDipole")).set(win, new int[] { 1 });
		assertTrue(count(render(win, "measurements-empty-ordered-selection"), PURPLE) > 50,
				"the purple dipole arrow is drawn");
	}

	/** A calculation-history entry with a dipole of 6.708 debye along (6, 3, 0). */
	private void addDipole() {
		CalculationHistory history = (CalculationHistory) cs.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
		PartRef entry = history.addNewPart();
		((DoubleProperty) history.getProperty("dipole_vector")).set(entry, 6, 3, 0);
		((DoubleProperty) history.getProperty("dipole_moment")).set(entry, 6.708);
	}

	@Test
	public void dipoleArrowAndValueShowWhenTheWindowShowsTheDipole() {
		addDipole();
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		// ShowDipole starts at 0 in a new window, so neither text nor arrow appears.
		assertEquals(List.of(), labels(texts(win)), "not shown while ShowDipole is 0");
		assertEquals(0, count(render(win, "measurements-dipole-off"), PURPLE));

		((IntProperty) cs.getWindowViewTable().getProperty("ShowDipole")).set(win, new int[] { 1 });
		// The value is printed with three decimals and the unit in brackets.
		assertEquals(List.of("6.708 [debye]"), labels(texts(win)));
		assertTrue(count(render(win, "measurements-dipole"), PURPLE) > 50, "the purple arrow is drawn");
	}

	@Test
	public void electronsAreDrawnForChargedOrbitalsWhenShown() {
		Orbitals orbitals = (Orbitals) cs.getOrMakeSamplePart(DataDictionary.ORBITALID);
		PartRef single = orbitals.addNewPart();
		((IntProperty) orbitals.getProperty("charge")).set(single, new int[] { -1 });
		((XYZProperty) orbitals.getProperty("xyz")).set(single, new double[] { 0, -0.8, 0 });
		cs.getConnectorsTable().connect(a[0], single, 0);
		PartRef pair = orbitals.addNewPart();
		((IntProperty) orbitals.getProperty("charge")).set(pair, new int[] { -2 });
		((XYZProperty) orbitals.getProperty("xyz")).set(pair, new double[] { 3.59, 2.45, 1.0 });
		cs.getConnectorsTable().connect(a[3], pair, 0);
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		IntPredicate blue = p -> b(p) > r(p) + 60 && b(p) > g(p) + 60;
		assertEquals(0, count(render(win, "measurements-electrons-off"), blue));

		cs.getViewSettings(win).setShowElectrons(true);
		assertTrue(count(render(win, "measurements-electrons"), blue) > 10, "electron dots and lines are drawn");
	}

	@Test
	public void electronPairStraddlesItsOrbitalCentre() {
		// a sample without orbitals has no electrons to draw
		assertEquals(7, new ElectronsVertexGenerator(cs, new PrimitiveStorage(), 0, 0, false)
				.generateVertices(FloatBuffer.allocate(0), IntBuffer.allocate(0), 7));
		Orbitals orbitals = (Orbitals) cs.getOrMakeSamplePart(DataDictionary.ORBITALID);
		PartRef pair = orbitals.addNewPart();
		((IntProperty) orbitals.getProperty("charge")).set(pair, new int[] { -2 });
		((XYZProperty) orbitals.getProperty("xyz")).set(pair, new double[] { 1, 2, 3 });
		cs.getConnectorsTable().connect(a[0], pair, 0);
		PrimitiveStorage primitives = new PrimitiveStorage();
		ElectronsVertexGenerator generator = new ElectronsVertexGenerator(cs, primitives, 0, 0, false);
		FloatBuffer data = FloatBuffer.allocate(9 * generator.getGeneratedVertexCount());
		generator.generateVertices(data, IntBuffer.allocate(generator.getGeneratedIndicesCount()), 0);
		// Each sphere vertex takes three floats in the primitive's vertex array.
		int sphere = primitives.getSphere().getVertices().length / 3;
		double[] centreX = new double[2];
		for (int s = 0; s < 2; s++) {
			for (int v = 0; v < sphere; v++) {
				// The first float of each 9-float vertex is x. Sphere s fills vertices s * sphere
				// onward, and the mean x of a sphere's vertices is its centre. The expected
				// centres 1.1 and 0.9 lie 0.1 either side of the orbital's x.
				centreX[s] += data.get(9 * (s * sphere + v)) / sphere;
			}
		}
		assertEquals(1.1, centreX[0], 1e-4);
		assertEquals(0.9, centreX[1], 1e-4, "the second electron mirrors the first about the orbital");
	}

	@Test
	public void vibrationalModeDrawsOneArrowPerMovingAtom() {
		VibrationalLevelPart levels = (VibrationalLevelPart) cs.getOrMakeSamplePart(DataDictionary.VIBRATIONALLEVELID);
		PartRef mode = levels.addNewPart();
		((DoubleProperty) levels.getProperty("normalMode")).set(mode, 0, 0.5, 0, 0, -0.5, 0, 0.3, 0.3, 0, 0, 0, 0.4);
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		IntPredicate green = p -> g(p) > r(p) + 60 && g(p) > b(p) + 60;
		assertEquals(0, count(render(win, "measurements-mode-unselected"), green), "only selected levels are drawn");

		levels.setPartSelected(mode, SelFlag.USELECT, true);
		BufferedImage img = render(win, "measurements-mode");
		// atom 0 moves up, atom 1 down: green above the first atom and below the second
		double[] up = cs.getViewSettings(win).project(new double[] { 0, 0, 0 }, ViewSettings.ScreenYStyle.SCREEN);
		double[] down = cs.getViewSettings(win).project(new double[] { 1.54, 0, 0 }, ViewSettings.ScreenYStyle.SCREEN);
		assertTrue(count(img, (int) up[0] - 5, (int) up[1] - 60, (int) up[0] + 5, (int) up[1] - 20, green) > 10);
		assertTrue(count(img, (int) down[0] - 5, (int) down[1] + 20, (int) down[0] + 5, (int) down[1] + 60, green) > 10);
		// The same 10-pixel-wide band below a0 must be empty of green.
		assertEquals(0, count(img, (int) up[0] - 5, (int) up[1] + 20, (int) up[0] + 5, (int) up[1] + 60, green),
				"no arrow below the atom that moves up");
	}

	@Test
	public void superpositionLabelShowsTheRmsOfItsPairs() {
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		PartRef l = label(DataDictionary.SUPERPOSITIONID, win, a[0], a[1], a[2], a[3]);
		List<TextRequest> requests = texts(win);
		// The text prefix "RMS: " is followed by three decimals, and the value must match the
		// label's own getRMSValue.
		assertEquals(List.of("RMS: 2.609"), labels(requests));
		assertEquals(2.609, ((SuperpositionLabel) cs.getSamplePart(DataDictionary.SUPERPOSITIONID))
				.getRMSValue(l), 1e-3);
		BufferedImage img = render(win, "measurements-superposition");
		assertTrue(count(img, p -> b(p) > 180 && r(p) < 120 && g(p) < 150) > 20, "the RMS text is drawn");
	}

	@Test
	public void lockSearchAndColourRulesOfGeometryLabels() {
		PartRef win = TestSamples.fittedWindow(cs, 300, 300);
		PartRef d = label(DataDictionary.ATOMDISTANCEID, win, a[0], a[1]);
		PartRef an = label(DataDictionary.BONDANGLEID, win, a[0], a[1], a[2]);
		PartRef t = label(DataDictionary.DIHEDRALID, win, a[0], a[1], a[2], a[3]);
		PartRef im = label(DataDictionary.IMPROPERTORSIONID, win, a[1], a[0], a[2], a[3]);
		GeometryLabel distances = cs.getDistanceLabelTable();
		GeometryLabel angles = (GeometryLabel) cs.getSamplePart(DataDictionary.BONDANGLEID);
		SamplePart views = cs.getGeomLabelViewTable();
		// locked with a stored value 0.04 off: " LB"; locked at its value: " L"; search label: " S"
		((IntProperty) distances.getProperty("Locked")).set(d, new int[] { 1 });
		// The stored 1.50 differs from the measured 1.540, which gives " LB". The H_BOND type
		// gives the green text colour.
		distances.getMeasuredProperty().set(d, 1.50);
		((NameProperty) distances.getProperty("Type")).set(d, DataDictionary.H_BOND);
		((IntProperty) angles.getProperty("Locked")).set(an, new int[] { 1 });
		// The stored angle equals its measured value, which gives " L". Unselecting it dims its
		// colour.
		angles.getMeasuredProperty().set(an, angles.measureValue(an));
		angles.setPartSelected(an, SelFlag.USELECT, false);
		GeometryLabel dihedrals = (GeometryLabel) cs.getSamplePart(DataDictionary.DIHEDRALID);
		((IntProperty) dihedrals.getProperty("SearchLabel")).set(t, new int[] { 1 });
		PartRef tView = cs.getConnectorsTable().getConnectedObjects(t, DataDictionary.GEOMLABELVIEWID)[0];
		((IntProperty) views.getProperty("ColorBy")).set(tView, new int[] { 1 });
		// an improper with a user colour and no value: an empty text in that colour
		PartRef imView = cs.getConnectorsTable().getConnectedObjects(im, DataDictionary.GEOMLABELVIEWID)[0];
		((DoubleProperty) views.getOrMakeProperty("UserColor")).set(imView, 1, 0.5, 0);
		((IntProperty) views.getProperty("LabelValue")).set(imView, new int[] { 0 });

		List<TextRequest> requests = texts(win);
		// Requests come in the order the labels were made. Halfway from (0.2, 0.4, 1) to black
		// gives (0.1, 0.2, 0.5).
		assertEquals(List.of("1.540 LB", "109.4 L", "145.5 S", ""), labels(requests));
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, requests.get(0).getRGBA(), 0.01f, "H-bond green");
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.5f, 1 }, requests.get(1).getRGBA(), 0.01f,
				"unselected: angle blue halfway to the black background");
		assertArrayEquals(new float[] { 1, 1, 1, 1 }, requests.get(2).getRGBA(), 0.01f, "standard text colour");
		assertArrayEquals(new float[] { 1, 0.5f, 0, 1 }, requests.get(3).getRGBA(), 0.01f, "user colour");

		// no value and no lock markers: lines only, no text
		((IntProperty) views.getProperty("LabelLock")).set(imView, new int[] { 0 });
		assertEquals(3, texts(win).size());
	}
}
