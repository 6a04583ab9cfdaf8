// Stand-in for the host application's molecule view table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** One row per window: the backbone style and the residue colouring settings. */
public class MoleculeView extends SamplePart {
	private final NameProperty m_backboneStyle;
	private final IntProperty m_resBoxColor;
	private final IntProperty m_seqProtocol;
	private final IntProperty m_resTypeMethod;

	public MoleculeView(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_backboneStyle = standard(new NameProperty(this, "BackboneStyle", DataDictionary.getInstance().getOrMakeNameID("none")));
		m_resBoxColor = standard(new IntProperty(this, "ResBoxColor", 0));
		m_seqProtocol = standard(new IntProperty(this, "SeqProtocol", -1));
		m_resTypeMethod = standard(new IntProperty(this, "ResTypeMethod", 0));
	}

	/** "none", "threadedPods", "threadedSpools", "singleThread", "multipleThreads", "flatRibbon" or "solidRibbon". */
	public NameID getBackboneStyle(PartRef mv) {
		return m_backboneStyle.getNameID(mv);
	}

	/** 1 colours by sequence protocol, 2 keeps the current colours. */
	public int getResBoxColor(PartRef mv) {
		return m_resBoxColor.getAsInt(IDtoIndex(mv));
	}

	/** A value ≥ 0 is valid. */
	public int getSeqProtocol(PartRef mv) {
		return m_seqProtocol.getAsInt(IDtoIndex(mv));
	}

	/** The scheme number for PDBDictionary.getCGFColorSchemeName. */
	public int getResTypeMethod(PartRef mv) {
		return m_resTypeMethod.getAsInt(IDtoIndex(mv));
	}
}
