/*
 * Declares what a GL3 renderer offers: wrapping float vertex data and int indices into
 * GLArrayDataServer objects for a storage type, clearing and drawing a drawable, and taking a
 * bounding box.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.scigress.chemicalsample.BoundingBox;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Set;

public interface VBORenderer {
	GLArrayDataServer createDataServer(GL3 gl3, VertexStorage.Type type, FloatBuffer dataBuffer);
	GLArrayDataServer createIndicesServer(GL3 gl3, VertexStorage.Type type, IntBuffer indicesBuffer);
	
	void clear(GLAutoDrawable drawable);	
	
	/**
	 * Takes the servers together with the storage type and preprocessing set that a
	 * VertexGenerator reports.
	 */
	void display(GLAutoDrawable drawable, VertexStorage.Type type,
			GLArrayDataServer dataServer, GLArrayDataServer indicesServer, 
			Set<VertexStorage.PreProcessing> requiredPreProcessing);
	void setBoundingBox(BoundingBox boundingBox);
}
