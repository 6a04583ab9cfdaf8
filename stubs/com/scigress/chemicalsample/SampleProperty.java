// Stand-in for the host application's table column base (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;

import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * One column of a table: a value per row (null while the row is invalid). Subclasses store copies
 * of arrays, so no caller shares them.
 */
public class SampleProperty {
	protected final SamplePart m_table;
	protected final String m_name;
	protected final Object m_default;
	protected final ArrayList<Object> m_values = new ArrayList<Object>();

	/**
	 * @param table		the owning table
	 * @param name		the column name
	 * @param defaultValue	the value of new rows, or null for "invalid until set"
	 */
	protected SampleProperty(SamplePart table, String name, Object defaultValue) {
		m_table = table;
		m_name = name;
		m_default = defaultValue;
		for (int i = 0; i < table.size(); i++) {
			m_values.add(null);
		}
	}

	public String getName() {
		return m_name;
	}

	public boolean isValid(int idx) {
		return idx >= 0 && idx < m_values.size() && m_values.get(idx) != null;
	}

	/** The stored value of row idx, or null when invalid; arrays are not copied here. */
	protected Object value(int idx) {
		return isValid(idx) ? m_values.get(idx) : null;
	}

	protected void setValue(PartRef ref, Object value) {
		int idx = m_table.IDtoIndex(ref);
		if (idx < 0) {
			throw new IllegalArgumentException("No row " + ref + " in " + m_table.getTableID());
		}
		m_values.set(idx, value);
		m_table.changed();
	}

	void addRow(int templateIdx) {
		m_values.add(copy(templateIdx >= 0 ? m_values.get(templateIdx) : m_default));
	}

	void removeRow(int idx) {
		m_values.remove(idx);
	}

	/** A copy of an array value, the value itself otherwise. */
	protected static Object copy(Object value) {
		if (value instanceof int[]) {
			return ((int[]) value).clone();
		}
		if (value instanceof double[]) {
			return ((double[]) value).clone();
		}
		return value;
	}
}
