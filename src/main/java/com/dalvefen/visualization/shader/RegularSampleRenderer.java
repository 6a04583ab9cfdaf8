/*
 * Draws a chemical sample's vertex buffers with JOGL GLSL shaders. A Gouraud program is built in
 * init, and a stippled variant is built lazily the first time a stippled buffer is drawn. Callers
 * create interleaved position/normal/colour buffers and optional index buffers through the create
 * methods. Each frame, display attaches the matching program, clears if asked, uploads the
 * matrices and, when fog is on and a bounding box exists, depth attenuation uniforms, then draws.
 * The shared ShaderState carries the attached program between these steps, so init must run before
 * createDataServer or display, and dispose releases the programs.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLArrayData;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ViewSettings;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector4d;

public class RegularSampleRenderer implements SampleRenderer {

	/** The date format for logging */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
	
	/** Shader preprocessor definition for enabling attenuation */
	private static final String GLSL_USE_ATTENUATION = "#define USE_ATTENUATION 1\n";
	
	/**
	 * Minimum eye-space depth span used for attenuation on a black background;
	 * getAttenuationMinDistance interpolates toward the white value by average background
	 * brightness.
	 */
	private static final float ATTENUATION_MIN_DISTANCE_BLACK = 30f;
	
	/**
	 * Minimum depth span on a white background; grey backgrounds get a value between 30 and 40.
	 */
	private static final float ATTENUATION_MIN_DISTANCE_WHITE = 40f;
	
	/** Multiplier to adjust the distance between the furthest object and the closest object. */
	private static final float ATTENUATION_MARGIN_BLACK = 1.2f;
	
	/**
	 * Margin multiplier on a white background; black uses 1.2, and greys fall linearly between the
	 * two.
	 */
	private static final float ATTENUATION_MARGIN_WHITE = 1.5f;
	
	/**
	 * Supplies the model, view and projection matrices and the background colour; it is read again
	 * each frame, so a replacement takes effect on the next display.
	 */
	private ViewSettings viewSet;
	
	/** The model's bounding box */
	private BoundingBox bbox;
	
	/**
	 * Compiled in init; createDataServer takes its attribute locations from this program.
	 */
	private ShaderProgram mainProgram;
	
	/** A special shader program for styles that require them */
	private ShaderProgram stippleProgram;
	
	/**
	 * Uniforms set through this state go to the currently attached program, so the attach calls in
	 * display must come before any uniform upload.
	 */
	private ShaderState st;
	
	/** Clear color changed, repaint background before next drawing. */
	private boolean clearRequested;
	
	/**
	 * Set to true to ignore fog settings and not use it. When set to true, this needs to be set before the GL component is initialized
	 */
	private boolean ignoreFogSetting;
	
	/**
	 * Delegates with the fog preference honoured.
	 */
	public RegularSampleRenderer(ViewSettings viewSet) {
		this(viewSet, false);
	}
	
	public RegularSampleRenderer(ViewSettings viewSet, boolean ignoreFogSetting) {
		this.viewSet = viewSet;
		this.ignoreFogSetting = ignoreFogSetting;
	}
	
	@Override
	public void updateViewSettings(ViewSettings viewSet) {
		this.viewSet = viewSet;
	}

	@Override
	public void init(GLAutoDrawable glAutoDrawable) {
		GL3 gl = glAutoDrawable.getGL().getGL3();

		st = new ShaderState();
		if (SCIGRESSPreferences.isDevelopmentEnvironment()) {
			st.setVerbose(true);
		}

		// Both stages load the Gouraud sources from a glsl folder relative to this class; the
		// final true keeps the source editable so a define can be inserted below.
		ShaderCode vertexShader = ShaderCode.create(gl, GL3.GL_VERTEX_SHADER, this.getClass(), "glsl", null, "Gouraud", true);
		ShaderCode fragmentShader = ShaderCode.create(gl, GL3.GL_FRAGMENT_SHADER, this.getClass(), "glsl", null, "Gouraud", true);
		// The returned position lies after the lines added by the default customization, so the
		// attenuation define is placed before the shader body.
		int posVp = vertexShader.defaultShaderCustomization(gl, true, true);
		// Only the vertex shader receives the define; the fragment shader compiles unchanged.
		if (SCIGRESSPreferences.isUsesFog() && !ignoreFogSetting) {
			posVp = vertexShader.insertShaderSource(0, posVp, GLSL_USE_ATTENUATION);
		}
		fragmentShader.defaultShaderCustomization(gl, true, true);

		mainProgram = new ShaderProgram();
		// Compile logs go to standard error; both results are checked before the program is
		// attached.
		boolean vpCompiled = mainProgram.add(gl, vertexShader, System.err);
		boolean fpCompiled = mainProgram.add(gl, fragmentShader, System.err);
		if (vpCompiled && fpCompiled) {
			// Attaching with enable set makes this program current, so the material and light
			// uniforms below are stored in it.
			st.attachShaderProgram(gl, mainProgram, true);

			setStaticMaterial(gl);
			VertexStoragePreprocessor.setLight(gl, st, true);

			// No program stays in use after init; display attaches one for each frame.
			st.useProgram(gl, false);
		} else {
			throw new GLException("Main shader does not compile");
		}
	}
	
	/**
	 * Initialise the program for the STIPPLED style.
	 * 
	 * @param gl
	 */
	private void initStippledProgram(GL3 gl) {
		// Same vertex shader and fog define as the main program; only the fragment stage differs,
		// using the GouraudStippled source.
		ShaderCode vertexShader = ShaderCode.create(gl, GL3.GL_VERTEX_SHADER, this.getClass(), "glsl", null, "Gouraud", true);
		ShaderCode fragmentShader = ShaderCode.create(gl, GL3.GL_FRAGMENT_SHADER, this.getClass(), "glsl", null, "GouraudStippled", true);
		int posVp = vertexShader.defaultShaderCustomization(gl, true, true);
		if (SCIGRESSPreferences.isUsesFog() && !ignoreFogSetting) {
			posVp = vertexShader.insertShaderSource(0, posVp, GLSL_USE_ATTENUATION);
		}
		fragmentShader.defaultShaderCustomization(gl, true, true);

		stippleProgram = new ShaderProgram();
		stippleProgram.add(gl, vertexShader, System.err);
		stippleProgram.add(gl, fragmentShader, System.err);

		// Uniforms belong to each program, so the static material and lights must be set again
		// while this program is current.
		st.attachShaderProgram(gl, stippleProgram, true);

		setStaticMaterial(gl);
		VertexStoragePreprocessor.setLight(gl, st, true);
	}
	
	@Override
	public void dispose(GLAutoDrawable glAutoDrawable) {
		GL3 gl = glAutoDrawable.getGL().getGL3();

		st.destroy(gl);
		mainProgram.destroy(gl);
		if (stippleProgram != null)
			stippleProgram.destroy(gl);
		// Clearing the stippled program lets a later display rebuild it; with st cleared, init
		// must run again before any display.
		stippleProgram = null;
		st = null;
	}
	
	private void setModelView(GL3 gl, Matrix4dc model, Matrix4dc view) {
		// View is multiplied by model, so the model transform is applied to vertices first.
		Matrix4d modelView = new Matrix4d(view).mul(model);

		float[] mvdata = new float[16];
		modelView.get(mvdata);
		// The location is looked up on whichever program is attached, so the same code serves both
		// programs.
		int mvLocation = gl.glGetUniformLocation(st.shaderProgram().program(), "modelViewMatrix");
		gl.glUniformMatrix4fv(mvLocation, 1, false, mvdata, 0);
		
		Matrix3d normalMatrix = new Matrix3d();
		// The normal matrix is the inverse transpose of the upper 3x3, which keeps normals
		// perpendicular under non-uniform scaling.
		modelView.normal(normalMatrix);
		float[] normalData = new float[9];
		normalMatrix.get(normalData);
		int normalLocation = gl.glGetUniformLocation(st.shaderProgram().program(), "normalMatrix");
		gl.glUniformMatrix3fv(normalLocation, 1, false, normalData, 0);
	}

	private void setProjection(GL3 gl, Matrix4dc projection) {
		float[] projData = new float[16];
		projection.get(projData);
		int projLocation = gl.glGetUniformLocation(st.shaderProgram().program(), "projectionMatrix");
		gl.glUniformMatrix4fv(projLocation, 1, false, projData, 0);
	}
	
	/**
	 * Set uniforms to adjust rendering colours in the shaders according to the distance between the
	 * furthest object and the closest to it.
	 * 
	 * @param gl
	 */
	private void setFogParameters(GL3 gl) {
		// The eight box corners are formed from the minimum corner plus the edge vectors along x,
		// y and z.
		Vector3d min = new Vector3d(bbox.getMin());
		Vector3d x = new Vector3d(bbox.getMax()[0] - bbox.getMin()[0], 0, 0);
		Vector3d y = new Vector3d(0, bbox.getMax()[1] - bbox.getMin()[1], 0);
		Vector3d z = new Vector3d(0, 0, bbox.getMax()[2] - bbox.getMin()[2]);

		// Same view-times-model product as setModelView, giving eye-space depths for the corners.
		Matrix4d mv = new Matrix4d(viewSet.getViewMatrix()).mul(viewSet.getModelMatrix());

		Range range = new Range();
		getViewZRange(mv, min, range);
		getViewZRange(mv, new Vector3d(min).add(x), range);
		getViewZRange(mv, new Vector3d(min).add(y), range);
		getViewZRange(mv, new Vector3d(min).add(x).add(y), range);
		// min itself is moved to the top face, so the next four corners are the upper ones.
		min.add(z);
		getViewZRange(mv, min, range);
		getViewZRange(mv, new Vector3d(min).add(x), range);
		getViewZRange(mv, new Vector3d(min).add(y), range);
		getViewZRange(mv, new Vector3d(min).add(x).add(y), range);

		// In eye space the camera looks along negative z, so the highest z is nearest and the
		// lowest is furthest.
		float closestViewZ = range.highest.floatValue();
		float furthestViewZ = range.lowest.floatValue();

		float[] backgroundColor = viewSet.getBackgroundColor();
		// Example: closest -10 and furthest -25 give a span of 15; on black the minimum 30
		// replaces it, and margin 1.2 puts furthestViewZ at -10 - 36 = -46.
		float distanceViewZ = closestViewZ - furthestViewZ;

		// Enforce a minimum distance between the closest and furthest depth
		if (distanceViewZ < getAttenuationMinDistance(backgroundColor)) {
			distanceViewZ = getAttenuationMinDistance(backgroundColor);
		}
		// The far limit is recomputed from the closest depth, extending the span by the
		// colour-dependent margin.
		furthestViewZ = closestViewZ - distanceViewZ * getAttenuationMargin(backgroundColor);

		st.uniform(gl, new GLUniformData("closestViewZ", closestViewZ));
		st.uniform(gl, new GLUniformData("furthestViewZ", furthestViewZ));

		// Only the RGB components are uploaded; alpha is dropped.
		FloatBuffer backgroundData = FloatBuffer.wrap(new float[] { backgroundColor[0], backgroundColor[1], backgroundColor[2] });
		st.uniform(gl, new GLUniformData("background", 3, backgroundData));
	}
	
	/**
	 * Transforms one corner to eye space and widens the range to include its z; null fields mark
	 * an empty range, so the first corner sets both bounds.
	 */
	private void getViewZRange(Matrix4d mv, Vector3dc vertex, Range range) {
		Vector4d vertex4 = new Vector4d(vertex.x(), vertex.y(), vertex.z(), 1);
		mv.transform(vertex4);

		if (range.lowest == null || range.lowest > vertex4.z()) {
			range.lowest = vertex4.z();
		}
		if (range.highest == null || range.highest < vertex4.z()) {
			range.highest = vertex4.z();
		}
	}
	
	private float getAttenuationMargin(float[] bcgColour) {
		// The average of the RGB components, expected to lie in 0 to 1; mid grey 0.5 gives 1.2 +
		// 0.5 * 0.3 = 1.35.
		float avgColour = (bcgColour[0] + bcgColour[1] + bcgColour[2]) / 3f;

		return ATTENUATION_MARGIN_BLACK + avgColour * (ATTENUATION_MARGIN_WHITE - ATTENUATION_MARGIN_BLACK);
	}

	private float getAttenuationMinDistance(float[] bcgColour) {
		float avgColour = (bcgColour[0] + bcgColour[1] + bcgColour[2]) / 3f;

		// Same interpolation; an average of 0.5 gives 30 + 0.5 * 10 = 35.
		return ATTENUATION_MIN_DISTANCE_BLACK + avgColour * (ATTENUATION_MIN_DISTANCE_WHITE - ATTENUATION_MIN_DISTANCE_BLACK);
	}

	/**
	 * This overload draws nothing; drawing happens in the display overload that takes buffers.
	 */
	@Override
	public void display(GLAutoDrawable glAutoDrawable) {
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
	}
	
	/**
	 * Wall-clock time for log lines, shown as hours, minutes, seconds and milliseconds.
	 */
	public static String getTime() {
		return LOG_DATE_FORMAT.format(new Date());
	}
	
	@Override
	public GLArrayDataServer createDataServer(GL3 gl, VertexStorage.Type type, FloatBuffer dataBuffer) {
		// One float buffer whose stride comes from the type; the sub-arrays below are laid out in
		// the order they are added: position, normal, colour.
		GLArrayDataServer interleaved = GLArrayDataServer.createGLSLInterleaved(type.getCompsPerElement(), GL.GL_FLOAT, false, 0, dataBuffer, GL.GL_STATIC_DRAW);

		GLArrayData vertexArrayData = interleaved.addGLSLSubArray("vertexPosition", 3, GL.GL_ARRAY_BUFFER);
		// Locations come from the main program even when the buffer is later drawn with the
		// stippled one.
		vertexArrayData.setLocation(gl, mainProgram.program());
		GLArrayData normalArrayData = interleaved.addGLSLSubArray("vertexNormal", 3, GL.GL_ARRAY_BUFFER);
		normalArrayData.setLocation(gl, mainProgram.program());
		GLArrayData colorArrayData = interleaved.addGLSLSubArray("vertexColor", 3, GL.GL_ARRAY_BUFFER);
		colorArrayData.setLocation(gl, mainProgram.program());
		
		return interleaved;
	}

	@Override
	public GLArrayDataServer createIndicesServer(GL3 gl, VertexStorage.Type type, IntBuffer indicesBuffer) {
		// Non-indexed types get null; display reads indices only for indexed types.
		GLArrayDataServer indices = null;
		
		if (type.isIndexed()) {
			indices = GLArrayDataServer.createData(type.getIndicesPerElement(), GL.GL_UNSIGNED_INT, 0, indicesBuffer, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);
		}
		
		return indices;
	}
	
	@Override
	public void clear(GLAutoDrawable drawable) {
		// Only a flag is set; the actual clear happens in the next display, where the context is
		// current.
		clearRequested = true;
	}
	
	@Override
	public void setBoundingBox(BoundingBox bbox) {
		this.bbox = bbox;
	}
	
	@Override
	public void display(GLAutoDrawable drawable, VertexStorage.Type type, GLArrayDataServer interleaved, GLArrayDataServer indices, Set<VertexStorage.PreProcessing> requiredPreProcessing) {
		GL3 gl = drawable.getGL().getGL3();
		
		// The stippled program is built on its first use, and both branches attach before any
		// uniforms are set.
		if (type == VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STIPPLED) {
			if (stippleProgram == null) {
				initStippledProgram(gl);
			}
			st.attachShaderProgram(gl, stippleProgram, true);
		} else {
			st.attachShaderProgram(gl, mainProgram, true);
		}
		
		if (clearRequested) {
			float[] background = viewSet.getBackgroundColor();

			// Alpha is cleared to 0, and the depth buffer is cleared along with the colour.
			gl.glClearColor(background[0], background[1], background[2], 0f);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			clearRequested = false;
		}
		
		setModelView(gl, viewSet.getModelMatrix(), viewSet.getViewMatrix());
		setProjection(gl, viewSet.getProjectionMatrix());
		
		// Fog is recomputed every frame because the box's depth changes with the view. The box is
		// null until a regeneration with the fog preference on has computed it.
		if (SCIGRESSPreferences.isUsesFog() && !ignoreFogSetting && bbox != null) {
			setFogParameters(gl);
		}
		
		if (type == VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED
				|| type == VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STIPPLED
				|| type == VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STRIP) {
			// An empty index buffer skips the whole draw, including pre- and postprocessing.
			if (indices.getElemCount() > 0) {
				VertexStoragePreprocessor preprocessor = new VertexStoragePreprocessor(st, requiredPreProcessing);

				preprocessor.preprocess(gl);
				interleaved.enableBuffer(gl, true);
				indices.bindBuffer(gl, true);
				// The index count is elements times indices per element, for example 100 triangles
				// times 3 = 300; the offset is 0 into the bound element buffer.
				gl.glDrawElements(type.getMode(), indices.getElemCount() * indices.getCompsPerElem(), GL.GL_UNSIGNED_INT, 0L);
				indices.bindBuffer(gl, false);
				interleaved.enableBuffer(gl, false);
				// Postprocessing runs after the buffers are released, reversing the setup order.
				preprocessor.postprocess(gl);
			}
		} else if (type == VertexStorage.Type.VERTEX_NORMAL_COLOR) {
			if (interleaved.getElemCount() > 0) {
				VertexStoragePreprocessor preprocessor = new VertexStoragePreprocessor(st, requiredPreProcessing);

				preprocessor.preprocess(gl);
				interleaved.enableBuffer(gl, true);
				// For non-indexed data each element is one vertex, so the element count is the
				// vertex count.
				gl.glDrawArrays(type.getMode(), 0, interleaved.getElemCount());
				interleaved.enableBuffer(gl, false);
				preprocessor.postprocess(gl);
			}
		}
		
		// Leaves no program in use between frames, matching the state after init.
		st.useProgram(gl, false);
	}
	
	/**
	 * Initialise the material which is independent of style
	 * @param gl
	 */
	private void setStaticMaterial(GL3 gl) {
		// set material: no ambient/diffuse as it's given by vertex colour
		FloatBuffer matEmissionData = FloatBuffer.wrap(new float[] { 0f, 0f, 0f });
		st.uniform(gl, new GLUniformData("material.emission", 3, matEmissionData));
		FloatBuffer matSpecularData = FloatBuffer.wrap(new float[] { 1f, 1f, 1f });
		st.uniform(gl, new GLUniformData("material.specular", 3, matSpecularData));
		// The specular exponent; together with white specular it gives highlights over the vertex
		// colour.
		st.uniform(gl, new GLUniformData("material.shininess", 25f));
	}
	
	/**
	 * Eye-space depth bounds of the box corners; null means no corner has been seen yet.
	 */
	private static class Range {
		/** The lowest z-value in eye coordinates */
		Double lowest;
		/** The highest z-value in eye coordinates */
		Double highest;
	}
	
}
