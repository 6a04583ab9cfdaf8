// Stand-in for the host application's atom view table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * The atom display style: one own view per atom and window (connected to both) plus each window's
 * default view (connected to the window only). Also holds the element table.
 */
public class AtomView extends SamplePart {
	// Element table: Z, symbol, RGB, van der Waals radius (Å), covalent radius (Å).
	private static final int[] Z = { 1, 3, 5, 6, 7, 8, 9, 11, 12, 14, 15, 16, 17, 19, 20, 26, 29, 30, 35, 53 };
	private static final String[] SYMBOL = { "H", "Li", "B", "C", "N", "O", "F", "Na", "Mg", "Si", "P", "S", "Cl", "K",
			"Ca", "Fe", "Cu", "Zn", "Br", "I" };
	private static final float[][] RGB = { { 1.00f, 1.00f, 1.00f }, { 0.80f, 0.50f, 1.00f }, { 1.00f, 0.71f, 0.71f },
			{ 0.56f, 0.56f, 0.56f }, { 0.19f, 0.31f, 0.97f }, { 1.00f, 0.05f, 0.05f }, { 0.56f, 0.88f, 0.31f },
			{ 0.67f, 0.36f, 0.95f }, { 0.54f, 1.00f, 0.00f }, { 0.94f, 0.78f, 0.63f }, { 1.00f, 0.50f, 0.00f },
			{ 1.00f, 1.00f, 0.19f }, { 0.12f, 0.94f, 0.12f }, { 0.56f, 0.25f, 0.83f }, { 0.24f, 1.00f, 0.00f },
			{ 0.88f, 0.40f, 0.20f }, { 0.78f, 0.50f, 0.20f }, { 0.49f, 0.50f, 0.69f }, { 0.65f, 0.16f, 0.16f },
			{ 0.58f, 0.00f, 0.58f } };
	private static final double[] VDW = { 1.20, 1.82, 1.92, 1.70, 1.55, 1.52, 1.47, 2.27, 1.73, 2.10, 1.80, 1.80, 1.75,
			2.75, 2.31, 2.00, 1.40, 1.39, 1.85, 1.98 };
	private static final double[] COVALENT = { 0.31, 1.28, 0.84, 0.76, 0.71, 0.66, 0.57, 1.66, 1.41, 1.11, 1.07, 1.05,
			1.02, 2.03, 1.76, 1.32, 1.32, 1.22, 1.20, 1.39 };
	private static final float[] OTHER_RGB = { 1.00f, 0.08f, 0.58f };

	private final IntProperty m_shapeType;
	private final IntProperty m_sphereType;
	private final IntProperty m_colorBy;
	private final IntProperty m_colorIndex;
	private final IntProperty m_colorLabelBy;
	private final IntProperty m_radiusType;
	private final DoubleProperty m_scale;
	private final IntProperty m_drawVelocity;

	public AtomView(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_shapeType = standard(new IntProperty(this, "ShapeType", 0));
		m_sphereType = standard(new IntProperty(this, "SphereType", 0));
		m_colorBy = standard(new IntProperty(this, "ColorBy", 0));
		m_colorIndex = standard(new IntProperty(this, "ColorIndex", 0));
		m_colorLabelBy = standard(new IntProperty(this, "ColorLabelBy", 0));
		m_radiusType = standard(new IntProperty(this, "RadiusType", 0));
		m_scale = standard(new DoubleProperty(this, "Scale", 3, 0.2));
		standard(new IntProperty(this, "Visible", 1));
		m_drawVelocity = standard(new IntProperty(this, "DrawVelocity", 0));
		for (String label : new String[] { "LabelAtomNumber", "LabelSymbol", "LabelCharge", "LabelPartialCharge",
				"LabelAlphaNumeric" }) {
			standard(new IntProperty(this, label, 0));
		}
		optional("AtomColor", t -> new DoubleProperty(t, "AtomColor", 3));
		optional("VectorColor", t -> new DoubleProperty(t, "VectorColor", 3));
	}

	private static int element(int anum) {
		for (int i = 0; i < Z.length; i++) {
			if (Z[i] == anum) {
				return i;
			}
		}
		return -1;
	}

	static String elementSymbol(int anum) {
		int e = element(anum);
		return e < 0 ? "X" : SYMBOL[e];
	}

	/** The element colour, fresh. */
	static float[] elementColor(int anum) {
		int e = element(anum);
		return (e < 0 ? OTHER_RGB : RGB[e]).clone();
	}

	static double vdwRadius(int anum) {
		int e = element(anum);
		return e < 0 ? 2.00 : VDW[e];
	}

	static double covalentRadius(int anum) {
		int e = element(anum);
		return e < 0 ? 1.50 : COVALENT[e];
	}

	public int getShapeType(int vIdx) {
		return m_shapeType.getAsInt(vIdx);
	}

	public int getSphereType(int vIdx) {
		return m_sphereType.getAsInt(vIdx);
	}

	public int getColorBy(int vIdx) {
		return m_colorBy.getAsInt(vIdx);
	}

	public int getColorLabelBy(int vIdx) {
		return m_colorLabelBy.getAsInt(vIdx);
	}

	public int getRadiusType(int vIdx) {
		return m_radiusType.getAsInt(vIdx);
	}

	/** Scale, 0.2 for an invalid row. */
	public double getScaleFactor(int vIdx) {
		Double scale = m_scale.getAsDouble(vIdx);
		return scale == null ? 0.2 : scale;
	}

	public IntProperty getColorByProperty() {
		return m_colorBy;
	}

	/** The unscaled radius in Å of element anum(atomIdx): 0 vdW, 2 vdW·(0.5+min(|q|,1)), else covalent. */
	public double getRadius(int vIdx, int atomIdx, int radiusType, IntProperty anum) {
		int z = anum.getAsInt(atomIdx);
		switch (radiusType) {
		case 0:
			return vdwRadius(z);
		case 2:
			return vdwRadius(z) * (0.5 + Math.min(Math.abs(partialCharge(atomIdx)), 1));
		default:
			return covalentRadius(z);
		}
	}

	/** The colour under mode colorBy, fresh: 0 element, 1 partial charge, 2 AtomColor, 3 palette ColorIndex. */
	public float[] getColor(int vIdx, int anum, int atomIdx, int colorBy, Object unused) {
		switch (colorBy) {
		case 1:
			double q = partialCharge(atomIdx);
			float t = (float) Math.min(Math.abs(q), 1);
			return q <= 0 ? new float[] { 1, 1 - t, 1 - t } : new float[] { 1 - t, 1 - t, 1 };
		case 2:
			DoubleProperty atomColor = (DoubleProperty) getProperty("AtomColor");
			double[] c = atomColor == null ? null : atomColor.getAsDoubles(vIdx);
			return c == null ? elementColor(anum) : new float[] { (float) c[0], (float) c[1], (float) c[2] };
		case 3:
			return DataDictionary.indexedColor(m_colorIndex.getAsInt(vIdx));
		default:
			return elementColor(anum);
		}
	}

	/** The atom's colour under the view's ColorBy; the element colour for a null view. */
	public float[] getColor(PartRef atom, PartRef view) {
		Atoms atoms = m_sample.getAtomsTable();
		int atomIdx = atoms.IDtoIndex(atom);
		if (view == null) {
			return elementColor(atoms.getAtomicNumber(atomIdx));
		}
		return getColor(view, atoms.getAtomicNumber(atomIdx), atomIdx);
	}

	/** The colour under the view's ColorBy; anum ≤ 0 reads the element from Atoms. */
	public float[] getColor(PartRef view, int anum, int atomIdx) {
		int vIdx = IDtoIndex(view);
		int z = anum <= 0 ? m_sample.getAtomsTable().getAtomicNumber(atomIdx) : anum;
		return getColor(vIdx, z, atomIdx, getColorBy(vIdx), null);
	}

	/** VectorColor when valid, else the atom colour; fresh. */
	public float[] getVectorColor(int vIdx, int anum, int atomIdx, Object unused) {
		DoubleProperty vectorColor = (DoubleProperty) getProperty("VectorColor");
		double[] c = vectorColor == null ? null : vectorColor.getAsDoubles(vIdx);
		return c == null ? getColor(vIdx, anum, atomIdx, getColorBy(vIdx), null)
				: new float[] { (float) c[0], (float) c[1], (float) c[2] };
	}

	public boolean isDrawVelocityVector(PartRef view) {
		return m_drawVelocity.getAsInt(IDtoIndex(view)) != 0;
	}

	/** Symbol, 1-based atom number, name, formal charge, partial charge, as flagged on the view; "" for none. */
	public String makeLabel(PartRef atom, PartRef view, boolean periodic) {
		Atoms atoms = m_sample.getAtomsTable();
		int atomIdx = atoms.IDtoIndex(atom);
		int vIdx = IDtoIndex(view);
		List<String> parts = new ArrayList<String>();
		if (flag("LabelSymbol", vIdx)) {
			parts.add(elementSymbol(atoms.getAtomicNumber(atomIdx)));
		}
		if (flag("LabelAtomNumber", vIdx)) {
			parts.add(String.valueOf(atomIdx + 1));
		}
		String name = ((StringProperty) atoms.getProperty("name")).getAsString(atomIdx);
		if (flag("LabelAlphaNumeric", vIdx) && name != null && !name.isEmpty()) {
			parts.add(name);
		}
		int charge = ((IntProperty) atoms.getProperty("charge")).getAsInt(atomIdx);
		if (flag("LabelCharge", vIdx) && charge != 0) {
			parts.add(String.format(Locale.ROOT, "%+d", charge));
		}
		Double q = atoms.getPartialCharge(atomIdx);
		if (flag("LabelPartialCharge", vIdx) && q != null) {
			parts.add(String.format(Locale.ROOT, "%.2f", q));
		}
		return String.join(" ", parts);
	}

	private boolean flag(String column, int vIdx) {
		return ((IntProperty) getProperty(column)).getAsInt(vIdx) != 0;
	}

	private double partialCharge(int atomIdx) {
		Double q = m_sample.getAtomsTable().getPartialCharge(atomIdx);
		return q == null ? 0 : q;
	}

	/** The view connected to both atom and win; otherwise the window default when useDefault, else null. */
	public PartRef getAtomView(PartRef atom, PartRef win, boolean useDefault) {
		Connectors connectors = m_sample.getConnectorsTable();
		for (PartRef view : connectors.getConnectedObjects(atom, m_tableID)) {
			if (connectors.areConnected(view, win)) {
				return view;
			}
		}
		return useDefault ? getDefaultView(win) : null;
	}

	/** The atom view connected to win and to no atom, or null. */
	public PartRef getDefaultView(PartRef win) {
		return getDefaultView(win, DataDictionary.ATOMID);
	}

	/** Sets the column on win's own views of the atoms that have flag. */
	public void setIntPropertyValues(String column, PartRef win, int value, SelFlag flag) {
		synchronized (m_sample) {
			m_sample.ensureWindowViews(win);
			IntProperty property = (IntProperty) getProperty(column);
			Atoms atoms = m_sample.getAtomsTable();
			for (int i = 0; i < atoms.size(); i++) {
				PartRef view = atoms.partIsSelected(i, flag) ? getAtomView(atoms.getPartRef(i), win, false) : null;
				if (view != null) {
					property.set(view, new int[] { value });
				}
			}
		}
	}

	/**
	 * Sets ColorBy and ColorIndex on each atom's view in win. With makeOwnView an atom that has only
	 * the default view first gets its own copy; without it such atoms are skipped.
	 */
	public void colorPartRefsBy(PartRef win, PartRef[] atoms, int mode, int colorIndex, boolean makeOwnView) {
		synchronized (m_sample) {
			m_sample.ensureWindowViews(win);
			for (PartRef atom : atoms) {
				PartRef view = getAtomView(atom, win, false);
				if (view == null && makeOwnView) {
					view = addOwnView(atom, win, getDefaultView(win));
				}
				if (view != null) {
					m_colorBy.set(view, new int[] { mode });
					m_colorIndex.set(view, new int[] { colorIndex });
				}
			}
		}
	}

	/** The same for the first count atom indices, with own views made. */
	public void colorPartRefsBy(PartRef win, int count, int[] atomIdx, int mode, int colorIndex) {
		Atoms atoms = m_sample.getAtomsTable();
		PartRef[] refs = new PartRef[count];
		for (int i = 0; i < count; i++) {
			refs[i] = atoms.getPartRef(atomIdx[i]);
		}
		colorPartRefsBy(win, refs, mode, colorIndex, true);
	}
}
