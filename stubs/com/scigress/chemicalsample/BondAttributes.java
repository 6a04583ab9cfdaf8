// Stand-in for the host application's bond style edit record (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * A window-level edit record for bond views, preloaded from the window's default bond view. Each
 * setter stores a value and marks it as set; setInChemicalSample writes the set values.
 */
public class BondAttributes {
	private static final String[] INT_COLUMNS = { "DrawType", "RadiusType", "ColorBy", "Visible" };
	private final Map<String, Number> m_values = new HashMap<String, Number>();
	private final Set<String> m_set = new LinkedHashSet<String>();

	BondAttributes(ChemicalSample cs, PartRef win) {
		BondView views = cs.getBondViewTable();
		int vIdx = views.IDtoIndex(views.getDefaultView(win));
		for (String column : INT_COLUMNS) {
			m_values.put(column, ((IntProperty) views.getProperty(column)).getAsInt(vIdx));
		}
		m_values.put("Scale", views.getScaleFactor(vIdx));
	}

	private void set(String column, Number value) {
		m_values.put(column, value);
		m_set.add(column);
	}

	/** Scale. */
	public void setScaleFactor(double v) {
		set("Scale", v);
	}

	public void setDrawType(int v) {
		set("DrawType", v);
	}

	/** RadiusType. */
	public void setScaleBy(int v) {
		set("RadiusType", v);
	}

	/** ColorBy. */
	public void setColorBondsBy(int v) {
		set("ColorBy", v);
	}

	/** Visible. */
	public void setIsVisible(boolean v) {
		set("Visible", v ? 1 : 0);
	}

	/** Writes the set values to win's views of the USELECT bonds. */
	public void setInChemicalSample(ChemicalSample cs, PartRef win) {
		synchronized (cs) {
			cs.ensureWindowViews(win);
			BondView views = cs.getBondViewTable();
			Bonds bonds = cs.getBondsTable();
			for (int i = 0; i < bonds.size(); i++) {
				PartRef view = bonds.partIsSelected(i, SelFlag.USELECT) ? views.getBondView(bonds.getPartRef(i), win) : null;
				if (view == null) {
					continue;
				}
				for (String column : m_set) {
					Number value = m_values.get(column);
					if (value instanceof Double) {
						((DoubleProperty) views.getProperty(column)).set(view, (Double) value);
					} else {
						((IntProperty) views.getProperty(column)).set(view, new int[] { (Integer) value });
					}
				}
			}
		}
	}
}
