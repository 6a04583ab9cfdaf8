/*
 * Draws colored 3D lines and points from interleaved position-and-color vertex buffers with the
 * line3D GLSL program. init must run first, because it compiles and links the shaders and creates
 * the ShaderState that createDataServer and the drawing method rely on; dispose destroys that
 * state. createDataServer binds the buffer's two three-component sub-arrays to the program's
 * vertexPosition and vertexColor attributes. The typed display overload does all drawing: it loads
 * the model-view and projection matrices from the current view settings, temporarily sets the line
 * width or point size, wraps the draw call in the requested preprocessing, then restores state.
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
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ViewSettings;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Set;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;

/**
 * VBO renderer for 3D points (types for which {@code isPoints()} holds)
 * and 3D lines (type {@code VERTEX_COLOR_LINES})
 *
 */
public class Point3DLine3DRenderer implements VBORenderer, GLEventListener
{
    private ViewSettings viewSet;
    private ShaderProgram shaderProgram;
    private ShaderState st;

    public Point3DLine3DRenderer(ViewSettings viewSet)
    {
        this.viewSet = viewSet;
    }

    /**
     * The matrices are read from viewSet on every draw, so a replacement takes effect at the next
     * display call.
     */
    public void updateViewSettings(ViewSettings viewSet)
    {
        this.viewSet = viewSet;
    }

    @Override
    public void init(GLAutoDrawable glAutoDrawable)
    {
        GL3 gl = glAutoDrawable.getGL().getGL3();

        st = new ShaderState();
        
        if (SCIGRESSPreferences.isDevelopmentEnvironment())
        {
        	st.setVerbose(true);
        }
        
        // Loads the vertex and fragment sources named line3D from a glsl directory found relative
        // to this class.
        ShaderCode vertexShader = ShaderCode.create(gl, GL3.GL_VERTEX_SHADER, this.getClass(),
                        "glsl", null, "line3D", true);
        ShaderCode fragmentShader = ShaderCode.create(gl, GL3.GL_FRAGMENT_SHADER, this.getClass(),
                        "glsl", null, "line3D", true);

        // JOGL's default customization prepends the GLSL version line and default precision
        // declarations that suit the current context.
        vertexShader.defaultShaderCustomization(gl, true, true);
        fragmentShader.defaultShaderCustomization(gl, true, true);

        shaderProgram = new ShaderProgram();

        shaderProgram.add(gl, vertexShader, System.err);
        shaderProgram.add(gl, fragmentShader, System.err);

        // Links the program into the ShaderState; it is then unbound so that later GL work is not
        // affected until display binds it again.
        st.attachShaderProgram(gl, shaderProgram, true);

        st.useProgram(gl, false);
    }

    @Override
    public void dispose(GLAutoDrawable glAutoDrawable)
    {
        GL3 gl = glAutoDrawable.getGL().getGL3();

        st.destroy(gl);
        st = null;
    }

    private void setModelView(GL3 gl, Matrix4dc model, Matrix4dc view)
    {
        // Multiplies view by model, so model transforms are applied to vertices first.
        Matrix4d modelView = new Matrix4d(view).mul(model);
        float[] mvdata = new float[16];
        // JOML writes the matrix in column-major order, which is why the upload passes false for
        // transpose.
        modelView.get(mvdata);
        int mvLocation = gl.glGetUniformLocation(st.shaderProgram().program(), "modelViewMatrix");
        gl.glUniformMatrix4fv(mvLocation, 1, false, mvdata, 0);
    }

    private void setProjection(GL3 gl, Matrix4dc projection)
    {
        float[] projData = new float[16];
        projection.get(projData);
        int projLocation = gl.glGetUniformLocation(st.shaderProgram().program(), "projectionMatrix");
        gl.glUniformMatrix4fv(projLocation, 1, false, projData, 0);
    }

    /**
     * Intentionally empty; drawing is done only through the typed display overload, which the
     * caller invokes per vertex storage.
     */
    @Override
    public void display(GLAutoDrawable glAutoDrawable)
    {
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
    {
    }

    @Override
    public GLArrayDataServer createDataServer(GL3 gl, VertexStorage.Type type, FloatBuffer dataBuffer)
    {
        // Each element holds type.getCompsPerElement() floats; stride 0 lets JOGL derive the
        // stride from the components of the sub-arrays added below.
        GLArrayDataServer interleaved = GLArrayDataServer.createGLSLInterleaved(type.getCompsPerElement(), GL.GL_FLOAT,
                        false, 0, dataBuffer, GL3.GL_STATIC_DRAW);
        GLArrayData vertexArrayData = interleaved.addGLSLSubArray("vertexPosition", 3, GL.GL_ARRAY_BUFFER);
        vertexArrayData.setLocation(gl, shaderProgram.program());
        GLArrayData colorArrayData = interleaved.addGLSLSubArray("vertexColor", 3, GL.GL_ARRAY_BUFFER);
        colorArrayData.setLocation(gl, shaderProgram.program());
        return interleaved;
    }

    @Override
    public GLArrayDataServer createIndicesServer(GL3 gl, VertexStorage.Type type, IntBuffer indicesBuffer)
    {
        // These types are drawn with glDrawArrays, so no index buffer is created.
        return null;
    }

    @Override
    public void clear(GLAutoDrawable drawable)
    {
    }

    @Override
    public void setBoundingBox(BoundingBox bbox)
    {
    }

    @Override
    public void display(GLAutoDrawable drawable, VertexStorage.Type type,
                    GLArrayDataServer interleaved, GLArrayDataServer indices,
                    Set<VertexStorage.PreProcessing> requiredPreProcessing)
    {
        // Skips the whole pass, including the program bind, when the buffer holds no vertices.
        if (interleaved.getElemCount() > 0)
        {
            GL3 gl = drawable.getGL().getGL3();

            st.useProgram(gl, true);

            setModelView(gl, viewSet.getModelMatrix(), viewSet.getViewMatrix());
            setProjection(gl, viewSet.getProjectionMatrix());

            // Lines use the preference multiplier directly and VERTEX_COLOR_POINTS_2 doubles it
            // for points; a multiplier of 2 gives width 2 for lines and size 4 for those points.
            int lineWidth = SCIGRESSPreferences.getLineWidthMultiplier();
            int pointSize = lineWidth;
            if (type == VertexStorage.Type.VERTEX_COLOR_POINTS_2)
            {
                pointSize *= 2;
            }
            // The current GL values are saved so they can be restored after the draw; defaults of
            // 1 stay in place when the type neither draws lines nor points.
            float[] saveLineWidth = new float[]{1f};
            float[] savePointSize = new float[]{1f};
            boolean lineWidthAdjusted = false;
            boolean pointSizeAdjusted = false;
            if (type == VertexStorage.Type.VERTEX_COLOR_LINES)
            {
                gl.glGetFloatv(GL3.GL_LINE_WIDTH, saveLineWidth, 0);
                // GL state is changed only when the wanted value differs from the current one by
                // more than 0.1, and the same flag later decides whether to restore it.
                lineWidthAdjusted = Math.abs(lineWidth - saveLineWidth[0]) > 0.1f;
                if (lineWidthAdjusted)
                {
                    gl.glLineWidth(lineWidth);
                }
            } else if (type.isPoints())
            {
                gl.glGetFloatv(GL3.GL_POINT_SIZE, savePointSize, 0);
                pointSizeAdjusted = Math.abs(pointSize - savePointSize[0]) > 0.1f;
                if (pointSizeAdjusted)
                {
                    gl.glPointSize(pointSize);
                }
            }

            // The required preprocessing, such as turning off depth testing, is applied just
            // around the draw call and undone right after it.
            VertexStoragePreprocessor preprocessor = new VertexStoragePreprocessor(st, requiredPreProcessing);
            preprocessor.preprocess(gl);

            interleaved.enableBuffer(gl, true);

            // The primitive mode comes from the storage type, and every element in the buffer is
            // drawn.
            gl.glDrawArrays(type.getMode(), 0, interleaved.getElemCount());

            interleaved.enableBuffer(gl, false);

            preprocessor.postprocess(gl);

            if (lineWidthAdjusted)
            {
                gl.glLineWidth(saveLineWidth[0]);
            }
            if (pointSizeAdjusted)
            {
                gl.glPointSize(savePointSize[0]);
            }

            st.useProgram(gl, false);
        }
    }
}
