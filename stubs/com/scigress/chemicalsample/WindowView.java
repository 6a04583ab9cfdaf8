// Stand-in for the host application's window table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.TableID;

/** One row per window: its class name, its screen rectangle {left, top, right, bottom} and the dipole switch. */
public class WindowView extends SamplePart {
	public WindowView(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new StringProperty(this, "ViewClass", ""));
		standard(new IntProperty(this, "WindowRect_TLBR"));
		standard(new IntProperty(this, "ShowDipole", 0));
	}
}
