// Stand-in for the host application's sequence snapshot (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.List;

import com.scigress.chemicalsample.datadictionary.PartRef;

/** The snapshot returned by ChemicalSample.fetchSequence: residues in group row order, with termini. */
class Sequence implements SequenceInterface {
	private final ChemicalSample m_sample;
	private final List<Residue> m_residues;

	Sequence(ChemicalSample sample, List<Residue> residues) {
		m_sample = sample;
		m_residues = residues;
	}

	@Override
	public int size() {
		return m_residues.size();
	}

	@Override
	public Residue get(int i) {
		return i >= 0 && i < m_residues.size() ? m_residues.get(i) : null;
	}

	@Override
	public Residue getAt(int i) {
		return get(i);
	}

	@Override
	public Residue getNextResidue(int k) {
		return get(k + 1);
	}

	@Override
	public void recomputeSequenceProtocol(int protocol, double[] range) {
		Groups groups = m_sample.getGroups();
		Atoms atoms = m_sample.getAtomsTable();
		int position = 0;
		for (Residue residue : m_residues) {
			if (residue.isTerminus()) {
				continue;
			}
			position++;
			PartRef[] groupAtoms = groups.getGroupAtoms(residue.getGroupPartRef());
			double value;
			if (protocol == 0) {
				value = position;
			} else if (protocol == 1) {
				double sum = 0;
				for (PartRef atom : groupAtoms) {
					sum += atoms.getTemperatureFactor(atom)[0];
				}
				value = groupAtoms.length == 0 ? 0 : sum / groupAtoms.length;
			} else {
				value = groupAtoms.length;
			}
			residue.m_protocolValue = value;
			range[0] = Math.min(range[0], value);
			range[1] = Math.max(range[1], value);
		}
	}

	@Override
	public void setProtocolColors(int count, double[] range) {
		for (Residue residue : m_residues) {
			if (!residue.isTerminus()) {
				residue.setSeqPropColorID(range[1] == range[0] ? 0
						: (int) Math.floor((residue.m_protocolValue - range[0]) / (range[1] - range[0]) * (count - 1)));
			}
		}
	}
}
