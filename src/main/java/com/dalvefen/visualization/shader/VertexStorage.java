package com.dalvefen.visualization.shader;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.util.GLArrayDataServer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Class containing and managing data needed for drawing single primitive;
 * it is fixed to the
 * {@link Type} defining vertex content (position) and vertex look (color,
 * normal, texture coordinates, etc) and to set of {@link PreProcessing} which
 * change some OpenGL parameters from their default values (for example
 * {@link GL#GL_BLEND}, {@link GL#GL_CULL_FACE}, {@link GL#GL_DEPTH_TEST}
 * ...). These structures are filled with data by {@link VertexProcessor}
 * utilizing {@link VertexPipe}s parallel processing.
 */
public class VertexStorage implements Comparable<VertexStorage> {

	/**
	 * Defines vertex type
	 */
	public static enum Type {
		/**
		 * Arguments are GL draw mode, floats per vertex and indices per element. An index count of
		 * 0 marks a non-indexed type, for which getIndicesBuffer returns null.
		 */
		VERTEX_NORMAL_COLOR_INDEXED(GL.GL_TRIANGLES, 9, 3), 
		VERTEX_NORMAL_COLOR(GL.GL_TRIANGLES, 9, 0), 
		/**
		 * A strip takes one index per element, unlike the 3 used for triangle lists.
		 */
		VERTEX_NORMAL_COLOR_INDEXED_STRIP(GL.GL_TRIANGLE_STRIP, 9, 1),
		VERTEX_NORMAL_COLOR_INDEXED_STIPPLED(GL.GL_TRIANGLES, 9, 3),
		VERTEX_COLOR_LINES(GL.GL_LINES, 6, 0), 
		VERTEX_COLOR_POINTS_1(GL.GL_POINTS, 6, 0),
		VERTEX_COLOR_POINTS_2(GL.GL_POINTS, 6, 0);

		private int mode;

		private int componentsPerElement;

		private int indicesPerElement;

		private Type(int mode, int componentsPerElement, int indicesPerElement) {
			this.mode = mode;
			this.componentsPerElement = componentsPerElement;
			this.indicesPerElement = indicesPerElement;
		}

		/**
		 * OpenGL mode number relevant for {@link GL#glDrawArrays(int, int, int)} and
		 * {@link GL#glDrawElements(int, int, int, java.nio.Buffer)} methods.
		 * 
		 * @return
		 */
		public int getMode() {
			return mode;
		}

		/**
		 * Number of vertex components (floats) per each vertex in storage
		 * for this type.
		 * 
		 * @return
		 */
		public int getCompsPerElement() {
			return componentsPerElement;
		}

		/**
		 * Number of elements per each index, typically <code>3</code> for triangle or
		 * <code>0</code> if not indexed (direct primitive type)
		 *
		 * @return
		 */
		public int getIndicesPerElement() {
			return indicesPerElement;
		}

		/**
		 * Catch all call to know if this types use indirect indexing or not.
		 * @return
		 */
		public boolean isIndexed() {
			return indicesPerElement > 0;
		}

		/**
		 * Catch all call to know if this type is VERTEX_COLOR_POINTS.
		 * @return
		 */
		public boolean isPoints() {
			return this == VERTEX_COLOR_POINTS_1 || this == VERTEX_COLOR_POINTS_2;
		}

	}

	/**
	 * Defines special preprocessing needed for this storage to be used.
	 * 
	 * @see VertexStoragePreprocessor
	 */
	public static enum PreProcessing {
		/**
		 * {@link GL#GL_CULL_FACE} is disabled (made two sided primitive)
		 */
		CULL_FACE_DISABLED, 
		/**
		 * {@link GL#GL_CULL_FACE} is made clockwise (by changing
		 * {@link GL#glFrontFace(int)} to {@link GL#GL_CW})
		 */
		CULL_FACE_CW, 
		/**
		 * {@link GL#GL_CULL_FACE} is made counter-clockwise (by changing
		 * {@link GL#glFrontFace(int)} to {@link GL#GL_CCW})
		 */
		CULL_FACE_CCW, 
		/**
		 * {@link GL#GL_BLEND} is enabled (by using
		 * {@link GL#glBlendFunc(int, int)} with {@link GL#GL_SRC_ALPHA} and
		 * {@link GL#GL_ONE_MINUS_SRC_ALPHA}) which causes draw to be
		 * <i>transparent</i>
		 */
		TRANSPARENT, 
		/**
		 * {@link GL#GL_DEPTH_TEST} is disabled so fragment of this primitive
		 * will not update depth buffer. Subsequently rendered fragment at same
		 * position defined by {@link GL#GL_DEPTH_FUNC} will overlap earlier
		 * rendered fragments
		 */
		DEPTH_TEST_DISABLED, 
		/**
		 * Render only wireframes (use glPolygonMode(int, int) to set the
		 * polygon mode to GL_LINE)
		 */
		WIREFRAMESPHERE,

		/**
		 * Draws polygons as points of size 2; see VertexStoragePreprocessor.
		 */
		DOTTEDSPHERE,

		/**
		 * Marks primitive as not selected when another one is. Set {@link ShaderState} uniformes defining light source accordingly
		 */
		UNSELECTED
	}

	private Type type;

	private Set<PreProcessing> requiredPreProcessing;

	private FloatBuffer dataBuffer;

	private IntBuffer indicesBuffer;

	private GLArrayDataServer interleaved;

	private GLArrayDataServer indices;

	private boolean dataSealed;

	private boolean indicesSealed;

	/**
	 * Create new storage for maximum of requestedElementCount elements and
	 * requestedIndicesCount indices (indices only if {@link Type} is using
	 * indexing).
	 * 
	 * @param type
	 *            vertex type
	 * @param requiredPreProcessing
	 *            set of required preprocessing steps defining special rendering
	 *            setup.
	 * @param requestedElementCount
	 * @param requestedIndicesCount
	 */
	public VertexStorage(Type type, Set<PreProcessing> requiredPreProcessing,
			int requestedElementCount, int requestedIndicesCount) {
		this.type = type;
		// The set is copied, so later changes to the caller's set do not change how this storage
		// is matched or sorted.
		this.requiredPreProcessing = new HashSet<PreProcessing>(
				requiredPreProcessing);
		// Capacity is counted in floats: 1000 vertices of a 9-component type allocate 9000 floats.
		dataBuffer = Buffers.newDirectFloatBuffer(requestedElementCount
				* type.getCompsPerElement());
		// Allocated for every type, even non-indexed ones that never hand it out.
		indicesBuffer = Buffers.newDirectIntBuffer(requestedIndicesCount);
	}

	/**
	 * Primitive type stored in this structure.
	 * 
	 * @return
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Get set of special preprocessing steps needed before
	 * glDrawArrays/glDrawElements are called.
	 * 
	 * @return
	 */
	public Set<PreProcessing> getRequiredPreProcessing() {
		return requiredPreProcessing;
	}

	/**
	 * Number of vertices for which is data storage prepared.
	 * 
	 * @return
	 */
	public int getElementsRemaining() {
		// Counts whole vertices only; leftover floats are dropped by integer division.
		return dataBuffer.remaining() / type.getCompsPerElement();
	}

	public int getIndicesRemaining() {
		return indicesBuffer.remaining();
	}

	/**
	 * Reset current state for newly coming data.
	 */
	public void reset() {
		// After a data server exists, clearing goes through the server instead of the raw buffer.
		// Both sealed flags drop, so the next render seals again.
		if (indices != null) {
			indices.clear();
		} else if (indicesBuffer != null) {
			indicesBuffer.clear();
		}
		if (interleaved != null) {
			interleaved.clear();
		} else {
			dataBuffer.clear();
		}
		dataSealed = false;
		indicesSealed = false;
	}

	public FloatBuffer getDataBuffer() {
		// Handing the buffer out for writing marks the data unsealed, so the next
		// getInterleavedData seals it again. Calling this only to read the buffer has the same
		// effect.
		dataSealed = false;
		return dataBuffer;
	}

	public IntBuffer getIndicesBuffer() {
		if (type.isIndexed()) {
			indicesSealed = false;
			return indicesBuffer;
		} else {
			return null;
		}
	}

	public GLArrayDataServer getInterleavedData(GL3 gl,VBORenderer vboRenderer) {
		if (interleaved == null) {
			// Created lazily on the first render, since this needs a GL context and the renderer.
			interleaved = vboRenderer.createDataServer(gl,type,dataBuffer);
		}
		// Sealed once per fill; later frames reuse the sealed server until the buffer is handed
		// out again.
		if (!dataSealed) {
			interleaved.seal(gl,true);
			interleaved.enableBuffer(gl, false);
			dataSealed = true;
		}
		return interleaved;
	}

	public GLArrayDataServer getIndicesData(GL3 gl,VBORenderer vboRenderer) {
		if (type.isIndexed()) {
			if (indices == null) {
				indices = vboRenderer.createIndicesServer(gl,type,indicesBuffer);
			}
			if (!indicesSealed) {
				indices.seal(gl,true);
				indices.enableBuffer(gl, false);
				indicesSealed = true;
			}
			return indices;
		} else {
			return null;
		}
	}

	public void dispose(GL3 gl) {
		// After disposal the servers are null, so a later get recreates them from the current
		// buffers.
		if (indices != null) {
			indices.destroy(gl);
			indices = null;
		}
		if (interleaved != null) {
			interleaved.destroy(gl);
			interleaved = null;
		}
	}

	/**
	 * Two storages compare equal whenever both their group and their transparency match. For
	 * example, a transparent triangle storage sorts before opaque lines.
	 */
	@Override
	public int compareTo(VertexStorage other) {
		// render lines and points later
		int thisCategory = (type == Type.VERTEX_COLOR_LINES || type.isPoints()) ? 1 : 0;
		int otherCategory = (other.type == Type.VERTEX_COLOR_LINES || other.type.isPoints()) ? 1 : 0;
		if (thisCategory != otherCategory) {
			return thisCategory - otherCategory;
		}
		// render transparent object later
		int thisValue = requiredPreProcessing
				.contains(PreProcessing.TRANSPARENT) ? 1 : 0;
		int otherValue = other.requiredPreProcessing
				.contains(PreProcessing.TRANSPARENT) ? 1 : 0;
		return thisValue - otherValue;
	}
}
