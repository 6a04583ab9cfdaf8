/*
 * Combines VBO rendering and OpenGL event handling with a hook for updated view settings.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GLEventListener;
import com.scigress.chemicalsample.ViewSettings;

public interface SampleRenderer extends VBORenderer, GLEventListener
{
	void updateViewSettings(ViewSettings sampleView);
}
