/*
 * Shows an interactive preview of a chemical sample in an on-screen GL canvas. setChemicalSample
 * finds or creates a window view whose ViewClass is "Microscope", turns off surfaces and
 * atom-number labels there, and hands the sample to the renderer; a null sample is replaced by a
 * private empty one. reshape records the viewport and pushes it, along with the canvas's screen
 * rectangle, into the view settings; a postponed fit-in-window request is also carried out there.
 * Mouse drags rotate the view through the shared handler and the wheel zooms it, each followed by
 * a repaint.
 */
package com.dalvefen.visualization;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomAttributes;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleReference;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.MouseMode;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChemicalSamplePreviewDisplay extends GLDisplay {
    private static Logger m_log = LogManager.getLogger(ChemicalSamplePreviewDisplay.class);
    private ChemicalSample chemicalSample;
    /**
     * Placeholder used whenever null is passed as the sample; isDisplayEmpty tests identity
     * against it.
     */
    private ChemicalSample emptyChemicalSample;
    private PartRef m_windowViewPartRef;
    private ChemicalSampleRenderer chemicalSampleRenderer;
    /**
     * Last mouse position, updated on every press, release, click and drag, so the next drag step
     * is measured from it.
     */
    private int m_prevMouseX;
    private int m_prevMouseY;
    /**
     * Set when a fit is requested; updateViewSettings clears it and performs the fit, which can
     * only happen once a viewport exists.
     */
    private boolean m_fitInWindowPostponed;
    private boolean m_fitInSelectedOnly;
    /**
     * Viewport as x, y, width, height; it stays null until the first reshape, and after that only
     * the width and height change.
     */
    private int[] m_viewport;

    public ChemicalSamplePreviewDisplay(MouseEventHandler mouseEventHandler, ChemicalSample initialChemicalSample, GLCapabilities glCapabilities) {
        this(mouseEventHandler, initialChemicalSample, glCapabilities, true);
    }

    public ChemicalSamplePreviewDisplay(MouseEventHandler mouseEventHandler, ChemicalSample initialChemicalSample, GLCapabilities glCapabilities, boolean fitInWindowSelectedOnly) {
        super(mouseEventHandler);
        // Passed to every fit request; the three-argument constructor uses true.
        m_fitInSelectedOnly = fitInWindowSelectedOnly;

        chemicalSampleRenderer = new ChemicalSampleRenderer(null, m_windowViewPartRef, ChemicalSampleRenderer.UseCase.PREVIEW);

        createGLCanvas(glCapabilities, true);

        // The empty sample must exist before setChemicalSample so it can stand in for a null
        // initial sample; the fit requested here stays postponed because there is no viewport yet.
        emptyChemicalSample = new ChemicalSample("empty", CACheFileType.CSF);
        if (initialChemicalSample == null)
            initialChemicalSample = emptyChemicalSample;
        setChemicalSample(initialChemicalSample, true);
    }

    public ChemicalSampleRenderer getChemicalSampleRenderer() {
        return chemicalSampleRenderer;
    }

    @Override
    public void init(GLAutoDrawable glAutoDrawable) {
        // The background colour is taken from this window's view settings and applied before
        // super.init runs.
        if (chemicalSample != null)
            setBackgroundColor(chemicalSample.getViewSettings(m_windowViewPartRef).getBackgroundColor());
        super.init(glAutoDrawable);
        if (chemicalSample == null) return;
        m_log.debug("init");
        // Renderer setup runs only on the AWT event thread, identified by its thread name; on any
        // other thread it is logged and no renderer is added.
        if (StringUtils.contains(Thread.currentThread().getName(), "AWT-EventQueue")) {
            chemicalSampleRenderer.displayInit(chemicalSample, glAutoDrawable, m_windowViewPartRef);
            chemicalSampleRenderer.setChemicalSample(chemicalSample, m_windowViewPartRef);
            chemicalSampleRenderer.initialize(glAutoDrawable);
            ChemicalSampleRenderer.setMouseMode(chemicalSample, m_windowViewPartRef, MouseMode.ROTATE);
            addRenderer(chemicalSampleRenderer);
        } else {
            m_log.error("init must be called on the event thread, not " + Thread.currentThread().getName());
        }
    }

    @Override
    public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
        super.reshape(glAutoDrawable, x, y, width, height);
        // The first reshape records the full rectangle; later ones keep the original x and y and
        // update only the size.
        if (m_viewport == null)
            m_viewport = new int[]{x, y, width, height};
        else {
            m_viewport[2] = width;
            m_viewport[3] = height;
        }
        // false: a fit postponed until now is applied without forcing a display call from here.
        updateViewSettings(false);
    }

    /**
     * Needs m_viewport to be set; it is reached only from reshape, or from setChemicalSample once
     * a reshape has happened.
     */
    private void updateViewSettings(boolean repaintIfFitInWindow) {
        ViewSettings vset = chemicalSample.getViewSettings(m_windowViewPartRef);
        vset.setWindowSize(m_viewport[0], m_viewport[1], m_viewport[2], m_viewport[3]);
        vset.updateViewport(m_viewport);
        // The screen rectangle is written only while the canvas is showing, since
        // getLocationOnScreen needs a visible component; a canvas at (100, 50) with a 400 by 300
        // viewport stores {100, 50, 500, 350} as left, top, right, bottom.
        if (getGLCanvas().isShowing()) {
            int[] windowRect = {(int) getGLCanvas().getLocationOnScreen().getX(), (int) getGLCanvas().getLocationOnScreen().getY(),
                    (int) getGLCanvas().getLocationOnScreen().getX() + m_viewport[2], (int) getGLCanvas().getLocationOnScreen().getY() + m_viewport[3]};
            WindowView windowViews = (WindowView) chemicalSample.getOrMakeSamplePart(DataDictionary.WINDOWVIEWID);
            IntProperty windowRect_TLBR = (IntProperty) windowViews.getProperty("WindowRect_TLBR");
            windowRect_TLBR.set(m_windowViewPartRef, windowRect);
        }
        // The flag is cleared before fitting, so each postponed request is served once.
        if (m_fitInWindowPostponed) {
            m_fitInWindowPostponed = false;
            fitInWindow(ViewSettings.ResetViewStyle.RESET, repaintIfFitInWindow);
        }
    }

    public void fitInWindow(ViewSettings.ResetViewStyle resetStyle, boolean repaint) {
        ChemicalSampleRenderer.fitInWindow(chemicalSample, resetStyle, m_fitInSelectedOnly, m_windowViewPartRef);
        if (repaint)
            getGLCanvas().display(); // must call display to set the fit
    }

    public void centerInWindow(boolean forceRepaint) {
        ChemicalSampleRenderer.centerInWindow(chemicalSample, m_windowViewPartRef, getWidth(), getHeight());
        if (forceRepaint)
            getGLCanvas().display(); // must call display to set the fit
    }

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
        // A click clears the renderer's dragged flag and also records the position.
        getChemicalSampleRenderer().setMouseDragged(false);
        m_prevMouseX = mouseEvent.getX();
        m_prevMouseY = mouseEvent.getY();
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent) {
        m_prevMouseX = mouseEvent.getX();
        m_prevMouseY = mouseEvent.getY();
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
        m_prevMouseX = mouseEvent.getX();
        m_prevMouseY = mouseEvent.getY();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // The wheel rotation is divided by MOUSE_WHEEL_ZOOM_FACTOR, and its sign passes straight
        // to zoom: a notch away from the user gives a negative factor.
        float translateFactor = e.getWheelRotation() / MouseEventHandler.MOUSE_WHEEL_ZOOM_FACTOR; // scaled down to make zooming less sensitive
        ViewSettings viewSet = chemicalSample.getViewSettings(m_windowViewPartRef);
        viewSet.zoom(translateFactor);
        getGLCanvas().repaint();
    }


    @Override
    public void mouseDragged(MouseEvent mouseEvent) {
        Object source = mouseEvent.getSource();
        // Drags that come from any other component are handed to mouseMoved instead of rotating
        // the view.
        if (source.equals(getGLCanvas())) {
            int x = mouseEvent.getX();
            int y = mouseEvent.getY();
            // The view rotates only if the pointer actually moved, but the stored position is
            // updated either way.
            boolean updateToChemicalSample = Math.abs(x - m_prevMouseX) > 0 || Math.abs(m_prevMouseY - y) > 0;
            if (updateToChemicalSample) {
                ViewSettings viewSet = chemicalSample.getViewSettings(m_windowViewPartRef);
                // The shared handler applies the drag from the previous point to the current one
                // to the settings; the view matrix is then rebuilt before the repaint.
                MouseEventHandler.mouseDraggedInCircle(mouseEvent, m_prevMouseX, m_prevMouseY, viewSet);
                viewSet.updateViewMatrix();
                getGLCanvas().repaint();
            }
            m_prevMouseX = x;
            m_prevMouseY = y;
        } else {
            mouseMoved(mouseEvent);
        }
    }

    public PartRef getWindowPartRef() {
        return m_windowViewPartRef;
    }

    public void setChemicalSample(ChemicalSample newChemicalSample, boolean fitInWindowRequested) {
        if (newChemicalSample == null) {
            newChemicalSample = emptyChemicalSample;
        }
        chemicalSample = newChemicalSample;
        // OR keeps an earlier, not yet served fit request alive when a later call passes false.
        m_fitInWindowPostponed |= fitInWindowRequested;
        WindowView windowViews = (WindowView) chemicalSample.getOrMakeSamplePart(DataDictionary.WINDOWVIEWID);
        StringProperty viewClass = (StringProperty) windowViews.getOrMakeProperty("ViewClass");
        m_windowViewPartRef = null;
        int n = windowViews.size();
        // The loop has no break, so if several parts are Microscope views, the last one is used.
        for (int i = 0; i < n; i++) {
            if (StringUtils.equals(viewClass.getAsString(i), "Microscope")) {
                m_windowViewPartRef = windowViews.getPartRef(i);
            }
        }
        // A sample without a Microscope view gets one added and tagged, so later calls on the same
        // sample reuse it.
        if (m_windowViewPartRef == null) {
            m_windowViewPartRef = windowViews.addNewPart();
            viewClass.set(m_windowViewPartRef, "Microscope");
        }
        ViewSettings vset = chemicalSample.getViewSettings(m_windowViewPartRef);
        vset.getOrMakeMoleculeViewPartRef();
        if (vset.isTrackballActive())
            vset.setTrackBallActive(false);

        // Preview look: surfaces are hidden and atom-number labelling is set to 0 in the default
        // atom attributes, which are then applied to the sample for this window.
        vset.setShowSurfaces(false);

        AtomAttributes atomAttributes = vset.getDefaultAtomAttributes();
        atomAttributes.setLabelAtomNumber(0);
        PartRef windowPartRef = m_windowViewPartRef;
        atomAttributes.setInChemicalSample(chemicalSample, windowPartRef, false);
        chemicalSampleRenderer.setChemicalSample(chemicalSample, windowPartRef);
        // Before the first reshape there is no viewport, so any fit stays postponed; after it, the
        // viewport is applied again and a pending fit runs with a repaint.
        if (m_viewport != null)
            updateViewSettings(true);
    }

    public ChemicalSample getChemicalSample() {
        return chemicalSample;
    }

    public void setMoveSelected(boolean flag) {
        ChemicalSampleRenderer.setMoveSelected(chemicalSample, m_windowViewPartRef, flag);
    }

    public boolean isDisplayEmpty() {
        // Identity test: a caller's sample that merely looks empty does not count.
        return chemicalSample == emptyChemicalSample;
    }

    public BufferedImage getBufferedImage(ChemicalSampleReference chemicalSampleReference) {
        BufferedImage returnedImage;
        // Capture starts before the forced display and stops after the snapshot, so the image is
        // of a frame drawn in capture mode; the wait cursor covers the whole sequence.
        Util.setWaitCursor(getGLCanvas(), true);
        startImageCapture();
        getGLCanvas().display();
        returnedImage = getSnapshot();
        stopImageCapture();
        Util.setWaitCursor(getGLCanvas(), false);
        return returnedImage;
    }

    public void setAxesToInitial() {
        ViewSettings viewSet = chemicalSample.getViewSettings(m_windowViewPartRef);
        // Marks the model-view transform dirty and asks for a repaint, leaving the rebuild to the
        // next draw.
        viewSet.setModelViewTransformDirty(true);
        getGLCanvas().repaint();
    }
}
