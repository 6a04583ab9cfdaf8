// Stand-in for the host application's vibrational mode table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * One row per normal mode: `normalMode` holds 3 doubles per atom, in Atoms row order. A row with
 * USELECT is drawn; new rows start without it.
 */
public class VibrationalLevelPart extends SamplePart {
	public VibrationalLevelPart(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new DoubleProperty(this, "normalMode", 3));
	}
}
