/*
 * Builds small chemical samples atom by atom, bonds them through the connectors table, gives them
 * windows with view settings, and renders those windows to images for tests to inspect. A test
 * first builds the sample and its atoms, then adds bonds, then opens a window and fits it, and
 * only then renders. Each render creates a new off-screen display on the Swing event thread and
 * destroys it after one snapshot, so no GL state carries over between frames. The pixel helpers
 * compare colours with a tolerance of 8 per channel and map model points to image pixels. drawGL2
 * skips the sample classes and gives a bare GL2 frame for testing primitives on their own.
 */
package com.dalvefen.visualization;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import com.scigress.CACheFileType;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * Test helpers: build samples the way the host does, and render them through the library's own
 * off-screen display (as the host captures an image of a window).
 */
public class TestSamples {
	public static ChemicalSample sample() {
		return new ChemicalSample("test", CACheFileType.CSF);
	}

	/**
	 * Anum and coordinates are stored as one-element and three-element arrays on the new row; the
	 * returned PartRef is what bond() and the view helpers take.
	 */
	public static PartRef atom(ChemicalSample cs, int anum, double x, double y, double z) {
		Atoms atoms = cs.getAtomsTable();
		PartRef a = atoms.addNewPart();
		atoms.getAnumProperty().set(a, new int[] { anum });
		atoms.getXYZProperty().set(a, new double[] { x, y, z });
		return a;
	}

	public static PartRef bond(ChemicalSample cs, PartRef a0, PartRef a1, NameID type) {
		// The bond row is created and typed through its "bond_type" column before it is connected
		// to either atom.
		PartRef b = cs.getBondsTable().addNewPart();
		((NameProperty) cs.getBondsTable().getProperty("bond_type")).set(b, type);
		cs.getConnectorsTable().connect(b, a0, 0);
		cs.getConnectorsTable().connect(b, a1, 0);
		return b;
	}

	/** A new window of the sample, with its views, sized w×h. */
	public static PartRef window(ChemicalSample cs, int w, int h) {
		PartRef win = cs.getWindowViewTable().addNewPart();
		// The window is placed at (0, 0) with size w×h; pixel() later reads its height back from
		// these settings to flip y.
		cs.getViewSettings(win).setWindowSize(0, 0, w, h);
		return win;
	}

	/** A window fitted to all the sample's atoms. */
	public static PartRef fittedWindow(ChemicalSample cs, int w, int h) {
		PartRef win = window(cs, w, h);
		// Uses the long form with RESET and false, which fits every atom regardless of any
		// selection.
		ChemicalSampleRenderer.fitInWindow(cs, ViewSettings.ResetViewStyle.RESET, false, win);
		return win;
	}

	/** Renders one frame of the sample seen through a copy of the window's view. */
	public static BufferedImage render(ChemicalSample cs, PartRef win, int w, int h) {
		return render(cs, win, w, h, false);
	}

	public static BufferedImage render(ChemicalSample cs, PartRef win, int w, int h, boolean transparent) {
		// The lambda cannot assign a local, so the snapshot goes out through this reference;
		// invokeAndWait returns only after the lambda has run, so get() below sees the set value.
		AtomicReference<BufferedImage> image = new AtomicReference<BufferedImage>();
		onEventThread(() -> {
			ChemicalSampleOffScreenDisplay display = new ChemicalSampleOffScreenDisplay(cs,
					GLDisplay.getGLCapabilities(), w, h, win);
			// Capture is switched on before the repaint so that this one frame is the one
			// recorded.
			display.startImageCapture(transparent);
			display.repaint();
			image.set(display.getSnapshot());
			// Destroyed straight after the snapshot, so each call owns and frees its own GL
			// drawable.
			display.destroy();
		});
		return image.get();
	}

	public static void onEventThread(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			// invokeAndWait wraps failures from r, so the cause is rethrown instead, and an
			// assertion failing inside r is reported as itself.
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}

	/** The number of pixels whose RGB differs from the given colour by more than a small tolerance. */
	public static int countDiffering(BufferedImage img, int rgb) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (!close(img.getRGB(x, y), rgb)) {
					n++;
				}
			}
		}
		return n;
	}

	/** The number of pixels where two images of the same size differ by more than a small tolerance. */
	public static int countDiffering(BufferedImage a, BufferedImage b) {
		// Walks a's dimensions only, so b must be at least as large or getRGB throws.
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (!close(a.getRGB(x, y), b.getRGB(x, y))) {
					n++;
				}
			}
		}
		return n;
	}

	public static boolean close(int rgb1, int rgb2) {
		// Shifts 0, 8 and 16 test blue, green and red, and alpha is ignored; 0x080808 counts as
		// close to black, but 0x090000 does not because its red differs by 9.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((rgb1 >> shift) & 0xff) - ((rgb2 >> shift) & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}

	/** Writes the image to target/snapshots/name.png, for a look at what a test saw. */
	public static void save(BufferedImage img, String name) {
		try {
			// Relative to the working directory; mkdirs does nothing when the directory already
			// exists.
			File dir = new File("target/snapshots");
			dir.mkdirs();
			ImageIO.write(img, "png", new File(dir, name + ".png"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One w×h frame of a compatibility (GL2) off-screen drawable: black background, depth test,
	 * back faces culled, light 0 shining along -z, orthographic view of x and y in -2..2; draw paints.
	 */
	public static BufferedImage drawGL2(int w, int h, java.util.function.Consumer<com.jogamp.opengl.GL2> draw) {
		com.jogamp.opengl.GLProfile profile = com.jogamp.opengl.GLProfile.get(com.jogamp.opengl.GLProfile.GL2);
		com.jogamp.opengl.GLOffscreenAutoDrawable drawable = com.jogamp.opengl.GLDrawableFactory.getFactory(profile)
				.createOffscreenAutoDrawable(null, new com.jogamp.opengl.GLCapabilities(profile), null, w, h);
		AtomicReference<BufferedImage> image = new AtomicReference<BufferedImage>();
		// The first display() creates the GL context, which the invoke below needs.
		drawable.display(); // makes the context
		// With true, invoke waits for the runnable, so the image is set before destroy() and
		// get().
		drawable.invoke(true, d -> {
			com.jogamp.opengl.GL2 gl = d.getGL().getGL2();
			gl.glClearColor(0, 0, 0, 1);
			gl.glClear(com.jogamp.opengl.GL.GL_COLOR_BUFFER_BIT | com.jogamp.opengl.GL.GL_DEPTH_BUFFER_BIT);
			gl.glEnable(com.jogamp.opengl.GL.GL_DEPTH_TEST);
			gl.glEnable(com.jogamp.opengl.GL.GL_CULL_FACE);
			gl.glEnable(com.jogamp.opengl.GL2.GL_LIGHTING);
			gl.glEnable(com.jogamp.opengl.GL2.GL_LIGHT0);
			// A w of 0 makes the light directional, coming from +z toward the viewer-facing sides.
			gl.glLightfv(com.jogamp.opengl.GL2.GL_LIGHT0, com.jogamp.opengl.GL2.GL_POSITION, new float[] { 0, 0, 1, 0 }, 0);
			gl.glMatrixMode(com.jogamp.opengl.GL2.GL_PROJECTION);
			// Maps x and y in -2..2 onto the whole frame; on 200 pixels that is 50 pixels per
			// unit, so the origin is at pixel 100.
			gl.glOrtho(-2, 2, -2, 2, -10, 10);
			gl.glMatrixMode(com.jogamp.opengl.GL2.GL_MODELVIEW);
			draw.accept(gl);
			// The true argument asks for AWT orientation, so row 0 of the image is the top of the
			// frame.
			image.set(new com.jogamp.opengl.util.awt.AWTGLReadBufferUtil(profile, false).readPixelsToBufferedImage(gl, true));
			return true;
		});
		drawable.destroy();
		return image.get();
	}

	/** The image pixel {x, y} (y down) where a model point appears in a frame of the window. */
	public static int[] pixel(ChemicalSample cs, PartRef win, double x, double y, double z) {
		ViewSettings vs = cs.getViewSettings(win);
		double[] p = vs.project(new double[] { x, y, z }, ViewSettings.ScreenYStyle.OPENGL);
		// Both coordinates are truncated, not rounded, and y is flipped from OpenGL's bottom-up
		// axis; with a height of 240 and p[1] of 10.7, the row is 240 - 1 - 10 = 229.
		return new int[] { (int) p[0], vs.getWinHeight() - 1 - (int) p[1] };
	}
}
