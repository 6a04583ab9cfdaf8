// Stand-in for the host application's bond-to-atoms map (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** For every Bonds row, its atom ends in connector order. Immutable once built. */
public class BondMap {
	private static final PartRef[] NONE = new PartRef[0];
	final Map<PartRef, PartRef[]> m_ends;

	BondMap(Map<PartRef, PartRef[]> ends) {
		m_ends = Collections.unmodifiableMap(new LinkedHashMap<PartRef, PartRef[]>(ends));
	}

	/** The atom ends, fresh: 2 normally, 1 for a single-ended bond, none for an unknown bond. */
	public PartRef[] getBondedAtoms(PartRef bond) {
		return m_ends.getOrDefault(bond, NONE).clone();
	}
}
