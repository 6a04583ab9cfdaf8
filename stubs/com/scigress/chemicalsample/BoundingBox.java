// Stand-in for the host application's axis-aligned bounding box (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** An axis-aligned box in Å; every getter returns a fresh array. */
public class BoundingBox {
	private final double[] m_min;
	private final double[] m_max;

	public BoundingBox(double[] min, double[] max) {
		m_min = min.clone();
		m_max = max.clone();
	}

	public double[] getMin() {
		return m_min.clone();
	}

	public double[] getMax() {
		return m_max.clone();
	}

	public double[] getCenter() {
		return new double[] { (m_min[0] + m_max[0]) / 2, (m_min[1] + m_max[1]) / 2, (m_min[2] + m_max[2]) / 2 };
	}

	/** The length of the diagonal. */
	public double getSize() {
		double dx = m_max[0] - m_min[0];
		double dy = m_max[1] - m_min[1];
		double dz = m_max[2] - m_min[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
