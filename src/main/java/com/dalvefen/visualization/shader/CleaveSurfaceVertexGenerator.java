/*
 * Emits one quad, given as four corner points, as a green, double-sided triangle list for
 * transparent drawing. generateVertices writes both faces straight into the data buffer without
 * indices. The 12 vertices it writes match the count reported by getGeneratedVertexCount.
 */
package com.dalvefen.visualization.shader;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.joml.GeometryUtils;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class CleaveSurfaceVertexGenerator implements VertexGenerator {

	private Vector3f[] cleaveSurface;
	private Set<VertexStorage.PreProcessing> requiredPreProcessing;

	public CleaveSurfaceVertexGenerator(Vector3f[] cleaveSurface) {
		this.cleaveSurface = cleaveSurface;
		requiredPreProcessing = new HashSet<VertexStorage.PreProcessing>();
		requiredPreProcessing.add(VertexStorage.PreProcessing.TRANSPARENT);
	}

	@Override
	public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount)
	{
		// The color is RGB, and every vertex of both faces gets it.
		float[] color = new float[] {0.2f, 1.0f, 0.0f};
		Vector3f normal = new Vector3f();

		// The front face is made of triangles (1,2,3) and (0,1,3), sharing the normal of corners
		// 1, 2 and 3.
		GeometryUtils.normal(cleaveSurface[1], cleaveSurface[2], cleaveSurface[3], normal);
		loadVertex(dataBuffer, cleaveSurface[1], normal, color);
		loadVertex(dataBuffer, cleaveSurface[2], normal, color);
		loadVertex(dataBuffer, cleaveSurface[3], normal, color);
		loadVertex(dataBuffer, cleaveSurface[0], normal, color);
		loadVertex(dataBuffer, cleaveSurface[1], normal, color);
		loadVertex(dataBuffer, cleaveSurface[3], normal, color);
		generatedVerticesCount += 6;

		// Reversing the winding flips the normal, so the back face makes the quad visible from
		// both sides.
		GeometryUtils.normal(cleaveSurface[3], cleaveSurface[2], cleaveSurface[1], normal);
		loadVertex(dataBuffer, cleaveSurface[3], normal, color);
		loadVertex(dataBuffer, cleaveSurface[2], normal, color);
		loadVertex(dataBuffer, cleaveSurface[1], normal, color);
		loadVertex(dataBuffer, cleaveSurface[3], normal, color);
		loadVertex(dataBuffer, cleaveSurface[1], normal, color);
		loadVertex(dataBuffer, cleaveSurface[0], normal, color);
		generatedVerticesCount += 6;

		return generatedVerticesCount;
	}

	@Override
	public int getGeneratedVertexCount() {
		return 12;
	}

	@Override
	public int getGeneratedIndicesCount() {
		return 0;
	}

	@Override
	public VertexStorage.Type getRequiredStorageType() {
		return VertexStorage.Type.VERTEX_NORMAL_COLOR;
	}

	@Override
	public int getVertexStorageSize() {
		return 100;
	}

	@Override
	public int getIndicesStorageSize() {
		return 0;
	}

	@Override
	public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
		return requiredPreProcessing;
	}

	/**
	 * Writes nine floats per vertex in the order position, normal, color. This is the layout of
	 * VERTEX_NORMAL_COLOR, so 12 vertices need 108 floats.
	 */
	private void loadVertex(FloatBuffer dataBuffer, Vector3fc vertex, Vector3fc normal, float[] color)
	{
		dataBuffer.put(vertex.x());
		dataBuffer.put(vertex.y());
		dataBuffer.put(vertex.z());
		dataBuffer.put(normal.x());
		dataBuffer.put(normal.y());
		dataBuffer.put(normal.z());
		dataBuffer.put(color[0]);
		dataBuffer.put(color[1]);
		dataBuffer.put(color[2]);
	}
		 
}
