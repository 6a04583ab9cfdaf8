// Stand-in for the host application's floating-point column (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** A column of double[] rows of any length, with the digits shown after the decimal point. */
public class DoubleProperty extends SampleProperty {
	private final int m_digits;

	public DoubleProperty(SamplePart table, String name, int digits, double... defaultValue) {
		super(table, name, defaultValue.length == 0 ? null : defaultValue);
		m_digits = digits;
	}

	/** Element 0, or null when the row is invalid or empty. */
	public Double getAsDouble(int idx) {
		double[] v = (double[]) value(idx);
		return v == null || v.length == 0 ? null : v[0];
	}

	/** A fresh copy of the row, or null when invalid. */
	public double[] getAsDoubles(int idx) {
		return (double[]) copy(value(idx));
	}

	/** The length of the longest stored row, 0 when none. */
	public int getVectorLength() {
		int length = 0;
		for (int i = 0; i < m_values.size(); i++) {
			if (isValid(i)) {
				length = Math.max(length, ((double[]) m_values.get(i)).length);
			}
		}
		return length;
	}

	public int getDigitsAfterDecimal() {
		return m_digits;
	}

	/** The row wrapped with a copy of its data, or null. */
	public DataWithUnits get(PartRef ref) {
		double[] v = getAsDoubles(m_table.IDtoIndex(ref));
		return v == null ? null : new DataWithUnits(v);
	}

	public void set(PartRef ref, double... values) {
		setValue(ref, values.clone());
	}
}
