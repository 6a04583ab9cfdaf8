// Stand-in for the host application's selection flags (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** Selection bits: USELECT is the user selection, the TSELECTs are temporary marks. */
public enum SelFlag {
	USELECT(1), TSELECT1(2), TSELECT2(4), TSELECT3(8);

	private final int m_bit;

	SelFlag(int bit) {
		m_bit = bit;
	}

	public int getSelFlag() {
		return m_bit;
	}
}
