// Stand-in for the host application's selection-flag column (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** The flag column: a bit set of SelFlag bits per row. */
public class DFlagProperty extends SampleProperty {
	public DFlagProperty(SamplePart table) {
		super(table, "DFlag", Integer.valueOf(0));
	}

	public int getFlags(int idx) {
		Object v = value(idx);
		return v == null ? 0 : (Integer) v;
	}

	void setFlags(int idx, int flags) {
		m_values.set(idx, flags);
		m_table.changed();
	}

	/** Sets or clears the bits on row idx. */
	public void setFlag(int idx, int bits, boolean on) {
		setFlags(idx, on ? getFlags(idx) | bits : getFlags(idx) & ~bits);
	}

	/** The USELECT bit; false for -1. */
	public boolean isSelectedIndex(int idx) {
		return flagIsSet(idx, SelFlag.USELECT.getSelFlag());
	}

	/** Whether any of the bits is set. */
	public boolean flagIsSet(int idx, int bits) {
		return (getFlags(idx) & bits) != 0;
	}

	/** For each of the first count indices: if flag2 is set, set flag1 and clear flag2. */
	public void setFlag1IfFlag2ThenClearFlag2(int flag1, int flag2, int count, int[] indices) {
		for (int i = 0; i < count; i++) {
			if (flagIsSet(indices[i], flag2)) {
				setFlags(indices[i], (getFlags(indices[i]) | flag1) & ~flag2);
			}
		}
	}
}
