// Stand-in for the host application's calculated-bond view table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** One row per window; whether quantum bonds are shown is a table-level flag. */
public class QuantumBondView extends SamplePart {
	private final DoubleProperty m_scale;
	private volatile boolean m_visible;

	public QuantumBondView(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_scale = standard(new DoubleProperty(this, "Scale", 3, 0.1));
	}

	/** Scale, 0.1 for an invalid row. */
	public double getScaleFactor(int vIdx) {
		Double scale = m_scale.getAsDouble(vIdx);
		return scale == null ? 0.1 : scale;
	}

	public boolean isVisible() {
		return m_visible;
	}

	/** Shows or hides the quantum bonds (default hidden); the displayable caches follow. */
	public void setVisible(boolean v) {
		synchronized (m_sample) {
			m_visible = v;
			changed();
		}
	}

	/** The row connected to win, or null. */
	public PartRef getView(PartRef win) {
		return m_sample.getConnectorsTable().getOnlyConnectedObjectOfType(win, m_tableID);
	}
}
