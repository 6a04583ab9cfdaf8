// Stand-in for the host application's coordinate column (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** A column of xyz rows in Å. */
public class XYZProperty extends SampleProperty {
	public XYZProperty(SamplePart table, String name) {
		super(table, name, null);
	}

	/** A fresh xyz, or null when invalid. */
	public double[] getXYZ(int idx) {
		return (double[]) copy(value(idx));
	}

	public Coord3D getCoord3D(int idx) {
		double[] xyz = getXYZ(idx);
		return xyz == null ? null : new Coord3D(xyz[0], xyz[1], xyz[2]);
	}

	public void set(PartRef ref, double[] xyz) {
		setValue(ref, new double[] { xyz[0], xyz[1], xyz[2] });
	}
}
