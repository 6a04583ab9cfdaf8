// Stand-in for the host application's atom table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** The atom table: element, position in Å, PDB name, formal charge and united-atom flag. */
public class Atoms extends SamplePart implements HasCoordinates {
	private final IntProperty m_anum;
	private final XYZProperty m_xyz;
	private final IntProperty m_united;

	public Atoms(ChemicalSample sample, TableID id) {
		super(sample, id);
		m_anum = standard(new IntProperty(this, "anum"));
		m_xyz = standard(new XYZProperty(this, "xyz"));
		standard(new StringProperty(this, "name", null));
		standard(new IntProperty(this, "charge", 0));
		m_united = standard(new IntProperty(this, "united", 0));
		optional("velocity", t -> new DoubleProperty(t, "velocity", 3));
		optional("tempFactor", t -> new DoubleProperty(t, "tempFactor", 3));
		optional("pchrg", t -> new DoubleProperty(t, "pchrg", 3));
		optional("md_charge", t -> new DoubleProperty(t, "md_charge", 3));
	}

	public TableID getID() {
		return m_tableID;
	}

	public XYZProperty getXYZProperty() {
		return m_xyz;
	}

	public IntProperty getAnumProperty() {
		return m_anum;
	}

	public int getAtomicNumber(int idx) {
		return m_anum.getAsInt(idx);
	}

	/** Fresh xyz in Å, or null when the atom has none. */
	public double[] getXYZ(PartRef atom) {
		return m_xyz.getXYZ(IDtoIndex(atom));
	}

	public double[] getXYZ(int idx) {
		return m_xyz.getXYZ(idx);
	}

	public double[] getAtomXYZ(PartRef atom) {
		return getXYZ(atom);
	}

	public double[] getAtomXYZ(int idx) {
		return getXYZ(idx);
	}

	@Override
	public double[] getCoordinates(PartRef ref) {
		return getXYZ(ref);
	}

	/** The far ends of the atom's two-ended bonds, in bond row order; never null. */
	public PartRef[] getBondedAtoms(PartRef atom) {
		Connectors connectors = m_sample.getConnectorsTable();
		Bonds bonds = m_sample.getBondsTable();
		PartRef[] bondRefs = connectors.getConnectedObjects(atom, DataDictionary.BONDID);
		Arrays.sort(bondRefs, (a, b) -> Integer.compare(bonds.IDtoIndex(a), bonds.IDtoIndex(b)));
		List<PartRef> bonded = new ArrayList<PartRef>();
		for (PartRef bond : bondRefs) {
			PartRef[] ends = connectors.getConnectedObjectsInConnectorOrder(bond, DataDictionary.ATOMID);
			if (ends.length == 2) {
				bonded.add(ends[0].equals(atom) ? ends[1] : ends[0]);
			}
		}
		return bonded.toArray(new PartRef[0]);
	}

	/** Whether united ≠ 0 (the sphere is then 1.5 times larger). */
	public boolean isUnitedAtom(int idx) {
		return m_united.getAsInt(idx) != 0;
	}

	/** The unweighted centroid of the atoms that have coordinates, fresh; the origin when none has. */
	public double[] getCenter() {
		double[] center = new double[3];
		int count = 0;
		for (int i = 0; i < size(); i++) {
			double[] xyz = getXYZ(i);
			if (xyz != null) {
				for (int k = 0; k < 3; k++) {
					center[k] += xyz[k];
				}
				count++;
			}
		}
		for (int k = 0; k < 3 && count > 0; k++) {
			center[k] /= count;
		}
		return center;
	}

	/** Fresh {tempFactor}, {0} when absent. */
	public double[] getTemperatureFactor(PartRef atom) {
		DoubleProperty factors = (DoubleProperty) getProperty("tempFactor");
		Double factor = factors == null ? null : factors.getAsDouble(IDtoIndex(atom));
		return new double[] { factor == null ? 0 : factor };
	}

	/** The box of the atom centres: of the USELECT atoms when selectedOnly, all atoms when none is selected. */
	public BoundingBox calcBoundingBox(boolean selectedOnly) {
		List<double[]> all = new ArrayList<double[]>();
		List<double[]> selected = new ArrayList<double[]>();
		for (int i = 0; i < size(); i++) {
			double[] xyz = getXYZ(i);
			if (xyz != null) {
				all.add(xyz);
				if (getDFlagProperty().isSelectedIndex(i)) {
					selected.add(xyz);
				}
			}
		}
		return boxOf(selectedOnly && !selected.isEmpty() ? selected : all, 0);
	}

	/**
	 * The pairs of atoms closer than factor·(vdW₁ + vdW₂), each a PartRef[2]. skipBonded skips 1-2 and
	 * 1-3 pairs, selectedOnly keeps pairs of USELECT atoms, and withHydrogens false leaves hydrogens out.
	 */
	public ArrayList<PartRef[]> findBumps(boolean skipBonded, boolean selectedOnly, boolean withHydrogens, double factor) {
		ArrayList<PartRef[]> bumps = new ArrayList<PartRef[]>();
		int n = size();
		double[][] xyz = new double[n][];
		double[] vdw = new double[n];
		for (int i = 0; i < n; i++) {
			int anum = getAtomicNumber(i);
			if ((withHydrogens || anum != 1) && (!selectedOnly || getDFlagProperty().isSelectedIndex(i))) {
				xyz[i] = getXYZ(i);
				vdw[i] = AtomView.vdwRadius(anum);
			}
		}
		List<Set<PartRef>> near = new ArrayList<Set<PartRef>>(Collections.nCopies(n, (Set<PartRef>) null));
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n && xyz[i] != null; j++) {
				if (xyz[j] == null) {
					continue;
				}
				double dx = xyz[i][0] - xyz[j][0];
				double dy = xyz[i][1] - xyz[j][1];
				double dz = xyz[i][2] - xyz[j][2];
				double limit = factor * (vdw[i] + vdw[j]);
				if (dx * dx + dy * dy + dz * dz >= limit * limit) {
					continue;
				}
				if (skipBonded) {
					if (near.get(i) == null) {
						near.set(i, oneTwoThree(getPartRef(i)));
					}
					if (near.get(i).contains(getPartRef(j))) {
						continue;
					}
				}
				bumps.add(new PartRef[] { getPartRef(i), getPartRef(j) });
			}
		}
		return bumps;
	}

	/** The atoms 1-2 and 1-3 from atom. */
	private Set<PartRef> oneTwoThree(PartRef atom) {
		Set<PartRef> near = new HashSet<PartRef>();
		for (PartRef bonded : getBondedAtoms(atom)) {
			near.add(bonded);
			Collections.addAll(near, getBondedAtoms(bonded));
		}
		return near;
	}

	/** The partial charge: pchrg, else md_charge, else null. */
	Double getPartialCharge(int idx) {
		for (String column : new String[] { "pchrg", "md_charge" }) {
			DoubleProperty charges = (DoubleProperty) getProperty(column);
			if (charges != null && charges.getAsDouble(idx) != null) {
				return charges.getAsDouble(idx);
			}
		}
		return null;
	}

	/** The box of the points grown by margin on every side; zero-sized at the origin when there are none. */
	static BoundingBox boxOf(List<double[]> points, double margin) {
		if (points.isEmpty()) {
			return new BoundingBox(new double[3], new double[3]);
		}
		double[] min = points.get(0).clone();
		double[] max = points.get(0).clone();
		for (double[] p : points) {
			for (int k = 0; k < 3; k++) {
				min[k] = Math.min(min[k], p[k]);
				max[k] = Math.max(max[k], p[k]);
			}
		}
		for (int k = 0; k < 3; k++) {
			min[k] -= margin;
			max[k] += margin;
		}
		return new BoundingBox(min, max);
	}
}
