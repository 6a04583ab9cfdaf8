/*
 * Renders sample geometry with screen-space ambient occlusion, using four GL passes on each
 * display call. init compiles four shader programs and builds a full-screen quad for each
 * screen-space pass. display builds the size-dependent render targets when they are missing, then
 * draws the vertex data into a three-target G-buffer (position, normal, color) with a depth
 * buffer. From the G-buffer, a random hemisphere kernel and a tiled noise texture it computes an
 * occlusion value per pixel, blurs it, and composites the lit result into the default framebuffer.
 * The screen size set by reshape and the geometryFBO field tie these steps together: reshape
 * deletes the targets and the next display recreates them at the new size.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLArrayData;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ViewSettings;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;
import java.util.Set;

import org.joml.Matrix4dc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class SSAOSampleRenderer implements SampleRenderer
{
    /**
     * Number of sample offsets uploaded as the "samples" vec3 array; getSampleKernel fills
     * KERNEL_SIZE * 3 floats, so the shader's array must hold at least this many entries.
     */
    private static final int KERNEL_SIZE = 64;
    /**
     * Edge length of the noise texture; with REPEAT wrapping and noiseScale set to screen size /
     * 4, the 4x4 pattern repeats once per 4x4 block of pixels.
     */
    private static final int NOISE_TEXTURE_SIZE = 4;
    private static final int NOISE_DATA_SIZE = NOISE_TEXTURE_SIZE * NOISE_TEXTURE_SIZE;
    /**
     * Uploaded unchanged as light.Direction in every lighting pass.
     */
    private static final Vector3fc LIGHT_DIRECTION_VIEW = new Vector3f(0.0f, 0.0f, -2.0f);

    /**
     * Kept as a field, unlike the other three programs, because the geometry pass's matrix
     * uniforms and vertex attribute locations are resolved against it after init.
     */
    private ShaderProgram       geometryPassProgram;
    private ShaderState         shaderGeometryPass;
    private ShaderState         shaderLightingPass;

    private ShaderState         shaderSSAO;
    private ShaderState         shaderSSAOBlur;

    private GLArrayDataServer   ssaoPassRectangle;
    private GLArrayDataServer   ssaoBlurPassRectangle;
    private GLArrayDataServer   lightingPassRectangle;

    /**
     * One-element arrays because the GL gen and delete calls fill and read int arrays; a null
     * geometryFBO also marks that the render targets must be built at the next display.
     */
    private int[]               geometryFBO;
    /**
     * Indexed by GBufferTextureID ordinal, matching color attachments 0, 1 and 2.
     */
    private int[]               gBufferTextureIDs;
    private int[]               gBufferDepthID;

    private int[]               ssaoFBO;
    private int[]               ssaoColorBuffer;

    private int[]               ssaoBlurFBO;
    private int[]               ssaoColorBufferBlur;

    private int[]               noiseTexture;

    /**
     * Built once in the constructor and reused every frame, so the kernel stays fixed for this
     * renderer's lifetime, while the noise texture is regenerated whenever the framebuffers are
     * rebuilt.
     */
    private FloatBuffer         sampleKernel;

    /**
     * Set only by reshape; until reshape runs both are 0.
     */
    private int                 screenWidth;
    private int                 screenHeight;

    private ViewSettings        viewSet;
    /**
     * Set by clear and consumed by the next geometry pass; while it is false, new geometry is
     * added to whatever the G-buffer already holds.
     */
    private boolean             clearRequested;

    /**
     * The order fixes both the texture array index and the attachment number: POSITION 0, NORMAL
     * 1, COLOR 2.
     */
    private enum GBufferTextureID
    {
        POSITION, NORMAL, COLOR;
    }

    public SSAOSampleRenderer(ViewSettings viewSet)
    {
        this.viewSet = viewSet;
        // The kernel needs no GL context, so it is built here rather than in init.
        sampleKernel = getSampleKernel();
    }

    @Override
    public void updateViewSettings(ViewSettings viewSet)
    {
        this.viewSet = viewSet;
    }

    @Override
    public void init(GLAutoDrawable glAutoDrawable)
    {
        GL3 gl = glAutoDrawable.getGL()
                               .getGL3();

        // The geometry pass uses the ssao_geometry base name for both stages; the other three
        // programs share the ssao vertex shader and differ only in their fragment shader.
        ShaderCode ssaoGeometryVertexShader = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, this.getClass(), "glsl/ssao", null, "ssao_geometry", true);
        ShaderCode ssaoGeometryFragmentShader = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, this.getClass(), "glsl/ssao", null, "ssao_geometry", true);
        // Prepends JOGL's default GLSL version and precision lines, so the same sources compile on
        // the context's profile.
        ssaoGeometryVertexShader.defaultShaderCustomization(gl, true, true);
        ssaoGeometryFragmentShader.defaultShaderCustomization(gl, true, true);

        geometryPassProgram = new ShaderProgram();
        geometryPassProgram.add(gl, ssaoGeometryVertexShader, System.err);
        geometryPassProgram.add(gl, ssaoGeometryFragmentShader, System.err);

        shaderGeometryPass = new ShaderState();
        shaderGeometryPass.setVerbose(true);
        // Attaching with enable set to true links the program; it is disabled again right away so
        // that no program is left bound after init.
        shaderGeometryPass.attachShaderProgram(gl, geometryPassProgram, true);
        shaderGeometryPass.useProgram(gl, false);

        ShaderCode ssaoLightingVertexShader = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, this.getClass(), "glsl/ssao", null, "ssao", true);
        ShaderCode ssaoLightingFragmentShader = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, this.getClass(), "glsl/ssao", null, "ssao_lighting", true);
        ssaoLightingVertexShader.defaultShaderCustomization(gl, true, true);
        ssaoLightingFragmentShader.defaultShaderCustomization(gl, true, true);

        ShaderProgram lightingPassProgram = new ShaderProgram();
        lightingPassProgram.add(gl, ssaoLightingVertexShader, System.err);
        lightingPassProgram.add(gl, ssaoLightingFragmentShader, System.err);

        shaderLightingPass = new ShaderState();
        shaderLightingPass.setVerbose(true);
        shaderLightingPass.attachShaderProgram(gl, lightingPassProgram, true);
        shaderLightingPass.useProgram(gl, false);

        ShaderCode ssaoVertexShader = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, this.getClass(), "glsl/ssao", null, "ssao", true);
        ShaderCode ssaoFragmentShader = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, this.getClass(), "glsl/ssao", null, "ssao", true);
        ssaoVertexShader.defaultShaderCustomization(gl, true, true);
        ssaoFragmentShader.defaultShaderCustomization(gl, true, true);

        ShaderProgram ssaoProgram = new ShaderProgram();
        ssaoProgram.add(gl, ssaoVertexShader, System.err);
        ssaoProgram.add(gl, ssaoFragmentShader, System.err);

        shaderSSAO = new ShaderState();
        shaderSSAO.setVerbose(true);
        shaderSSAO.attachShaderProgram(gl, ssaoProgram, true);
        shaderSSAO.useProgram(gl, false);

        ShaderCode ssaoBlurVertexShader = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, this.getClass(), "glsl/ssao", null, "ssao", true);
        ShaderCode ssaoBlurFragmentShader = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, this.getClass(), "glsl/ssao", null, "ssao_blur", true);
        ssaoBlurVertexShader.defaultShaderCustomization(gl, true, true);
        ssaoBlurFragmentShader.defaultShaderCustomization(gl, true, true);

        ShaderProgram ssaoBlurProgram = new ShaderProgram();
        ssaoBlurProgram.add(gl, ssaoBlurVertexShader, System.err);
        ssaoBlurProgram.add(gl, ssaoBlurFragmentShader, System.err);

        shaderSSAOBlur = new ShaderState();
        shaderSSAOBlur.setVerbose(true);
        shaderSSAOBlur.attachShaderProgram(gl, ssaoBlurProgram, true);
        shaderSSAOBlur.useProgram(gl, false);

        // Sampler uniforms persist in the program object, so texture units are assigned once here;
        // display must bind the G-buffer and SSAO textures to these same units, 0 to 3.
        shaderLightingPass.useProgram(gl, true);
        gl.glUniform1i(gl.glGetUniformLocation(lightingPassProgram.program(), "gPosition"), 0);
        gl.glUniform1i(gl.glGetUniformLocation(lightingPassProgram.program(), "gNormal"), 1);
        gl.glUniform1i(gl.glGetUniformLocation(lightingPassProgram.program(), "gAlbedo"), 2);
        gl.glUniform1i( gl.glGetUniformLocation(lightingPassProgram.program(), "ssao"), 3);
        shaderLightingPass.useProgram(gl, false);

        // SSAO units are position 0, normal 1 and noise 2, matching the binds in step 2 of
        // display.
        shaderSSAO.useProgram(gl, true);
        gl.glUniform1i( gl.glGetUniformLocation(ssaoProgram.program(), "gPosition"), 0 );
        gl.glUniform1i( gl.glGetUniformLocation(ssaoProgram.program(), "gNormal"), 1 );
        gl.glUniform1i( gl.glGetUniformLocation(ssaoProgram.program(), "texNoise"), 2 );
        shaderSSAO.useProgram(gl, false);

        shaderSSAOBlur.useProgram(gl, true);
        gl.glUniform1i( gl.glGetUniformLocation(ssaoBlurProgram.program(), "ssaoInput"), 0 );
        shaderSSAOBlur.useProgram(gl, false);

        // Each quad buffer takes its attribute locations from its own program, so the three cannot
        // be shared even though their data is identical.
        ssaoPassRectangle = generateRectData(gl, ssaoProgram);
        ssaoBlurPassRectangle = generateRectData(gl, ssaoBlurProgram);
        lightingPassRectangle = generateRectData(gl, lightingPassProgram);

    }

    /**
     * Builds a screen-filling quad of six vertices, each five floats (xyz position, uv), forming
     * two triangles over clip space -1..1; aPos sits at offset 0 and aTexCoords at offset 3 within
     * each vertex.
     */
    private GLArrayDataServer generateRectData(GL3 gl, ShaderProgram shaderProgram)
    {
        GLArrayDataServer rectData = GLArrayDataServer.createGLSLInterleaved(5, GL2ES2.GL_FLOAT, false, 4, GL2ES2.GL_STATIC_DRAW);

        GLArrayData positionData = rectData.addGLSLSubArray("aPos", 3, GL.GL_ARRAY_BUFFER);
        positionData.setLocation(gl, shaderProgram.program());
        
        GLArrayData texCoordsData = rectData.addGLSLSubArray("aTexCoords", 2, GL.GL_ARRAY_BUFFER);
        texCoordsData.setLocation(gl, shaderProgram.program());
        
        // quadData holds 30 floats, that is 6 vertices of 5 components.
        for (int i = 0; i < quadData.length; i++)
        {
            rectData.putf(quadData[i]);
        }
        // Sealing uploads the data to a GL buffer; the buffer is then disabled so its attributes
        // are switched on only inside drawRectangle.
        rectData.seal(gl, true);
        rectData.enableBuffer(gl, false);
        
        return rectData;
    }

    /**
     * Creates every size-dependent target at screenWidth x screenHeight, plus the noise texture;
     * display calls it whenever geometryFBO is null, that is on the first frame and after reshape.
     */
    private void initFrameBuffers(GL3 gl)
    {
        // gBuffer
        geometryFBO = new int[1];
        gl.glGenFramebuffers(1, geometryFBO, 0);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, geometryFBO[0]);
        {
            // position color buffer
            gBufferTextureIDs = new int[GBufferTextureID.values().length];
            gl.glGenTextures(gBufferTextureIDs.length, gBufferTextureIDs, 0);
            gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.POSITION.ordinal()]);
            // 16-bit float RGBA keeps view-space positions outside 0..1 that a normalized format
            // would clamp; NEAREST avoids blending the positions of unrelated pixels.
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL3.GL_RGBA16F, screenWidth, screenHeight, 0, GL.GL_RGBA, GL.GL_FLOAT, null);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);

            // Clamping stops SSAO samples that land past the screen edge from reading positions
            // off the opposite edge.
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.POSITION.ordinal()], 0);

            // normal color buffer
            gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.NORMAL.ordinal()]);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL3.GL_RGBA16F, screenWidth, screenHeight, 0, GL.GL_RGBA, GL.GL_FLOAT, null);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL3.GL_COLOR_ATTACHMENT1, GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.NORMAL.ordinal()], 0);

            // color buffer
            gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.COLOR.ordinal()]);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL3.GL_RGBA16F, screenWidth, screenHeight, 0, GL.GL_RGBA, GL.GL_FLOAT, null);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL3.GL_COLOR_ATTACHMENT2, GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.COLOR.ordinal()], 0);

            // - tell OpenGL which color attachments we'll use (of this framebuffer) for rendering
            int attachments[] = { GL.GL_COLOR_ATTACHMENT0, GL3.GL_COLOR_ATTACHMENT1, GL3.GL_COLOR_ATTACHMENT2 };
            // Without this call only attachment 0 would receive fragment output, and the normal
            // and color targets would stay empty.
            gl.glDrawBuffers(3, attachments, 0);

            // create and attach depth buffer (renderbuffer)
            gBufferDepthID = new int[1];
            gl.glGenRenderbuffers(1, gBufferDepthID, 0);
            gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, gBufferDepthID[0]);
            // Depth is a renderbuffer because it serves only depth testing in the geometry pass
            // and is never sampled.
            gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, GL3.GL_DEPTH_COMPONENT, screenWidth, screenHeight);
            gl.glFramebufferRenderbuffer(GL.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT, GL.GL_RENDERBUFFER, gBufferDepthID[0]);

            // finally check if framebuffer is complete
            if (gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER) != GL.GL_FRAMEBUFFER_COMPLETE)
            {
                System.err.println("G-buffer not complete!");
            }
        }
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);

        // SSAO buffer
        ssaoFBO = new int[1];
        gl.glGenFramebuffers(1, ssaoFBO, 0);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, ssaoFBO[0]);
        {
            ssaoColorBuffer = new int[1];
            gl.glGenTextures(1, ssaoColorBuffer, 0);
            gl.glBindTexture(GL.GL_TEXTURE_2D, ssaoColorBuffer[0]);
            // Single-channel targets, because the occlusion result is one float per pixel.
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL3.GL_RED, screenWidth, screenHeight, 0, GL3.GL_RED, GL.GL_FLOAT, null);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, ssaoColorBuffer[0], 0);
            // - finally check if framebuffer is complete
            if (gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER) != GL.GL_FRAMEBUFFER_COMPLETE)
            {
                System.err.println("SSAO framebuffer not complete!");
            }
        }

        ssaoBlurFBO = new int[1];
        gl.glGenFramebuffers(1, ssaoBlurFBO, 0);
        // ssaoFBO stays bound until this point; binding the blur framebuffer replaces it.
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, ssaoBlurFBO[0]);
        {
            ssaoColorBufferBlur = new int[1];
            gl.glGenTextures(1, ssaoColorBufferBlur, 0);
            gl.glBindTexture(GL.GL_TEXTURE_2D, ssaoColorBufferBlur[0]);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL3.GL_RED, screenWidth, screenHeight, 0, GL3.GL_RED, GL.GL_FLOAT, null);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, ssaoColorBufferBlur[0], 0);
            // - finally check if framebuffer is complete
            if (gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER) != GL.GL_FRAMEBUFFER_COMPLETE)
            {
                System.err.println("SSAO blur framebuffer not complete!");
            }
        }
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);

        // Create texture holding the noise vectors
        noiseTexture = new int[1];
        gl.glGenTextures(1, noiseTexture, 0);
        gl.glBindTexture(GL.GL_TEXTURE_2D, noiseTexture[0]);
        // getNoise fills exactly NOISE_DATA_SIZE RGB texels (16 * 3 = 48 floats).
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA32F, NOISE_TEXTURE_SIZE, NOISE_TEXTURE_SIZE, 0, GL.GL_RGB, GL.GL_FLOAT, getNoise());
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        // REPEAT is what lets noiseScale tile the 4x4 texture across the whole screen.
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);

    }

    /**
     * Frees every target built by initFrameBuffers, including the noise texture. Only geometryFBO
     * is reset to null, and that is the flag display and dispose test; the other id arrays keep
     * their deleted ids until the next initFrameBuffers overwrites them.
     */
    private void deleteFrameBuffers(GLAutoDrawable glAutoDrawable)
    {
        GL3 gl = glAutoDrawable.getGL()
                               .getGL3();
        
        gl.glDeleteFramebuffers(1, geometryFBO, 0);
        gl.glDeleteTextures(gBufferTextureIDs.length, gBufferTextureIDs, 0);
        gl.glDeleteRenderbuffers(1, gBufferDepthID, 0);

        gl.glDeleteFramebuffers(1, ssaoFBO, 0);
        gl.glDeleteTextures(1, ssaoColorBuffer, 0);

        gl.glDeleteFramebuffers(1, ssaoBlurFBO, 0);
        gl.glDeleteTextures(1, ssaoColorBufferBlur, 0);
        
        gl.glDeleteTextures(1, noiseTexture, 0);

        geometryFBO = null;
    }

    @Override
    public void dispose(GLAutoDrawable glAutoDrawable)
    {
        GL3 gl = glAutoDrawable.getGL()
                               .getGL3();

        // The targets exist only if display has run since the last reshape.
        if(geometryFBO != null)
        {
            deleteFrameBuffers(glAutoDrawable);
        }
        
        // The quads exist only if init has completed.
        if(lightingPassRectangle != null)
        {
            ssaoPassRectangle.destroy(gl);
            ssaoBlurPassRectangle.destroy(gl);
            lightingPassRectangle.destroy(gl);
        }

        shaderGeometryPass.destroy(gl);
        shaderLightingPass.destroy(gl);
        shaderSSAO.destroy(gl);
        shaderSSAOBlur.destroy(gl);
    }

    /**
     * Uploads model and view to the geometry program, which must be current because glUniform
     * writes to the program in use. JOML's get(float[]) writes column-major order, so transpose is
     * false. One 16-float array is reused for both matrices.
     */
    private void setModelView(GL3 gl, Matrix4dc model, Matrix4dc view)
    {
        float[] data = new float[16];

        model.get(data);
        int mLocation = gl.glGetUniformLocation(geometryPassProgram.program(), "model");
        gl.glUniformMatrix4fv(mLocation, 1, false, data, 0);

        view.get(data);
        int vLocation = gl.glGetUniformLocation(geometryPassProgram.program(), "view");
        gl.glUniformMatrix4fv(vLocation, 1, false, data, 0);
    }

    /**
     * Looks up "projection" by name on each call, so it serves any program that declares it; the
     * given program must be current.
     */
    private void setProjection(GL3 gl, ShaderProgram shaderProgram, Matrix4dc projection)
    {
        float[] projData = new float[16];

        projection.get(projData);
        int projLocation = gl.glGetUniformLocation(shaderProgram.program(), "projection");
        gl.glUniformMatrix4fv(projLocation, 1, false, projData, 0);
    }

    /**
     * The scale is the screen size divided by the noise size; for example 800x600 gives (200,
     * 150). Texture coordinates 0..1 times this scale step through the 4x4 noise texture once
     * every 4 pixels.
     */
    private void setNoiseScale(GL3 gl, ShaderProgram shaderProgram)
    {
        Vector2f noiseScale = new Vector2f(screenWidth, screenHeight).div(NOISE_TEXTURE_SIZE);
        int noiseScaleLocation = gl.glGetUniformLocation(shaderProgram.program(), "noiseScale");
        gl.glUniform2f(noiseScaleLocation, noiseScale.x, noiseScale.y);
    }

    /**
     * Drawing happens in the overload that receives the vertex storage; this one does nothing.
     */
    @Override
    public void display(GLAutoDrawable glAutoDrawable)
    {
    }

    /**
     * Draws a quad with the given pass. On first use the pass takes ownership of the buffer's
     * attributes so that ShaderState tracks them, then the six vertices are drawn as two
     * triangles. The caller must already have made the pass current and bound its target
     * framebuffer and textures; the program is disabled on return.
     */
    private void drawRectangle(GL3 gl, ShaderState pass, GLArrayDataServer rectData)
    {
        if (!pass.ownsAttribute(rectData))
            pass.ownAttribute(rectData, true);
        rectData.enableBuffer(gl, true);
        gl.glDrawArrays(GL.GL_TRIANGLES, 0, rectData.getElemCount());
        rectData.enableBuffer(gl, false);
        pass.useProgram(gl, false);
    }

    /**
     * Stores the new size and drops the old targets; they are rebuilt at this size by the next
     * display, not here.
     */
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
    {
        screenWidth = width;
        screenHeight = height;

        if(geometryFBO != null)
        {
            deleteFrameBuffers(drawable);
        }
    }

    /**
     * Wraps the caller's data as interleaved vertices of type.getCompsPerElement() floats each,
     * split into position, normal and color of three floats each at offsets 0, 3 and 6. The
     * locations come from the geometry program, so init must have run first.
     */
    @Override
    public GLArrayDataServer createDataServer(GL3 gl, VertexStorage.Type type, FloatBuffer dataBuffer)
    {
        GLArrayDataServer interleaved = GLArrayDataServer.createGLSLInterleaved(type.getCompsPerElement(), GL.GL_FLOAT, false, 0, dataBuffer, GL.GL_STATIC_DRAW);
        
        GLArrayData vertexArrayData = interleaved.addGLSLSubArray("vertexPosition", 3, GL.GL_ARRAY_BUFFER);
        vertexArrayData.setLocation(gl, geometryPassProgram.program());
        
        GLArrayData normalArrayData = interleaved.addGLSLSubArray("vertexNormal", 3, GL.GL_ARRAY_BUFFER);
        normalArrayData.setLocation(gl, geometryPassProgram.program());
        
        GLArrayData colorArrayData = interleaved.addGLSLSubArray("vertexColor", 3, GL.GL_ARRAY_BUFFER);
        colorArrayData.setLocation(gl, geometryPassProgram.program());
        
        return interleaved;
    }

    /**
     * Returns null for non-indexed types; display reads indices only for the indexed types, so
     * those must come with a server from here.
     */
    @Override
    public GLArrayDataServer createIndicesServer(GL3 gl, VertexStorage.Type type, IntBuffer indicesBuffer)
    {
        GLArrayDataServer indices = null;
        if (type.isIndexed())
        {
            indices = GLArrayDataServer.createData(type.getIndicesPerElement(), GL.GL_UNSIGNED_INT, 0, indicesBuffer, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);
        }
        return indices;
    }

    /**
     * Only sets the flag; the clear itself happens inside the G-buffer at the start of the next
     * geometry pass.
     */
    @Override
    public void clear(GLAutoDrawable drawable)
    {
        clearRequested = true;
    }

    @Override
    public void setBoundingBox(BoundingBox bbox)
    {
    }
    
    /**
     * Runs all four passes for one vertex storage. The G-buffer is cleared only after clear(), so
     * repeated calls collect geometry from several storages, and each call recomputes occlusion
     * and lighting over everything drawn so far and redraws the default framebuffer.
     */
    @Override
    public void display(GLAutoDrawable drawable, VertexStorage.Type type, GLArrayDataServer interleaved, GLArrayDataServer indices, Set<VertexStorage.PreProcessing> requiredPreProcessing)
    {
        GL3 gl = drawable.getGL().getGL3();
        
        if (geometryFBO == null)
        {
            // framebuffers are created lazily and recreated after a reshape
            initFrameBuffers(gl);
        }

        // 1. geometry pass: render scene's geometry/color data into gbuffer
        shaderGeometryPass.useProgram(gl, true);
        {
            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, geometryFBO[0]);
            if (clearRequested)
            {
                float[] background = viewSet.getBackgroundColor();
                // The color target is cleared with alpha 0.
                gl.glClearColor(background[0], background[1], background[2], 0.0f);
                gl.glClear(GL.GL_COLOR_BUFFER_BIT| GL.GL_DEPTH_BUFFER_BIT);
                clearRequested = false;
            }

            // - draw
            setModelView(gl, viewSet.getModelMatrix(), viewSet.getViewMatrix());

            setProjection(gl, geometryPassProgram, viewSet.getProjectionMatrix());

            // invertedNormals is always 0 in this renderer.
            gl.glUniform1i(gl.glGetUniformLocation(shaderGeometryPass.shaderProgram().program(), "invertedNormals"), 0);

            if (type == VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED || type == VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STIPPLED || type == VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STRIP)
            {
                // An empty index buffer draws nothing and also skips the preprocessing.
                if (indices.getElemCount()>0)
                {
                    // Pre- and postprocessing bracket the draw, so any state changed for
                    // requiredPreProcessing is undone before the next pass.
                    VertexStoragePreprocessor preprocessor = new VertexStoragePreprocessor(shaderGeometryPass, requiredPreProcessing);
                    preprocessor.preprocess(gl);

                    interleaved.enableBuffer(gl, true);

                    indices.bindBuffer(gl, true);
                    // The count is the total number of indices, elements times indices per
                    // element; for example 10 triangles of 3 indices draw 30 indices.
                    gl.glDrawElements(type.getMode(), indices.getElemCount() * indices.getCompsPerElem(), GL.GL_UNSIGNED_INT, 0);
                    indices.bindBuffer(gl, false);

                    interleaved.enableBuffer(gl, false);

                    preprocessor.postprocess(gl);
                }
            }
            else if (type == VertexStorage.Type.VERTEX_NORMAL_COLOR)
            {
                if (interleaved.getElemCount()>0)
                {
                    VertexStoragePreprocessor preprocessor = new VertexStoragePreprocessor(shaderGeometryPass, requiredPreProcessing);
                    preprocessor.preprocess(gl);

                    interleaved.enableBuffer(gl, true);
                    gl.glDrawArrays(type.getMode(), 0, interleaved.getElemCount());
                    interleaved.enableBuffer(gl, false);

                    preprocessor.postprocess(gl);
                }
            }

        }
        // Unbound before the screen-space passes, which read the G-buffer textures and must not
        // render into them.
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        shaderGeometryPass.useProgram(gl, false);

        // 2. create SSAO texture from G-Buffer position and normals
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, ssaoFBO[0]);
        // Only color is cleared, because ssaoFBO has no depth attachment.
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        // - send kernel + rotation 
        shaderSSAO.useProgram(gl, true);

        // The SSAO program needs its own projection upload, since uniform values belong to each
        // program separately.
        setProjection(gl, shaderSSAO.shaderProgram(), viewSet.getProjectionMatrix());

        int samplesLocation = gl.glGetUniformLocation(shaderSSAO.shaderProgram().program(), "samples");
        // Uploads all 64 vec3 samples from the buffer that getSampleKernel rewound.
        gl.glUniform3fv(samplesLocation, KERNEL_SIZE, sampleKernel);
        setNoiseScale(gl, shaderSSAO.shaderProgram());
        // - bind textures
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.POSITION.ordinal()]);
        gl.glActiveTexture(GL.GL_TEXTURE1);
        gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.NORMAL.ordinal()]);
        gl.glActiveTexture(GL.GL_TEXTURE2);
        gl.glBindTexture(GL.GL_TEXTURE_2D, noiseTexture[0]);

        // - render screen-filling quad
        drawRectangle(gl, shaderSSAO, ssaoPassRectangle);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        shaderSSAO.useProgram(gl, false);

        // 3. blur SSAO texture to remove noise
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, ssaoBlurFBO[0]);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        shaderSSAOBlur.useProgram(gl, true);
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glBindTexture(GL.GL_TEXTURE_2D, ssaoColorBuffer[0]);
        // - render screen-filling quad
        drawRectangle(gl, shaderSSAOBlur, ssaoBlurPassRectangle);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        shaderSSAOBlur.useProgram(gl, false);

        // 4. lighting pass: deferred lighting with screen-space ambient occlusion
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        shaderLightingPass.useProgram(gl, true);
        // The pass writes the geometry's depth, so lines, points and labels drawn later are
        // depth-tested against the atoms rather than against the quad.
        setProjection(gl, shaderLightingPass.shaderProgram(), viewSet.getProjectionMatrix());
        // - send light relevant uniforms
        int lightDirLocation = gl.glGetUniformLocation(shaderLightingPass.shaderProgram().program(), "light.Direction");
        gl.glUniform3f(lightDirLocation, LIGHT_DIRECTION_VIEW.x(), LIGHT_DIRECTION_VIEW.y(), LIGHT_DIRECTION_VIEW.z());

        int lightColorLocation = gl.glGetUniformLocation(shaderLightingPass.shaderProgram().program(), "light.Color");
        gl.glUniform3f(lightColorLocation, 1.0f, 1.0f, 1.0f);

        int attLinearLocation = gl.glGetUniformLocation(shaderLightingPass.shaderProgram().program(), "light.Linear");
        // Linear attenuation term.
        gl.glUniform1f(attLinearLocation, 0.0009f);

        int attQuadraticLocation = gl.glGetUniformLocation(shaderLightingPass.shaderProgram().program(), "light.Quadratic");
        // Both terms scaled to Ångström distances: a sample 100 Å from the camera keeps 89% of the
        // light.
        gl.glUniform1f(attQuadraticLocation, 0.0000032f);

        // - bind textures
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.POSITION.ordinal()]);
        gl.glActiveTexture(GL.GL_TEXTURE1);
        gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.NORMAL.ordinal()]);
        gl.glActiveTexture(GL.GL_TEXTURE2);
        gl.glBindTexture(GL.GL_TEXTURE_2D, gBufferTextureIDs[GBufferTextureID.COLOR.ordinal()]);
        gl.glActiveTexture(GL.GL_TEXTURE3);
        // Unit 3 gets the blurred occlusion, not the raw result of step 2.
        gl.glBindTexture(GL.GL_TEXTURE_2D, ssaoColorBufferBlur[0]);

        // - render final scene
        drawRectangle(gl, shaderLightingPass, lightingPassRectangle);
        shaderLightingPass.useProgram(gl, false);
    }

    /**
     * Builds the sample kernel. Each sample has x and y in [-1, 1) and z in [0, 1), so it points
     * into the +z half; it is normalized and then scaled by a random length. It is then scaled
     * again by lerp(0.1, 1, (i/64)^2): i=0 gives 0.1, i=32 gives 0.325 and i=63 about 0.97, so
     * most samples cluster near the origin.
     */
    private FloatBuffer getSampleKernel()
    {
        Random generator = new Random();

        FloatBuffer ssaoKernel = FloatBuffer.allocate(KERNEL_SIZE * 3);

        Vector3f sample;
        for (int i = 0; i < KERNEL_SIZE; i++)
        {
            sample = new Vector3f(generator.nextFloat() * 2.0f - 1.0f, generator.nextFloat() * 2.0f - 1.0f, generator.nextFloat());
            sample.normalize();
            sample.mul(generator.nextFloat());

            float scale = (float) i / (float) KERNEL_SIZE;
            // scale samples s.t. they're more aligned to center of kernel
            scale = ourLerp(0.1f, 1.0f, scale * scale);
            sample.mul(scale);
            ssaoKernel.put(sample.x());
            ssaoKernel.put(sample.y());
            ssaoKernel.put(sample.z());
        }
        // Rewinds the buffer so glUniform3fv reads from its first float.
        ssaoKernel.rewind();

        return ssaoKernel;
    }

    /**
     * Linear interpolation: f = 0 gives a and f = 1 gives b; for example (0.1, 1, 0.25) gives 0.1
     * + 0.25 * 0.9 = 0.325.
     */
    private float ourLerp(float a, float b, float f)
    {
        return a + f * (b - a);
    }

    /**
     * Produces 16 vectors, one per noise texel, with x and y in [-1, 1) and z fixed at 0, stored
     * as 48 floats for the RGB upload.
     */
    private FloatBuffer getNoise()
    {
        Random generator = new Random();

        FloatBuffer ssaoNoise = FloatBuffer.allocate(NOISE_DATA_SIZE * 3);

        for (int i = 0; i < NOISE_DATA_SIZE; i++)
        {
            // random rotation vector around the z-axis
            ssaoNoise.put(generator.nextFloat() * 2.0f - 1.0f);
            ssaoNoise.put(generator.nextFloat() * 2.0f - 1.0f);
            ssaoNoise.put(0.0f);
        }
        // Rewinds the buffer so glTexImage2D reads from its start.
        ssaoNoise.rewind();

        return ssaoNoise;
    }

    /**
     * Both triangles are counterclockwise. uv (0,0) maps to clip (-1,-1) and uv (1,1) maps to
     * (1,1), so the screen-space passes sample each target across its full extent. As an instance
     * field it is initialized before the constructor body runs, so it is ready when init calls
     * generateRectData.
     */
    private float quadData[] = new float[] { 
            // positions // texture Coords
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f, 
             1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f, 
             1.0f,-1.0f, 0.0f, 1.0f, 0.0f, 
             1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 
    };
}
