/*
 * Tests backbone drawing at two levels. The first test builds a ten-residue helical peptide, sets
 * each backbone style in turn, renders it offscreen and projects residue positions along x to
 * pixel bands, where it counts drawn, lit and red pixels. The second test drives BackboneRenderer
 * directly with eight nodes on a straight line. It checks that every emitted vertex lies off that
 * line and that every triangle faces outward. ca and toward place the atoms, and vertex reads the
 * interleaved vertex buffer.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import com.scigress.chemicalsample.AtomAttributes;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.Coord3D;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SecondaryStructureType;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class BackboneRibbonTest {
	/**
	 * The red checks assume that residues 5 to 9 are the coloured half of the RESIDUES chain.
	 */
	private static final int W = 300, H = 200, RESIDUES = 10;

	/** CA of residue i of an α-helix along x: 1.5 Å rise and 100° turn per residue, radius 2.3 Å. */
	private static double[] ca(int i) {
		// For example, i = 1 gives t = 100° and a CA at (1.5, -0.40, 2.27).
		double t = Math.toRadians(100 * i);
		return new double[] { 1.5 * i, 2.3 * Math.cos(t), 2.3 * Math.sin(t) };
	}

	private static double[] toward(double[] a, double[] b, double f) {
		// This is linear interpolation from a to b: f = 0 gives a and f = 1 gives b.
		return new double[] { a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), a[2] + f * (b[2] - a[2]) };
	}

	private static PartRef atom(ChemicalSample cs, int anum, double[] p, String name) {
		PartRef a = TestSamples.atom(cs, anum, p[0], p[1], p[2]);
		((StringProperty) cs.getAtomsTable().getProperty("name")).set(a, name);
		return a;
	}

	/** A helical alanine peptide, one residue group (N, CA, C, O) per residue; returns the CA atoms. */
	private static PartRef[] helix(ChemicalSample cs) {
		Groups groups = cs.getGroups();
		Connectors conn = cs.getConnectorsTable();
		PartRef[] cas = new PartRef[RESIDUES];
		for (int i = 0; i < RESIDUES; i++) {
			PartRef g = groups.addNewPart();
			((NameProperty) groups.getProperty("GroupType")).set(g, DataDictionary.getInstance().getOrMakeNameID("ALA"));
			((StringProperty) groups.getProperty("AACode")).set(g, "A");
			((StringProperty) groups.getProperty("Chain")).set(g, "A");
			((NameProperty) groups.getProperty("SecondaryStructure")).set(g, SecondaryStructureType.SS_HELIX_RALPHA);
			// C lies 35% of the way to the next CA. For i = 9 this uses ca(10), past the chain
			// end, which ca computes like any other index.
			double[] c = toward(ca(i), ca(i + 1), 0.35);
			cas[i] = atom(cs, 6, ca(i), "CA");
			// The residue's N (30% of the way toward the previous CA, which is ca(-1) for i = 0),
			// CA, C and O are created and connected to its group. No bonds are added between them.
			for (PartRef a : new PartRef[] { atom(cs, 7, toward(ca(i), ca(i - 1), 0.3), "N"), cas[i],
					atom(cs, 6, c, "C"), atom(cs, 8, new double[] { c[0] + 1.2, c[1], c[2] }, "O") })
				conn.connect(g, a, 0);
		}
		return cas;
	}

	private static boolean reddish(int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		// For example, 0xC02020 passes (192 > 30 and 192 > 2 × 32), while grey 0x808080 fails.
		return r > 30 && r > 2 * g && r > 2 * b;
	}

	@Test
	public void helicalPeptideShowsARibbonOfEachStyleAlongTheChain() {
		String[] names = { "none", "threadedPods", "threadedSpools", "singleThread", "multipleThreads", "flatRibbon", "solidRibbon" };
		// Styles 1 to 6 index names, which skips "none" at index 0.
		for (int style = 1; style <= 6; style++) {
			// A fresh sample per style keeps one style's settings from carrying into the next.
			ChemicalSample cs = TestSamples.sample();
			PartRef[] cas = helix(cs);
			PartRef win = TestSamples.fittedWindow(cs, W, H);
			// The window's atoms are made invisible, so the pixels checked come from the backbone
			// drawing.
			AtomAttributes hide = cs.getAtomAttributes(win);
			hide.setIsVisible(false);
			hide.setInChemicalSample(cs, win, false);
			// the CA colour colours the nodes: the second half of the chain red
			cs.getAtomViewTable().colorPartRefsBy(win, java.util.Arrays.copyOfRange(cas, 5, RESIDUES), 3, 3, true);
			ViewSettings vs = cs.getViewSettings(win);
			PartRef mv = vs.getOrMakeMoleculeViewPartRef();
			((NameProperty) cs.getMoleculeViewTable().getProperty("BackboneStyle")).set(mv,
					DataDictionary.getInstance().getOrMakeNameID(names[style]));
			// The tables are notified so that the render picks up the new style and colours.
			cs.fireAllTablesDataChanged();

			BufferedImage img = TestSamples.render(cs, win, W, H);
			TestSamples.save(img, "backbone-style" + style);
			// m chains projection, view and model, mapping model coordinates to window pixels with
			// project.
			Matrix4d m = new Matrix4d(vs.getProjectionMatrix()).mul(vs.getViewMatrix()).mul(vs.getModelMatrix());
			int[] viewport = { 0, 0, W, H };
			// This is the pixel width of one 1.5 Å rise along x. Each checked band spans half of
			// it on either side of a residue.
			double residueWidth = m.project(1.5, 0, 0, viewport, new Vector3d()).x - m.project(0, 0, 0, viewport, new Vector3d()).x;
			int brightest = 0;
			// The loop checks residues 2, 5 and 8: one in the uncoloured half, the first red one,
			// and one in the red half.
			for (int i = 2; i < RESIDUES - 1; i += 3) {
				int x = (int) m.project(1.5 * i, 0, 0, viewport, new Vector3d()).x;
				int drawn = 0, red = 0;
				for (int xx = x - (int) (residueWidth / 2); xx <= x + (int) (residueWidth / 2); xx++) {
					for (int y = 0; y < H; y++) {
						int rgb = img.getRGB(xx, y);
						if (!TestSamples.close(rgb, 0)) {
							drawn++;
							// Only the red and green channels count toward brightness.
							brightest = Math.max(brightest, Math.max((rgb >> 8) & 0xff, (rgb >> 16) & 0xff));
						}
						if (reddish(rgb))
							red++;
					}
				}
				assertTrue(drawn > 10, "style " + style + " draws at residue " + i);
				// Residue 5 is the first red CA, so its band can hold both colours, and only its
				// drawn check applies.
				if (i != 5 && style != 2) // style 2 draws a helix as one spool, coloured by its start
					assertEquals(i > 5, red > 0, "style " + style + " is red where its CA atoms are, residue " + i);
			}
			assertTrue(brightest > 80, "style " + style + " shows lit faces: " + brightest);
			// The pixel at (295, 5), near the top-right corner, must stay background.
			assertTrue(TestSamples.close(img.getRGB(W - 5, 5), 0), "style " + style + " leaves the corner empty");
		}
	}

	@Test
	public void tubeStylesWindOutward() {
		// Under a right-hand-rule rotation, every closed style must wind its triangles CCW seen
		// from outside (back faces are culled), with normals on the same side. Style 4 also takes
		// a thread count other than 5, which must fill every ring of each thread's tube.
		for (int[] styleThreads : new int[][] { { 1, 5 }, { 2, 5 }, { 3, 5 }, { 4, 5 }, { 6, 5 }, { 4, 7 } }) {
			int style = styleThreads[0];
			// Vertices are 9 floats each (see vertex), so data holds up to 11,111 vertices.
			FloatBuffer data = FloatBuffer.allocate(100000);
			IntBuffer indices = IntBuffer.allocate(20000);
			BackboneRenderer renderer = new BackboneRenderer(8, style, styleThreads[1], data, indices);
			for (int i = 0; i < 8; i++) {
				renderer.SetNodePos(i, new Coord3D(1.5 * i, 0, 0));
				// Style 4 gets a width ten times smaller than the other styles.
				renderer.SetNodeWidth(i, new Coord3D(0, style == 4 ? 0.005 : 0.05, 0));
				renderer.SetNodeColor(i, new BackboneNodeColor(1));
			}
			renderer.SetnNodesUsed(8);
			renderer.SetVisible(true);
			// Draw returns the number of vertices it wrote into data.
			int vertices = renderer.Draw(0);
			assertTrue(vertices > 0);
			for (int v = 0; v < vertices; v++) {
				Vector3d p = vertex(data, v, 0);
				// The nodes lie on the x axis, so the distance from it is hypot(y, z).
				assertTrue(Math.hypot(p.y, p.z) > 0.01, "style " + style + ", " + styleThreads[1] + " threads: vertex " + v + " off the chain axis at " + p);
			}
			int outward = 0, inward = 0;
			// The indices are read as a strip. Even k uses (k, k+1, k+2) and odd k uses (k, k+2,
			// k+1), so every triangle has the same winding. Triangles with a repeated index have
			// no area and are skipped.
			for (int k = 0; k + 2 < indices.position(); k++) {
				int a = indices.get(k), b = indices.get(k + (k % 2 == 0 ? 1 : 2)), c = indices.get(k + (k % 2 == 0 ? 2 : 1));
				if (a == b || b == c || a == c)
					continue;
				// The face normal is (b − a) × (c − a), which points toward a viewer who sees
				// a→b→c counter-clockwise.
				Vector3d pa = vertex(data, a, 0), face = vertex(data, b, 0).sub(pa).cross(vertex(data, c, 0).sub(pa));
				Vector3d radial = vertex(data, a, 0).add(vertex(data, b, 0)).add(vertex(data, c, 0));
				// Zeroing x leaves the direction from the axis out through the triangle.
				radial.x = 0;
				// A triangle counts as outward only if its face normal agrees with both the radial
				// direction and vertex a's stored normal at offset 3.
				if (face.dot(radial) > 0 && face.dot(vertex(data, a, 3)) > 0)
					outward++;
				else
					inward++;
			}
			assertTrue(outward > 100, "style " + style);
			assertEquals(0, inward, "style " + style + ", " + styleThreads[1] + " threads: triangles facing inward");
		}
	}

	private static Vector3d vertex(FloatBuffer data, int i, int offset) {
		// Offset 0 gives the position and offset 3 the normal. For example, vertex 2's normal
		// starts at float 21.
		return new Vector3d(data.get(9 * i + offset), data.get(9 * i + offset + 1), data.get(9 * i + offset + 2));
	}
}
