// Stand-in for the host application's crystal table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * One row holding the crystal and, in optional columns, its edge sets: 6 doubles per edge (start
 * xyz, end xyz, Å). A lattice box must have exactly 12 edges.
 */
public class Crystals extends SamplePart {
	private Crystal m_crystal;

	public Crystals(ChemicalSample sample, TableID id) {
		super(sample, id);
		optional("lattice_box_edges", t -> new DoubleProperty(t, "lattice_box_edges", 3));
		optional("unit_cell_edges", t -> new DoubleProperty(t, "unit_cell_edges", 3));
		optional("asymmetric_edges", t -> new DoubleProperty(t, "asymmetric_edges", 3));
	}

	public Crystal getCrystal() {
		return m_crystal;
	}

	/** Stores the crystal, adding the table's row if it has none. */
	public void setCrystal(Crystal c) {
		synchronized (m_sample) {
			if (size() == 0) {
				addNewPart();
			}
			m_crystal = c;
			changed();
		}
	}

	public float[] getLatticeColor() {
		return new float[] { 0.6f, 0.6f, 0.6f };
	}

	public float[] getUnitColor() {
		return new float[] { 1f, 0.5f, 0f };
	}

	public float[] getAsymColor() {
		return new float[] { 0f, 0.8f, 0.8f };
	}
}
