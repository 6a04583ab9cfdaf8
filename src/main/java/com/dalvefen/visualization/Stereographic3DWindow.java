/*
 * Opens a separate window that draws a chemical sample in quad-buffered stereo, rendering one eye
 * into each back buffer through a ChemicalSampleRenderer. The constructor builds a stereo-capable
 * GLCanvas in either a maximized undecorated frame or a modal dialog. If stereo is not granted, or
 * querying it fails, it tells the user and returns early. Otherwise it adds a new window part to
 * the sample, connects it to the reference window's view parts, copies that window's view settings
 * and wires a renderer and mouse tool to the new part. The GL callbacks draw both eyes each frame
 * and remove the part and its settings on dispose, while a key listener closes the window and
 * adjusts eye swap and separation.
 */
package com.dalvefen.visualization;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLCapabilitiesImmutable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.awt.GLCanvas;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.MouseMode;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.MessageDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stereographic 3D window.
 */
public class Stereographic3DWindow implements GLEventListener {

	private static final Logger log = LogManager.getLogger(Stereographic3DWindow.class);

    /**
     * Used as the title of the window and of both message dialogs.
     */
    private static final String TITLE = "Stereoscopic image";

    private JFrame parent;
    private boolean fullscreen;
    private ChemicalSample cs;

    /**
     * Window part created for this stereo view; stays null when stereo is unavailable, because the
     * constructor returns before creating it.
     */
    private PartRef stereoWindowRef;
    /**
     * Copy of the reference window's settings, registered in the sample under stereoWindowRef and
     * kept in step with the canvas size by reshape.
     */
    private ViewSettings stereoViewSettings;
    private ChemicalSampleRenderer stereoRenderer;

    /**
     * Holds a JFrame when fullscreen and a JDialog otherwise; the casts elsewhere in this class
     * choose the type from the fullscreen flag.
     */
    private Window window;
    private GLCanvas canvas;
    /**
     * Set by initGUI; also false when querying the GL capabilities threw a GLException.
     */
    private boolean stereoAvailable;

    /**
     * New Stereographic3DWindow.
     * 
     * @param parent
     * @param fullscreen
     * @param canvasWidth
     * @param canvasHeight
     * @param cs
     * @param refWindowRef
     */
    public Stereographic3DWindow(JFrame parent, boolean fullscreen, int canvasWidth, int canvasHeight, ChemicalSample cs, PartRef refWindowRef) {
        this.parent = parent;
        this.cs = cs;
        this.fullscreen = fullscreen;

        // Create the GUI objects
        boolean stereoAvailable = initGUI(canvasWidth, canvasHeight);
        // Returning here leaves stereoWindowRef, stereoViewSettings and stereoRenderer null;
        // callers can detect this case through isStereoAvailable.
        if (!stereoAvailable) {
            JOptionPane.showMessageDialog(parent,
                "Stereoscopy is not supported by your graphics adapter.",
                TITLE, JOptionPane.INFORMATION_MESSAGE);

            return;
        }

        // Create a new window object to display and hook it up to the same view objects like the ordinary window
        WindowView windowView = (WindowView) cs.getOrMakeSamplePart(DataDictionary.WINDOWVIEWID);
        ViewSettings referenceSettings = cs.getViewSettings(refWindowRef);
        stereoWindowRef = windowView.addNewPart();
        // The connections must exist before the molecule view is looked up below, because it is
        // looked up through the new window part, not the reference one.
        connectViewObjects(refWindowRef, stereoWindowRef);
        // copyAll ties the copy to the new part, and setViewSettings registers it there so later
        // lookups by stereoWindowRef find it.
        stereoViewSettings = referenceSettings.copyAll(stereoWindowRef);
        cs.setViewSettings(stereoWindowRef, stereoViewSettings);
        // The canvas size is the one pack gave it in initGUI; reshape keeps it current afterwards.
        stereoViewSettings.setWindowSize(0, 0, canvas.getWidth(), canvas.getHeight());

        // Renderer for the new window
        stereoRenderer = new ChemicalSampleRenderer(cs, stereoWindowRef, ChemicalSampleRenderer.UseCase.MAIN);
        // Always in rotation mode (can be changed with Ctrl: pan and zoom)
        ChemicalSampleRenderer.setMouseMode(cs, stereoWindowRef, MouseMode.ROTATE);
        Connectors conn = cs.getConnectorsTable();
        // When this lookup returns null, the renderer is not initialized with a molecule view.
        PartRef moleculeViewPartRef = conn.getOnlyConnectedObjectOfType(stereoWindowRef, DataDictionary.MOLECULEVIEWID);
        if (moleculeViewPartRef != null) {
            stereoRenderer.initialize(moleculeViewPartRef, cs.getMoleculeViewTable());
        }

        // Override mouse controller
        RotateZoomTranslateTool rotateTool = new RotateZoomTranslateTool(cs, stereoWindowRef, canvas, stereoRenderer);
        canvas.addMouseListener(rotateTool);
        canvas.addMouseMotionListener(rotateTool);
        canvas.addMouseWheelListener(rotateTool);
    }

    /**
     * Init all the GUI objects.
     * 
     * @param canvasWidth
     * @param canvasHeight
     * @return whether stereo is available
     */
    private boolean initGUI(int canvasWidth, int canvasHeight) {

        // Reset first, so an exception thrown before the capability query leaves the result false.
        stereoAvailable = false;
        try {
            // Request a double-buffered stereo canvas
            GLCapabilities glCaps = GLDisplay.getGLCapabilities();
            glCaps.setStereo(true);
            glCaps.setDoubleBuffered(true);
            canvas = new GLCanvas(glCaps);
            canvas.addGLEventListener(this);
            // Fullscreen uses a frame, which does not block; otherwise a modal dialog owned by
            // parent is used.
            window = fullscreen ? new JFrame(TITLE) : (new JDialog(parent, TITLE, true));
            if (fullscreen) {
                ((JFrame) window).setUndecorated(true);
                ((JFrame) window).setExtendedState(JFrame.MAXIMIZED_BOTH);
                ((JFrame) window).getContentPane().add(canvas, BorderLayout.CENTER);
            } else {
                ((JDialog) window).setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                ((JDialog) window).getContentPane().add(canvas, BorderLayout.CENTER);
            }
            // The preferred size goes on the window, not the canvas; in fullscreen the maximized
            // state applies.
            window.setPreferredSize(new Dimension(canvasWidth, canvasHeight));
            // pack makes the canvas displayable and creates its drawable. The chosen capabilities
            // read below depend on this having happened.
            window.pack();

            if (!fullscreen) {
                ((JDialog) window).setLocationRelativeTo(this.parent);
            }
            // Stereo is only requested above; the chosen capabilities report what was actually
            // granted.
            GLCapabilitiesImmutable chosenCaps = canvas.getChosenGLCapabilities();
            stereoAvailable = chosenCaps.getStereo();
        } catch (GLException gle) {
            log.error("Failed to query for chosen GL capabilities", gle);
        }

        // Stereo available: hang the key listeners, otherwise drop the window
        if (stereoAvailable) {
            // One listener instance is attached to both the canvas and the window, so keys reach
            // it whichever has focus.
            EscapeListener escListener = new EscapeListener();
            canvas.addKeyListener(escListener);
            window.addKeyListener(escListener);
        } else {
            // The window is discarded, and the constructor returns without creating the stereo
            // window part.
            window.dispose();
        }

        return stereoAvailable;
    }

    /**
     * @return True when stereo graphics is available
     */
    public boolean isStereoAvailable() {
        return stereoAvailable;
    }

    /**
     * Show/hide the window.
     * 
     * @param visible
     */
    public void setVisible(boolean visible) {
        // The message comes before the window, because in the non-fullscreen case the dialog is
        // modal and setVisible(true) blocks until it closes.
        if (visible) {
            MessageDialog.showMessage(parent, TITLE,
                                         " * Use mouse to rotate, mouse wheel to zoom and Ctrl-mouse to move.\n"
                                             + " * Use Ctrl-3 to toogle eyes. It is a common problem with stereographic projectors.\n"
                                             + " * Use Ctrl-[ and Ctrl-] to adjust strength of stereographic effect (eye distance).",
                                         "DO_NOT_SHOW_STEREOGRAPHIC_CONTROLS_MESSAGE",
                                         1);
        }
        window.setVisible(visible);
    }

    // -----------------------------------------------------------------
    // GLEventListener implementation
    //

    @Override
    public void init(GLAutoDrawable drawable) {
        // displayInit runs before initialize(drawable); both are called while this drawable's GL
        // context is current, as it is during init.
        stereoRenderer.displayInit(cs, drawable, stereoWindowRef);
        stereoRenderer.initialize(drawable);
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        // Removes the window part added in the constructor and unregisters and destroys its view
        // settings when the canvas drawable goes away.
        cs.delete(stereoWindowRef);
        stereoViewSettings.destroy();
        cs.setViewSettings(stereoWindowRef, null);
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL3 gl = drawable.getGL().getGL3();
        float[] backgroundColor = stereoViewSettings.getBackgroundColor();

        // left
        gl.glDrawBuffer(GL3.GL_BACK_LEFT);
        // Each back buffer is cleared on its own, because glClear affects only the buffers
        // selected by glDrawBuffer.
        gl.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);

        // The swap preference is read on every frame, so a Ctrl-3 toggle shows on the next
        // display. When it is false, the left buffer gets the left eye; when true, the eyes are
        // exchanged.
        Renderer.Eye renderedEye = !SCIGRESSPreferences.isStereoSwapped() ? Renderer.Eye.LEFT : Renderer.Eye.RIGHT;
        stereoRenderer.render(drawable, renderedEye);

        // right
        gl.glDrawBuffer(GL3.GL_BACK_RIGHT);
        gl.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);

        renderedEye = !SCIGRESSPreferences.isStereoSwapped() ? Renderer.Eye.RIGHT : Renderer.Eye.LEFT;
        stereoRenderer.render(drawable, renderedEye);
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
        // avoid a divide by zero error
        if (h == 0) {
            // Keeps a zero height from reaching the view settings and renderer; w is passed on
            // unchanged.
            h = 1;
        }
        GL3 gl = drawable.getGL().getGL3();
        gl.glViewport(0, 0, w, h);
        // Keeps the view settings in step with the canvas, as the constructor did for the initial
        // size.
        stereoViewSettings.setWindowSize(0, 0, w, h);
        stereoRenderer.reshape(drawable, 0, 0, w, h);
    }

    /**
     * Connect the view objects to the stereo window.
     * 
     * @param refWindowRef
     * @param stereoWindowRef
     */
    private void connectViewObjects(PartRef refWindowRef, PartRef stereoWindowRef) {
        // The view parts are not copied, so edits to them show in both windows.
        Connectors conn = cs.getConnectorsTable();
        // The view parts are connected rather than copied, so both windows reference the same
        // atom, bond, group, graphics-file, quantum-bond, geometry-label and trajectory views.
        for (PartRef atomViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.ATOMVIEWID)) {
            conn.connect(atomViewRef, stereoWindowRef, 0);
        }
        for (PartRef bondViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.BONDVIEWID)) {
            conn.connect(bondViewRef, stereoWindowRef, 0);
        }
        for (PartRef groupViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.GROUPVIEWID)) {
            conn.connect(groupViewRef, stereoWindowRef, 0);
        }
        for (PartRef surfaceViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.GRAPHICSFILEVIEWID)) {
            conn.connect(surfaceViewRef, stereoWindowRef, 0);
        }
        for (PartRef quantumBondViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.QUANTUMBONDVIEWID)) {
            conn.connect(quantumBondViewRef, stereoWindowRef, 0);
        }
        for (PartRef geomLabelViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.GEOMLABELVIEWID)) {
            conn.connect(geomLabelViewRef, stereoWindowRef, 0);
        }
        for (PartRef trajectoryViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.TRAJECTORYVIEWID)) {
            conn.connect(trajectoryViewRef, stereoWindowRef, 0);
        }
        // The molecule view is connected here so the constructor can find it again through the new
        // window part.
        PartRef molViewRef = conn.getOnlyConnectedObjectOfType(refWindowRef, DataDictionary.MOLECULEVIEWID);
        conn.connect(molViewRef, stereoWindowRef, 0);
    }

    /**
     * Listen for Escape key to close window, Ctrl-3 to swap eyes and
     * Ctrl-[ / Ctrl-] to change the eye separation.
     */
    private class EscapeListener extends KeyAdapter {

        /**
         * Increase caps at 0.5 and decrease floors at 0.05, so repeated presses stop at those
         * limits.
         */
        private static final double EYE_SEPARATION_STEP = 0.05;
        /**
         * Prevents a second dispose if Escape arrives again, for example once through the canvas
         * and once through the window.
         */
        boolean windowDisposed;

        @Override
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();

            switch (keyCode) {
            case KeyEvent.VK_ESCAPE:
                if (!windowDisposed) {
                    window.dispose();
                }
                windowDisposed = true;
                break;
            case KeyEvent.VK_3:
                if (e.isControlDown()) {
                    // The swap is stored in the preferences rather than in this object; display
                    // reads it back.
                    SCIGRESSPreferences.setStereoSwapped(!SCIGRESSPreferences.isStereoSwapped());
                    // Redraws at once, since nothing else in this class redraws the canvas on a
                    // key press.
                    canvas.display();
                }
                break;
            case KeyEvent.VK_OPEN_BRACKET:
                if (e.isControlDown()) {
                    changeEyeSeparation(false);
                    canvas.display();
                }
                break;
            case KeyEvent.VK_CLOSE_BRACKET:
                if (e.isControlDown()) {
                    changeEyeSeparation(true);
                    canvas.display();
                }
                break;
            }
        }

        /**
         * Change the eye separation by the step value.
         * 
         * @param increase
         */
        private void changeEyeSeparation(boolean increase) {
            // Example: at 0.48, increase gives min(0.53, 0.5) = 0.5; at 0.08, decrease gives
            // max(0.03, 0.05) = 0.05.
            double current = stereoViewSettings.getEyeSeparation();
            if (increase) {
                current = Math.min(current + EYE_SEPARATION_STEP, 0.5);
            } else {
                current = Math.max(current - EYE_SEPARATION_STEP, 0.05);
            }
            stereoViewSettings.setEyeSeparation(current);
        }
    }
}
