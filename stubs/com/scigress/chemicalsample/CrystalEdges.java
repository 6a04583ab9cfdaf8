// Stand-in for the host application's list of crystal cell edges (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** Cell edges, each as start xyz and end xyz in Å. */
public class CrystalEdges {
	public Line[] lines;

	public CrystalEdges(int n) {
		lines = new Line[n];
		for (int i = 0; i < n; i++)
			lines[i] = new Line();
	}

	public static class Line {
		public double[] points = new double[6];

		/** A fresh copy of end 0 (start) or end 1 (end). */
		public double[] getPointAt(int end) {
			double[] point = new double[3];
			System.arraycopy(points, 3 * end, point, 0, 3);
			return point;
		}
	}
}
