/*
 * Builds a small molecule from two constant tables and shows it in a preview display inside a
 * Swing frame. buildMolecule adds one atom row per ATOMS entry and keeps each new part reference,
 * so the bond loop can turn the atom indices in BONDS into connections. The tests also call it as
 * a ready-made sample. main creates the display and the frame together on the event thread.
 */
package com.dalvefen.visualization.example;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.dalvefen.visualization.ChemicalSamplePreviewDisplay;
import com.dalvefen.visualization.GLDisplay;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * The start: does the host's part and no more. It builds a small molecule (acetaldehyde, with
 * single bonds and a C=O double bond) in a sample and shows it in a preview panel in a frame.
 * Drag to turn it, use the wheel to zoom.
 */
public class PreviewExample {
	/** Atomic number and position in Å of each atom. */
	private static final double[][] ATOMS = {
			{ 6, 0.00, 0.00, 0.00 }, { 6, 1.50, 0.00, 0.00 }, { 8, 2.16, 1.03, 0.00 }, { 1, 2.02, -0.97, 0.00 },
			{ 1, -0.36, 1.03, 0.00 }, { 1, -0.36, -0.51, 0.89 }, { 1, -0.36, -0.51, -0.89 } };
	/** Atom indices of each bond, and whether it is double. */
	private static final int[][] BONDS = { { 0, 1, 0 }, { 1, 2, 1 }, { 1, 3, 0 }, { 0, 4, 0 }, { 0, 5, 0 }, { 0, 6, 0 } };

	/** Builds the molecule the way the host does: atom rows, bond rows and bond-to-atom connectors. */
	public static ChemicalSample buildMolecule() {
		ChemicalSample sample = new ChemicalSample("acetaldehyde", CACheFileType.CSF);
		Atoms atoms = sample.getAtomsTable();
		// atomRefs maps each ATOMS row index to the part the table created for it, and the indices
		// in BONDS depend on this mapping.
		PartRef[] atomRefs = new PartRef[ATOMS.length];
		for (int i = 0; i < ATOMS.length; i++) {
			atomRefs[i] = atoms.addNewPart();
			// The atomic number is cast from the double table. For example, the row {8, 2.16,
			// 1.03, 0} becomes an atom with anum 8 at (2.16, 1.03, 0).
			atoms.getAnumProperty().set(atomRefs[i], new int[] { (int) ATOMS[i][0] });
			atoms.getXYZProperty().set(atomRefs[i], new double[] { ATOMS[i][1], ATOMS[i][2], ATOMS[i][3] });
		}
		Bonds bonds = sample.getBondsTable();
		NameProperty bondType = (NameProperty) bonds.getProperty("bond_type");
		Connectors connectors = sample.getConnectorsTable();
		for (int[] bond : BONDS) {
			PartRef bondRef = bonds.addNewPart();
			// A third column of 1 selects Double and any other value selects Single. Here only {1,
			// 2, 1}, the bond from atom 1 to the oxygen, is double.
			NameID type = bond[2] == 1 ? BondType.Double : BondType.Single;
			bondType.set(bondRef, type);
			// Each bond part is connected to both of its atoms, and both calls pass 0 as the third
			// argument.
			connectors.connect(bondRef, atomRefs[bond[0]], 0);
			connectors.connect(bondRef, atomRefs[bond[1]], 0);
		}
		return sample;
	}

	public static void main(String[] args) {
		// The display and the frame are created on the event thread, because Swing components must
		// be built there.
		SwingUtilities.invokeLater(() -> {
			ChemicalSamplePreviewDisplay display = new ChemicalSamplePreviewDisplay(null, buildMolecule(),
					GLDisplay.getGLCapabilities());
			JFrame frame = new JFrame("Preview");
			// Closing the frame ends the program.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().add(display.getGLCanvas());
			frame.setSize(640, 480);
			frame.setVisible(true);
		});
	}
}
