// Stand-in for the host application's coordinate-bearing table interface (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** A table whose rows have a position. */
public interface HasCoordinates {
	/** Fresh xyz in Å. */
	double[] getCoordinates(PartRef ref);
}
