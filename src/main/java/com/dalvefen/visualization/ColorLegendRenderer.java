package com.dalvefen.visualization;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.gl2.GLUT;
import com.scigress.chemicalsample.ColorLegend;

import java.awt.Color;

/**
 * Draws a color legend, or key illustrating the mapping between values and
 * colors (for heatmaps, etc.)
 */
class ColorLegendRenderer {
	/**
	 * Holder class for keeping track of what fraction of the panel width has been
	 * occupied by other (previous) color legend renderings. An instance of this
	 * class is passed to the constructor, and is read and updated at the end of
	 * each render() method call.
	 */
	public static class OccupiedByPreviousLegends {
		/**
		 * How much of the GL canvas (in pixels) has been occupied on the left
		 */
		public int occupiedOnLeft = 0;

		/**
		 * How much of the GL canvas (in pixels) has been occupied on the right
		 */
		public int occupiedOnRight = 0;
	}

	/**
	 * The OpenGL transformation context
	 */
	private GL2 gl;

	/**
	 * The GLUT context for text rendering in OpenGL
	 */
	private GLUT glut;

	/**
	 * The color legend itself
	 */
	private ColorLegend colorLegend;

	/**
	 * Information regarding how wide other color legends (from previous
	 * ColorLegendRenderer.render() method calls) have been.
	 */
	private OccupiedByPreviousLegends occupied;

	/**
	 * Whether this color legend will be rendered on the left or the right of the
	 * screen.
	 */
	private boolean onRight;

	private static int LEGEND_WIDTH = 30;
	private static int LEGEND_MARGIN = 30;
	private static int LOW_RES_FONT = GLUT.BITMAP_HELVETICA_12;
	private static int HI_RES_FONT = GLUT.BITMAP_HELVETICA_18;
	private static int LABEL_FONT = GLUT.BITMAP_HELVETICA_18;

	/**
	 * occupied is shared, not copied; legends on the same side stack in the order their render()
	 * calls run.
	 */
	public ColorLegendRenderer(ColorLegend colorLegend, GL2 gl, OccupiedByPreviousLegends occupied,
			boolean onRight) {
		this.gl = gl;
		glut = new GLUT();
		this.colorLegend = colorLegend;
		this.occupied = occupied;
		this.onRight = onRight;
	}

	/**
	 * fontColor needs at least three components.
	 */
	public void render(float[] fontColor, boolean hiRes) {
		float[] viewport = new float[4]; // (x, y, width, height)
		gl.glGetFloatv(GL2.GL_VIEWPORT, viewport, 0);

		float viewPortWidth = viewport[2];
		float viewPortHeight = viewport[3];

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Bottom and top are swapped so y grows downward from the top-left corner, in viewport
		// pixels, matching the coordinates used below.
		gl.glOrtho(0, viewport[2], viewport[3], 0, 0, 1);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_POLYGON_STIPPLE);

		// Sub-pixel offset for pixel-exact 2D drawing
		gl.glTranslatef(0.375f, 0.375f, 0.0f);

		int numberOfSteps = colorLegend.getSteps();
		// Leaves two margins above the bars for the caption and one below. With a 600 px viewport
		// and 10 steps, (600 - 90) / 10 = 51 px per step.
		float singleStepHeight = (viewPortHeight - 3 * LEGEND_MARGIN) / numberOfSteps;

		// Draw the caption above the mapping:
		gl.glColor3f(fontColor[0], fontColor[1], fontColor[2]);
		// The label must be non-empty, since its first character is measured below.
		String text = colorLegend.getLabel();
		int font = hiRes ? HI_RES_FONT : LOW_RES_FONT;
		// High resolution doubles the bar width, from 30 to 60 px.
		int widthMultiplier = hiRes ? 2 : 1;

		float xRight;
		float xLeft;
		if (onRight) {
			xRight = viewPortWidth - occupied.occupiedOnRight - LEGEND_MARGIN;
			xLeft = xRight - LEGEND_WIDTH * widthMultiplier;
			gl.glRasterPos2f(xRight - glut.glutBitmapLength(LABEL_FONT, text),
					LEGEND_MARGIN + glut.glutBitmapWidth(font, text.charAt(0)) / 2);
		} else {
			xLeft = occupied.occupiedOnLeft + LEGEND_MARGIN;
			xRight = xLeft + LEGEND_WIDTH * widthMultiplier;
			gl.glRasterPos2f(xLeft, LEGEND_MARGIN + glut.glutBitmapWidth(font, text.charAt(0)) / 2);
		}
		glut.glutBitmapString(LABEL_FONT, text);

		int maxStringWidth = 0;

		// Draw the mapped values & quads:
		for (int i = 0; i <= numberOfSteps; i++) {
			// Add margin (twice) and one label height (i.e. singleStepHeight):
			float yTop = 2 * LEGEND_MARGIN + i * singleStepHeight;
			// The loop writes steps + 1 boundary values but draws only steps bars; the last pass
			// breaks after its value. With zero steps only one value is written and no bar is
			// drawn.
			float yDown = yTop + singleStepHeight;

			// Write the value:
			gl.glColor3f(fontColor[0], fontColor[1], fontColor[2]);
			// %.3g keeps three significant digits, so 12345.6 becomes 1.23e+04, and uses the
			// default locale's decimal separator.
			text = String.format("%.3g", colorLegend.getStepValueConverted(i, numberOfSteps));
			int letterHeight = glut.glutBitmapWidth(font, text.charAt(0));
			int stringWidth = glut.glutBitmapLength(font, text) + letterHeight / 2;
			if (maxStringWidth < stringWidth)
				maxStringWidth = stringWidth;

			if (onRight)
				gl.glRasterPos2f(xLeft - stringWidth, yTop + letterHeight / 2);
			else
				gl.glRasterPos2f(xRight + letterHeight / 2, yTop + letterHeight / 2);
			glut.glutBitmapString(font, text);
			if (i == numberOfSteps)
				break;

			// -1 because of 0-based indices in Java
			Color color = colorLegend.getStepColor(numberOfSteps - 1 - i);
			// Bars run from the highest step color at the top: with 10 steps, i = 0 takes color 9.
			gl.glColor3f(color.getRed() / (float) 255, color.getGreen() / (float) 255,
					color.getBlue() / (float) 255);

			gl.glBegin(GL2.GL_POLYGON);
			// top left
			gl.glVertex2f(xLeft, yTop);
			// bottom left
			gl.glVertex2f(xLeft, yDown);
			// bottom right
			gl.glVertex2f(xRight, yDown);
			// top right
			gl.glVertex2f(xRight, yTop);
			gl.glEnd();

			gl.glColor3f(fontColor[0], fontColor[1], fontColor[2]);
			gl.glLineWidth(1);
			gl.glBegin(GL2.GL_LINE_LOOP);
			// top left
			gl.glVertex2f(xLeft, yTop);
			// bottom left
			gl.glVertex2f(xLeft, yDown);
			// bottom right
			gl.glVertex2f(xRight, yDown);
			// top right
			gl.glVertex2f(xRight, yTop);
			gl.glEnd();
		}

		// Pops modelview first, as it is the current mode, then projection; the matrix mode is
		// left at GL_PROJECTION.
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		// Lighting is enabled afterwards whatever its state was before. The shared counter then
		// grows by value width plus margin plus the bar width drawn, e.g. 60 + 30 + 30 = 120 px, so
		// the next legend on that side starts further inward.
		gl.glEnable(GL2.GL_LIGHTING);

		// Update the space occupied for further calls of ColorLegendRenderer:
		if (onRight)
			occupied.occupiedOnRight += maxStringWidth + LEGEND_MARGIN + LEGEND_WIDTH * widthMultiplier;
		else
			occupied.occupiedOnLeft += maxStringWidth + LEGEND_MARGIN + LEGEND_WIDTH * widthMultiplier;
	}
}
