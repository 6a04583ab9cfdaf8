// Stand-in for the host application's protein colour tables (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;

/** Residue colour schemes and sequence-protocol colours; RGB colours are int[3] in 0..255. */
public class PDBDictionary {
	private static final PDBDictionary s_instance = new PDBDictionary();

	private PDBDictionary() {
	}

	public static PDBDictionary getInstance() {
		return s_instance;
	}

	public String getCGFColorSchemeName(int method) {
		switch (method) {
		case 1:
			return "Secondary Structure";
		case 2:
			return "Chain";
		case 3:
			return "Temperature Factor";
		default:
			return "Residue Type";
		}
	}

	/** A fresh colour by residue class: acidic, basic, polar, hydrophobic, else white. */
	public int[] getCGFResidueColor(char aa, int method) {
		if ("DE".indexOf(aa) >= 0) {
			return new int[] { 230, 40, 40 };
		}
		if ("KRH".indexOf(aa) >= 0) {
			return new int[] { 40, 80, 230 };
		}
		if ("STNQCY".indexOf(aa) >= 0) {
			return new int[] { 0, 200, 200 };
		}
		if ("AVLIMFWPG".indexOf(aa) >= 0) {
			return new int[] { 160, 160, 160 };
		}
		return new int[] { 255, 255, 255 };
	}

	public int getSeqProtocolColorsCount(int protocol) {
		return 9;
	}

	/** The rainbow step id (blue to red) as a fresh 0..255 colour. */
	public int[] getSeqProtocolColor(int protocol, int id) {
		float[] rgb = DataDictionary.rainbowColor(id);
		return new int[] { Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255) };
	}
}
