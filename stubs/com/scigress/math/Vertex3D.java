// Stand-in for the host application's 3D vertex (see README, "Stand-ins").
package com.scigress.math;

public class Vertex3D {
	public double x, y, z;

	public Vertex3D(double[] xyz) {
		x = xyz[0];
		y = xyz[1];
		z = xyz[2];
	}

	/** A new vertex a − b. */
	public static Vertex3D subtract(Vertex3D a, Vertex3D b) {
		return new Vertex3D(new double[] { a.x - b.x, a.y - b.y, a.z - b.z });
	}

	/** The squared length. */
	public double getAbsolute2() {
		return x * x + y * y + z * z;
	}
}
