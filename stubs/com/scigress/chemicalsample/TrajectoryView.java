// Stand-in for the host application's trajectory display style table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.awt.Color;
import java.util.Arrays;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;
import com.scigress.util.RangeInt;

/** One view per trajectory and window, connected to both. */
public class TrajectoryView extends SamplePart {
	public TrajectoryView(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new IntProperty(this, "Visible", 1));
		standard(new DoubleProperty(this, "Color", 3, 1, 0.5, 0));
		optional("FrameRange", t -> new IntProperty(t, "FrameRange"));
	}

	/** The view connected to both the trajectory and the window, or null. */
	public PartRef getView(PartRef traj, PartRef win) {
		Connectors connectors = m_sample.getConnectorsTable();
		for (PartRef view : connectors.getConnectedObjects(traj, m_tableID)) {
			if (Arrays.asList(connectors.getConnectedObjects(view, DataDictionary.WINDOWVIEWID)).contains(win)) {
				return view;
			}
		}
		return null;
	}

	/** `Visible` ≠ 0; false for null. */
	public boolean isVisible(PartRef v) {
		return ((IntProperty) getProperty("Visible")).getAsInt(IDtoIndex(v)) != 0;
	}

	/** `FrameRange` {low, high}, 0-based inclusive, or null for all frames. */
	public RangeInt getFrameRange(PartRef v) {
		IntProperty column = (IntProperty) getProperty("FrameRange");
		int[] range = column == null ? null : column.getAsInts(IDtoIndex(v));
		return range == null ? null : new RangeInt(range[0], range[1]);
	}

	public Color getColor(PartRef v) {
		double[] rgb = ((DoubleProperty) getProperty("Color")).getAsDoubles(IDtoIndex(v));
		return new Color((float) rgb[0], (float) rgb[1], (float) rgb[2]);
	}
}
