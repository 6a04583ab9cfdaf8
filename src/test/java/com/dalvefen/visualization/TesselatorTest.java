/*
 * Checks Tesselator's geometry and drawing. The vertex and normal arrays from TesselateCylinder
 * and TesselateSphere are tested point by point against the surface equations. The Draw methods
 * are rendered in a GL2 context, sampled at known pixels and their count arrays checked, and GL
 * feedback mode reads the cylinder's cap polygons back in window coordinates.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

public class TesselatorTest {
	@Test
	public void tessellatesAndDrawsCylinderAndSphere() {
		// a cone frustum: radius 1 at z 0 to 0.5 at z 2, 8 slices, 2 stacks → 2 × 9 low/high pairs
		float[][] cylinder = Tesselator.TesselateCylinder(1, 0.5, 2, 8, 2);
		// Three floats per vertex: 2 stacks × 9 pairs × 2 vertices × 3 = 108.
		assertEquals(2 * 9 * 2 * 3, cylinder[0].length);
		assertEquals(cylinder[0].length, cylinder[1].length);
		for (int i = 0; i < cylinder[0].length; i += 3) {
			float x = cylinder[0][i], y = cylinder[0][i + 1], z = cylinder[0][i + 2];
			// The radius falls linearly from 1 at z 0 to 0.5 at z 2, so r = 1 − 0.25z; at z 1 it
			// is 0.75.
			assertEquals(1 - 0.25 * z, Math.hypot(x, y), 1e-5);
			assertEquals(1, length(cylinder[1], i), 1e-5);
			// the side normal is outward and tilted up the taper
			assertTrue(cylinder[1][i] * x + cylinder[1][i + 1] * y > 0 && cylinder[1][i + 2] > 0);
		}
		float[][] sphere = Tesselator.TesselateSphere(1.5, 8, 4);
		// 4 stacks × 9 pairs × 2 vertices × 3 floats = 216.
		assertEquals(4 * 9 * 2 * 3, sphere[0].length);
		for (int i = 0; i < sphere[0].length; i += 3) {
			assertEquals(1.5, length(sphere[0], i), 1e-5);
			// the normal is the unit position
			assertEquals(1, length(sphere[1], i), 1e-5);
			// Normal z is position z over the radius 1.5, so a vertex at z 1.5 has normal z 1.
			assertEquals(sphere[0][i + 2] / 1.5, sphere[1][i + 2], 1e-5);
		}

		int[] cylinderCount = new int[1], sphereCount = new int[1];
		// Each Draw call writes its count into element 0 of the one-element array passed to it.
		BufferedImage img = TestSamples.drawGL2(200, 200, gl -> {
			gl.glTranslated(-1, 0, 0);
			// Turning −90° about x maps the cylinder's z axis to +y, so it stands on y 0..1 around
			// x −1.
			gl.glRotated(-90, 1, 0, 0);
			Tesselator.DrawCylinder(gl, 0.5, 0.5, 1, 12, 1, cylinderCount);
			// Loading the identity drops the cylinder's translate and rotate before the sphere is
			// placed at x 1.
			gl.glLoadIdentity();
			gl.glTranslated(1, 0, 0);
			Tesselator.DrawSphere(gl, 0.5, 12, 6, sphereCount);
		});
		TestSamples.save(img, "tesselator");
		// The cylinder's one stack gives 12 + 1 = 13; the sphere gives 6 stacks × 13 = 78.
		assertEquals(13, cylinderCount[0]);
		assertEquals(6 * 13, sphereCount[0]);
		// cylinder standing on y 0..1 around x -1 (pixels 25..75, 50..100 from the top), sphere at x 1
		assertFalse(TestSamples.close(img.getRGB(50, 75), 0), "cylinder");
		// y 110 lies below the cylinder's base at pixel row 100.
		assertTrue(TestSamples.close(img.getRGB(50, 110), 0), "below the cylinder");
		assertFalse(TestSamples.close(img.getRGB(150, 100), 0), "sphere");
		assertFalse(TestSamples.close(img.getRGB(150, 80), 0), "sphere");
		// At 50 pixels per unit the sphere of radius 0.5 spans rows 75..125, so row 80 is inside
		// it and row 70 is not.
		assertTrue(TestSamples.close(img.getRGB(150, 70), 0), "beside the sphere");
		assertTrue(TestSamples.close(img.getRGB(100, 100), 0), "between them");
	}

	@Test
	public void drawsASphereOfManySlicesQuickly() {
		// slices and stacks as one passes them for a smooth sphere; once taken for the subdivision depth
		int[] count = new int[1];
		// assertTimeoutPreemptively runs the drawing on another thread and aborts it after 20 s. A
		// draw that runs too long fails the test rather than holding up the run.
		BufferedImage img = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> TestSamples.drawGL2(100, 100, gl -> Tesselator.DrawSphere(gl, 1, 32, 16, count)));
		// 16 stacks × (32 + 1) = 528.
		assertEquals(16 * 33, count[0]);
		assertFalse(TestSamples.close(img.getRGB(50, 50), 0));
		assertTrue(TestSamples.close(img.getRGB(10, 10), 0));
	}

	@Test
	public void cylinderCapsAreFlatDisksLitByTheirOwnNormal() {
		// a frustum of 2 stacks seen from its top, then turned to show its bottom: the lit cap
		// polygons, fed back in window space, must lie in one plane with one colour
		for (int turn : new int[] { 0, 180 }) {
			FloatBuffer feedback = Buffers.newDirectFloatBuffer(100000);
			int[] size = new int[1];
			TestSamples.drawGL2(200, 200, gl -> {
				// The feedback buffer must be set before entering feedback mode. Switching back to
				// render mode returns the number of floats written.
				gl.glFeedbackBuffer(feedback.capacity(), GL2.GL_3D_COLOR, feedback);
				gl.glRenderMode(GL2.GL_FEEDBACK);
				gl.glRotated(turn, 1, 0, 0);
				Tesselator.DrawCylinder(gl, 1, 0.5, 1, 8, 2, null);
				size[0] = gl.glRenderMode(GL2.GL_RENDER);
			});
			int capPolygons = 0;
			// In GL_3D_COLOR each polygon record is a token, a vertex count n, then n vertices of
			// 7 floats (x, y, z, RGBA), so the next record starts 2 + 7n floats later.
			for (int k = 0; k < size[0]; k += 2 + 7 * (int) feedback.get(k + 1)) {
				assertEquals(GL2.GL_POLYGON_TOKEN, (int) feedback.get(k));
				int n = (int) feedback.get(k + 1), centre = -1;
				for (int v = 0; v < n; v++) {
					// A polygon counts as a cap polygon when one of its vertices is within half a
					// pixel of the window centre 100,100.
					if (Math.hypot(feedback.get(k + 2 + 7 * v) - 100, feedback.get(k + 3 + 7 * v) - 100) < 0.5) {
						centre = k + 2 + 7 * v;
					}
				}
				if (centre < 0) {
					continue;
				}
				capPolygons++;
				for (int v = 0; v < n; v++) {
					// Offsets 2..6 are z and the RGBA colour. Every vertex must match the centre
					// vertex in depth and colour, so the cap is flat and lit by one normal.
					for (int c = 2; c < 7; c++) {
						assertEquals(feedback.get(centre + c), feedback.get(k + 2 + 7 * v + c), 1e-3, "turn " + turn + ", vertex " + v + ", value " + c);
					}
				}
			}
			// Both views must show 8 cap polygons, the number of slices.
			assertEquals(8, capPolygons, "turn " + turn);
		}
	}

	private static double length(float[] a, int i) {
		// The length of the 3-float vector that starts at index i.
		return Math.sqrt(a[i] * a[i] + a[i + 1] * a[i + 1] + a[i + 2] * a[i + 2]);
	}
}
