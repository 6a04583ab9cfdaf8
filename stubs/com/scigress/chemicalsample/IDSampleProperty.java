// Stand-in for the host application's row-id column (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** The ref column of a table: it answers exactly like the table. */
public class IDSampleProperty extends SampleProperty {
	public IDSampleProperty(SamplePart table) {
		super(table, "ID", null);
	}

	@Override
	public boolean isValid(int idx) {
		return idx >= 0 && idx < m_table.size();
	}

	public PartRef getPartRef(int idx) {
		return m_table.getPartRef(idx);
	}

	public int IDtoIndex(PartRef ref) {
		return m_table.IDtoIndex(ref);
	}
}
