/*
 * Tests ChemicalSampleDisplayTypeSetter on peptides built from a five-atom residue template. It
 * checks both the per-atom view columns the setter writes and the rendered frames. The main test
 * runs thirteen style and colouring steps in order on one offscreen display, each on the event
 * thread. It requires every step to change the frame by more than 20 pixels and checks view values
 * after chosen steps. It then checks the backbone selection and an NCC trace in a second window.
 * The second test checks temperature-factor colours across three residues.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.scigress.chemicalsample.AtomView;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SecondaryStructureType;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class ChemicalSampleDisplayTypeSetterTest {
	static final int W = 400, H = 300;
	/**
	 * NAMES, ANUM and OFFSET are parallel: template atom k has name NAMES[k], element ANUM[k] and
	 * (x, y) offset OFFSET[k].
	 */
	static final String[] NAMES = { "N", "CA", "C", "O", "CB" };
	static final int[] ANUM = { 7, 6, 6, 8, 6 };
	static final double[][] OFFSET = { { 0, 0 }, { 1.2, 0.8 }, { 2.4, 0 }, { 2.4, -1.2 }, { 1.2, 2.2 } };

	/** A chain A peptide, one residue per code, 3.6 Å apart along x; returns the residues' atoms. */
	static PartRef[][] peptide(ChemicalSample cs, String codes, NameID[] structures, double[] temperatures) {
		Groups groups = cs.getGroups();
		// atoms[r][k] is template atom k (0 N, 1 CA, 2 C, 3 O, 4 CB) of residue r.
		PartRef[][] atoms = new PartRef[codes.length()][5];
		for (int r = 0; r < codes.length(); r++) {
			PartRef g = groups.addNewPart();
			((NameProperty) groups.getProperty("GroupType")).set(g, DataDictionary.getInstance().getOrMakeNameID("RES"));
			((StringProperty) groups.getProperty("AACode")).set(g, codes.substring(r, r + 1));
			((StringProperty) groups.getProperty("Chain")).set(g, "A");
			((NameProperty) groups.getProperty("SecondaryStructure")).set(g, structures[r]);
			for (int k = 0; k < 5; k++) {
				// For example, residue 1's CA is at (3.6 + 1.2, 0.8, 0) = (4.8, 0.8, 0).
				atoms[r][k] = TestSamples.atom(cs, ANUM[k], r * 3.6 + OFFSET[k][0], OFFSET[k][1], 0);
				((StringProperty) cs.getAtomsTable().getProperty("name")).set(atoms[r][k], NAMES[k]);
				((DoubleProperty) cs.getAtomsTable().getOrMakeProperty("tempFactor")).set(atoms[r][k], temperatures[r]);
				cs.getConnectorsTable().connect(g, atoms[r][k], 0);
			}
			// The pairs are N–CA, CA–C, C–O and CA–CB. Only the pair ending at O (index 3) is
			// double.
			for (int[] b : new int[][] { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 1, 4 } }) {
				TestSamples.bond(cs, atoms[r][b[0]], atoms[r][b[1]], b[1] == 3 ? BondType.Double : BondType.Single);
			}
			if (r > 0) {
				// This is the bond from the previous residue's C to this residue's N.
				TestSamples.bond(cs, atoms[r - 1][2], atoms[r][0], BondType.Single);
			}
		}
		return atoms;
	}

	static int viewInt(ChemicalSample cs, PartRef atom, PartRef win, String column) {
		AtomView views = cs.getAtomViewTable();
		// Looks up the atom's view row in win and reads the named column as an int.
		return ((IntProperty) views.getProperty(column)).getAsInt(views.IDtoIndex(views.getAtomView(atom, win, false)));
	}

	@Test
	public void eachStyleAndColouringChangesTheViewsAndTheNextFrame() {
		ChemicalSample cs = TestSamples.sample();
		PartRef[][] residues = peptide(cs, "KD", new NameID[] { SecondaryStructureType.SS_HELIX_RALPHA,
				SecondaryStructureType.SS_SHEET }, new double[] { 20, 40 });
		PartRef[] fragment = new PartRef[4];
		for (int i = 0; i < 4; i++) {
			fragment[i] = TestSamples.atom(cs, 6, 1.5 * i, -4, 0);
			if (i > 0) {
				TestSamples.bond(cs, fragment[i - 1], fragment[i], BondType.Single);
			}
		}
		// The check is false before any pchrg value exists and true once two atoms have one.
		assertFalse(ChemicalSampleDisplayTypeSetter.canDisplayAsPartialChargeAndBondOrder(cs));
		((DoubleProperty) cs.getAtomsTable().getOrMakeProperty("pchrg")).set(residues[0][3], -0.7);
		((DoubleProperty) cs.getAtomsTable().getOrMakeProperty("pchrg")).set(residues[0][0], 0.5);
		assertTrue(ChemicalSampleDisplayTypeSetter.canDisplayAsPartialChargeAndBondOrder(cs));
		((DoubleProperty) cs.getBondsTable().getOrMakeProperty("bond_order")).set(cs.getBondsTable().getPartRef(1), 1.5);
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		// This molecule view is passed to the colorbyResidue step at index 9.
		PartRef moleculeView = cs.getConnectorsTable().getOnlyConnectedObjectOfType(win, DataDictionary.MOLECULEVIEWID);
		AtomView atomViews = cs.getAtomViewTable();
		((DoubleProperty) atomViews.getOrMakeProperty("AtomColor")).set(atomViews.getAtomView(fragment[0], win, false), 0, 1, 0);

		// callerNotifies depends on indices 5 and 6, so reordering steps means updating it.
		Runnable[] steps = { () -> ChemicalSampleDisplayTypeSetter.displayAsLines(cs, win),
				() -> ChemicalSampleDisplayTypeSetter.displayAsCylinders(cs, win),
				() -> ChemicalSampleDisplayTypeSetter.displayAsLinesOnly(cs, win),
				() -> ChemicalSampleDisplayTypeSetter.displayAsSpaceFilling(cs, win),
				() -> ChemicalSampleDisplayTypeSetter.displayAsBallCylinder(cs, win),
				// these two leave the notification to the caller
				() -> assertTrue(ChemicalSampleDisplayTypeSetter.displayAsCalculatedBondOrder(cs, win)),
				() -> assertTrue(ChemicalSampleDisplayTypeSetter.displayAsPartialCharge(cs, win)),
				() -> ChemicalSampleDisplayTypeSetter.colorbyAtomSpecificColor(cs, win),
				() -> ChemicalSampleDisplayTypeSetter.colorbyElement(cs, win),
				() -> ChemicalSampleDisplayTypeSetter.colorbyResidue(cs, win, moleculeView),
				() -> ChemicalSampleDisplayTypeSetter.colorbyResidue(cs, win, 0, -1, 1),
				() -> ChemicalSampleDisplayTypeSetter.colorbyMolecule(cs, win),
				() -> ChemicalSampleDisplayTypeSetter.displayAsBackbone(cs, win, 0) };
		// The AtomicReferences carry the display and the last frame between the test thread and
		// the event-thread lambdas.
		AtomicReference<ChemicalSampleOffScreenDisplay> display = new AtomicReference<>();
		AtomicReference<BufferedImage> frame = new AtomicReference<>();
		Runnable repaint = () -> {
			display.get().startImageCapture(false);
			display.get().repaint();
			frame.set(display.get().getSnapshot());
		};
		TestSamples.onEventThread(() -> {
			display.set(new ChemicalSampleOffScreenDisplay(cs, GLDisplay.getGLCapabilities(), W, H, win));
			repaint.run();
		});
		// Each step is compared with the frame just before it, not with the first one.
		for (int i = 0; i < steps.length; i++) {
			BufferedImage before = frame.get();
			Runnable step = steps[i];
			boolean callerNotifies = i == 5 || i == 6;
			TestSamples.onEventThread(() -> {
				step.run();
				if (callerNotifies) {
					cs.fireAllTablesDataChanged();
				}
				repaint.run();
			});
			TestSamples.save(frame.get(), "styles-" + i);
			assertTrue(TestSamples.countDiffering(before, frame.get()) > 20, "step " + i + " changes the frame");
			if (i == 0) {
				// These are checked after displayAsLines: ShapeType 4 for an atom and DrawType 1
				// for bond 0.
				assertEquals(4, viewInt(cs, fragment[1], win, "ShapeType"));
				PartRef bondView = cs.getBondViewTable().getBondView(cs.getBondsTable().getPartRef(0), win);
				assertEquals(1, ((IntProperty) cs.getBondViewTable().getProperty("DrawType")).getAsInt(
						cs.getBondViewTable().IDtoIndex(bondView)));
			} else if (i == 3) {
				// This is checked after displayAsSpaceFilling.
				assertEquals(3, viewInt(cs, fragment[1], win, "SphereType"));
			} else if (i == 11) {
				// The pixels are those of fragment atom 0 at (0, -4, 0) and residue 0's CA at
				// (1.2, 0.8, 0).
				int[] p = TestSamples.pixel(cs, win, 0, -4, 0), f = TestSamples.pixel(cs, win, 1.2, 0.8, 0);
				assertFalse(TestSamples.close(frame.get().getRGB(p[0], p[1]), frame.get().getRGB(f[0], f[1])),
						"the fragment and the peptide get different colours");
				// After colorbyMolecule, the peptide atom has ColorIndex 3 and the fragment atom
				// has 4.
				assertEquals(3, viewInt(cs, residues[1][1], win, "ColorIndex"));
				assertEquals(4, viewInt(cs, fragment[2], win, "ColorIndex"));
			}
		}
		TestSamples.onEventThread(() -> display.get().destroy());
		// After displayAsBackbone, exactly the atoms named N, CA or C are user-selected. O, CB and
		// the unnamed fragment atoms must not be.
		for (int i = 0; i < cs.getAtomCount(); i++) {
			String name = ((StringProperty) cs.getAtomsTable().getProperty("name")).getAsString(i);
			assertEquals("N".equals(name) || "CA".equals(name) || "C".equals(name),
					cs.getAtomsTable().partIsSelected(i, SelFlag.USELECT), "backbone trace selected: " + name);
		}

		// the NCC trace hides the side chains in a second window too
		PartRef second = TestSamples.fittedWindow(cs, W, H);
		// The second window is rendered before and after, and the two images are compared.
		BufferedImage before = TestSamples.render(cs, second, W, H);
		ChemicalSampleDisplayTypeSetter.displayAsNCCTraceBackbone(cs, second);
		assertTrue(TestSamples.countDiffering(before, TestSamples.render(cs, second, W, H)) > 20);
		// The CB side-chain atom is hidden while the CA stays visible.
		assertEquals(0, viewInt(cs, residues[0][4], second, "Visible"));
		assertEquals(1, viewInt(cs, residues[0][1], second, "Visible"));
	}

	@Test
	public void temperatureColoursSpanTheRangeOfTheFactors() {
		ChemicalSample cs = TestSamples.sample();
		NameID coil = SecondaryStructureType.SS_OTHER;
		PartRef[][] residues = peptide(cs, "GAG", new NameID[] { coil, coil, coil }, new double[] { 20, 30, 40 });
		PartRef win = TestSamples.window(cs, W, H);
		ChemicalSampleDisplayTypeSetter.colorbyResidue(cs, win, 0, -1, 3);
		// These are the expected colour IDs for factors 20, 30 and 40: rainbow positions 0, 5 and
		// 8.
		int[] expected = { DataDictionary.nearestColorID(DataDictionary.rainbowColor(0)),
				DataDictionary.nearestColorID(DataDictionary.rainbowColor(5)),
				DataDictionary.nearestColorID(DataDictionary.rainbowColor(8)) };
		for (int r = 0; r < 3; r++) {
			// Only each residue's N atom is checked.
			assertEquals(3, viewInt(cs, residues[r][0], win, "ColorBy"));
			assertEquals(expected[r], viewInt(cs, residues[r][0], win, "ColorIndex"), "residue " + r);
		}
	}
}
