// Stand-in for the host application's MD-box flag table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.TableID;

/** One row, made by ChemicalSample.setMDBox; its selection flag colours the box. */
public class MDBoxPart extends SamplePart {
	public MDBoxPart(ChemicalSample sample, TableID id) {
		super(sample, id);
	}

	/** USELECT of the box row; selected draws the box red. */
	public boolean isSelected() {
		return partIsSelected(0, SelFlag.USELECT);
	}
}
