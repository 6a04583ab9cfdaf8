// Stand-in for the host application's list of row references (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** A plain list of row references. */
public class PartRefList extends ArrayList<PartRef> {
	private static final long serialVersionUID = 1L;
}
