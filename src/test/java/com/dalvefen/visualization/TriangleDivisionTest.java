/*
 * Checks that a TriangleDivision built with (1, 2) produces 32 triangles, that every vertex lies
 * at radius 2, and that every triangle has the same winding.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.scigress.chemicalsample.subsearch.helpers.Vector3D;

public class TriangleDivisionTest {
	@Test
	public void splitsTheOctahedronOntoTheSphere() {
		TriangleDivision division = new TriangleDivision(1, 2);
		assertEquals(32, division.triangles.size());
		for (TriangleDivision.Triangle t : division.triangles) {
			for (Vector3D.D v : new Vector3D.D[] { t.v1, t.v2, t.v3 })
				assertEquals(2, Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z), 1e-12);
			// every triangle is wound the same way: its normal points toward the centre
			double ax = t.v2.x - t.v1.x, ay = t.v2.y - t.v1.y, az = t.v2.z - t.v1.z;
			double bx = t.v3.x - t.v1.x, by = t.v3.y - t.v1.y, bz = t.v3.z - t.v1.z;
			double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
			// The dot product with the sum of the vertices, which is three times the centroid, is
			// negative only when the edge cross product points inward.
			assertTrue(nx * (t.v1.x + t.v2.x + t.v3.x) + ny * (t.v1.y + t.v2.y + t.v3.y) + nz * (t.v1.z + t.v2.z + t.v3.z) < 0);
		}
	}
}
