// Stand-in for the host application's 3D vector helpers (see README, "Stand-ins").
package com.scigress.chemicalsample.subsearch.helpers;

/** A holder of the vector class D. */
public class Vector3D {
	/** A mutable 3-vector of doubles. */
	public static class D {
		public double x, y, z;

		/** Copies xyz. */
		public D(double[] xyz) {
			x = xyz[0];
			y = xyz[1];
			z = xyz[2];
		}

		/** Scales this in place and returns this. */
		public D mult(double f) {
			x *= f;
			y *= f;
			z *= f;
			return this;
		}

		/** A new D at (w1·this + w2·o)/(w1 + w2); this is unchanged. */
		public D weightAverage(D o, double w1, double w2) {
			double w = w1 + w2;
			return new D(new double[] { (w1 * x + w2 * o.x) / w, (w1 * y + w2 * o.y) / w, (w1 * z + w2 * o.z) / w });
		}

		/** Rescales this to the given length and returns this. */
		public D normalize(double length) {
			return mult(length / Math.sqrt(x * x + y * y + z * z));
		}

		@Override
		public String toString() {
			return "(" + x + ", " + y + ", " + z + ")";
		}
	}
}
