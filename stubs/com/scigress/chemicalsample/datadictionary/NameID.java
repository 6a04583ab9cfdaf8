// Stand-in for the host application's interned name constant (see README, "Stand-ins").
package com.scigress.chemicalsample.datadictionary;

/** An interned name: one instance per name, compared with ==. Made by DataDictionary.getOrMakeNameID. */
public final class NameID {
	private final String m_name;

	NameID(String name) {
		m_name = name;
	}

	@Override
	public String toString() {
		return m_name;
	}
}
