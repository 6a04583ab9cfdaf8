/*
 * Checks that GLDisplay draws its renderers in order and captures frames on screen, and that
 * GLOffScreenDisplay draws a sample renderer that got its sample late. Renderers fill scissored
 * rectangles in a set order over a set background, and a snapshot is read back. Pixels at known
 * points are compared with the expected colours; the second test counts pixels that differ from
 * black.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.dalvefen.visualization.example.PreviewExample;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class GLDisplayTest {
	/** Fills a rectangle (GL window coordinates) with one colour. */
	static class RectRenderer implements Renderer {
		final int x, y, w, h;
		final float[] rgb;

		RectRenderer(int x, int y, int w, int h, float... rgb) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.rgb = rgb;
		}

		public void initialize(GLAutoDrawable d) {
		}

		public void render(GLAutoDrawable d, Eye eye) {
			GL gl = d.getGL();
			// Scissoring limits glClear to the rectangle, so each renderer clears only its own
			// area and leaves the background and earlier renderers elsewhere. Disabling the test
			// afterwards keeps later drawing unclipped.
			gl.glEnable(GL.GL_SCISSOR_TEST);
			gl.glScissor(x, y, w, h);
			gl.glClearColor(rgb[0], rgb[1], rgb[2], 1);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
			gl.glDisable(GL.GL_SCISSOR_TEST);
		}

		public void reshape(GLAutoDrawable d, int x, int y, int width, int height) {
		}

		public void dispose(GLAutoDrawable d) {
		}
	}

	@Test
	public void drawsRenderersInOrderOverTheBackgroundAndCapturesFrames() {
		GLDisplay display = new GLDisplay(null);
		List<BufferedImage> heard = new ArrayList<>();
		AtomicReference<JFrame> frame = new AtomicReference<>();
		AtomicReference<BufferedImage> snapshot = new AtomicReference<>();
		TestSamples.onEventThread(() -> {
			display.createGLCanvas(GLDisplay.getGLCapabilities(), true);
			display.setBackgroundColor(new float[] { 0, 0, 1, 1 });
			// red on the bottom-left quarter, then green over the middle: green must cover red where they overlap
			display.addRenderer(new RectRenderer(0, 0, 100, 75, 1, 0, 0));
			// The overlap with red spans GL x 50..100 and y 40..75.
			display.addRenderer(new RectRenderer(50, 40, 100, 75, 0, 1, 0));
			display.addRenderListener(heard::add);
			// pack keeps this preferred size, which fixes the 200 × 150 image checked below.
			display.getGLCanvas().setPreferredSize(new Dimension(200, 150));
			frame.set(new JFrame("GLDisplay test"));
			frame.get().getContentPane().add(display.getGLCanvas());
			frame.get().pack();
			frame.get().setVisible(true);
		});
		try {
			TestSamples.onEventThread(() -> {
				// Capture start, repaint, snapshot and stop run in this order inside one
				// event-thread task.
				display.startImageCapture();
				display.repaint();
				snapshot.set(display.getSnapshot());
				display.stopImageCapture();
			});
			BufferedImage img = snapshot.get();
			TestSamples.save(img, "gldisplay");
			assertEquals(200, img.getWidth());
			assertEquals(150, img.getHeight());
			// image rows run top-down: GL's bottom-left quarter is the image's bottom-left
			assertTrue(TestSamples.close(img.getRGB(190, 10), 0x0000ff), "background");
			// Image point 10,140 is GL 10,9: inside red and left of green's x 50.
			assertTrue(TestSamples.close(img.getRGB(10, 140), 0xff0000), "first renderer");
			// Image point 60,100 is GL 60,49, inside both rectangles, so green here shows the
			// second renderer drew last.
			assertTrue(TestSamples.close(img.getRGB(60, 100), 0x00ff00), "second renderer over the first");
			// Image point 140,50 is GL 140,99: inside green and above red's top at y 75.
			assertTrue(TestSamples.close(img.getRGB(140, 50), 0x00ff00), "second renderer");
			// assertSame requires the listener to get the same image object the snapshot returned.
			assertSame(img, heard.get(heard.size() - 1), "the listener receives the captured frame");

			// without capture the listener still gets each new frame
			int before = heard.size();
			TestSamples.onEventThread(display::repaint);
			assertTrue(heard.size() > before);
			assertTrue(TestSamples.close(heard.get(heard.size() - 1).getRGB(10, 140), 0xff0000));
		} finally {
			// The frame is disposed in finally so a failed assertion leaves no window open.
			TestSamples.onEventThread(() -> frame.get().dispose());
		}
	}

	@Test
	public void aSampleRendererAddedBeforeItsSampleDrawsItOnceItComes() {
		ChemicalSample cs = PreviewExample.buildMolecule();
		PartRef win = TestSamples.fittedWindow(cs, 200, 150);
		AtomicReference<BufferedImage> snapshot = new AtomicReference<>();
		TestSamples.onEventThread(() -> {
			GLOffScreenDisplay display = new GLOffScreenDisplay();
			display.createGLCanvas(GLDisplay.getGLCapabilities(), 200, 150);
			// The renderer starts with a null sample and window, so it has nothing to draw yet.
			ChemicalSampleRenderer renderer = new ChemicalSampleRenderer(null, null, ChemicalSampleRenderer.UseCase.PREVIEW);
			display.addRenderer(renderer);
			// reshaped and rendered, then initialized and disposed, all with no sample yet
			display.repaint();
			// invoke(true, …) runs the lambda with the canvas context current and waits. A second
			// renderer is disposed having never had a sample.
			display.getGLCanvas().invoke(true, d -> {
				renderer.initialize(d);
				new ChemicalSampleRenderer(null, null, ChemicalSampleRenderer.UseCase.PREVIEW).dispose(d);
				return true;
			});
			renderer.setChemicalSample(cs, win);
			display.startImageCapture(false);
			display.repaint();
			snapshot.set(display.getSnapshot());
			// The canvas is destroyed in the same task, only after the snapshot is taken.
			display.getGLCanvas().destroy();
		});
		TestSamples.save(snapshot.get(), "gldisplay-sample-renderer-before-sample");
		// More than 500 non-black pixels and a non-black centre pixel at 100,75 show the molecule
		// was drawn once the sample came.
		assertTrue(TestSamples.countDiffering(snapshot.get(), 0) > 500, "the molecule is drawn");
		assertFalse(TestSamples.close(snapshot.get().getRGB(100, 75), 0));
	}
}
