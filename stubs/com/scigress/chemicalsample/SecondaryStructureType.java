// Stand-in for the host application's secondary-structure names (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;

/** Secondary-structure NameIDs, compared with ==; a residue without one is coil. */
public class SecondaryStructureType {
	public static final NameID SS_HELIX_LALPHA = name("ss_helix_lalpha");
	public static final NameID SS_HELIX_RALPHA = name("ss_helix_ralpha");
	public static final NameID SS_HELIX_RPI = name("ss_helix_rpi");
	public static final NameID SS_HELIX_R310 = name("ss_helix_r310");
	public static final NameID SS_SHEET = name("ss_sheet");
	public static final NameID SS_SHEET_PAR = name("ss_sheet_par");
	public static final NameID SS_SHEET_ANTI = name("ss_sheet_anti");
	public static final NameID SS_TURN = name("ss_turn");
	public static final NameID SS_OTHER = name("ss_other");

	private static NameID name(String name) {
		return DataDictionary.getInstance().getOrMakeNameID(name);
	}
}
