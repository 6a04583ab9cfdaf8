// Stand-in for the host application's colour-legend table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;

import com.scigress.chemicalsample.datadictionary.TableID;

/** Holds the colour legends drawn on the screen overlay. */
public class ColorLegendPart extends SamplePart {
	private final ArrayList<ColorLegend> m_legends = new ArrayList<ColorLegend>();

	public ColorLegendPart(ChemicalSample sample, TableID id) {
		super(sample, id);
	}

	/** A fresh array, in insertion order. */
	public ColorLegend[] getAllLegends() {
		synchronized (m_sample) {
			return m_legends.toArray(new ColorLegend[0]);
		}
	}

	public void addLegend(ColorLegend l) {
		synchronized (m_sample) {
			m_legends.add(l);
			changed();
		}
	}
}
