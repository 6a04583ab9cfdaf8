// Stand-in for the host application's bond view table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** The bond display style: one view per bond and window, plus each window's default view. */
public class BondView extends SamplePart {
	private final IntProperty m_drawType;
	private final IntProperty m_radiusType;
	private final IntProperty m_colorBy;
	private final IntProperty m_colorIndex;
	private final DoubleProperty m_scale;

	public BondView(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_drawType = standard(new IntProperty(this, "DrawType", 3));
		m_radiusType = standard(new IntProperty(this, "RadiusType", 0));
		m_colorBy = standard(new IntProperty(this, "ColorBy", 1));
		m_colorIndex = standard(new IntProperty(this, "ColorIndex", 0));
		standard(new IntProperty(this, "Visible", 1));
		m_scale = standard(new DoubleProperty(this, "Scale", 3, 0.1));
	}

	public int getDrawType(int vIdx) {
		return m_drawType.getAsInt(vIdx);
	}

	/** Scale (the bond radius in Å), 0.1 for an invalid row. */
	public double getScaleFactor(int vIdx) {
		Double scale = m_scale.getAsDouble(vIdx);
		return scale == null ? 0.1 : scale;
	}

	public int getRadiusType(int vIdx) {
		return m_radiusType.getAsInt(vIdx);
	}

	public IntProperty getColorByProperty() {
		return m_colorBy;
	}

	public IntProperty getColorIndexProperty() {
		return m_colorIndex;
	}

	/**
	 * The colour of the bond half at one end, fresh. Modes: 0 the end atom's element, 1 the end atom
	 * as drawn, 2 palette ColorIndex, 3 rainbow by bond_order (element when absent).
	 */
	public float[] getColor(int vIdx, int bondIdx, AtomView atomView, int atomViewIdx, int anum, int atomIdx,
			IntProperty bondColorBy, IntProperty bondColorIndex, IntProperty atomColorBy) {
		switch (bondColorBy.getAsInt(vIdx)) {
		case 1:
			return atomView.getColor(atomViewIdx, anum, atomIdx, atomColorBy.getAsInt(atomViewIdx), null);
		case 2:
			return DataDictionary.indexedColor(bondColorIndex.getAsInt(vIdx));
		case 3:
			DoubleProperty orders = (DoubleProperty) m_sample.getBondsTable().getProperty("bond_order");
			Double order = orders == null ? null : orders.getAsDouble(bondIdx);
			return order == null ? AtomView.elementColor(anum)
					: DataDictionary.rainbowColor((int) Math.round(order * 8 / 3));
		default:
			return AtomView.elementColor(anum);
		}
	}

	/** Sets the column on win's views of the bonds that have flag. */
	public void setIntPropertyValues(String column, PartRef win, int value, SelFlag flag) {
		synchronized (m_sample) {
			m_sample.ensureWindowViews(win);
			IntProperty property = (IntProperty) getProperty(column);
			Bonds bonds = m_sample.getBondsTable();
			for (int i = 0; i < bonds.size(); i++) {
				PartRef view = bonds.partIsSelected(i, flag) ? getBondView(bonds.getPartRef(i), win) : null;
				if (view != null) {
					property.set(view, new int[] { value });
				}
			}
		}
	}

	/** The view connected to both bond and win, or null. */
	public PartRef getBondView(PartRef bond, PartRef win) {
		Connectors connectors = m_sample.getConnectorsTable();
		for (PartRef view : connectors.getConnectedObjects(bond, m_tableID)) {
			if (connectors.areConnected(view, win)) {
				return view;
			}
		}
		return null;
	}

	/** The bond view connected to win and to no bond, or null. */
	PartRef getDefaultView(PartRef win) {
		return getDefaultView(win, DataDictionary.BONDID);
	}
}
