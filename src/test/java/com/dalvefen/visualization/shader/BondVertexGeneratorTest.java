/*
 * Renders small samples with bonds of every kind and checks them by walking screen lines across
 * the image. The helper scan projects two model points to pixels with TestSamples.pixel, samples
 * the straight pixel line between them, and returns how many samples are lit and how many separate
 * lit runs they form. Lit counts measure a bond's thickness against a single bond's cylinder, and
 * run counts tell parallel cylinders, balls and segments apart. smallAtoms needs the window, so
 * each test makes the fitted window first, shrinks the atoms, and only then renders.
 */
package com.dalvefen.visualization.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.TestSamples;
import com.scigress.chemicalsample.AtomAttributes;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.BondView;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.QuantumBonds;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class BondVertexGeneratorTest {
	static final int W = 500, H = 500;

	/**
	 * A pixel counts as lit when AtomVertexGeneratorTest.brightness of its RGB value is above 40.
	 */
	static boolean lit(BufferedImage img, int[] p) {
		return AtomVertexGeneratorTest.brightness(img.getRGB(p[0], p[1])) > 40;
	}

	/** Lit pixels and lit runs on the screen line between two model points: {lit, runs}. */
	static int[] scan(BufferedImage img, ChemicalSample cs, PartRef win, double x0, double y0, double x1, double y1) {
		int[] a = TestSamples.pixel(cs, win, x0, y0, 0), b = TestSamples.pixel(cs, win, x1, y1, 0);
		int steps = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])), lit = 0, runs = 0;
		boolean before = false;
		for (int i = 0; i <= steps; i++) {
			// Integer interpolation truncates toward zero, so i = 0 gives a and i = steps gives b
			// exactly. For example, from (10, 20) to (13, 20) there are 3 steps, sampling x = 10,
			// 11, 12 and 13.
			boolean on = lit(img, new int[] { a[0] + (b[0] - a[0]) * i / steps, a[1] + (b[1] - a[1]) * i / steps });
			lit += on ? 1 : 0;
			// A run is counted only where a lit sample follows an unlit one. The pattern off, on,
			// on, off, on gives lit 3 and runs 2.
			runs += on && !before ? 1 : 0;
			before = on;
		}
		return new int[] { lit, runs };
	}

	/** Small atoms, so that the bonds between them show. */
	static void smallAtoms(ChemicalSample cs, PartRef win) {
		AtomAttributes small = cs.getAtomAttributes(win);
		small.setScaleFactor(0.1);
		small.setInChemicalSample(cs, win, false);
		cs.fireAllTablesDataChanged();
	}

	@Test
	public void drawsEachBondKindAndQuantumBondsInTheirOwnView() {
		ChemicalSample cs = TestSamples.sample();
		NameID[] types = { BondType.Single, BondType.Double, BondType.Triple, BondType.Coord, BondType.Weak,
				BondType.Ionic, BondType.Single };
		PartRef[] bonds = new PartRef[types.length];
		for (int i = 0; i < types.length; i++) {
			// Row i lies at model y = -i, with its bond from x 0 to x 2, so every bond's middle is
			// at x 1. Rows 0 to 6 take the types in order; the last single bond is later given
			// DrawType 1 in this window.
			bonds[i] = TestSamples.bond(cs, TestSamples.atom(cs, 6, 0, -i, 0), TestSamples.atom(cs, 8, 2, -i, 0), types[i]);
		}
		PartRef q0 = TestSamples.atom(cs, 6, 0, -7, 0), q1 = TestSamples.atom(cs, 8, 2, -7, 0);
		QuantumBonds quantum = (QuantumBonds) cs.getOrMakeSamplePart(DataDictionary.QUANTUMBONDID);
		PartRef q = quantum.addNewPart();
		((DoubleProperty) quantum.getProperty("bond_order")).set(q, 2.0);
		cs.getConnectorsTable().connect(q, q0, 0);
		cs.getConnectorsTable().connect(q, q1, 0);
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		smallAtoms(cs, win);
		BondView views = cs.getBondViewTable();
		((IntProperty) views.getProperty("DrawType")).set(views.getBondView(bonds[6], win), new int[] { 1 });

		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "bonds-hidden-quantum");
		assertFalse(lit(img, TestSamples.pixel(cs, win, 1, -7, 0)), "quantum bonds start hidden");
		// A vertical cut across row 0 at x 0.5 gives the single cylinder's thickness in pixels,
		// the reference for the thickness checks below.
		int single = scan(img, cs, win, 0.5, 0.4, 0.5, -0.4)[0];
		for (int order = 1; order <= 3; order++) {
			// Order k moves the cut down to row k - 1 (for k = 2, from y -0.6 to -1.4). One run
			// per bond order means a double bond shows two separate cylinders and a triple bond
			// three.
			assertEquals(order, scan(img, cs, win, 0.5, 0.4 - order + 1, 0.5, -0.4 - order + 1)[1], "cylinders of order " + order);
		}
		// The cut at x 1.25 on the coordination row must be more than 1.4 times the single
		// cylinder, so the bond is wider at that point.
		assertTrue(scan(img, cs, win, 1.25, -2.6, 1.25, -3.4)[0] > 1.4 * single, "coordination cone");
		// A horizontal cut along the weak bond must break into at least four lit pieces.
		assertTrue(scan(img, cs, win, 0.3, -4, 1.7, -4)[1] >= 4, "weak bond balls");
		assertTrue(scan(img, cs, win, 0.1, -5, 1.9, -5)[1] >= 3, "ionic bond segments");
		int line = scan(img, cs, win, 0.5, -5.6, 0.5, -6.4)[0];
		// The DrawType 1 bond must still show, but less than half as thick as a cylinder.
		assertTrue(line > 0 && line < single / 2, "wireframe line " + line + " against cylinder " + single);

		// The change is announced before the next render, in the same way as in smallAtoms.
		cs.getQuantumBondViewTable().setVisible(true);
		cs.fireAllTablesDataChanged();
		img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "bonds-quantum");
		int[] mid = TestSamples.pixel(cs, win, 1, -7, 0);
		int grey = img.getRGB(mid[0], mid[1]);
		// Red and blue channels within 10 of each other count as grey.
		assertTrue(lit(img, mid) && Math.abs(((grey >> 16) & 0xff) - (grey & 0xff)) < 10, "grey quantum bond");
		// The quantum bond was given bond_order 2, so it must be more than 1.5 times as thick as a
		// single bond.
		assertTrue(scan(img, cs, win, 0.5, -6.6, 0.5, -7.4)[0] > 1.5 * single, "radius scale × bond order 2");
	}

	@Test
	public void aSingleEndedBondIsDrawnToTheMiddleOfItsBond() {
		ChemicalSample cs = TestSamples.sample();
		// The bond runs from x 0 to 1.4, so its middle is (0.7, 0). The metal sits 2.5 above that
		// middle.
		PartRef bond = TestSamples.bond(cs, TestSamples.atom(cs, 6, 0, 0, 0), TestSamples.atom(cs, 6, 1.4, 0, 0), BondType.Single);
		PartRef metal = TestSamples.atom(cs, 26, 0.7, 2.5, 0);
		// This bond joins an atom to another bond, so the end on the bond side is the bond's
		// middle.
		PartRef pi = cs.getBondsTable().addNewPart();
		cs.getConnectorsTable().connect(pi, metal, 0);
		cs.getConnectorsTable().connect(pi, bond, 0);
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		smallAtoms(cs, win);
		BufferedImage img = TestSamples.render(cs, win, W, H);
		TestSamples.save(img, "bonds-single-ended");
		// The two probes are below and above y 1.25, the midpoint between the bond's middle and
		// the metal, so one lies in each half of the drawn cylinder.
		assertTrue(lit(img, TestSamples.pixel(cs, win, 0.7, 0.8, 0)), "cylinder half of the bond end");
		assertTrue(lit(img, TestSamples.pixel(cs, win, 0.7, 1.7, 0)), "cylinder half of the metal");
	}
}
