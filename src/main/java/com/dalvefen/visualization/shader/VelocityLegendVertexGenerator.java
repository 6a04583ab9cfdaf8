/*
 * Lays out color legends as vertical bars at the viewport edges, alternating right then left, and
 * emits both geometry and text. For each legend it queues a title, plus one value label per step
 * boundary, with the text collector. It also appends to two GL array servers: two triangles per
 * step filled with the step color, and four outline edges per step in the font color. Positions
 * are worked out in window pixels with y growing downward, then converted to normalized device
 * coordinates; each vertex is five floats, x, y and RGB. A small counter object tracks how much
 * width earlier legends took on each side.
 */
package com.dalvefen.visualization.shader;

import com.jogamp.opengl.util.GLArrayDataServer;
import com.scigress.chemicalsample.ColorLegend;
import com.scigress.chemicalsample.ViewSettings;

import java.awt.Color;
import java.util.Arrays;

import org.joml.Vector2f;
import org.joml.Vector2fc;

public class VelocityLegendVertexGenerator {
	private static int LEGEND_WIDTH = 30;
	private static int LEGEND_MARGIN = 30;
	
	private TextRequest.Collector labelCollector;
	private ViewSettings viewSet;
	/**
	 * Only indexes 2 and 3, width and height, are read.
	 */
	private int viewport[];
	private ColorLegend[] legends;

	public VelocityLegendVertexGenerator(TextRequest.Collector labelCollector, ViewSettings viewSet, int viewport[], ColorLegend[] legends) {
		this.labelCollector = labelCollector;
		this.viewSet = viewSet;
		this.viewport = viewport;
		this.legends = legends;
	}

	public void generateVertices(GLArrayDataServer triangleVertices, GLArrayDataServer lineVertices) {
		final float viewPortWidth = viewport[2], viewPortHeight = viewport[3];
		
		OccupiedByPreviousLegends occupied = new OccupiedByPreviousLegends();
		boolean onRight = true;

		// Starts black and is switched to white when the background's RGB sum is below 1.5.
		float[] fontColor = new float[3];
		
		float colorBackGround[] = viewSet.getBackgroundColor();
		if(colorBackGround[0] + colorBackGround[1] + colorBackGround[2] < 1.5f) { // dark background
			Arrays.fill(fontColor, 1f);
		}
		
		for(ColorLegend legend : legends) {
			int numberOfSteps = legend.getSteps();
			
			// Bars start two margins from the top and end one margin above the bottom; e.g. height
			// 690 with 10 steps gives (690 - 90) / 10 = 60 pixels per step, with bars spanning y
			// 60 to 660.
			float singleStepHeight = (viewPortHeight - 3*LEGEND_MARGIN) / numberOfSteps;
			
			String labelText = legend.getLabel();
			
			float xRight, xLeft;

			// Each side's offset pushes a new legend inward past the bars and labels already
			// placed on that side.
			if(onRight) {
				xRight = viewPortWidth - occupied.occupiedOnRight - LEGEND_MARGIN;
				xLeft = xRight - LEGEND_WIDTH;
			} else {
				xLeft = occupied.occupiedOnLeft + LEGEND_MARGIN;
				xRight = xLeft + LEGEND_WIDTH;
			}
			
			
			// The title is centered over the bar with its bottom one margin from the top;
			// LEGEND_WIDTH/2 is integer division, giving 15.
			labelCollector.collect(new TextRequest(labelText, 0.5f, fontColor, 
					xLeft + LEGEND_WIDTH/2, LEGEND_MARGIN , TextRequest.TextAnchor.CENTER_BOTTOM));

			int maxStringWidth = 0;
			
			// Runs numberOfSteps + 1 times because every step boundary, top and bottom included,
			// gets a label, while only numberOfSteps boxes are drawn.
			for(int i = 0; i <= numberOfSteps; ++i) {
				float yTop = 2*LEGEND_MARGIN + i * singleStepHeight;
				float yDown = yTop + singleStepHeight;
				
				// Three significant digits, e.g. 1234.5 becomes 1.23e+03.
				labelText = String.format("%.3g", legend.getStepValueConverted(i, numberOfSteps));
				maxStringWidth = Math.max(maxStringWidth, (int) Math.ceil(TextRenderer.getWidth2D(labelText, 0.5f)));
								
				// Right-side labels end at the bar's left edge and left-side labels start at its
				// right edge, so the text extends toward the screen center.
				if(onRight) {
					labelCollector.collect(new TextRequest(labelText, 0.5f, fontColor, 
							xLeft, yTop, TextRequest.TextAnchor.RIGHT_CENTER));
				} else {
					labelCollector.collect(new TextRequest(labelText, 0.5f, fontColor, 
							xRight, yTop, TextRequest.TextAnchor.LEFT_CENTER));
				}

				if(i == numberOfSteps)
					break; // we just need to collect text request last time
				
				// Boxes are filled from the top starting with the highest step, so box i takes
				// step numberOfSteps-1-i; with 10 steps the top box is step 9.
				Color color = legend.getStepColor(numberOfSteps - 1 - i); // for interval - lower range value
				
				float[] colorData = new float[] {color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f};

				Vector2f awtXLeftYTop = new Vector2f(xLeft, yTop);
				Vector2f glXLeftYTop = convertToNDC(awtXLeftYTop, viewport);
				Vector2f awtXLeftYDown = new Vector2f(xLeft, yDown);
				Vector2f glXLeftYDown = convertToNDC(awtXLeftYDown, viewport);

				Vector2f awtXRightYDown = new Vector2f(xRight, yDown);
				Vector2f glXRightYDown = convertToNDC(awtXRightYDown, viewport);
				Vector2f awtXRightYTop = new Vector2f(xRight, yTop);
				Vector2f glXRightYTop = convertToNDC(awtXRightYTop, viewport);
				
				// Two triangles share the diagonal from top-left to bottom-right, and both wind
				// counter-clockwise in NDC.
				loadVertex(triangleVertices, glXLeftYTop, colorData);
				loadVertex(triangleVertices, glXLeftYDown, colorData);
				loadVertex(triangleVertices, glXRightYDown, colorData);				
				loadVertex(triangleVertices, glXRightYDown, colorData);
				loadVertex(triangleVertices, glXRightYTop, colorData);
				loadVertex(triangleVertices, glXLeftYTop, colorData);

				// The outline is four separate line segments of two vertices each: left, top,
				// right and bottom edges.
				loadVertex(lineVertices, glXLeftYDown, fontColor);
				loadVertex(lineVertices, glXLeftYTop, fontColor);
				loadVertex(lineVertices, glXLeftYTop, fontColor);
				loadVertex(lineVertices, glXRightYTop, fontColor);
				loadVertex(lineVertices, glXRightYTop, fontColor);
				loadVertex(lineVertices, glXRightYDown, fontColor);
				loadVertex(lineVertices, glXRightYDown, fontColor);
				loadVertex(lineVertices, glXLeftYDown, fontColor);
			}
			
			// Adds this legend's bar, margin and widest label so the next legend on this side
			// clears them.
			if(onRight)
				occupied.occupiedOnRight += maxStringWidth + LEGEND_MARGIN + LEGEND_WIDTH;
			else
				occupied.occupiedOnLeft += maxStringWidth + LEGEND_MARGIN + LEGEND_WIDTH;
			
			onRight = !onRight;
		}
	}
	
	private Vector2f convertToNDC (Vector2fc screenCoords, int[] viewport) {
	    // Maps pixel 0 to -1 and the full width to +1; y is flipped because pixel y grows
	    // downward, e.g. with height 600, y = 0 gives +1 and y = 600 gives -1.
	    float xNDC = (screenCoords.x() / viewport[2]) * 2.0f - 1.0f;
	    float yNDC = ((viewport[3] - screenCoords.y()) / viewport[3]) * 2.0f - 1.0f; // Flip Y-axis
	    return new Vector2f (xNDC, yNDC);
	}
	
	private void loadVertex(GLArrayDataServer dataBuffer, Vector2fc vertex, float[] color) {
		dataBuffer.putf(vertex.x());
		dataBuffer.putf(vertex.y());

		dataBuffer.putf(color[0]);
		dataBuffer.putf(color[1]);
		dataBuffer.putf(color[2]);
	}
	
	/**
	 * Pixel widths taken by the legends already laid out on each side.
	 */
	private static class OccupiedByPreviousLegends {
		public int occupiedOnLeft = 0;
		public int occupiedOnRight = 0;

		public OccupiedByPreviousLegends() {}
	}
}
