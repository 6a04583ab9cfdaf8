// Stand-in for the host application's 4x4 point transform (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** A 4x4 double transform acting on column vectors. */
public class Xform {
	private double[][] m_matrix = new double[4][4];

	/** The identity. */
	public Xform() {
		Identity();
	}

	public void Identity() {
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				m_matrix[i][j] = (i == j) ? 1 : 0;
	}

	/**
	 * Rotates by angleRad about the line through pointOnAxis along axis, right-hand rule,
	 * applied after the current transform.
	 */
	public void Rotate(double angleRad, Coord3D axis, Coord3D pointOnAxis) {
		double m = axis.magnitude();
		double x = axis.m_point[0] / m, y = axis.m_point[1] / m, z = axis.m_point[2] / m;
		double c = Math.cos(angleRad), s = Math.sin(angleRad), t = 1 - c;
		double[][] r = {
				{ t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0 },
				{ t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0 },
				{ t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0 },
				{ 0, 0, 0, 1 } };
		double[] p = pointOnAxis.m_point;
		for (int i = 0; i < 3; i++)
			r[i][3] = p[i] - (r[i][0] * p[0] + r[i][1] * p[1] + r[i][2] * p[2]);
		Cmu.matrixPostMult4x4(r, m_matrix);
		m_matrix = r;
	}

	/** out = transform(in); in and out may be the same object. */
	public void RTSPoint(Coord3D in, Coord3D out) {
		double[] p = in.m_point;
		double[] q = new double[3];
		for (int i = 0; i < 3; i++)
			q[i] = m_matrix[i][0] * p[0] + m_matrix[i][1] * p[1] + m_matrix[i][2] * p[2] + m_matrix[i][3];
		out.set(q[0], q[1], q[2]);
	}
}
