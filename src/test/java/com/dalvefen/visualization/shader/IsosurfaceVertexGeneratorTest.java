/*
 * Renders sphere-shaped isosurfaces and checks which colour bands appear in the top and bottom
 * halves of the image. sphere splits an octahedron recursively, puts each new corner on the unit
 * sphere, and scales it by 3; each corner's value is its unit-sphere height, from -1 at the bottom
 * to 1 at the top. surfaceWindow frames the ±3 cube with two hidden atoms, adds the surface with
 * the thresholds and colours, and links a view to it and the window, with optional integer view
 * columns. hues sorts the saturated pixels of a render into five hue bins per half. The tests
 * compare view modes against the solid render, draw lone triangles, and check the GL culling state
 * from inside a frame.
 */
package com.dalvefen.visualization.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.ChemicalSampleOffScreenDisplay;
import com.dalvefen.visualization.GLDisplay;
import com.dalvefen.visualization.Renderer;
import com.dalvefen.visualization.TestSamples;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.scigress.chemicalsample.AtomAttributes;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Coord3D;
import com.scigress.chemicalsample.GraphicsFiles;
import com.scigress.chemicalsample.GraphicsFiles.GraphicsFileHeader;
import com.scigress.chemicalsample.GraphicsFiles.Triangle;
import com.scigress.chemicalsample.GraphicsFiles.TriangleList;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.SurfaceView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class IsosurfaceVertexGeneratorTest {
	/**
	 * The image is S by S pixels; hues scans all of it and splits it at S / 2.
	 */
	private static final int S = 160;
	private static final double[] THRESHOLDS = { -0.5, 0, 0.5, 1 };
	/** Bands bottom to top: blue, green, yellow, red. */
	private static final float[][] COLORS = { { 0, 0, 1 }, { 0, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 } };

	private static double[] onSphere(double[] a, double[] b) {
		// The normalised sum of two unit vectors is their arc midpoint on the unit sphere. a and b
		// must not be opposite, or the length is zero; corners that share an edge never are.
		double[] m = { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
		double l = Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
		return new double[] { m[0] / l, m[1] / l, m[2] / l };
	}

	private static void split(ArrayList<Triangle> out, double[] a, double[] b, double[] c, int depth) {
		// Each level turns a triangle into four, so the eight octahedron faces become 8 * 4^depth
		// triangles: 8, 32 and 128 for depths 0, 1 and 2.
		if (depth > 0) {
			double[] ab = onSphere(a, b), bc = onSphere(b, c), ca = onSphere(c, a);
			split(out, a, ab, ca, depth - 1);
			split(out, ab, b, bc, depth - 1);
			split(out, ca, bc, c, depth - 1);
			// The centre triangle ab, bc, ca has the same winding as its parent, like the three
			// corner triangles, so every triangle stays counter-clockwise from outside.
			split(out, ab, bc, ca, depth - 1);
			return;
		}
		double[][] p = { a, b, c };
		Coord3D[] corner = new Coord3D[3], gradient = new Coord3D[3];
		float[] value = new float[3];
		for (int j = 0; j < 3; j++) {
			// Corners sit 3 Å from the origin, and the gradient is the unit outward direction at
			// that corner.
			corner[j] = new Coord3D(3 * p[j][0], 3 * p[j][1], 3 * p[j][2]);
			gradient[j] = new Coord3D(p[j][0], p[j][1], p[j][2]);
			value[j] = (float) p[j][1];
		}
		out.add(new Triangle(corner, gradient, value, 0));
	}

	/** A sphere of radius 3 Å: an octahedron split depth times, CCW from outside, valued by height (y/3). */
	private static TriangleList sphere(int depth) {
		double[][] v = { { 1, 0, 0 }, { 0, 1, 0 }, { -1, 0, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		ArrayList<Triangle> triangles = new ArrayList<Triangle>();
		for (int k = 0; k < 4; k++) {
			// Each quarter gives one face to the +z pole and one to the -z pole; the equator
			// corners are swapped for -z so that both faces wind counter-clockwise from outside.
			// For k = 0, (v1 - v0) × (v4 - v0) = (1, 1, 1) points outward.
			split(triangles, v[k], v[(k + 1) % 4], v[4], depth);
			split(triangles, v[(k + 1) % 4], v[k], v[5], depth);
		}
		return new TriangleList(new GraphicsFileHeader(new float[] { 0.05f }), triangles);
	}

	/** Adds the surface with its view in a new window fitted to ±3 Å; columns are view column, value pairs. */
	private static PartRef surfaceWindow(ChemicalSample cs, TriangleList surface, Object... columns) {
		// Atoms at opposite corners of the ±3 cube make fittedWindow frame the whole sphere; they
		// are then hidden in this window.
		TestSamples.atom(cs, 1, -3, -3, -3);
		TestSamples.atom(cs, 1, 3, 3, 3);
		PartRef win = TestSamples.fittedWindow(cs, S, S);
		AtomAttributes hide = cs.getAtomAttributes(win);
		hide.setIsVisible(false);
		hide.setInChemicalSample(cs, win, false);
		GraphicsFiles files = (GraphicsFiles) cs.getOrMakeSamplePart(DataDictionary.GRAPHICSFILEID);
		PartRef s = files.addSurface(surface, THRESHOLDS, COLORS, null);
		SurfaceView views = cs.getSurfaceViewTable();
		PartRef view = views.addNewPart();
		cs.getConnectorsTable().connect(view, s, 0);
		cs.getConnectorsTable().connect(view, win, 0);
		// columns must alternate a String column name and an Integer value, so its length must be
		// even.
		for (int i = 0; i < columns.length; i += 2)
			((IntProperty) views.getProperty((String) columns[i])).set(view, new int[] { (Integer) columns[i + 1] });
		return win;
	}

	private static BufferedImage render(TriangleList surface, String name, Object... columns) {
		ChemicalSample cs = TestSamples.sample();
		BufferedImage img = TestSamples.render(cs, surfaceWindow(cs, surface, columns), S, S);
		TestSamples.save(img, "isosurface-" + name);
		return img;
	}

	/** Counts of the pixels of hue blue, green, yellow, red, cyan in the upper and lower halves: [half][hue]. */
	private static int[][] hues(BufferedImage img) {
		// n[0] holds the upper half and n[1] the lower; the hue index runs blue, green, yellow,
		// red, cyan.
		int[][] n = new int[2][5];
		for (int y = 0; y < S; y++)
			for (int x = 0; x < S; x++) {
				int rgb = img.getRGB(x, y), r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				int hi = Math.max(r, Math.max(g, b)), lo = Math.min(r, Math.min(g, b));
				// A pixel is skipped when its brightest channel is below 30 or its spread is under
				// half of that channel. (200, 180, 170) has spread 30, below 100, so it is
				// skipped.
				if (hi < 30 || hi - lo < hi / 2)
					continue; // background, white overlay or grey
				// The tests run in order, and the first that matches wins. Yellow needs red and
				// green within a factor of two of each other and both above twice blue: (255, 200,
				// 20) gives hue 2. A pixel that matches none gets -1 and is not counted.
				int hue = b > 2 * r && b > 2 * g ? 0 : g > 2 * r && g > 2 * b ? 1 : r > g / 2 && g > r / 2 && r > 2 * b ? 2
						: r > 2 * g && r > 2 * b ? 3 : g > 2 * r && b > 2 * r ? 4 : -1;
				if (hue >= 0)
					n[y < S / 2 ? 0 : 1][hue]++;
			}
		return n;
	}

	@Test
	public void closedSurfaceRendersSolidMeshAndDotsInItsBands() {
		// The empty mode comes first, so solid holds the plain render's count before any other
		// mode is compared with it.
		int solid = 0;
		for (Object[] mode : new Object[][] { {}, { "ShowBack", 0 }, { "ShowFront", 0 }, { "Transparency", 1 },
				{ "ColorMapping", 1 }, { "SurfaceStyle", 2 }, { "SurfaceStyle", 3 } }) {
			// Names such as "ShowBack-0" label the saved image of each mode.
			String name = mode.length == 0 ? "solid" : mode[0] + "-" + mode[1];
			int[][] n = hues(render(sphere(2), name, mode));
			int total = 0;
			for (int[] half : n)
				for (int c : half)
					total += c;
			// Values near +1 are at the sphere's top and near -1 at its bottom. The check holds
			// only if model +y appears in the upper half of the image.
			assertTrue(n[0][3] > 0 && n[0][0] == 0, name + ": red on top, no blue");
			assertTrue(n[1][0] > 0 && n[1][3] == 0, name + ": blue below, no red");
			if (mode.length == 0)
				solid = total;
			else if (mode[0].equals("SurfaceStyle"))
				assertTrue(total > 10 && total < solid / 2, name + " draws lines or dots, not faces: " + total + " of " + solid);
			else
				assertTrue(total > solid * 9 / 10, name + " draws the faces: " + total + " of " + solid);
			// banded colours have no cyan; the continuous ramp passes through it
			assertEquals(mode.length > 0 && mode[0].equals("ColorMapping"), n[0][4] + n[1][4] > 50, name + " cyan");
		}
	}

	@Test
	public void everyTriangleIsDrawnWholeInEveryStyle() {
		// An octahedron: each face spans two or three colour bands, so it is cut into up to five triangles.
		int[][] n = hues(render(sphere(0), "octahedron"));
		for (int band = 0; band < 4; band++)
			assertTrue(n[0][band] + n[1][band] > 20, "band " + band + " drawn");
		// A surface of one triangle (the list's first) is drawn as lines and as a dot.
		ArrayList<Triangle> one = new ArrayList<Triangle>();
		// A flat triangle in z = 0 faces +z, with value 1 at every corner; its wide lower edge
		// lies in the lower half of the image, where the line check looks.
		one.add(new Triangle(new Coord3D[] { new Coord3D(-2, -2, 0), new Coord3D(2, -2, 0), new Coord3D(0, 2, 0) },
				new Coord3D[] { new Coord3D(0, 0, 1), new Coord3D(0, 0, 1), new Coord3D(0, 0, 1) }, new float[] { 1, 1, 1 }, 0));
		TriangleList triangle = new TriangleList(new GraphicsFileHeader(new float[] { 1 }), one);
		assertTrue(hues(render(triangle, "triangle-lines", "SurfaceStyle", 2))[1][3] > 20, "lines drawn");
		int[][] dot = hues(render(triangle, "triangle-dot", "SurfaceStyle", 3));
		// A single dot may land in either half, so both halves are added.
		assertTrue(dot[0][3] + dot[1][3] > 0, "dot drawn");
	}

	@Test
	public void oneSidedSurfaceLeavesCullingAsItFoundIt() {
		// Each pass sets one of the two columns to 0, which draws the surface one-sided.
		for (String hidden : new String[] { "ShowBack", "ShowFront" }) {
			ChemicalSample cs = TestSamples.sample();
			PartRef win = surfaceWindow(cs, sphere(1), hidden, 0);
			ArrayList<String> states = new ArrayList<String>();
			// The display is made, repainted and destroyed on the event thread; states is filled
			// from the renderer during repaint.
			TestSamples.onEventThread(() -> {
				ChemicalSampleOffScreenDisplay display = new ChemicalSampleOffScreenDisplay(cs, GLDisplay.getGLCapabilities(), S, S, win);
				// added first, so it sees each frame's state before the sample is drawn
				display.addRenderer(new Renderer() {
					public void render(GLAutoDrawable d, Eye eye) {
						int[] front = new int[1];
						d.getGL().glGetIntegerv(GL.GL_FRONT_FACE, front, 0);
						states.add(d.getGL().glIsEnabled(GL.GL_CULL_FACE) + " " + (front[0] == GL.GL_CCW ? "CCW" : "CW"));
					}
					public void initialize(GLAutoDrawable d) {}
					public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {}
					public void dispose(GLAutoDrawable d) {}
				});
				display.repaint();
				// The second frame starts after the first one-sided surface was drawn, so its
				// entry shows the state that surface left behind.
				display.repaint();
				display.destroy();
			});
			// Exactly two entries mean the probe ran once per repaint, and both must show culling
			// on with counter-clockwise front faces.
			assertEquals(java.util.List.of("true CCW", "true CCW"), states, hidden + " off");
		}
	}
}
