// Stand-in for the host application's molecule-gun table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.TableID;

/** Holds the molecule gun of a periodic sample. */
public class MoleculeGunPart extends SamplePart {
	private MoleculeGun m_gun;

	public MoleculeGunPart(ChemicalSample sample, TableID id) {
		super(sample, id);
	}

	/** The gun, or null. */
	public MoleculeGun getGun() {
		return m_gun;
	}

	/** Needs an MD box in the sample. */
	public void setGun(MoleculeGun g) {
		synchronized (m_sample) {
			m_gun = g;
			changed();
		}
	}
}
