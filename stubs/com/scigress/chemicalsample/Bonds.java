// Stand-in for the host application's bond table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** The bond table; a bond's atom ends are its connectors, in order. */
public class Bonds extends SamplePart {
	private final NameProperty m_bondType;

	public Bonds(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_bondType = standard(new NameProperty(this, "bond_type", BondType.Single));
		optional("bond_order", t -> new DoubleProperty(t, "bond_order", 3));
	}

	/** The bond_type value, BondType.Single when invalid. */
	public NameID getBondType(PartRef bond) {
		NameID type = m_bondType.getNameID(bond);
		return type == null ? BondType.Single : type;
	}

	/** Sets the flag on every row. */
	public void selectAll(SelFlag flag) {
		synchronized (m_sample) {
			for (int i = 0; i < size(); i++) {
				getDFlagProperty().setFlag(i, flag.getSelFlag(), true);
			}
		}
	}
}
