// Stand-in for the host application's periodic simulation box (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** Three lattice vectors a, b, c in Å and the inverse of their matrix; linear, origin at 0. */
public class MDBox {
	private final double[] m_a;
	private final double[] m_b;
	private final double[] m_c;
	/** Rows of the inverse of the matrix whose columns are a, b and c. */
	private final double[][] m_inverse = new double[3][];

	public MDBox(Crystal c) {
		m_a = c.getVectorA();
		m_b = c.getVectorB();
		m_c = c.getVectorC();
		double[] bc = new double[3], ca = new double[3], ab = new double[3];
		Cmu.vCross(m_b, m_c, bc);
		Cmu.vCross(m_c, m_a, ca);
		Cmu.vCross(m_a, m_b, ab);
		double det = m_a[0] * bc[0] + m_a[1] * bc[1] + m_a[2] * bc[2];
		m_inverse[0] = bc;
		m_inverse[1] = ca;
		m_inverse[2] = ab;
		for (double[] row : m_inverse)
			for (int i = 0; i < 3; i++)
				row[i] /= det;
	}

	/** In place: f becomes f0·a + f1·b + f2·c. */
	public void toCartesian(double[] f) {
		double f0 = f[0], f1 = f[1], f2 = f[2];
		for (int i = 0; i < 3; i++)
			f[i] = f0 * m_a[i] + f1 * m_b[i] + f2 * m_c[i];
	}

	/** In place: the inverse of toCartesian. */
	public void toLattice(double[] x) {
		double x0 = x[0], x1 = x[1], x2 = x[2];
		for (int i = 0; i < 3; i++)
			x[i] = m_inverse[i][0] * x0 + m_inverse[i][1] * x1 + m_inverse[i][2] * x2;
	}

	/** Fresh: the corner of cell (i, j, k), Cartesian or in lattice units. */
	public double[] getOrigin(int i, int j, int k, boolean cartesian) {
		double[] origin = { i, j, k };
		if (cartesian)
			toCartesian(origin);
		return origin;
	}

	/** |a| */
	public double getA() {
		return Cmu.vMag(m_a);
	}

	/** |b| */
	public double getB() {
		return Cmu.vMag(m_b);
	}

	/** |c| */
	public double getC() {
		return Cmu.vMag(m_c);
	}
}
