// Stand-in for the host application's reference to a chemical sample (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** Opaque. */
public class ChemicalSampleReference {
}
