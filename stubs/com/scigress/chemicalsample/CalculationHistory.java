// Stand-in for the host application's calculation history table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.Collection;

import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** One row per calculation, with its dipole in debye. */
public class CalculationHistory extends SamplePart {
	public CalculationHistory(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new DoubleProperty(this, "dipole_vector", 3));
		standard(new DoubleProperty(this, "dipole_moment", 3));
	}

	/** The rows, newest (highest row index) first. */
	public Collection<PartRef> getSortedEntries() {
		ArrayList<PartRef> entries = new ArrayList<PartRef>();
		for (int i = size() - 1; i >= 0; i--) {
			entries.add(getPartRef(i));
		}
		return entries;
	}

	/** Fresh, or null. */
	public double[] getDipoleVector(PartRef e) {
		return ((DoubleProperty) getProperty("dipole_vector")).getAsDoubles(IDtoIndex(e));
	}

	public Double getDipoleMoment(PartRef e) {
		return ((DoubleProperty) getProperty("dipole_moment")).getAsDouble(IDtoIndex(e));
	}
}
