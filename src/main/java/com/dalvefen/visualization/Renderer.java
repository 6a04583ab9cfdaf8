/*
 * Drawing contract: initialize, render for a MONO, LEFT or RIGHT eye, reshape on size change, and
 * dispose; GLOffScreenDisplay calls render with MONO.
 */
package com.dalvefen.visualization;

import com.jogamp.opengl.GLAutoDrawable;

public interface Renderer {

	public enum Eye {
		MONO, RIGHT, LEFT
	};

	public abstract void initialize( GLAutoDrawable glAutoDrawable );

	public abstract void render( GLAutoDrawable glAutoDrawable, Eye eye );

	public abstract void reshape( GLAutoDrawable glAutoDrawable, int x, int y, int width,
			int height );

	public abstract void dispose( GLAutoDrawable glAutoDrawable );

}
