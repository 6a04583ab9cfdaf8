/*
 * Holds a backbone node colour either as an index or as a raw float array; the constructor used
 * fixes which, and isIndexed tells callers which getter holds the value.
 */
package com.dalvefen.visualization;

public class BackboneNodeColor {
	private Type type;
	private int colorIndex;
	private float[] color;
	
	public enum Type {
		INDEXED,
		RAW;
	}
	
	public BackboneNodeColor(int colorIndex) {
		this.colorIndex = colorIndex;
		this.type = Type.INDEXED;
	}
	
	public BackboneNodeColor(float[] color) {
		this.color = color;
		this.type = Type.RAW;
	}
	
	public boolean isIndexed() {
		return type == Type.INDEXED;
	}
	
	public int getColorIndex() {
		return colorIndex;
	}
	
	public float[] getColor() {
		return color;
	}
}
