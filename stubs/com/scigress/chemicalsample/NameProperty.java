// Stand-in for the host application's name column (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

/** A column of interned names. */
public class NameProperty extends SampleProperty {
	public NameProperty(SamplePart table, String name, NameID defaultValue) {
		super(table, name, defaultValue);
	}

	public NameID getNameID(PartRef ref) {
		return (NameID) value(m_table.IDtoIndex(ref));
	}

	public NameID getNameID(int idx) {
		return (NameID) value(idx);
	}

	public void set(PartRef ref, NameID value) {
		setValue(ref, value);
	}
}
