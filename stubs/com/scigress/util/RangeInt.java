// Stand-in for the host application's integer range (see README, "Stand-ins").
package com.scigress.util;

public class RangeInt {
	private final int m_low;
	private final int m_high;

	public RangeInt(int low, int high) {
		m_low = low;
		m_high = high;
	}

	public int getLowLimit() {
		return m_low;
	}

	public int getHighLimit() {
		return m_high;
	}
}
