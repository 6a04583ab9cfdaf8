// Stand-in for the host application's bond type names (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;

/** Bond type NameIDs, compared with ==. Inside this class, Double is the constant, not java.lang.Double. */
public class BondType {
	public static final NameID Single = name("single");
	public static final NameID Double = name("double");
	public static final NameID Triple = name("triple");
	public static final NameID Coord = name("coord");
	public static final NameID Weak = name("weak");
	public static final NameID Ionic = name("ionic");

	private static NameID name(String name) {
		return DataDictionary.getInstance().getOrMakeNameID(name);
	}
}
