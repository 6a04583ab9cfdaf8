// Stand-in for the host application's double range (see README, "Stand-ins").
package com.scigress.util;

public class RangeDouble {
	private final double m_low;
	private final double m_high;

	public RangeDouble(double low, double high) {
		m_low = low;
		m_high = high;
	}

	public double getLowLimit() {
		return m_low;
	}

	public double getHighLimit() {
		return m_high;
	}
}
