// Stand-in for the host application's calculated-bond table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** Calculated bonds with an order and a colour; the atom ends are connectors, in order. */
public class QuantumBonds extends SamplePart {
	private final DoubleProperty m_bondOrder;
	private final DoubleProperty m_color;

	public QuantumBonds(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_bondOrder = standard(new DoubleProperty(this, "bond_order", 3));
		m_color = standard(new DoubleProperty(this, "color", 3, 0.8, 0.8, 0.8));
	}

	/** The atom ends in connector order, fresh. */
	public PartRef[] getBondEnds(PartRef bond) {
		return m_sample.getConnectorsTable().getConnectedObjectsInConnectorOrder(bond, DataDictionary.ATOMID);
	}

	/** The color value, fresh (the default grey for an invalid row). */
	public float[] getBondColor(int idx) {
		double[] c = m_color.getAsDoubles(idx);
		return c == null ? new float[] { 0.8f, 0.8f, 0.8f } : new float[] { (float) c[0], (float) c[1], (float) c[2] };
	}

	/** The bond_order value, or null. */
	public Double getBondOrder(int idx) {
		return m_bondOrder.getAsDouble(idx);
	}
}
