package com.dalvefen.visualization;

import com.jogamp.opengl.DebugGL3;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.scigress.SCIGRESSPreferences;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstraction of a Display with a method to render a scene (public void
 * display(GLAutoDrawable glAutoDrawable)) The method will be called, when the
 * display will be refreshed.
 */
public class GLDisplay implements GLEventListener, MouseListener,
		MouseMotionListener, MouseWheelListener {

	private static Logger m_log = LogManager.getLogger(GLDisplay.class);
	// **************
	// * Attributes *
	// **************
	/**
	 * The default mouse event handler.
	 */
	protected MouseEventHandler m_MouseEventHandler = null;
	/**
	 * Null disables the gestures routed to that tool.
	 */
	private MouseEventHandler m_rotateTool;
	private MouseEventHandler m_scaleTool;
	private MouseEventHandler m_translateTool;
	/**
	 * The comp, where GL draws to
	 * */
	private GLJPanel m_GLCanvas = null;
	/**
	 * The viewport bounds (x, y, width, height) from the last reshape.
	 */
	protected int[] m_viewBounds = new int[4];
	/**
	 * All zero until setBackgroundColor is called.
	 */
	private float[] m_BackgroundColor = new float[4];

	private ArrayList<Renderer> m_Renderers = new ArrayList<Renderer>();

	private ArrayList<RenderListener> m_renderListeners = new ArrayList<RenderListener>();

	private boolean graphicsReported = false;

	private static boolean glProfilesReported = false;

	private boolean isDisposed;

	/**
	 * OpenGL "zoom" for DPI-dependent surface scaling (for example on Retina
	 * displays)
	 */
	private float[] surfaceScale;

	/**
	 * Set to true when an external image capture method is started via
	 * startImageCapture, and reset to false when stopImageCapture is called.
	 */
	private boolean m_imageCapture = false;

	/**
	 * The last captured screenshot, made available via getSnapshot.
	 */
	private BufferedImage m_snapshot = null;

	// *******************
	// * final constants *
	// *******************

	/**
	 * A descriptive flag, to signal an action to force the rotation of the
	 * objects in the scene.
	 */
	private final static int FORCED_ROTATE = MouseEvent.BUTTON3_DOWN_MASK
			| MouseEvent.ALT_DOWN_MASK;

	/**
	 * A descriptive flag, to signal an action to rotate only the selected
	 * elements.
	 */
	private final static int ROTATE_SELECTED = FORCED_ROTATE
			| MouseEvent.CTRL_DOWN_MASK;

	/**
	 * A descriptive flag, to signal an action to translate the scene.
	 */
	private final static int FORCED_MOVE = MouseEvent.BUTTON1_DOWN_MASK
			| MouseEvent.ALT_DOWN_MASK;

	/**
	 * A descriptive flag, to signal an action to translate the selected
	 * elements of the scene only.
	 */
	private final static int MOVE_SELECTED = FORCED_MOVE
			| MouseEvent.CTRL_DOWN_MASK;

	/**
	 * A descriptive flag, to signal an action to translate the selected
	 * elements of the scene only in depth.
	 */
	private final static int MOVE_SELECTED_IN_DEPTH = MouseEvent.BUTTON2_DOWN_MASK
			| MouseEvent.CTRL_DOWN_MASK;

	// 32x32 checkerboard stipple patterns, each the inverse of the other.
	public static final ByteBuffer halftone = ByteBuffer.wrap(new byte[] {
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55 });

	public static final ByteBuffer halftone2 = ByteBuffer.wrap(new byte[] {
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA });

	// ****************
	// * Constructors *
	// ****************

	/**
	 * Creates a display with only the default mouse event handler.
	 *
	 * @param mouseEventHandler
	 *            The default mouse event handler
	 */
	public GLDisplay(MouseEventHandler mouseEventHandler) {
		// Without tools, the Alt-based rotate and move gestures and the mouse wheel do nothing.
		this(mouseEventHandler, null, null, null);
	}

	/**
	 * Creates a display with the default mouse event handler and the tools for
	 * rotating, scaling and translating.
	 *
	 * @param mouseEventHandler
	 *            The default mouse event handler
	 * @param rotateTool
	 * @param scaleTool
	 * @param translateTool
	 */
	public GLDisplay(MouseEventHandler mouseEventHandler,
			MouseEventHandler rotateTool, MouseEventHandler scaleTool,
			MouseEventHandler translateTool) {
		m_MouseEventHandler = mouseEventHandler;

		this.m_rotateTool = rotateTool;
		this.m_scaleTool = scaleTool;
		this.m_translateTool = translateTool;

		// Stays 1:1 until init() fills this same array in place with the canvas's surface scale,
		// so events arriving before init are unscaled.
		this.surfaceScale = new float[] { 1.0f, 1.0f };
	}

	public GLJPanel createGLCanvas(GLCapabilities glCapabilities,
			boolean smoothPreferred) {
		try {
			m_GLCanvas = new GLJPanel(glCapabilities);

			m_GLCanvas.addGLEventListener(this);
			m_GLCanvas.addMouseListener(this);
			m_GLCanvas.addMouseMotionListener(this);
			m_GLCanvas.addMouseWheelListener(this);
			m_GLCanvas.requestFocus();
		} catch (GLException ex) {
			// On GLException the error is only logged, and the previous canvas, null on a first
			// failure, is returned.
			m_log.error(ex);
		}

		return m_GLCanvas;
	}

	public GLJPanel getGLCanvas() {
		return m_GLCanvas;
	}

	/**
	 * Logical AWT size; multiply by surfaceScale for pixels.
	 */
	public int getWidth() {
		return m_GLCanvas.getWidth();
	}

	public int getHeight() {
		return m_GLCanvas.getHeight();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.jogamp.opengl.GLEventListener#init(com.jogamp.opengl.GLAutoDrawable
	 * )
	 */
	public void init(GLAutoDrawable glAutoDrawable) {
		GL3 gl = glAutoDrawable.getGL().getGL3();

		// Every GL call through the drawable now goes through DebugGL3, which checks glGetError
		// after each call and throws GLException on an error.
		gl = new DebugGL3(gl);
		glAutoDrawable.setGL(gl);

		// Logged once per GLDisplay instance; the profile list in getGLProfile is logged once per
		// JVM.
		if (!graphicsReported) {
			m_log.info("Chosen GLCapabilities: "
					+ glAutoDrawable.getChosenGLCapabilities());
			m_log.info("INIT GL IS: " + gl.getClass().getName());
			m_log.info("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
			m_log.info("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
			m_log.info("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
			graphicsReported = true;
		}

		/**
		 * Store logical -> pixel scale for surface, which should be equal to 2
		 * on systems with Retina display, 1 otherwise.
		 */
		m_GLCanvas.getCurrentSurfaceScale(this.surfaceScale);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.jogamp.opengl.GLEventListener#display(com.jogamp.opengl.GLAutoDrawable
	 * )
	 */
	public void display(GLAutoDrawable glAutoDrawable) {

		// Order matters: clear, then renderers in the order they were added, so later ones draw
		// over earlier ones, then readback so the snapshot holds the complete frame.
		clearScreen(glAutoDrawable);
		// Draw scene:
		for (int r = 0; r < m_Renderers.size(); r++) {
			m_Renderers.get(r).render(glAutoDrawable, Renderer.Eye.MONO);
		}
		// While capture is on every frame is read back; listeners then reuse that image instead of
		// a second readback.
		if (m_imageCapture)
			m_snapshot = getScreenshot(glAutoDrawable.getGL());

		// Listeners force a readback even without capture, so registering one costs a pixel read
		// per frame. All listeners and getSnapshot share the same BufferedImage.
		if (m_renderListeners.size() > 0) {
			if (!m_imageCapture) {
				m_snapshot = getScreenshot(glAutoDrawable.getGL());
			}
			// Call all registered RenderListeners with the captured frame:
			for (RenderListener r : m_renderListeners) {
				r.frameCaptured(m_snapshot);
			}
		}
	}

	private BufferedImage getScreenshot(GL gl) {
		// false requests no alpha channel; true in the read below flips rows into AWT top-down
		// order. A new reader is created per call.
		AWTGLReadBufferUtil util = new AWTGLReadBufferUtil(getGLProfile(),
				false);

		return util.readPixelsToBufferedImage(gl, true);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.jogamp.opengl.GLEventListener#reshape(com.jogamp.opengl.GLAutoDrawable
	 * , int, int, int, int)
	 */
	public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width,
			int height) {
		GL gl = glAutoDrawable.getGL();
		// Bounds are cached for getViewBounds before renderers see the new size.
		gl.glViewport(x, y, width, height);

		m_viewBounds[0] = x;
		m_viewBounds[1] = y;
		m_viewBounds[2] = width;
		m_viewBounds[3] = height;

		for (int r = 0; r < m_Renderers.size(); r++) {
			m_Renderers.get(r).reshape(glAutoDrawable, x, y, width, height);
		}
	}

	/**
	 * Returns the live array, not a copy; it changes on each reshape, and writes by callers alter
	 * it.
	 */
	public int[] getViewBounds() {
		return m_viewBounds;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		// Every handler sees the event wrapped with the surface scale, never the raw AWT event.
		e = new ScaledMouseEvent(e, surfaceScale);

		if (m_MouseEventHandler != null) {
			e.getComponent().setCursor(m_MouseEventHandler.getClickedCursor());

			if (e.getButton() == MouseEvent.BUTTON3) {
				m_MouseEventHandler.onMouseRightClicked(this, e);
			} else if (e.getButton() == MouseEvent.BUTTON2) {
				m_MouseEventHandler.onMouseMiddleClicked(this, e);
			} else {
				m_MouseEventHandler.onMouseClicked(this, e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		e = new ScaledMouseEvent(e, surfaceScale);

		// Modifier tests use ==, so any extra key breaks a gesture: right button + Alt rotates and
		// adding Ctrl rotates the selection, but Alt+Shift+right goes to onMouseRightPressed.
		if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
			if (e.getModifiersEx() == FORCED_ROTATE
					|| e.getModifiersEx() == ROTATE_SELECTED) {
				if (m_rotateTool != null) {
					e.getComponent()
							.setCursor(m_rotateTool.getPressedCursor());
					m_rotateTool.onMousePressed(this, e);
				}
			} else if (m_MouseEventHandler != null) {
				e.getComponent().setCursor(
						m_MouseEventHandler.getPressedCursor());
				m_MouseEventHandler.onMouseRightPressed(this, e);
			}
		} else if ((e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {

			// Ctrl+middle starts a depth move of the selection.
			if (e.getModifiersEx() == MOVE_SELECTED_IN_DEPTH) {
				if (m_translateTool != null) {
					e.getComponent().setCursor(
							m_translateTool.getPressedCursor());
					m_translateTool.onMouseMiddlePressed(this, e);
				}
			} else {
				if (m_MouseEventHandler != null) {
					e.getComponent().setCursor(
							m_MouseEventHandler.getPressedCursor());
					m_MouseEventHandler.onMouseMiddlePressed(this, e);
				}
			}
		} else if (e.getModifiersEx() == FORCED_MOVE
				|| e.getModifiersEx() == MOVE_SELECTED) {
			if (m_translateTool != null) {
				e.getComponent().setCursor(m_translateTool.getPressedCursor());
				m_translateTool.onMousePressed(this, e);
			}
		} else if (m_MouseEventHandler != null) {
			e.getComponent().setCursor(m_MouseEventHandler.getPressedCursor());
			m_MouseEventHandler.onMousePressed(this, e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		e = new ScaledMouseEvent(e, surfaceScale);

		// On release, the released button's down mask is already gone from getModifiersEx, so the
		// button comes from getButton and only the keys are compared: Alt alone or Ctrl+Alt.
		if (e.getButton() == MouseEvent.BUTTON3) {
			if (e.getModifiersEx() == InputEvent.ALT_DOWN_MASK
					|| e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) {
				if (m_rotateTool != null) {
					e.getComponent()
							.setCursor(m_rotateTool.getReleasedCursor());
					m_rotateTool.onMouseReleased(this, e);
				}
			} else {
				if (m_MouseEventHandler != null) {
					e.getComponent().setCursor(
							m_MouseEventHandler.getReleasedCursor());
					m_MouseEventHandler.onMouseRightReleased(this, e);
				}
			}
		} else if (e.getButton() == MouseEvent.BUTTON2) {
			// Ctrl alone with the middle button ends a depth move begun with
			// MOVE_SELECTED_IN_DEPTH.
			if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
				if (m_translateTool != null) {
					e.getComponent().setCursor(
							m_translateTool.getReleasedCursor());
					m_translateTool.onMouseMiddleReleased(this, e);
				}
			} else {
				if (m_MouseEventHandler != null) {
					e.getComponent().setCursor(
							m_MouseEventHandler.getReleasedCursor());
					m_MouseEventHandler.onMouseMiddleReleased(this, e);
				}
			}

		} else // any other button
		{
			// Alt or Ctrl+Alt with any other button ends a FORCED_MOVE or MOVE_SELECTED drag.
			if (e.getModifiersEx() == InputEvent.ALT_DOWN_MASK
					|| e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) {
				if (m_translateTool != null) {
					e.getComponent().setCursor(
							m_translateTool.getReleasedCursor());
					m_translateTool.onMouseReleased(this, e);
				}
			} else {
				if (m_MouseEventHandler != null) {
					e.getComponent().setCursor(
							m_MouseEventHandler.getReleasedCursor());
					m_MouseEventHandler.onMouseReleased(this, e);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
		e = new ScaledMouseEvent(e, surfaceScale);

		if (m_MouseEventHandler != null) {
			e.getComponent().setCursor(m_MouseEventHandler.getEnteredCursor());
			m_MouseEventHandler.onMouseEntered(this, e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
		e = new ScaledMouseEvent(e, surfaceScale);

		if (m_MouseEventHandler != null) {
			e.getComponent().setCursor(m_MouseEventHandler.getExitedCursor());
			m_MouseEventHandler.onMouseExited(this, e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent
	 * )
	 */
	public void mouseDragged(MouseEvent e) {
		e = new ScaledMouseEvent(e, surfaceScale);

		// Dragging keeps the button held, so the same exact masks as in mousePressed apply; a
		// depth move goes to the translate tool's onMouseDragged.
		if (e.getModifiersEx() == FORCED_ROTATE
				|| e.getModifiersEx() == ROTATE_SELECTED) {
			if (m_rotateTool != null) {
				e.getComponent().setCursor(m_rotateTool.getDraggedCursor());
				m_rotateTool.onMouseDragged(this, e);
			}
		} else if (e.getModifiersEx() == FORCED_MOVE
				|| e.getModifiersEx() == MOVE_SELECTED
				|| e.getModifiersEx() == MOVE_SELECTED_IN_DEPTH) {
			if (m_translateTool != null) {
				e.getComponent().setCursor(m_translateTool.getDraggedCursor());
				m_translateTool.onMouseDragged(this, e);
			}
		} else if (m_MouseEventHandler != null) {
			e.getComponent().setCursor(m_MouseEventHandler.getDraggedCursor());
			m_MouseEventHandler.onMouseDragged(this, e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {
		e = new ScaledMouseEvent(e, surfaceScale);

		if (m_MouseEventHandler != null) {
			e.getComponent().setCursor(m_MouseEventHandler.getMovedCursor());
			m_MouseEventHandler.onMouseMoved(this, e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent
	 * )
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Without a scale tool the wheel does nothing. getWhen and currentTimeMillis share the
		// epoch-millisecond clock; stale events are dropped, not replayed.
		if (m_scaleTool != null) {
			// Ignore wheel events that were generated more than 200 ms before
			// they are handled (e.g. events buffered up while the application
			// was busy)
			long happendAgo = System.currentTimeMillis() - e.getWhen();
			if (happendAgo > 200)
				return;

			e.getComponent().setCursor(m_scaleTool.getDraggedCursor());
			m_scaleTool.onMouseWheelMoved(this, e);
		}
	}

	/**
	 * Sets the background color used to clear the display.
	 *
	 * @param color
	 *            The new color.
	 */
	public void setBackgroundColor(float[] color) {
		// Copies four components, so the argument needs at least four; the new color applies at
		// the next clearScreen.
		m_BackgroundColor[0] = color[0];
		m_BackgroundColor[1] = color[1];
		m_BackgroundColor[2] = color[2];
		m_BackgroundColor[3] = color[3];

	}

	/**
	 * Queries GL directly, unlike getViewBounds; this needs the canvas's context current on the
	 * calling thread.
	 */
	public int[] getViewPort() {

		int viewport[] = new int[4];
		GL gl = m_GLCanvas.getContext().getGL();
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		return viewport;

	}

	public void clearScreen(GLAutoDrawable glAutoDrawable) {
		GL gl = glAutoDrawable.getGL();
		// Clear the drawing area
		gl.glClearColor(m_BackgroundColor[0],
				m_BackgroundColor[1],
				m_BackgroundColor[2], m_BackgroundColor[3]);
		// Depth is cleared together with color, so each frame starts with an empty depth buffer.
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Adds a renderer to the display, if it is not contained yet.
	 *
	 * @param renderer
	 *            The renderer to be added.
	 */
	public void addRenderer(Renderer renderer) {

		// The duplicate check uses equals; insertion order is also the draw, reshape and dispose
		// order.
		if (!m_Renderers.contains(renderer)) {
			m_Renderers.add(renderer);
		}
	}

	/**
	 * Removes the renderer from the display.
	 *
	 * @param r
	 *            The renderer to be removed.
	 */
	public void removeRenderer(Renderer r) {
		m_Renderers.remove(r);
	}

	/**
	 * Adds a render listener to the display, if it is not contained yet.
	 *
	 * @param l
	 *            The RenderListener to be added.
	 */
	public void addRenderListener(RenderListener l) {
		// The duplicate check uses equals; listeners are called in insertion order.
		if (!m_renderListeners.contains(l))
			m_renderListeners.add(l);
	}

	/**
	 * Removes the RenderListener from the display.
	 *
	 * @param l
	 *            The RenderListener to be removed.
	 */
	public void removeRenderListener(RenderListener l) {
		m_renderListeners.remove(l);
	}

	// ********************
	// * Public Interface *
	// ********************

	/**
	 * Triggers the canvas to refresh its display immediately.
	 */
	public void repaint() {
		getGLCanvas().display();
	}

	/**
	 * Null until the first captured frame; keeps the last frame after stopImageCapture.
	 */
	public BufferedImage getSnapshot() {
		return m_snapshot;
	}

	/**
	 * Sets the boolean that will indicate that we must capture images from
	 * subsequent render calls (via getSnapshot, or using a RenderListener)
	 */
	public void startImageCapture() {
		m_imageCapture = true;
	}

	/**
	 * Sets the boolean that will no longer buffer image captures from
	 * subsequent render calls
	 */
	public void stopImageCapture() {
		m_imageCapture = false;
	}

	/**
	 * Enables or disables the OpenGL canvas; an enabled canvas requests the
	 * focus.
	 *
	 * @param enable
	 *            indicates whether the canvas should be enabled or disabled.
	 */
	public void setEnabled(boolean enable) {
		getGLCanvas().setEnabled(enable);
		if (enable)
			getGLCanvas().requestFocus();
	}

	/**
	 * An interface for an object that wishes to be notified whenever a new
	 * scene is drawn to the screen.
	 */
	public interface RenderListener {
		/**
		 * Called when a new scene has been rendered.
		 *
		 * @param img
		 *            the rendered image
		 */
		public void frameCaptured(BufferedImage img);
	}

	@Override
	public void dispose(GLAutoDrawable glAutoDrawable) {
		// Renderers are disposed in insertion order; the flag is set afterwards and never cleared.
		for (int r = 0; r < m_Renderers.size(); r++) {
			m_Renderers.get(r).dispose(glAutoDrawable);
		}

		isDisposed = true;

	}

	public boolean isDisposed() {
		return isDisposed;
	}

	/**
	 * Static so it can run before any display exists; the availability list is logged once per
	 * JVM.
	 */
	public static GLProfile getGLProfile() {
		if (!glProfilesReported) {
			m_log.info("Available GL profiles: " + GLProfile.glAvailabilityToString());
			glProfilesReported = true;
		}

		// GLProfile.get throws GLException when no GL3 profile is available.
		return GLProfile.get(GLProfile.GL3);
	}

	public static GLCapabilities getGLCapabilities() {
		GLCapabilities glCapabilities = new GLCapabilities(
				getGLProfile());

		//Make sure that the preference for hardware acceleration is respected:
		glCapabilities.setHardwareAccelerated(
				SCIGRESSPreferences.isHardwareAccelerationEnabled());

		glCapabilities.setStereo(false);
		// 8 bits per RGBA channel with a 24-bit depth buffer.
		glCapabilities.setRedBits(8);
		glCapabilities.setGreenBits(8);
		glCapabilities.setBlueBits(8);
		glCapabilities.setAlphaBits(8);
		glCapabilities.setDepthBits(24);
		if(SCIGRESSPreferences.isHighQualityRendering()) {
			// High quality rendering enables multisample anti-aliasing:
			glCapabilities.setSampleBuffers(true);
			// Four samples per pixel; without high quality no sample buffers are requested.
			glCapabilities.setNumSamples(4);
		}

		return glCapabilities;
	}


}
