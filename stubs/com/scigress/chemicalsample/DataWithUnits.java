// Stand-in for the host application's value-with-units record (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.Arrays;

/** One row of a DoubleProperty; units are not modelled. */
public class DataWithUnits {
	private final double[] m_data;

	DataWithUnits(double[] data) {
		m_data = data;
	}

	public int getVectorLength() {
		return m_data.length;
	}

	/** A fresh slice of count values from start. */
	public double[] getAsdouble(int start, int count) {
		return Arrays.copyOfRange(m_data, start, start + count);
	}
}
