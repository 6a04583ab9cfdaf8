// Stand-in for the host application's atom neighbour lists (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** Atom to bonded atoms, filled by Connectors.getAtomList and read by buildBondedAtomsArray. */
public class AtomNeighborMap {
	final Map<PartRef, List<PartRef>> m_neighbors = new LinkedHashMap<PartRef, List<PartRef>>();
}
