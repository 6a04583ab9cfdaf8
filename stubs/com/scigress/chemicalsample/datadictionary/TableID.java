// Stand-in for the host application's table identifier (see README, "Stand-ins").
package com.scigress.chemicalsample.datadictionary;

import com.scigress.chemicalsample.SamplePart;

/** One instance per table, made as a DataDictionary constant and compared with ==. */
public final class TableID {
	private final String m_name;
	private final Class<? extends SamplePart> m_tableClass;

	TableID(String name, Class<? extends SamplePart> tableClass) {
		m_name = name;
		m_tableClass = tableClass;
	}

	public String getName() {
		return m_name;
	}

	/** The class that ChemicalSample.getOrMakeSamplePart creates for this table. */
	public Class<? extends SamplePart> getTableClass() {
		return m_tableClass;
	}

	@Override
	public String toString() {
		return m_name;
	}
}
