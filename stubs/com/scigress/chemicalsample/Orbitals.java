// Stand-in for the host application's orbital table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** Lone pairs and single electrons, each connected as [atom, orbital]. */
public class Orbitals extends SamplePart {
	public Orbitals(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new IntProperty(this, "charge", 0));
		standard(new XYZProperty(this, "xyz"));
	}

	/** -1 for one electron, -2 for a pair. */
	public int getCharge(PartRef o) {
		return ((IntProperty) getProperty("charge")).getAsInt(IDtoIndex(o));
	}

	/** The fresh centre in Å, or null. */
	public double[] getOrbitalCoords(PartRef o) {
		return ((XYZProperty) getProperty("xyz")).getXYZ(IDtoIndex(o));
	}
}
