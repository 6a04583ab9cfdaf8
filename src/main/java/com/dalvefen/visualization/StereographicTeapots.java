/*
 * Shows a modal dialog with a stereo GL2 canvas in which two teapots swing towards and away from
 * the viewer in opposite phase. An FPSAnimator drives redraws at 60 frames per second. reshape
 * builds a left and a right StereoCamera from the aspect ratio and the default eye separation.
 * display uses each camera's frustum bounds and horizontal model shift to draw the scene into
 * GL_BACK_LEFT and GL_BACK_RIGHT. The animator starts in setVisible(true) and stops on Close,
 * Escape or window closing, and the frame counter it advances sets the animation phase.
 */
package com.dalvefen.visualization;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.gl2.GLUT;
import com.scigress.SCIGRESSPreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Stereographic Teapots demo.
 */
public class StereographicTeapots implements GLEventListener {

    // Frustum params

    /** Y angle of view (degrees) - keep small to avoid distortion */
    private static final float FOVY = 45.0f;
    /** Distance from eye to zero screen parallax plane */
    private static final double SCREEN_Z = 10.0;
    private static final float DEPTH_Z = -10.0f;
    /** Near Z clipping plane */
    private static final double NEAR_Z = 3.0;
    /** Far Z clipping plane */
    private static final double FAR_Z = 30.0;

    /** Whether to show fullscreen */
    private static final boolean FULLSCREEN = false;

    /** Target frames per second */
    private static final int FPS = 60;

    /** How many seconds per left-right cycle of teapots */
    private static final double ANIMATION_CYCLE_LENGTH = 5.0;

    /**
     * Rebuilt on every reshape and null before the first one; JOGL runs reshape before the first
     * display.
     */
    private StereoCamera leftCam;
    private StereoCamera rightCam;
    private FPSAnimator animator;
    private GLU glu = new GLU();
    private GLUT glut = new GLUT();

    /** Actual frame number */
    private int frame;

    private Window window;
    private JPanel buttonPanel;
    private JButton closeButton;
    private GLCanvas canvas;

    public StereographicTeapots(JFrame parent, int canvasWidth, int canvasHeight) {
        // Modal, so showing it blocks the caller until the dialog is closed.
        window = new JDialog(parent, "Stereoscopic image", true);
        initGUI(canvasWidth, canvasHeight);
        ((JDialog) window).setLocationRelativeTo(parent);
        ((JDialog) window).setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    private void initGUI(int canvasWidth, int canvasHeight) {
        buttonPanel = new JPanel();
        FlowLayout buttonPanelLayout = new FlowLayout();
        buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
        buttonPanelLayout.setHgap(10);
        buttonPanelLayout.setVgap(10);
        ((JDialog) window).getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(buttonPanelLayout);

        closeButton = new JButton();
        buttonPanel.add(closeButton);
        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // animator is null until setVisible(true), so Close before showing only disposes
                // the dialog.
                if (animator != null) {
                    animator.stop();
                    System.err.println("Animator stopped (2)");
                }
                window.dispose();
            }
        });

        // Request a double-buffered stereo canvas
        GLCapabilities glCaps = GLDisplay.getGLCapabilities();
        // The GL2 profile is required by the fixed-function matrix, lighting and GLUT teapot calls
        // used below.
        glCaps.setGLProfile(GLProfile.get(GLProfile.GL2));
        glCaps.setStereo(true);
        glCaps.setDoubleBuffered(true);
        canvas = new GLCanvas(glCaps);

        canvas.addGLEventListener(this);
        canvas.addKeyListener(new EscapeListener());
        canvas.setPreferredSize(new Dimension(canvasWidth, canvasHeight));
        ((JDialog) window).getContentPane().add(canvas, BorderLayout.CENTER);

        window.pack();
    }

    /**
     * Show/hide the window.
     * 
     * @param visible
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // The animator calls display on the canvas at the FPS rate.
            animator = new FPSAnimator(canvas, FPS);
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    if (animator != null) {
                        animator.stop();
                        System.err.println("Animator stopped (1)");
                    }
                }
            });
            // Started before window.setVisible below because the modal setVisible(true) does not
            // return until the dialog closes.
            animator.start();
            System.err.println("Animator started");
            // Focus goes to the canvas so its EscapeListener receives key presses.
            canvas.requestFocusInWindow();
        }

        window.setVisible(visible);
    }

    // -----------------------------------------------------------------
    // GLEventListener implementation
    //

    @Override
    public void init(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();

        // Initial viewport from the packed canvas size; reshape replaces it on every size change.
        gl.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Depth testing lets the nearer teapot hide the farther one as they pass each other in
        // depth.
        gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_LIGHT0);
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();

        // left
        gl.glDrawBuffer(GL2.GL_BACK_LEFT);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection is rebuilt per eye from that eye's frustum bounds with the shared near
        // and far planes.
        gl.glFrustum(leftCam.getLeftFrustum(), leftCam.getRightFrustum(), leftCam.getBottomFrustum(),
                        leftCam.getTopFrustum(),
                        NEAR_Z, FAR_Z);
        // The eye's horizontal shift goes on the projection stack, so the modelview below is
        // identical for both eyes.
        gl.glTranslatef(leftCam.getModelTranslation(), 0.0f, 0.0f);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glPushMatrix();
        // The eye sits SCREEN_Z units in front of the origin, looking at it with y up.
        glu.gluLookAt(0.0f, 0.0f, (float) SCREEN_Z, /* eye */
            0.0f, 0.0f, 0.0f, /* center */
            0.0f, 1.0f, 0.0f); /* up */
        drawScene(drawable, Renderer.Eye.LEFT);
        gl.glPopMatrix();

        // right
        gl.glDrawBuffer(GL2.GL_BACK_RIGHT);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustum(rightCam.getLeftFrustum(), rightCam.getRightFrustum(), rightCam.getBottomFrustum(),
                        rightCam.getTopFrustum(),
                        NEAR_Z, FAR_Z);

        gl.glTranslatef(rightCam.getModelTranslation(), 0.0f, 0.0f);

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glPushMatrix();
        glu.gluLookAt(0.0f, 0.0f, (float) SCREEN_Z, /* eye */
            0.0f, 0.0f, 0.0f, /* center */
            0.0f, 1.0f, 0.0f); /* up */
        drawScene(drawable, Renderer.Eye.RIGHT);
        gl.glPopMatrix();

        // Incremented only after both eyes are drawn, so both images show the same animation
        // phase.
        frame++;
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
        // avoid a divide by zero error
        if (h == 0) {
            h = 1;
        }

        // Example: a 800 by 600 canvas gives an aspect of about 1.333.
        double aspect = (double) w / (double) h;

        GL2 gl = drawable.getGL().getGL2();
        gl.glViewport(0, 0, w, h);

        // The eye separation is read from the preferences only here, so a change there takes
        // effect on the next reshape.
        leftCam = new StereoCamera(Renderer.Eye.LEFT, FOVY, aspect, NEAR_Z, SCREEN_Z, SCIGRESSPreferences.getDefaultEyeSeparation());
        rightCam = new StereoCamera(Renderer.Eye.RIGHT, FOVY, aspect, NEAR_Z, SCREEN_Z, SCIGRESSPreferences.getDefaultEyeSeparation());
    }

    private void drawScene(GLAutoDrawable drawable, Renderer.Eye eye) {
        GL2 gl = drawable.getGL().getGL2();
        // The outer push undoes the second teapot's translation, and the inner push undoes the
        // first one's.
        gl.glPushMatrix();
        gl.glPushMatrix();
        // Teapots move back and forth in opposite phase
        double fraction = (frame % (ANIMATION_CYCLE_LENGTH * FPS)) / (ANIMATION_CYCLE_LENGTH * FPS);
        double w = Math.sin(2 * Math.PI * fraction);
        double z = -2.0 + 5.0 * w;
        gl.glTranslated(2.0, 0, z);
        glut.glutSolidTeapot(1.0);
        gl.glPopMatrix();
        z = -2.0 + 5.0 * -w;
        gl.glTranslated(-2.0, 0.0, z);
        glut.glutSolidTeapot(1.0);
        gl.glPopMatrix();
    }

    /**
     * Listen for Escape key to close window.
     */
    private class EscapeListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();

            switch (keyCode) {
            case KeyEvent.VK_ESCAPE:
                // Stops the animator before disposing, as the Close button does.
                if (animator != null) {
                    animator.stop();
                    System.err.println("Animator stopped (2)");
                }
                window.dispose();
                break;
            }
        }
    }
}
