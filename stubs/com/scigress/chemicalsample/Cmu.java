// Stand-in for the host application's vector and matrix maths (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** Static maths on double arrays. */
public class Cmu {
	public static void vAdd(double[] a, double[] b, double[] out) {
		for (int i = 0; i < 3; i++)
			out[i] = a[i] + b[i];
	}

	/** out = a × b; out may be a or b. */
	public static void vCross(double[] a, double[] b, double[] out) {
		double x = a[1] * b[2] - a[2] * b[1];
		double y = a[2] * b[0] - a[0] * b[2];
		double z = a[0] * b[1] - a[1] * b[0];
		out[0] = x;
		out[1] = y;
		out[2] = z;
	}

	/** Normalises v in place. */
	public static void vNormal(double[] v) {
		double m = vMag(v);
		for (int i = 0; i < 3; i++)
			v[i] /= m;
	}

	public static double vMag(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	/** The angle between a and b in radians. */
	public static double vAngle(double[] a, double[] b) {
		double cos = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (vMag(a) * vMag(b));
		return Math.acos(Math.max(-1, Math.min(1, cos)));
	}

	/** A = A·B in place. */
	public static void matrixPostMult4x4(double[][] A, double[][] B) {
		double[] row = new double[4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++)
				row[j] = A[i][0] * B[0][j] + A[i][1] * B[1][j] + A[i][2] * B[2][j] + A[i][3] * B[3][j];
			System.arraycopy(row, 0, A[i], 0, 4);
		}
	}
}
