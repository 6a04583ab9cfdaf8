/*
 * Tests Stereographic3DWindow where quad-buffered stereo is not available: construction must show
 * the not-supported message and leave no window or window part behind. The second test uses
 * reflection to set up the stereo objects, draws through the window's GL listener on an off-screen
 * drawable, and sends Ctrl keys to its private key listener to swap the eyes and change their
 * separation. A third test checks StereoCamera's shifted frustum and model translation against
 * values worked out by hand.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.example.PreviewExample;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class Stereographic3DWindowTest {
	/**
	 * Used for the window, the fitted view and the off-screen drawable alike.
	 */
	private static final int W = 240, H = 180;

	/** Builds the window on the event thread, dismissing the "not supported" message it shows. */
	private static Stereographic3DWindow construct(JFrame parent, ChemicalSample cs, PartRef win) throws Exception {
		AtomicReference<Stereographic3DWindow> result = new AtomicReference<>();
		// The constructor is queued with invokeLater because it returns only after its message
		// closes. This thread must find and close that message while it waits.
		SwingUtilities.invokeLater(() -> result.set(new Stereographic3DWindow(parent, false, W, H, cs, win)));
		boolean messageSeen = false;
		// Polls every 100 ms, for up to 10 s, until the constructor has returned, closing every
		// matching dialog it sees.
		for (int i = 0; i < 100 && result.get() == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "Stereoscopic image".equals(((JDialog) w).getTitle())) {
					messageSeen = true;
					// The dispose is queued on the event thread, which the modal message keeps
					// serving.
					SwingUtilities.invokeLater(w::dispose);
				}
			}
		}
		// If the constructor returned without a message being seen, the test fails even though a
		// window was made.
		assertTrue(messageSeen, "the not-supported message was shown");
		return result.get();
	}

	@Test
	public void withoutQuadBufferStereoShowsTheMessageAndLeavesNoWindow() throws Exception {
		ChemicalSample cs = PreviewExample.buildMolecule();
		PartRef win = TestSamples.fittedWindow(cs, W, H);
		int windows = cs.getWindowViewTable().size();
		AtomicReference<JFrame> parent = new AtomicReference<>();
		TestSamples.onEventThread(() -> parent.set(new JFrame("host")));
		// Windows open before construction are recorded so that only the ones it created are
		// checked.
		List<Window> before = Arrays.asList(Window.getWindows());
		Stereographic3DWindow stereo = construct(parent.get(), cs, win);
		// An empty event-thread task lets the disposes queued by construct run before the checks.
		TestSamples.onEventThread(() -> {});
		assertFalse(stereo.isStereoAvailable());
		for (Window w : Window.getWindows()) {
			// A new window may remain only if it is no longer displayable.
			assertFalse(!before.contains(w) && w.isDisplayable(), "window left behind: " + w);
		}
		assertEquals(windows, cs.getWindowViewTable().size(), "no window part added");
		TestSamples.onEventThread(parent.get()::dispose);
	}

	private static void set(Object o, String field, Object value) throws Exception {
		// Fields are looked up by name on Stereographic3DWindow itself; a name it lacks throws
		// NoSuchFieldException.
		Field f = Stereographic3DWindow.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/**
	 * Without quad-buffered stereo the constructor stops after its message, so the test joins the
	 * pieces its stereo path makes (a copied view under a new window part, a MAIN renderer) and
	 * drives the window's own init/reshape/display/dispose and keys on an off-screen GL3 drawable.
	 * Both eyes land in the one colour buffer there, so the last one drawn (the right eye, or the
	 * left eye when swapped) is what is read back.
	 */
	@Test
	public void drawsEachEyeWithItsOwnViewOffScreen() throws Exception {
		// a chain of carbons reaching far in depth, so the eyes see its ends shifted against each other
		ChemicalSample cs = TestSamples.sample();
		PartRef previous = null;
		// Six carbons at x −3 + 1.2i and z −7 + 2.8i run from (−3, 0, −7) to (3, 0, 7), bonded in
		// sequence.
		for (int i = 0; i < 6; i++) {
			PartRef atom = TestSamples.atom(cs, 6, -3 + 1.2 * i, 0, -7 + 2.8 * i);
			if (previous != null) {
				TestSamples.bond(cs, previous, atom, BondType.Single);
			}
			previous = atom;
		}
		PartRef refWin = TestSamples.fittedWindow(cs, W, H);
		// The number of window parts before the test adds one, for the final check that dispose
		// removes it.
		int windows = cs.getWindowViewTable().size();
		Stereographic3DWindow stereo = construct(null, cs, refWin);
		// The new part gets a copy of all the reference view settings and is linked to the
		// reference window through the private connectViewObjects.
		PartRef stereoWin = cs.getWindowViewTable().addNewPart();
		Method connect = Stereographic3DWindow.class.getDeclaredMethod("connectViewObjects", PartRef.class, PartRef.class);
		connect.setAccessible(true);
		connect.invoke(stereo, refWin, stereoWin);
		ViewSettings settings = cs.getViewSettings(refWin).copyAll(stereoWin);
		cs.setViewSettings(stereoWin, settings);
		set(stereo, "stereoWindowRef", stereoWin);
		set(stereo, "stereoViewSettings", settings);
		set(stereo, "stereoRenderer", new ChemicalSampleRenderer(cs, stereoWin, ChemicalSampleRenderer.UseCase.MAIN));
		// The camera before any drawing; each eye's drawing must restore it.
		Vector3dc camera = settings.getCameraPosition();

		Field canvasField = Stereographic3DWindow.class.getDeclaredField("canvas");
		canvasField.setAccessible(true);
		GLCanvas canvas = (GLCanvas) canvasField.get(stereo);
		// EscapeListener is a private inner class whose constructor takes the enclosing window as
		// its one argument.
		Constructor<?> keys = Class.forName(Stereographic3DWindow.class.getName() + "$EscapeListener")
				.getDeclaredConstructor(Stereographic3DWindow.class);
		keys.setAccessible(true);
		KeyAdapter listener = (KeyAdapter) keys.newInstance(stereo);

		AtomicReference<BufferedImage> image = new AtomicReference<>();
		AtomicReference<GLOffscreenAutoDrawable> drawable = new AtomicReference<>();
		TestSamples.onEventThread(() -> {
			drawable.set(GLDrawableFactory.getFactory(GLDisplay.getGLProfile())
					.createOffscreenAutoDrawable(null, GLDisplay.getGLCapabilities(), null, W, H));
			// The window is added before the reader, so each display() call draws the window and
			// then reads the buffer it left.
			drawable.get().addGLEventListener(stereo);
			drawable.get().addGLEventListener(new GLEventListener() {
				public void display(GLAutoDrawable d) {
					// The false argument asks for no alpha, and flip true gives top-down rows.
					image.set(new AWTGLReadBufferUtil(d.getGLProfile(), false).readPixelsToBufferedImage(d.getGL(), true));
				}
				public void init(GLAutoDrawable d) {}
				public void dispose(GLAutoDrawable d) {}
				public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {}
			});
		});
		AtomicReference<BufferedImage> right = new AtomicReference<>(), left = new AtomicReference<>();
		AtomicReference<BufferedImage> leftFar = new AtomicReference<>();
		try {
			TestSamples.onEventThread(() -> {
				drawable.get().display();
				right.set(image.get());
				// Ctrl-3 swaps the eyes for the second frame. Twelve Ctrl-] presses then raise the
				// separation to its 0.5 limit before the third frame.
				key(listener, canvas, KeyEvent.VK_3);
				drawable.get().display();
				left.set(image.get());
				for (int i = 0; i < 12; i++) {
					key(listener, canvas, KeyEvent.VK_CLOSE_BRACKET);
				}
				drawable.get().display();
				leftFar.set(image.get());
			});
			assertTrue(SCIGRESSPreferences.isStereoSwapped(), "Ctrl-3 swaps the eyes");
			assertEquals(0.5, settings.getEyeSeparation(), 1e-9, "Ctrl-] stops at 0.5");
			for (int i = 0; i < 12; i++) {
				key(listener, canvas, KeyEvent.VK_OPEN_BRACKET);
			}
			assertEquals(0.05, settings.getEyeSeparation(), 1e-9, "Ctrl-[ stops at 0.05");
			// A second Ctrl-3 swaps back, so the stereo-swapped preference is not left set after
			// the test.
			key(listener, canvas, KeyEvent.VK_3);
		} finally {
			// Destroying the drawable runs the window's dispose, which the last two assertions
			// depend on.
			TestSamples.onEventThread(drawable.get()::destroy);
		}
		TestSamples.save(right.get(), "stereo-right");
		TestSamples.save(left.get(), "stereo-left");
		TestSamples.save(leftFar.get(), "stereo-left-far");
		assertTrue(TestSamples.countDiffering(right.get(), 0) > 100, "the molecule is drawn");
		int eyes = TestSamples.countDiffering(left.get(), right.get());
		assertTrue(eyes > 0, "the two eyes differ");
		// At the wider separation the left eye must differ from the right by more pixels than the
		// default left eye did.
		assertTrue(TestSamples.countDiffering(leftFar.get(), right.get()) > eyes, "a wider eye separation moves the eyes apart");
		assertEquals(camera, settings.getCameraPosition(), "the window's camera is restored after each eye");
		assertEquals(windows, cs.getWindowViewTable().size(), "dispose removes the added window part");
		assertNull(cs.getViewSettings(stereoWin));
	}

	/**
	 * Every key is sent straight to keyPressed with Ctrl held, so no canvas focus is needed.
	 */
	private static void key(KeyAdapter listener, GLCanvas canvas, int code) {
		listener.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				InputEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void stereoCameraShiftsEachEyesFrustumTowardTheScreenPlane() {
		// As the expected values use them, 20 is the field of view (halved to 10°), 1.5 the aspect
		// and 0.1 the near plane, with 100 and 0.5 as screen distance and separation.
		StereoCamera left = new StereoCamera(Renderer.Eye.LEFT, 20, 1.5, 0.1, 100, 0.5);
		StereoCamera right = new StereoCamera(Renderer.Eye.RIGHT, 20, 1.5, 0.1, 100, 0.5);
		// separation 0.5 in 1/50ths of the screen distance 100 is 1: half of it, scaled to the near plane
		double shift = 0.5 * 0.1 / 100;
		// 1.5 × 0.1 × tan 10° ≈ 0.02645, against a shift of 0.0005.
		double halfWidth = 1.5 * 0.1 * Math.tan(Math.toRadians(10));
		// The left eye's bounds both move right by shift and the right eye's both move left. The
		// model moves +0.5 for the left eye and −0.5 for the right.
		assertEquals(-halfWidth + shift, left.getLeftFrustum(), 1e-9);
		assertEquals(halfWidth + shift, left.getRightFrustum(), 1e-9);
		assertEquals(-halfWidth - shift, right.getLeftFrustum(), 1e-9);
		assertEquals(halfWidth - shift, right.getRightFrustum(), 1e-9);
		assertEquals(0.5f, left.getModelTranslation(), 1e-6);
		assertEquals(-0.5f, right.getModelTranslation(), 1e-6);
		// Only the horizontal bounds are shifted; top and bottom stay symmetric.
		assertEquals(left.getTopFrustum(), -left.getBottomFrustum(), 1e-12);
		// A MONO camera reports a right bound of exactly 0.0.
		assertEquals(0.0, new StereoCamera(Renderer.Eye.MONO, 20, 1.5, 0.1, 100, 0.5).getRightFrustum());
	}
}
