// Stand-in for the host application's molecule gun of an MD box (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.util.RangeDouble;

/** A rectangle over the box: limits in Å along a and b, at a height in Å along c. */
public class MoleculeGun {
	private final RangeDouble m_x;
	private final RangeDouble m_y;
	private final double m_z;

	public MoleculeGun(RangeDouble x, RangeDouble y, double z) {
		m_x = x;
		m_y = y;
		m_z = z;
	}

	public RangeDouble getX() {
		return m_x;
	}

	public RangeDouble getY() {
		return m_y;
	}

	public double getZ() {
		return m_z;
	}
}
