// Stand-in for the host application's sequence entry (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

/** One entry of a sequence snapshot: a residue group, or a terminus marking a chain break. */
public class Residue {
	private final PartRef m_group;
	private final String m_aaCode;
	private final String m_chain;
	private final int m_resType;
	private final NameID m_secondaryStructure;
	/** The value of the last sequence protocol computed. */
	double m_protocolValue;
	private int m_seqPropColorID;

	Residue(PartRef group, String aaCode, String chain, int resType, NameID secondaryStructure) {
		m_group = group;
		m_aaCode = aaCode == null ? "" : aaCode;
		m_chain = chain == null ? "" : chain;
		m_resType = resType;
		m_secondaryStructure = secondaryStructure;
	}

	/** A chain-break marker, which has no group and is not drawn. */
	static Residue terminus() {
		return new Residue(null, "", "", 0, null);
	}

	/** The group, or null for a terminus. */
	public PartRef getGroupPartRef() {
		return m_group;
	}

	public boolean isTerminus() {
		return m_group == null;
	}

	/** AACode, or "" for a terminus. */
	public String getAACode() {
		return m_aaCode;
	}

	/** Chain, or "". */
	public String getChain() {
		return m_chain;
	}

	/** ResType: below 21 standard residues; 21 and 30 are skipped by the ribbon. */
	public int getResType() {
		return m_resType;
	}

	/** SecondaryStructure, or null (coil). */
	public NameID getSecondaryStructure() {
		return m_secondaryStructure;
	}

	/** The id set by setProtocolColors, or 0. */
	public int getSeqPropColorID() {
		return m_seqPropColorID;
	}

	void setSeqPropColorID(int id) {
		m_seqPropColorID = id;
	}
}
