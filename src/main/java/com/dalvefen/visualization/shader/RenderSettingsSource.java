package com.dalvefen.visualization.shader;

/**
 * Source of rendering settings that are not contained in the sample data itself.
 */
public interface RenderSettingsSource {

	boolean isShowSelectionOnly();

	/**
	 * Returned as a plain int; no values are defined here.
	 */
	int getBackBoneStyle();

}
