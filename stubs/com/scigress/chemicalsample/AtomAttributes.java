// Stand-in for the host application's atom style edit record (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * A window-level edit record for atom views, preloaded from the window's default atom view. Each
 * setter stores a value and marks it as set; setInChemicalSample writes the set values.
 */
public class AtomAttributes {
	private static final String[] INT_COLUMNS = { "ShapeType", "SphereType", "LabelAtomNumber", "LabelAlphaNumeric",
			"LabelCharge", "LabelSymbol", "LabelPartialCharge", "ColorBy", "RadiusType", "Visible" };
	private final Map<String, Number> m_values = new HashMap<String, Number>();
	private final Set<String> m_set = new LinkedHashSet<String>();

	AtomAttributes(ChemicalSample cs, PartRef win) {
		AtomView views = cs.getAtomViewTable();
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

	public void setShapeType(int v) {
		set("ShapeType", v);
	}

	public void setSphereType(int v) {
		set("SphereType", v);
	}

	public void setLabelAtomNumber(int v) {
		set("LabelAtomNumber", v);
	}

	public void setLabelAlphaNumeric(int v) {
		set("LabelAlphaNumeric", v);
	}

	public void setLabelCharge(int v) {
		set("LabelCharge", v);
	}

	public void setLabelSymbol(int v) {
		set("LabelSymbol", v);
	}

	public void setLabelPartialCharge(int v) {
		set("LabelPartialCharge", v);
	}

	/** ColorBy. */
	public void setColorAtomsBy(int v) {
		set("ColorBy", v);
	}

	/** RadiusType. */
	public void setScaleBy(int v) {
		set("RadiusType", v);
	}

	/** Scale. */
	public void setScaleFactor(double v) {
		set("Scale", v);
	}

	/** Visible. */
	public void setIsVisible(boolean v) {
		set("Visible", v ? 1 : 0);
	}

	/**
	 * Writes the set values to win's own views of the USELECT atoms, or with selectedOnly false to all
	 * of win's atom views including the default view. No change notification is fired.
	 */
	public void setInChemicalSample(ChemicalSample cs, PartRef win, boolean selectedOnly) {
		synchronized (cs) {
			cs.ensureWindowViews(win);
			AtomView views = cs.getAtomViewTable();
			List<PartRef> targets = new ArrayList<PartRef>();
			if (selectedOnly) {
				Atoms atoms = cs.getAtomsTable();
				for (int i = 0; i < atoms.size(); i++) {
					PartRef view = atoms.partIsSelected(i, SelFlag.USELECT) ? views.getAtomView(atoms.getPartRef(i), win, false) : null;
					if (view != null) {
						targets.add(view);
					}
				}
			} else {
				targets.addAll(Arrays.asList(cs.getConnectorsTable().getConnectedObjects(win, DataDictionary.ATOMVIEWID)));
			}
			for (PartRef view : targets) {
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

	/** The hull scale of coordination polyhedra: each point is centre + s·(ligand − centre). */
	public double getPolyhedraScaleFactor() {
		return 1.0;
	}
}
