// Stand-in for the host application's crystal lattice record (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** The three lattice vectors of a crystal in Å. */
public class Crystal {
	private final double[] m_a;
	private final double[] m_b;
	private final double[] m_c;

	public Crystal(double[] a, double[] b, double[] c) {
		m_a = a.clone();
		m_b = b.clone();
		m_c = c.clone();
	}

	double[] getVectorA() {
		return m_a.clone();
	}

	double[] getVectorB() {
		return m_b.clone();
	}

	double[] getVectorC() {
		return m_c.clone();
	}
}
