// Stand-in for the host application's integer column (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** A column of int[] rows. */
public class IntProperty extends SampleProperty {
	public IntProperty(SamplePart table, String name, int... defaultValue) {
		super(table, name, defaultValue.length == 0 ? null : defaultValue);
	}

	/** Element 0, or 0 when the row is invalid. */
	public int getAsInt(int idx) {
		int[] v = (int[]) value(idx);
		return v == null || v.length == 0 ? 0 : v[0];
	}

	/** A fresh copy of the row, or null when invalid. */
	public int[] getAsInts(int idx) {
		return (int[]) copy(value(idx));
	}

	public void set(PartRef ref, int[] values) {
		setValue(ref, values.clone());
	}
}
