// Stand-in for the host application's geometry label display style table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.awt.Color;

import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** One view per label and window, connected to both. */
public class GeomLabelView extends SamplePart {
	public GeomLabelView(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new IntProperty(this, "Visible", 1));
		standard(new IntProperty(this, "LabelValue", 1));
		standard(new IntProperty(this, "LabelLock", 1));
		standard(new IntProperty(this, "ColorBy", 0));
		optional("UserColor", t -> new DoubleProperty(t, "UserColor", 3));
	}

	/** Whether the number is shown. */
	public boolean labelValue(PartRef v) {
		return ((IntProperty) getProperty("LabelValue")).getAsInt(IDtoIndex(v)) != 0;
	}

	/** Whether the lock and search markers are shown. */
	public boolean labelLock(PartRef v) {
		return ((IntProperty) getProperty("LabelLock")).getAsInt(IDtoIndex(v)) != 0;
	}

	/** 1 means the sample's standard text colour. */
	public int getColorBy(PartRef v) {
		return ((IntProperty) getProperty("ColorBy")).getAsInt(IDtoIndex(v));
	}

	/** `UserColor` (RGB 0..1), or null when it is absent or invalid. */
	public Color getUserColor(int vIdx) {
		DoubleProperty column = (DoubleProperty) getProperty("UserColor");
		double[] rgb = column == null ? null : column.getAsDoubles(vIdx);
		return rgb == null ? null : new Color((float) rgb[0], (float) rgb[1], (float) rgb[2]);
	}
}
