/*
 * Passes every rendering call through to a single inner renderer, an SSAOSampleRenderer or a
 * RegularSampleRenderer chosen from the ambient-occlusion flag. Alongside it the class keeps the
 * latest view settings and the last viewport rectangle given to reshape. When clear or the
 * five-argument display finds the flag and the renderer out of step, the old renderer is disposed
 * and a new one is built, initialised and reshaped to that stored rectangle. A swap therefore
 * needs reshape to have run at least once first.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ViewSettings;

import java.awt.Rectangle;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Set;

/**
 * Switches between SSAO and regular rendering on demand.
 * SSAO mode is changed when the view settings indicate it, but the switch is performed
 * in clear and display rather than in updateViewSettings, so that an OpenGL context
 * is available to create the new renderer.
 */
public class MultiTypeSampleRenderer implements SampleRenderer {
    private ViewSettings viewSettings;
    private SampleRenderer currentRenderer;
    /**
     * Null until the first reshape; setConsistent reads it to size a newly built renderer.
     */
    private Rectangle currentShape;

    /**
     * Only builds the renderer; it is not initialised until init is called.
     */
    public MultiTypeSampleRenderer(ViewSettings viewSettings) {
        this.viewSettings = viewSettings;
        if (viewSettings.isAmbientOcclusion()) {
            currentRenderer = new SSAOSampleRenderer(viewSettings);
        } else {
            currentRenderer = new RegularSampleRenderer(viewSettings);
        }
    }

    public boolean isInconsitent() {
        // True when the flag and the renderer's type disagree: flag on with a regular renderer, or
        // flag off with an SSAO renderer.
        return (viewSettings.isAmbientOcclusion() ^ (currentRenderer instanceof SSAOSampleRenderer));
    }

    private void setConsistent(GLAutoDrawable drawable) {
        // The old renderer's resources are released before the new one is created on the same
        // context.
        currentRenderer.dispose(drawable);
        if (viewSettings.isAmbientOcclusion()) {
            currentRenderer = new SSAOSampleRenderer(viewSettings);
        } else {
            currentRenderer = new RegularSampleRenderer(viewSettings);
        }
        currentRenderer.init(drawable);
        // The new renderer missed earlier reshape calls, so it is given the last stored rectangle.
        currentRenderer.reshape(drawable, currentShape.x, currentShape.y, currentShape.width, currentShape.height);
    }

    @Override
    public GLArrayDataServer createDataServer(GL3 gl, VertexStorage.Type type, FloatBuffer dataBuffer) {
        return currentRenderer.createDataServer(gl, type, dataBuffer);
    }

    @Override
    public GLArrayDataServer createIndicesServer(GL3 gl, VertexStorage.Type type, IntBuffer indicesBuffer) {
        return currentRenderer.createIndicesServer(gl, type, indicesBuffer);
    }

    @Override
    public void clear(GLAutoDrawable drawable) {
        if (isInconsitent()) {
            setConsistent(drawable);
        }
        currentRenderer.clear(drawable);
    }

    @Override
    public void setBoundingBox(BoundingBox bbox) {
        // Not kept here, so a renderer built by a later swap gets only bounding boxes set after
        // the swap.
        currentRenderer.setBoundingBox(bbox);
    }

    @Override
    public void display(GLAutoDrawable drawable, VertexStorage.Type type, GLArrayDataServer data, GLArrayDataServer indices, Set<VertexStorage.PreProcessing> requiredPreProcessing) {
        if (isInconsitent()) {
            setConsistent(drawable);
        }
        currentRenderer.display(drawable, type, data, indices, requiredPreProcessing);
    }

    @Override
    public void init(GLAutoDrawable drawable) {
        currentRenderer.init(drawable);
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        currentRenderer.dispose(drawable);
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        // This overload forwards without the consistency check made in clear and the five-argument
        // display.
        currentRenderer.display(drawable);
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        currentRenderer.reshape(drawable, x, y, width, height);
        // Stored after forwarding so setConsistent can resize a later renderer to the same
        // rectangle.
        currentShape = new Rectangle(x, y, width, height);
    }

    /**
     * Kept for the consistency check and for renderers created later, and forwarded.
     */
    @Override
    public void updateViewSettings(ViewSettings viewSet) {
        this.viewSettings = viewSet;
        currentRenderer.updateViewSettings(viewSet);
    }
}
