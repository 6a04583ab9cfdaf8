// Stand-in for the host application's residue and group table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** Residues and ordered selections; a group's atoms are connected to it in order. */
public class Groups extends SamplePart {
	private final NameProperty m_groupType;

	public Groups(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_groupType = standard(new NameProperty(this, "GroupType", null));
		standard(new StringProperty(this, "AACode", null));
		standard(new StringProperty(this, "Chain", null));
		standard(new IntProperty(this, "ResType", 0));
		standard(new NameProperty(this, "SecondaryStructure", null));
	}

	/** All rows, in row order. */
	public PartRefList getAllGroups() {
		PartRefList groups = new PartRefList();
		for (int i = 0; i < size(); i++) {
			groups.add(getPartRef(i));
		}
		return groups;
	}

	/** The group's atoms in connector order; never null. */
	public PartRef[] getGroupAtoms(PartRef group) {
		return m_sample.getConnectorsTable().getConnectedObjectsInConnectorOrder(group, DataDictionary.ATOMID);
	}

	/** The first of the atoms whose {@code name} equals name, or null. */
	public PartRef getResidueAtombyName(PartRef[] atoms, String name) {
		Atoms atomTable = m_sample.getAtomsTable();
		StringProperty names = (StringProperty) atomTable.getProperty("name");
		for (PartRef atom : atoms) {
			if (name.equals(names.getAsString(atomTable.IDtoIndex(atom)))) {
				return atom;
			}
		}
		return null;
	}

	public NameID getGroupType(int idx) {
		return m_groupType.getNameID(idx);
	}
}
