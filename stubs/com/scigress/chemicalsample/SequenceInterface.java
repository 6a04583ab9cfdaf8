// Stand-in for the host application's protein sequence interface (see README, "Stand-ins").
package com.scigress.chemicalsample;

/**
 * A read-only snapshot of the residues (ChemicalSample.fetchSequence): one entry per residue group
 * in row order, with a terminus entry after the last residue of each chain.
 */
public interface SequenceInterface {
	int size();

	/** 0-based; null when out of range. */
	Residue get(int i);

	/** The same as get(i). */
	Residue getAt(int i);

	/** get(k + 1); a walk starts at k = -1. */
	Residue getNextResidue(int k);

	/**
	 * Computes each residue's protocol value (0: 1-based position, 1: mean tempFactor of its atoms,
	 * other: atom count) and widens range[0] (min) and range[1] (max) to cover them.
	 */
	void recomputeSequenceProtocol(int protocol, double[] range);

	/** Sets each residue's colour id to floor((v - min) / (max - min) · (count - 1)), 0 when max = min. */
	void setProtocolColors(int count, double[] range);
}
