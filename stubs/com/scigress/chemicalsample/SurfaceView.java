// Stand-in for the host application's surface display style table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** One view per surface and window, connected to both. Every getter reads the view's column. */
public class SurfaceView extends SamplePart {
	public SurfaceView(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new IntProperty(this, "SurfaceStyle", 1));
		standard(new IntProperty(this, "ShowFront", 1));
		standard(new IntProperty(this, "ShowBack", 1));
		standard(new IntProperty(this, "Transparency", 0));
		standard(new IntProperty(this, "ColorMapping", 0));
		standard(new IntProperty(this, "DotDensity", 100));
		standard(new IntProperty(this, "ShowLabel", 0));
		standard(new IntProperty(this, "XYPlane", 0));
		standard(new IntProperty(this, "YZPlane", 0));
		standard(new IntProperty(this, "XZPlane", 0));
	}

	private int get(String column, PartRef v) {
		return ((IntProperty) getProperty(column)).getAsInt(IDtoIndex(v));
	}

	/** 1 solid, 2 mesh, 3 dots; any other value draws nothing. */
	public int getSurfaceStyle(PartRef v) {
		return get("SurfaceStyle", v);
	}

	public boolean getShowFront(PartRef v) {
		return get("ShowFront", v) != 0;
	}

	public boolean getShowBack(PartRef v) {
		return get("ShowBack", v) != 0;
	}

	/** 1 means transparent. */
	public int getSurfaceTransparency(PartRef v) {
		return get("Transparency", v);
	}

	/** 1 continuous, else banded. */
	public int getColorMappingStyle(PartRef v) {
		return get("ColorMapping", v);
	}

	/** A percentage. */
	public int getDotDensity(PartRef v) {
		return get("DotDensity", v);
	}

	public boolean getShowLabel(PartRef v) {
		return get("ShowLabel", v) != 0;
	}

	public boolean getXYPlane(PartRef v) {
		return get("XYPlane", v) != 0;
	}

	public boolean getYZPlane(PartRef v) {
		return get("YZPlane", v) != 0;
	}

	public boolean getXZPlane(PartRef v) {
		return get("XZPlane", v) != 0;
	}
}
