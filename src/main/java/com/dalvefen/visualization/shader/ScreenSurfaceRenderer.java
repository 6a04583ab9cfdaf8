/*
 * Draws 2D overlays in fixed screen space over the 3D view: a trackball circle, velocity color
 * legends, the selection rectangle, the pencil line and a small XYZ axes gizmo. init builds one
 * shader program and interleaved buffers of 2 position floats plus 3 color floats per vertex. Each
 * display call empties the buffers, refills them and draws triangles before lines. Pixel positions
 * with y pointing down are turned into clip space by addPoint, using the viewport stored by
 * reshape. Text labels are gathered in textRequests during display, by the class itself and by the
 * legend generator through collect, for another component to read through getTextRequests.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLArrayData;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ColorLegend;
import com.scigress.chemicalsample.ColorLegendPart;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;

import java.awt.Point;
import java.util.ArrayList;

import org.joml.Matrix2f;
import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Renderer for entities with 2D constant screen coordinates
 */
public class ScreenSurfaceRenderer implements GLEventListener, TextRequest.Collector, TextRequest.Source{
    /**
     * Length in pixels of the three projected axes taken together, and also the gizmo's inset from
     * the left and bottom edges.
     */
    private static final int AXES_SIZE = 50;

    /**
     * Number of segments in the trackball circle; the buffer holds one more vertex so that the
     * last point repeats the first and closes the strip.
     */
    private static final int SECTION_COUNT = 72;
    public static final float DIAMETER = 0.90f;

    private ShaderProgram shaderProgram;
    private GLArrayDataServer circleVertices;
    private GLArrayDataServer lineVertices;
    private GLArrayDataServer triangleVertices;
    private ShaderState shaderState;

    /**
     * {x, y, width, height} from the latest reshape; getWidth, getHeight, addPoint and project all
     * read it, so reshape must run before the first display.
     */
    private int[] viewport;

    private ChemicalSample sample;
    private ViewSettings viewSet;
    /**
     * Rebuilt on every display; cleared before the legends are processed, so only this frame's
     * labels remain.
     */
    private ArrayList<TextRequest> textRequests;

    public ScreenSurfaceRenderer(ChemicalSample sample, ViewSettings viewSet) {
        this.sample = sample;
        this.viewSet = viewSet;
        this.textRequests = new ArrayList<>();
    }

    /**
     * Points later display calls at another sample and view settings; the buffers and shader stay
     * as they are.
     */
    public void sampleSwapped(ChemicalSample sample, ViewSettings viewSet){
        this.sample = sample;
        this.viewSet = viewSet;
    }

    @Override
    public void init(GLAutoDrawable glAutoDrawable) {
        GL3 gl = glAutoDrawable.getGL().getGL3();

        shaderState = new ShaderState();
        if (SCIGRESSPreferences.isDevelopmentEnvironment()) {
            shaderState.setVerbose(true);
        }
        ShaderCode vs = ShaderCode.create(gl, GL3.GL_VERTEX_SHADER, this.getClass(), "glsl", null, "line2D",true);
        ShaderCode fs = ShaderCode.create(gl, GL3.GL_FRAGMENT_SHADER, this.getClass(), "glsl", null,"line2D",true);
        vs.defaultShaderCustomization(gl, true, true);
        fs.defaultShaderCustomization(gl, true, true);
        shaderProgram = new ShaderProgram();
        shaderProgram.add(gl, vs, System.err);
        shaderProgram.add(gl, fs, System.err);
        shaderState.attachShaderProgram(gl, shaderProgram, true);

        // The circle color is written into a static buffer here, so it follows the background
        // color at init time, while line colors are recomputed every frame.
        float[] color = VertexGenerator.getContrastingColor(viewSet.getBackgroundColor());

        GLArrayData vertexArrayData;
        GLArrayData colorArrayData;

        // 73 vertices of 5 floats each: 2 for inPosition, then 3 for inColor.
        circleVertices = GLArrayDataServer.createGLSLInterleaved(5, GL.GL_FLOAT, false, SECTION_COUNT+1, GL.GL_STATIC_DRAW);
        vertexArrayData =  circleVertices.addGLSLSubArray("inPosition", 2,  GL.GL_ARRAY_BUFFER);
        vertexArrayData.setLocation(gl, shaderProgram.program());

        colorArrayData =  circleVertices.addGLSLSubArray("inColor", 3,  GL.GL_ARRAY_BUFFER);
        colorArrayData.setLocation(gl, shaderProgram.program());

        for (int i = 0; i <= SECTION_COUNT; i++) {
            // 360/SECTION_COUNT is integer division: 72 gives 5-degree steps, so i = 72 lands on
            // 360 degrees, the same point as i = 0.
            double angle = (360/SECTION_COUNT)*i;
            // Points lie in clip space at radius 0.9, so the circle stays inside the viewport
            // before shapeMatrix is applied.
            double x = Math.cos(Math.toRadians(angle)) * DIAMETER;
            double y = Math.sin(Math.toRadians(angle)) * DIAMETER;

            circleVertices.putf((float)x);
            circleVertices.putf((float)y);
            circleVertices.putf(color[0]);
            circleVertices.putf(color[1]);
            circleVertices.putf(color[2]);
        }
        circleVertices.seal(gl, true);
        circleVertices.enableBuffer(gl, false);

        // Holds the line vertices written each frame; it is filled and sealed in display rather
        // than here.
        lineVertices = GLArrayDataServer.createGLSLInterleaved(5, GL.GL_FLOAT, false, 20, GL.GL_STATIC_DRAW);
        vertexArrayData =  lineVertices.addGLSLSubArray("inPosition", 2,  GL.GL_ARRAY_BUFFER);
        vertexArrayData.setLocation(gl, shaderProgram.program());

        colorArrayData =  lineVertices.addGLSLSubArray("inColor", 3,  GL.GL_ARRAY_BUFFER);
        colorArrayData.setLocation(gl, shaderProgram.program());
        lineVertices.enableBuffer(gl, false);
        shaderState.useProgram(gl, false);
    }

    @Override
    public void dispose(GLAutoDrawable glAutoDrawable) {
        GL3 gl = glAutoDrawable.getGL().getGL3();

        circleVertices.destroy(gl);
        lineVertices.destroy(gl);
        // Created only by processVelocityLegends, so it can still be null.
        if (triangleVertices != null)
            triangleVertices.destroy(gl);
        // Made again lazily after the next init, with the new shader program's locations.
        triangleVertices = null;
        shaderState.destroy(gl);
        shaderState = null;
    }

    @Override
    public void display(GLAutoDrawable glAutoDrawable) {
        GL3 gl = glAutoDrawable.getGL().getGL3();
        shaderState.useProgram(gl, true);
        float[] color = VertexGenerator.getContrastingColor(viewSet.getBackgroundColor());

        if (viewSet.isTrackballActive()) {
            Matrix2f shapeMatrix = new Matrix2f();
            // Shrinks the longer axis so the circle stays round: for an 800x600 viewport x is
            // scaled by 600/800 = 0.75 and y stays 1; a square viewport keeps the identity.
            if (getWidth() > getHeight()) {
                shapeMatrix.scale((float)getHeight()/getWidth(), 1);
            }
            else if (getWidth() < getHeight()) {
                shapeMatrix.scale(1, (float)getWidth()/getHeight());
            }
            float[] buffer = new float[4];
            shapeMatrix.get(buffer);
            int shapeMatrixLocation = gl.glGetUniformLocation(shaderState.shaderProgram().program(), "shapeMatrix");
            gl.glUniformMatrix2fv(shapeMatrixLocation, 1, false, buffer, 0);

            if (!shaderState.ownsAttribute(circleVertices))
                shaderState.ownAttribute(circleVertices, true);
            circleVertices.enableBuffer(gl, true);
            gl.glDrawArrays(GL.GL_LINE_STRIP, 0, SECTION_COUNT+1);
            circleVertices.enableBuffer(gl, false);

        }

        // Every later shape uses pixel-derived positions that need no aspect correction, so the
        // uniform is reset to identity.
        Matrix2f shapeMatrix = new Matrix2f();
        float[] buffer = new float[4];
        shapeMatrix.get(buffer);
        int shapeMatrixLocation = gl.glGetUniformLocation(shaderState.shaderProgram().program(), "shapeMatrix");
        gl.glUniformMatrix2fv(shapeMatrixLocation, 1, false, buffer, 0);

        // Buffers are emptied before refilling, since legends, the selection, the pencil line and
        // the axes are all appended again on every frame.
        lineVertices.clear();
        if (triangleVertices != null)
            triangleVertices.clear();

        textRequests.clear();
        // Can append to both triangleVertices and lineVertices and add text requests, so it must
        // run after the clears and before either buffer is sealed.
        processVelocityLegends(gl);

        if (triangleVertices != null && triangleVertices.getElemCount() > 0) {
            triangleVertices.seal(gl, true);
            if (!shaderState.ownsAttribute(triangleVertices))
                shaderState.ownAttribute(triangleVertices, true);
            triangleVertices.enableBuffer(gl, true);
            gl.glDrawArrays(GL.GL_TRIANGLES, 0, triangleVertices.getElemCount());
            triangleVertices.enableBuffer(gl, false);
        }

        ViewSettings.ScreenRange selectionRange = viewSet.getSelectionRange();
        if (selectionRange != null) {
            Point point1 = selectionRange.getPoint1();
            Point point2 = selectionRange.getPoint2();
            // GL_LINES takes vertices in pairs, so the rectangle is four separate segments whose
            // corners are repeated: left edge, bottom edge, right edge, top edge.
            addPoint(point1.x, point1.y, color);
            addPoint(point1.x, point2.y, color);
            addPoint(point1.x, point2.y, color);
            addPoint(point2.x, point2.y, color);
            addPoint(point2.x, point2.y, color);
            addPoint(point2.x, point1.y, color);
            addPoint(point2.x, point1.y, color);
            addPoint(point1.x, point1.y, color);
        }

        ViewSettings.ScreenRange pencilLine = viewSet.getPencilLine();
        if (pencilLine != null) {
            Point point1 = pencilLine.getPoint1();
            Point point2 = pencilLine.getPoint2();
            addPoint(point1.x, point1.y, color);
            addPoint(point2.x, point2.y, color);
        }

        processAxes(color);

        lineVertices.seal(gl, true);
        if (!shaderState.ownsAttribute(lineVertices))
            shaderState.ownAttribute(lineVertices, true);
        lineVertices.enableBuffer(gl, true);
        // One draw call covers legend lines, the selection rectangle, the pencil line and the
        // axes.
        gl.glDrawArrays(GL.GL_LINES, 0, lineVertices.getElemCount());
        lineVertices.enableBuffer(gl, false);

        shaderState.useProgram(gl, false);
    }

    @Override
    public void collect(TextRequest textRequest) {
        textRequests.add(textRequest);
    }

    @Override
    public synchronized Iterable<TextRequest> getTextRequests(){
        return textRequests;
    }

    /**
     * Maps a pixel with origin at the top left to clip space: for width 800, x = 200 becomes
     * 200/800*2 - 1 = -0.5; y = 0 becomes +1 (the top) and y = height becomes -1.
     */
    private void addPoint(double x, double y, float[] color) {
        lineVertices.putf((float)x/getWidth()*2 - 1);
        lineVertices.putf((float)(getHeight() - y)/getHeight()*2 - 1);
        lineVertices.putf(color[0]);
        lineVertices.putf(color[1]);
        lineVertices.putf(color[2]);
    }

    @Override
    public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
        this.viewport = new int[] {x,y,width,height};
    }

    private void processAxes(float[] color) {
        // With this ortho matrix, project returns window coordinates in pixels with y pointing up.
        Matrix4d ortho = new Matrix4d().ortho(0,getWidth(),0,getHeight(),0,1);

        Vector3dc rotationCenter = viewSet.getRotationCenter();

        // Projecting the rotation center and unit steps along x, y and z gives, after subtracting
        // the center, the screen direction of each world axis under the current view and model
        // rotation.
        double[] centerOnScreen = project(ortho, rotationCenter, ViewSettings.ScreenYStyle.OPENGL);
        double[] xVectorOnScreen = project(ortho, new Vector3d(rotationCenter).add(1,0,0), ViewSettings.ScreenYStyle.OPENGL );
        double[] yVectorOnScreen = project(ortho, new Vector3d(rotationCenter).add(0,1,0), ViewSettings.ScreenYStyle.OPENGL );
        double[] zVectorOnScreen = project(ortho, new Vector3d(rotationCenter).add(0,0,1), ViewSettings.ScreenYStyle.OPENGL );

        xVectorOnScreen[0] -= centerOnScreen[0];
        xVectorOnScreen[1] -= centerOnScreen[1];
        yVectorOnScreen[0] -= centerOnScreen[0];
        yVectorOnScreen[1] -= centerOnScreen[1];
        zVectorOnScreen[0] -= centerOnScreen[0];
        zVectorOnScreen[1] -= centerOnScreen[1];

        // One factor for all three axes, so their combined screen length is AXES_SIZE and their
        // relative lengths still show how far each axis is foreshortened.
        double mult = AXES_SIZE/Math.sqrt(xVectorOnScreen[0]*xVectorOnScreen[0] + xVectorOnScreen[1]*xVectorOnScreen[1] +
                yVectorOnScreen[0]*yVectorOnScreen[0] + yVectorOnScreen[1]*yVectorOnScreen[1] +
                zVectorOnScreen[0]*zVectorOnScreen[0] + zVectorOnScreen[1]*zVectorOnScreen[1]);

        xVectorOnScreen[0] *= mult;
        xVectorOnScreen[1] *= mult;
        yVectorOnScreen[0] *= mult;
        yVectorOnScreen[1] *= mult;
        zVectorOnScreen[0] *= mult;
        zVectorOnScreen[1] *= mult;

        // In addPoint's top-down pixel coordinates this sits 50 pixels from the left and from the
        // bottom edge.
        double[] center = new double[] {AXES_SIZE,getHeight() - AXES_SIZE};

        addPoint(center[0], center[1], color);
        // The projected vectors point up in y, while addPoint expects y pointing down, so the y
        // parts are subtracted.
        addPoint(center[0]+ xVectorOnScreen[0], center[1] - xVectorOnScreen[1], color);
        addPoint(center[0], center[1], color);
        addPoint(center[0]+yVectorOnScreen[0], center[1] - yVectorOnScreen[1], color);
        addPoint(center[0], center[1], color);
        addPoint(center[0] + zVectorOnScreen[0], center[1] - zVectorOnScreen[1], color);

        // Each label sits at the tip of its axis line, in the same top-down pixel coordinates that
        // were passed to addPoint.
        textRequests.add(new TextRequest("X", 0.5f, color, (float)(center[0]+ xVectorOnScreen[0]), (float) ( center[1] - xVectorOnScreen[1]), TextRequest.TextAnchor.LEFT_BOTTOM));
        textRequests.add(new TextRequest("Y", 0.5f, color, (float)(center[0]+ yVectorOnScreen[0]), (float) ( center[1] - yVectorOnScreen[1]), TextRequest.TextAnchor.LEFT_BOTTOM));
        textRequests.add(new TextRequest("Z", 0.5f, color, (float)(center[0]+ zVectorOnScreen[0]), (float) ( center[1] - zVectorOnScreen[1]), TextRequest.TextAnchor.LEFT_BOTTOM));
    }


    /**
     * Draws nothing when the sample has no color legend part; the triangle buffer is created the
     * first time a legend exists.
     */
    private void processVelocityLegends(GL3 gl) {
        ColorLegendPart legendPart = (ColorLegendPart) sample.getSamplePart(DataDictionary.COLORLEGENDID);
        if (legendPart != null) {
            if (triangleVertices == null)
                initTriangleVertices(gl);

            ColorLegend[] legends = legendPart.getAllLegends();

            // The renderer passes itself as the text collector, so legend labels land in
            // textRequests.
            VelocityLegendVertexGenerator vertexGenerator = new VelocityLegendVertexGenerator(this,
                    viewSet,
                    this.viewport,
                    legends);

            vertexGenerator.generateVertices(triangleVertices, lineVertices);
        }
    }

    private double[] project(Matrix4d projectionMatrix, Vector3dc point, ViewSettings.ScreenYStyle yStyle) {
        Matrix4d projectionViewModel = new Matrix4d(projectionMatrix).mul(viewSet.getViewMatrix()).mul(viewSet.getModelMatrix());
        Vector3d coords = new Vector3d();
        // Applies projection, view and model in turn, then the viewport, giving window pixels with
        // origin at the bottom left; the z value is returned as well.
        projectionViewModel.project(point, viewport, coords);
        if (yStyle == ViewSettings.ScreenYStyle.OPENGL)
            return new double[] {coords.x,coords.y, coords.z};
        // Other styles flip y to a top-left origin by subtracting from the viewport height.
        return new double[] {coords.x, viewport[3] - coords.y, coords.z};
    }

    private int getWidth() {
        return viewport[2];
    }

    private int getHeight() {
        return viewport[3];
    }


    /**
     * Same 2+3 float layout and shader locations as the line buffer, with room for 100 vertices at
     * creation.
     */
    private void initTriangleVertices(GL3 gl) {
        GLArrayData vertexArrayData;
        GLArrayData colorArrayData;

        triangleVertices = GLArrayDataServer.createGLSLInterleaved(5, GL.GL_FLOAT, false, 100, GL.GL_STATIC_DRAW);
        vertexArrayData =  triangleVertices.addGLSLSubArray("inPosition", 2,  GL.GL_ARRAY_BUFFER);
        vertexArrayData.setLocation(gl, shaderProgram.program());

        colorArrayData =  triangleVertices.addGLSLSubArray("inColor", 3,  GL.GL_ARRAY_BUFFER);
        colorArrayData.setLocation(gl, shaderProgram.program());

        triangleVertices.enableBuffer(gl, false);
    }
}
