// Stand-in for the host application's group type names (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;

/** Group types that the library tests for; any other NameID marks a residue. Compared with ==. */
public class GroupType {
	/** A nucleic-acid residue, which has no CA trace. */
	public static final NameID NA = DataDictionary.getInstance().getOrMakeNameID("na");
	/** A numbered atom path. */
	public static final NameID ORDERED_SELECTION = DataDictionary.getInstance().getOrMakeNameID("ordered_selection");
}
