/*
 * Applies and then undoes OpenGL state changes for one set of PreProcessing flags around the
 * drawing of a storage: culling, blending, depth testing, polygon mode and shader lighting.
 * preprocess must run before drawing and postprocess after, on the same instance. postprocess
 * reverses only the flags this set holds, and it sets them to fixed values instead of restoring
 * saved ones: counter-clockwise fronts with culling on, blending off, depth test on, fill polygon
 * mode and selected lighting. setLight is shared by both and writes the light uniforms into the
 * given ShaderState.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.util.Set;

public class VertexStoragePreprocessor {
	
	private ShaderState st;

	private Set<VertexStorage.PreProcessing> requiredPreprocessing;

	public VertexStoragePreprocessor(ShaderState st,Set<VertexStorage.PreProcessing> requiredPreprocessing) {
		this.requiredPreprocessing = requiredPreprocessing;
		this.st = st;
	}

	/**
	 * Preprocess states before vertex storage is actually rendered.
	 * 
	 * @param gl
	 */
	public void preprocess(GL3 gl) {
		// The culling flags are tested in the order CW, CCW, DISABLED, so when a set holds more
		// than one only the first applies; postprocess checks them in the same order.
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.CULL_FACE_CW)) {
			gl.glFrontFace(GL.GL_CW);
			gl.glEnable(GL.GL_CULL_FACE);
		} else if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.CULL_FACE_CCW)) {
			gl.glFrontFace(GL.GL_CCW);
			gl.glEnable(GL.GL_CULL_FACE);
		} else if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.CULL_FACE_DISABLED)) {
			gl.glDisable(GL.GL_CULL_FACE);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.TRANSPARENT)) {
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL.GL_BLEND);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.DEPTH_TEST_DISABLED)) {
			gl.glDisable(GL.GL_DEPTH_TEST);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.WIREFRAMESPHERE)) {
			gl.glLineWidth(1.0f);
			// WIREFRAMESPHERE and DOTTEDSPHERE both change polygon mode; if both are present, the
			// later DOTTEDSPHERE setting, points, is what remains.
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2GL3.GL_LINE);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.DOTTEDSPHERE)) {
			gl.glPointSize(2.0f);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2GL3.GL_POINT);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.UNSELECTED)) {
			// Switches the light uniforms to the unselected values for this draw; postprocess sets
			// the selected values back.
			setLight(gl,st,false);
		}
	}

	/**
	 * Reset states after vertex storage is rendered.
	 * 
	 * @param gl
	 */
	public void postprocess(GL3 gl) {
		// Culling stays on, as it was found, with counter-clockwise front faces.
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.CULL_FACE_CW)) {
			gl.glFrontFace(GL.GL_CCW);
		} else if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.CULL_FACE_CCW)) {
			gl.glFrontFace(GL.GL_CCW);
		} else if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.CULL_FACE_DISABLED)) {
			// Culling that preprocess disabled is switched back on here, culling back faces.
			gl.glFrontFace(GL.GL_CCW);
			gl.glEnable(GL.GL_CULL_FACE);
			gl.glCullFace(GL.GL_BACK);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.TRANSPARENT)) {
			gl.glDisable(GL.GL_BLEND);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.DEPTH_TEST_DISABLED)) {
			gl.glEnable(GL.GL_DEPTH_TEST);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.WIREFRAMESPHERE)) {
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2GL3.GL_FILL);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.DOTTEDSPHERE)) {
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2GL3.GL_FILL);
		}
		if (requiredPreprocessing
				.contains(VertexStorage.PreProcessing.UNSELECTED)) {
			setLight(gl,st,true);
		}
	}

	/**
	 * set lighting in {@link ShaderState} instance for given rendering context.
	 * 
	 * @param gl
	 * @param st
	 * @param selected
	 *            true for selected item, false otherwise.
	 */
	public static void setLight(GL3 gl,ShaderState st,boolean selected) {
		// No ambient light
		FloatBuffer ambientData = FloatBuffer.wrap(new float[] { 0, 0, 0 });
		// Every call writes all five light uniforms; only diffuse and specular differ between the
		// selected and unselected cases, and the unselected case has no specular term.
		st.uniform(gl, new GLUniformData("lightSource.ambient", 3, ambientData));
		// diffuse light
		float[] diffuseData = selected ? new float[] { 0.8f, 0.8f, 0.8f }
				: new float[] { 0.38444445f, 0.28f, 0.22f };
		st.uniform(gl, new GLUniformData("lightSource.diffuse", 3, FloatBuffer
				.wrap(diffuseData)));
		// Specular lighting
		float[] specularData = selected ? new float[] { 0.1f, 0.1f, 0.1f }
				: new float[] { 0f, 0f, 0f };
		st.uniform(gl, new GLUniformData("lightSource.specular", 3,
				FloatBuffer.wrap(specularData)));
		// light position
		FloatBuffer positionData = FloatBuffer.wrap(new float[] { 0.6f, 0.6f,
				3f });
		st.uniform(gl, new GLUniformData("lightSource.position", 3,
				positionData));
		// global ambient light
		FloatBuffer modelAmbientData = FloatBuffer.wrap(new float[] { 0.2f,
				0.2f, 0.2f });
		st.uniform(gl, new GLUniformData("lightModel.ambient", 3,
				modelAmbientData));
	}
}
