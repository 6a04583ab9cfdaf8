/*
 * A copy of a mouse event whose getX, getY and getPoint return component coordinates multiplied by
 * per-axis factors; the screen coordinates stay unscaled.
 */
package com.dalvefen.visualization;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class ScaledMouseEvent extends MouseEvent {

	private static final long serialVersionUID = -4711144407681327128L;

	private float[] scale;

	public ScaledMouseEvent(MouseEvent origin, float[] scale) {

		super((Component) origin.getSource(), origin.getID(), origin.getWhen(),
				origin.getModifiersEx(), origin.getX(), origin.getY(),
				origin.getXOnScreen(), origin.getYOnScreen(),
				origin.getClickCount(), origin.isPopupTrigger(),origin.getButton());
		this.scale = scale;
	}

	@Override
	public int getX() {
		// Rounds to the nearest int, e.g. scale 1.5 and raw x 7 give 11. The array is kept by
		// reference, so changing it later changes the result.
		return Math.round(scale[0] * super.getX());
	}

	@Override
	public int getY() {
		return Math.round(scale[1] * super.getY());
	}

	@Override
	public Point getPoint() {
		return new Point(getX(), getY());
	}

}
