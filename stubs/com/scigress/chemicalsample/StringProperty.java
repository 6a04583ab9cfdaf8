// Stand-in for the host application's text column (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** A column of strings. */
public class StringProperty extends SampleProperty {
	public StringProperty(SamplePart table, String name, String defaultValue) {
		super(table, name, defaultValue);
	}

	public String getAsString(int idx) {
		return (String) value(idx);
	}

	/** The trimmed value, or null when invalid or unknown. */
	public String getAsCleanedString(PartRef ref) {
		String s = getAsString(m_table.IDtoIndex(ref));
		return s == null ? null : s.trim();
	}

	public void set(PartRef ref, String value) {
		setValue(ref, value);
	}
}
