/*
 * Checks where TextRenderer places text. It covers stacked screen-corner labels, labels at a
 * screen point with an anchor, and 3D labels over their projected point in orthographic and in
 * perspective projection. It also checks that the bold preference gives thicker strokes and that
 * right-anchored and custom text end before their limit. draw runs a bare TextRenderer inside a
 * one-renderer off-screen display. bounds then finds each label by its pure colour.
 */
package com.dalvefen.visualization.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntPredicate;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.ChemicalSampleOffScreenDisplay;
import com.dalvefen.visualization.GLDisplay;
import com.dalvefen.visualization.GLOffScreenDisplay;
import com.dalvefen.visualization.Renderer;
import com.dalvefen.visualization.TestSamples;
import com.jogamp.opengl.GLAutoDrawable;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

/** Job 10, text: TextRenderer drawing TextRequests in 3D and on the screen. */
public class TextRendererTest {
	private static final int W = 400, H = 300;
	/**
	 * Each label gets its own pure colour, so bounds can tell them apart in one frame.
	 */
	private static final float[] RED = { 1, 0, 0 }, GREEN = { 0, 1, 0 }, BLUE = { 0, 0, 1 }, CYAN = { 0, 1, 1 },
			YELLOW = { 1, 1, 0 };

	private final ChemicalSample cs = TestSamples.sample();
	private final PartRef win;

	{
		TestSamples.atom(cs, 6, 0, 0, 0);
		TestSamples.atom(cs, 6, 4, 2, 1);
		win = TestSamples.fittedWindow(cs, W, H);
	}

	/** One frame of a plain off-screen display whose only renderer is a TextRenderer of the requests. */
	private BufferedImage draw(String name, TextRequest... requests) {
		// The supplier returns the same fixed list each time the renderer asks for its requests.
		TextRenderer text = new TextRenderer(cs.getViewSettings(win), () -> List.of(requests));
		AtomicReference<BufferedImage> image = new AtomicReference<>();
		TestSamples.onEventThread(() -> {
			GLOffScreenDisplay display = new GLOffScreenDisplay();
			display.createGLCanvas(GLDisplay.getGLCapabilities(), W, H);
			// The wrapper runs the whole text lifecycle (init, reshape, display, dispose) inside
			// one render call. Its own lifecycle methods therefore have nothing to do.
			display.addRenderer(new Renderer() {
				public void initialize(GLAutoDrawable d) {
				}

				public void render(GLAutoDrawable d, Eye eye) {
					text.init(d);
					text.reshape(d, 0, 0, W, H);
					text.display(d);
					text.dispose(d);
				}

				public void reshape(GLAutoDrawable d, int x, int y, int width, int height) {
				}

				public void dispose(GLAutoDrawable d) {
				}
			});
			display.startImageCapture(false);
			display.repaint();
			image.set(display.getSnapshot());
			// Only the canvas is destroyed, after the single snapshot has been taken.
			display.getGLCanvas().destroy();
		});
		TestSamples.save(image.get(), name);
		return image.get();
	}

	/** The bounds of the pixels of the colour, or null. */
	private static Rectangle bounds(BufferedImage img, float[] rgb) {
		// OR-ing 0x7f7f7f into both sides leaves only the top bit of each channel to compare. For
		// example, the pixel 0xe01010 becomes 0xff7f7f, which equals red 0xff0000 | 0x7f7f7f. So
		// anti-aliased edge pixels still count.
		IntPredicate colour = p -> TestSamples.close(p | 0x7f7f7f, rgbInt(rgb) | 0x7f7f7f);
		Rectangle r = null;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (colour.test(img.getRGB(x, y))) {
					// The union grows into the bounding box of every matching pixel. r stays null
					// when none match.
					r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
				}
			}
		}
		return r;
	}

	private static int rgbInt(float[] rgb) {
		// Each channel is truncated, so 1f gives 255 and 0f gives 0.
		return ((int) (rgb[0] * 255) << 16) | ((int) (rgb[1] * 255) << 8) | (int) (rgb[2] * 255);
	}

	private static int lit(BufferedImage img) {
		// This counts the pixels that differ from 0, which is the text drawn on the empty
		// background.
		return TestSamples.countDiffering(img, 0);
	}

	@Test
	public void screenAnd3DLabelsLandWhereRequested() {
		Vector3d point = new Vector3d(3, 1.5, 1);
		// There are two top-left labels that must stack, one bottom-right label, one label at
		// screen point (200, 150) and one 3D label at a model point between the two atoms.
		TextRequest[] requests = {
				new TextRequest("Top one", RED, TextRequest.ScreenLocation.TOP_LEFT),
				new TextRequest("Top two", GREEN, TextRequest.ScreenLocation.TOP_LEFT),
				new TextRequest("Bottom", BLUE, TextRequest.ScreenLocation.BOTTOM_RIGHT),
				new TextRequest("Here", 1f, CYAN, 200, 150, TextRequest.TextAnchor.LEFT_CENTER),
				new TextRequest("3D", YELLOW, point, TextRequest.TextAnchor.CENTER, 1f, true) };
		BufferedImage ortho = draw("text-ortho", requests);
		Rectangle top1 = bounds(ortho, RED), top2 = bounds(ortho, GREEN);
		assertTrue(top1.x < 40 && top1.y < 30, "first top-left label: " + top1);
		assertTrue(top2.x < 40 && top2.y > top1.y + 10 && top2.y < 60, "second one stacks below: " + top2);
		Rectangle bottom = bounds(ortho, BLUE);
		assertTrue(bottom.x > W / 2 && bottom.y > H - 40, "bottom right: " + bottom);
		Rectangle here = bounds(ortho, CYAN);
		// A left-anchored label starts at x = 200 or up to 20 px right of it, and covers row 150.
		assertTrue(here.x >= 200 && here.x < 220 && here.contains(here.x, 150), "at (200,150), left anchored: " + here);
		double[] at = cs.getViewSettings(win).project(new double[] { 3, 1.5, 1 }, ViewSettings.ScreenYStyle.SCREEN);
		assertTrue(bounds(ortho, YELLOW).contains(at[0], at[1]), "3D label over its point in ortho");

		SCIGRESSPreferences.setUsesPerspective(true);
		try {
			// The projection matrix is requested right after each preference change, before the
			// view is used, and isOrtho is then expected to be false.
			cs.getViewSettings(win).getProjectionMatrix();
			assertFalse(cs.getViewSettings(win).isOrtho());
			BufferedImage perspective = draw("text-perspective", requests);
			// The point is projected again because perspective moves it on screen.
			at = cs.getViewSettings(win).project(new double[] { 3, 1.5, 1 }, ViewSettings.ScreenYStyle.SCREEN);
			assertTrue(bounds(perspective, YELLOW).contains(at[0], at[1]), "3D label over its point in perspective");
		} finally {
			SCIGRESSPreferences.setUsesPerspective(false);
			cs.getViewSettings(win).getProjectionMatrix();
		}

		TextRequest label = new TextRequest("Bold or regular", RED, TextRequest.ScreenLocation.TOP_LEFT);
		int regular = lit(draw("text-regular", label));
		SCIGRESSPreferences.setUseBoldFont(true);
		try {
			// Bold must light over 15% more pixels. For example, 1000 regular pixels means more
			// than 1150 bold ones.
			assertTrue(lit(draw("text-bold", label)) > regular * 1.15, "the bold font has thicker strokes");
		} finally {
			SCIGRESSPreferences.setUseBoldFont(false);
		}
	}

	@Test
	public void textWidthsCountEveryGlyph() {
		// right anchored text ends left of its point, whatever its first glyph
		Rectangle right = bounds(draw("text-right-anchor",
				new TextRequest("Wide", 1f, CYAN, 200, 100, TextRequest.TextAnchor.RIGHT_CENTER)), CYAN);
		// The right edge of the text, x + width, may not pass x = 200.
		assertTrue(right.x + right.width <= 200, "ends before x=200: " + right);

		// the custom text of the window sits at the bottom right, a margin away from the edge
		AtomicReference<BufferedImage> image = new AtomicReference<>();
		TestSamples.onEventThread(() -> {
			ChemicalSampleOffScreenDisplay display = new ChemicalSampleOffScreenDisplay(cs,
					GLDisplay.getGLCapabilities(), W, H, win);
			display.getChemicalSampleRenderer().setCustomText("Wide custom text");
			display.startImageCapture(false);
			display.repaint();
			image.set(display.getSnapshot());
			display.destroy();
		});
		TestSamples.save(image.get(), "text-custom");
		// The strip covers x from 133 to 399 and the bottom 40 rows, where the custom text is
		// drawn.
		BufferedImage strip = image.get().getSubimage(W / 3, H - 40, W - W / 3, 40);
		Rectangle custom = bounds(strip, new float[] { 1, 1, 1 });
		// The strip-relative right edge is shifted back to image coordinates. It must lie between
		// 361 and 392 inclusive.
		int end = W / 3 + custom.x + custom.width;
		assertTrue(end <= W - 8 && end > W - 40, "right margin, text ends at " + end);
	}
}
