// Stand-in for the host application's colour legend (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.awt.Color;

/** Colour bands from min (band 0) to max, with a label. */
public class ColorLegend {
	private final String m_label;
	private final Color[] m_stepColors;
	private final double m_min;
	private final double m_max;

	public ColorLegend(String label, Color[] stepColors, double min, double max) {
		m_label = label;
		m_stepColors = stepColors.clone();
		m_min = min;
		m_max = max;
	}

	/** The number of colours. */
	public int getSteps() {
		return m_stepColors.length;
	}

	public String getLabel() {
		return m_label;
	}

	/** k = 0 is the lowest band. */
	public Color getStepColor(int k) {
		return m_stepColors[k];
	}

	/** The value of boundary i of steps bands, counted from the top: max − i·(max−min)/steps. */
	public double getStepValueConverted(int i, int steps) {
		return m_max - i * (m_max - m_min) / steps;
	}
}
