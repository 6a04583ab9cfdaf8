// Stand-in for the host application's distance label table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.Arrays;
import java.util.HashSet;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** The distance label table: each label is connected to the two parts it measures. */
public class DistanceLabel extends GeometryLabel {
	public DistanceLabel(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new NameProperty(this, "Type", null));
	}

	/** `Type` (DataDictionary.H_BOND, BUMP, SALT_BRIDGE, AROMATIC_INTERACTION), or null. */
	public NameID getType(PartRef l) {
		return ((NameProperty) getProperty("Type")).getNameID(l);
	}

	/**
	 * The label connected to exactly these two atoms, or a new one: connected to both, typed BUMP
	 * for LabelType.BUMP, with `measured` set to the current distance and one visible label view
	 * per window.
	 */
	public PartRef getOrMakeLabel(PartRef[] atoms, LabelType t) {
		synchronized (m_sample) {
			Connectors connectors = m_sample.getConnectorsTable();
			HashSet<PartRef> ends = new HashSet<PartRef>(Arrays.asList(atoms[0], atoms[1]));
			for (int i = 0; i < size(); i++) {
				PartRef label = getPartRef(i);
				if (new HashSet<PartRef>(Arrays.asList(coordinateParts(label))).equals(ends)) {
					return label;
				}
			}
			PartRef label = addNewPart();
			connectors.connect(label, atoms[0], 0);
			connectors.connect(label, atoms[1], 0);
			if (t == LabelType.BUMP) {
				((NameProperty) getProperty("Type")).set(label, DataDictionary.BUMP);
			}
			getMeasuredProperty().set(label, measureValue(label));
			GeomLabelView views = m_sample.getGeomLabelViewTable();
			WindowView windows = m_sample.getWindowViewTable();
			for (int i = 0; i < windows.size(); i++) {
				PartRef view = views.addNewPart();
				connectors.connect(view, label, 0);
				connectors.connect(view, windows.getPartRef(i), 0);
			}
			return label;
		}
	}
}
