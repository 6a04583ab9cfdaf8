// Stand-in for the host application's sample object (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.scigress.CACheFileType;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * A sample: its tables keyed by TableID, the ViewSettings of its windows, the optional MD box and
 * a modification count that every mutation increments. Mutations and get-or-make synchronise on
 * the sample.
 */
public class ChemicalSample {
	private static final TableID[] STANDARD_TABLES = { DataDictionary.ATOMID, DataDictionary.BONDID,
			DataDictionary.ATOMVIEWID, DataDictionary.BONDVIEWID, DataDictionary.CONNECTORID,
			DataDictionary.WINDOWVIEWID, DataDictionary.MOLECULEVIEWID, DataDictionary.GROUPID };

	private final String m_name;
	private final Map<TableID, SamplePart> m_tables = new ConcurrentHashMap<TableID, SamplePart>();
	private final Map<PartRef, ViewSettings> m_viewSettings = new ConcurrentHashMap<PartRef, ViewSettings>();
	private volatile MDBox m_mdBox;
	private volatile int m_modificationCount;
	private final boolean m_geometryLocksEnabled = true;

	/** An empty sample with the standard tables. */
	public ChemicalSample(String name, CACheFileType type) {
		m_name = name;
		for (TableID table : STANDARD_TABLES) {
			getOrMakeSamplePart(table);
		}
	}

	@Override
	public String toString() {
		return m_name;
	}

	/** Increments the modification count; the ViewSettings caches are rebuilt when it changes. */
	void changed() {
		synchronized (this) {
			m_modificationCount++;
		}
	}

	int getModificationCount() {
		return m_modificationCount;
	}

	/** Sets or clears (null) the periodic box; setting it creates the MDBoxPart row. */
	public void setMDBox(MDBox box) {
		synchronized (this) {
			m_mdBox = box;
			if (box != null) {
				SamplePart part = getOrMakeSamplePart(DataDictionary.MDBOXID);
				if (part.size() == 0) {
					part.addNewPart();
				}
			}
			changed();
		}
	}

	public MDBox getMDBox() {
		return m_mdBox;
	}

	public MDBoxPart getMDBoxPart() {
		return (MDBoxPart) getSamplePart(DataDictionary.MDBOXID);
	}

	public Atoms getAtomsTable() {
		return (Atoms) getSamplePart(DataDictionary.ATOMID);
	}

	public Bonds getBondsTable() {
		return (Bonds) getSamplePart(DataDictionary.BONDID);
	}

	public AtomView getAtomViewTable() {
		return (AtomView) getSamplePart(DataDictionary.ATOMVIEWID);
	}

	public BondView getBondViewTable() {
		return (BondView) getSamplePart(DataDictionary.BONDVIEWID);
	}

	public Connectors getConnectorsTable() {
		return (Connectors) getSamplePart(DataDictionary.CONNECTORID);
	}

	public WindowView getWindowViewTable() {
		return (WindowView) getSamplePart(DataDictionary.WINDOWVIEWID);
	}

	public MoleculeView getMoleculeViewTable() {
		return (MoleculeView) getSamplePart(DataDictionary.MOLECULEVIEWID);
	}

	/** Never null. */
	public Groups getGroups() {
		return (Groups) getSamplePart(DataDictionary.GROUPID);
	}

	/** Null when the sample has no quantum bonds. */
	public QuantumBonds getQuantumBonds() {
		return (QuantumBonds) getSamplePart(DataDictionary.QUANTUMBONDID);
	}

	/** Made on demand. */
	public QuantumBondView getQuantumBondViewTable() {
		return (QuantumBondView) getOrMakeSamplePart(DataDictionary.QUANTUMBONDVIEWID);
	}

	/** Null when absent. */
	public Crystals getCrystalTable() {
		return (Crystals) getSamplePart(DataDictionary.CRYSTALID);
	}

	/** Null when absent. */
	public GraphicsFiles getGraphicsFilesTable() {
		return (GraphicsFiles) getSamplePart(DataDictionary.GRAPHICSFILEID);
	}

	/** Made on demand. */
	public SurfaceView getSurfaceViewTable() {
		return (SurfaceView) getOrMakeSamplePart(DataDictionary.GRAPHICSFILEVIEWID);
	}

	/** Made on demand. */
	public GeomLabelView getGeomLabelViewTable() {
		return (GeomLabelView) getOrMakeSamplePart(DataDictionary.GEOMLABELVIEWID);
	}

	/** Made on demand. */
	public DistanceLabel getDistanceLabelTable() {
		return (DistanceLabel) getOrMakeSamplePart(DataDictionary.ATOMDISTANCEID);
	}

	/** The table, or null; never creates one. */
	public SamplePart getSamplePart(TableID id) {
		return m_tables.get(id);
	}

	/** The table with that DataDictionary name, or null when it is absent. */
	public SamplePart getSamplePart(String tableName) {
		for (TableID table : DataDictionary.ALL_TABLES) {
			if (table.getName().equals(tableName)) {
				return m_tables.get(table);
			}
		}
		return null;
	}

	/** The table, created (as the class the TableID names) when absent. */
	public SamplePart getOrMakeSamplePart(TableID id) {
		SamplePart part = m_tables.get(id);
		if (part != null) {
			return part;
		}
		synchronized (this) {
			part = m_tables.get(id);
			if (part == null) {
				try {
					part = id.getTableClass().getConstructor(ChemicalSample.class, TableID.class).newInstance(this, id);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create table " + id, e);
				}
				m_tables.put(id, part);
			}
			return part;
		}
	}

	public int getAtomCount() {
		return getAtomsTable().size();
	}

	public int getBondCount() {
		return getBondsTable().size();
	}

	/**
	 * The registered settings of the window, created and registered (with the window's views made)
	 * when it has none; null for null or a ref that is not a WindowView row.
	 */
	public ViewSettings getViewSettings(PartRef win) {
		if (win == null || win.getTableID() != DataDictionary.WINDOWVIEWID) {
			return null;
		}
		ViewSettings settings = m_viewSettings.get(win);
		if (settings != null) {
			return settings;
		}
		synchronized (this) {
			settings = m_viewSettings.get(win);
			if (settings == null && getWindowViewTable().IDtoIndex(win) >= 0) {
				ensureWindowViews(win);
				settings = new ViewSettings(this, win);
				m_viewSettings.put(win, settings);
			}
			return settings;
		}
	}

	/** Registers vs for the window; null unregisters. */
	public void setViewSettings(PartRef win, ViewSettings vs) {
		if (vs == null) {
			m_viewSettings.remove(win);
		} else {
			m_viewSettings.put(win, vs);
		}
	}

	/**
	 * Makes what the window lacks: its default atom and bond views, an own view (a copy of the
	 * default) for every atom and bond, the quantum-bond view when QuantumBonds exist, and the
	 * molecule view.
	 */
	void ensureWindowViews(PartRef win) {
		synchronized (this) {
			Connectors connectors = getConnectorsTable();
			AtomView atomViews = getAtomViewTable();
			PartRef atomDefault = atomViews.getDefaultView(win);
			if (atomDefault == null) {
				atomDefault = atomViews.addNewPart();
				connectors.connect(atomDefault, win, 0);
			}
			BondView bondViews = getBondViewTable();
			PartRef bondDefault = bondViews.getDefaultView(win);
			if (bondDefault == null) {
				bondDefault = bondViews.addNewPart();
				connectors.connect(bondDefault, win, 0);
			}
			Atoms atoms = getAtomsTable();
			for (int i = 0; i < atoms.size(); i++) {
				PartRef atom = atoms.getPartRef(i);
				if (atomViews.getAtomView(atom, win, false) == null) {
					atomViews.addOwnView(atom, win, atomDefault);
				}
			}
			Bonds bonds = getBondsTable();
			for (int i = 0; i < bonds.size(); i++) {
				PartRef bond = bonds.getPartRef(i);
				if (bondViews.getBondView(bond, win) == null) {
					bondViews.addOwnView(bond, win, bondDefault);
				}
			}
			if (getQuantumBonds() != null && getQuantumBondViewTable().getView(win) == null) {
				connectors.connect(getQuantumBondViewTable().addNewPart(), win, 0);
			}
			if (connectors.getOnlyConnectedObjectOfType(win, DataDictionary.MOLECULEVIEWID) == null) {
				connectors.connect(getMoleculeViewTable().addNewPart(), win, 0);
			}
		}
	}

	/** Removes the row from its table (compacting) and every connector that contains it. */
	public void delete(PartRef ref) {
		synchronized (this) {
			Connectors connectors = getConnectorsTable();
			for (PartRef connector : connectors.getConnectorRefs(ref)) {
				connectors.deletePart(connector);
			}
			SamplePart table = getSamplePart(ref.getTableID());
			if (table != null) {
				table.deletePart(ref);
			}
		}
	}

	/** Increments the modification count and flags vertex regeneration on every registered ViewSettings. */
	public void fireAllTablesDataChanged() {
		changed();
		for (ViewSettings settings : m_viewSettings.values()) {
			settings.setVertexRegenerationNeeded(true);
		}
	}

	public boolean isReadLocked() {
		return false;
	}

	/** A fresh record preloaded from the window's default atom view, with nothing marked as set. */
	public AtomAttributes getAtomAttributes(PartRef win) {
		return new AtomAttributes(this, win);
	}

	/** A fresh record preloaded from the window's default bond view, with nothing marked as set. */
	public BondAttributes getBondAttributes(PartRef win) {
		return new BondAttributes(this, win);
	}

	public void clearAllSelectionFlag(SelFlag flag) {
		clearAllSelectionFlag(flag.getSelFlag());
	}

	/** Clears the bits in the flag column of every table. */
	public void clearAllSelectionFlag(int mask) {
		synchronized (this) {
			for (SamplePart table : m_tables.values()) {
				DFlagProperty flags = table.getDFlagProperty();
				for (int i = 0; i < table.size(); i++) {
					if (flags.flagIsSet(i, mask)) {
						flags.setFlag(i, mask, false);
					}
				}
			}
		}
	}

	/** The rows of the table that have the flag, in row order. */
	public PartRefList getSelPartRefsInClass(TableID table, SelFlag flag) {
		PartRefList refs = new PartRefList();
		SamplePart part = getSamplePart(table);
		for (int i = 0; part != null && i < part.size(); i++) {
			if (part.partIsSelected(i, flag)) {
				refs.add(part.getPartRef(i));
			}
		}
		return refs;
	}

	/** Selects exactly the atoms named N, CA and C in residue groups. */
	public void selectTraceBackbone() {
		synchronized (this) {
			Groups groups = getGroups();
			Atoms atoms = getAtomsTable();
			StringProperty names = (StringProperty) atoms.getProperty("name");
			Set<PartRef> trace = new HashSet<PartRef>();
			for (int g = 0; g < groups.size(); g++) {
				if (isResidue(groups.getGroupType(g))) {
					for (PartRef atom : groups.getGroupAtoms(groups.getPartRef(g))) {
						String name = names.getAsString(atoms.IDtoIndex(atom));
						if ("N".equals(name) || "CA".equals(name) || "C".equals(name)) {
							trace.add(atom);
						}
					}
				}
			}
			for (int i = 0; i < atoms.size(); i++) {
				atoms.getDFlagProperty().setFlag(i, SelFlag.USELECT.getSelFlag(), trace.contains(atoms.getPartRef(i)));
			}
		}
	}

	private static boolean isResidue(NameID groupType) {
		return groupType != null && groupType != GroupType.ORDERED_SELECTION;
	}

	/** In win, hides the views of the atoms without USELECT and of the bonds with any such end. */
	public void hideUnSelected(PartRef win) {
		synchronized (this) {
			ensureWindowViews(win);
			Atoms atoms = getAtomsTable();
			AtomView atomViews = getAtomViewTable();
			IntProperty atomVisible = (IntProperty) atomViews.getProperty("Visible");
			Set<PartRef> hidden = new HashSet<PartRef>();
			for (int i = 0; i < atoms.size(); i++) {
				if (!atoms.partIsSelected(i, SelFlag.USELECT)) {
					hidden.add(atoms.getPartRef(i));
					PartRef view = atomViews.getAtomView(atoms.getPartRef(i), win, false);
					if (view != null) {
						atomVisible.set(view, new int[] { 0 });
					}
				}
			}
			Bonds bonds = getBondsTable();
			BondView bondViews = getBondViewTable();
			IntProperty bondVisible = (IntProperty) bondViews.getProperty("Visible");
			for (int i = 0; i < bonds.size(); i++) {
				PartRef bond = bonds.getPartRef(i);
				for (PartRef end : getConnectorsTable().getConnectedObjectsInConnectorOrder(bond, DataDictionary.ATOMID)) {
					PartRef view = hidden.contains(end) ? bondViews.getBondView(bond, win) : null;
					if (view != null) {
						bondVisible.set(view, new int[] { 0 });
						break;
					}
				}
			}
		}
	}

	/** A fresh snapshot of the residue groups in row order, with a terminus after each chain. */
	public SequenceInterface fetchSequence() {
		Groups groups = getGroups();
		StringProperty aaCodes = (StringProperty) groups.getProperty("AACode");
		StringProperty chains = (StringProperty) groups.getProperty("Chain");
		IntProperty resTypes = (IntProperty) groups.getProperty("ResType");
		NameProperty structures = (NameProperty) groups.getProperty("SecondaryStructure");
		List<Residue> residues = new ArrayList<Residue>();
		String lastChain = null;
		for (int g = 0; g < groups.size(); g++) {
			if (!isResidue(groups.getGroupType(g))) {
				continue;
			}
			String chain = chains.getAsString(g) == null ? "" : chains.getAsString(g);
			if (lastChain != null && !chain.equals(lastChain)) {
				residues.add(Residue.terminus());
			}
			residues.add(new Residue(groups.getPartRef(g), aaCodes.getAsString(g), chain, resTypes.getAsInt(g),
					structures.getNameID(g)));
			lastChain = chain;
		}
		if (lastChain != null) {
			residues.add(Residue.terminus());
		}
		return new Sequence(this, residues);
	}

	/** Each atom mapped to its view in win (falling back to the default view when useDefault). */
	public PartRefMap getViewObjectMap(Atoms atoms, AtomView views, PartRef win, boolean useDefault) {
		PartRefMap map = new PartRefMap();
		for (int i = 0; i < atoms.size(); i++) {
			PartRef view = views.getAtomView(atoms.getPartRef(i), win, useDefault);
			if (view != null) {
				map.put(atoms.getPartRef(i), view);
			}
		}
		return map;
	}

	/** The vibrational_level rows with USELECT, fresh; empty when the table is absent. */
	public Vector<PartRef> getSelectedIRPartRefs() {
		return new Vector<PartRef>(getSelPartRefsInClass(DataDictionary.VIBRATIONALLEVELID, SelFlag.USELECT));
	}

	/** The window's ShowDipole ≠ 0. */
	public boolean getShowDipole(PartRef win) {
		WindowView windows = getWindowViewTable();
		return ((IntProperty) windows.getProperty("ShowDipole")).getAsInt(windows.IDtoIndex(win)) != 0;
	}

	public boolean geometryLocksEnabled() {
		return m_geometryLocksEnabled;
	}

	/** Fresh white. */
	public double[] getStandardTextColor() {
		return new double[] { 1, 1, 1 };
	}

	/**
	 * The box of the atom centres displayable in win (only USELECT atoms when selectedOnly, all when
	 * none is selected), grown by margin Å; zero-sized at the origin when there are none.
	 */
	public BoundingBox calcBoundingBox(PartRef win, boolean selectedOnly, double margin) {
		Atoms atoms = getAtomsTable();
		AtomView views = getAtomViewTable();
		IntProperty visible = (IntProperty) views.getProperty("Visible");
		List<double[]> all = new ArrayList<double[]>();
		List<double[]> selected = new ArrayList<double[]>();
		for (int i = 0; i < atoms.size(); i++) {
			double[] xyz = atoms.getXYZ(i);
			PartRef view = views.getAtomView(atoms.getPartRef(i), win, true);
			if (xyz != null && view != null && visible.getAsInt(views.IDtoIndex(view)) != 0) {
				all.add(xyz);
				if (atoms.partIsSelected(i, SelFlag.USELECT)) {
					selected.add(xyz);
				}
			}
		}
		return Atoms.boxOf(selectedOnly && !selected.isEmpty() ? selected : all, margin);
	}

	/** Stores the centroid of the USELECT atoms as the window's move-selected centre (nothing when none is selected). */
	public void calcMoveSelectedCenter(PartRef win) {
		Atoms atoms = getAtomsTable();
		double[] center = new double[3];
		int count = 0;
		for (int i = 0; i < atoms.size(); i++) {
			double[] xyz = atoms.getXYZ(i);
			if (xyz != null && atoms.partIsSelected(i, SelFlag.USELECT)) {
				for (int k = 0; k < 3; k++) {
					center[k] += xyz[k];
				}
				count++;
			}
		}
		if (count > 0) {
			for (int k = 0; k < 3; k++) {
				center[k] /= count;
			}
			getViewSettings(win).setMoveSelectedCenter(center);
		}
	}

	/**
	 * Virtual trackball: maps pixel (x, y), y down, to (u, v) in [-1, 1] scaled by the shorter side with
	 * v up, and writes (u, v, √(1−u²−v²)), or (u, v, 0) normalised outside the unit circle, to out.
	 */
	public void trackBallPointToVector(int x, int y, int winWidth, int winHeight, double[] out) {
		double side = Math.min(winWidth, winHeight);
		double u = (2.0 * x - winWidth) / side;
		double v = (winHeight - 2.0 * y) / side;
		double d2 = u * u + v * v;
		if (d2 <= 1) {
			out[0] = u;
			out[1] = v;
			out[2] = Math.sqrt(1 - d2);
		} else {
			double d = Math.sqrt(d2);
			out[0] = u / d;
			out[1] = v / d;
			out[2] = 0;
		}
	}
}
