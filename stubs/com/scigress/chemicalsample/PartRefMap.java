// Stand-in for the host application's row-to-row map (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.LinkedHashMap;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** A row-to-row map in insertion order, for example atom to atom view. */
public class PartRefMap extends LinkedHashMap<PartRef, PartRef> {
	private static final long serialVersionUID = 1L;
}
