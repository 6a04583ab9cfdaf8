// Stand-in for the host application's geometry label tables: angles, dihedrals, impropers (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.Arrays;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * The class of the bond angle, dihedral and improper torsion tables, and the base of the distance
 * table. A label's atoms are given by connectors label → atom, in order: an angle has its vertex at
 * [1], a dihedral runs 0-1-2-3 and an improper has its centre at [0].
 */
public class GeometryLabel extends SamplePart {
	public GeometryLabel(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new DoubleProperty(this, "measured", id == DataDictionary.ATOMDISTANCEID ? 3 : 1));
		standard(new IntProperty(this, "Locked", 0));
		standard(new IntProperty(this, "SearchLabel", 0));
	}

	/**
	 * The live value from the current coordinates: a distance in Å, or an angle in degrees (bond
	 * angle 0..180, dihedral -180..180, improper -90..90). NaN when the label has too few parts.
	 */
	public double measureValue(PartRef l) {
		if (m_tableID == DataDictionary.ATOMDISTANCEID) {
			PartRef[] parts = coordinateParts(l);
			if (parts.length < 2) {
				return Double.NaN;
			}
			double[] p0 = ((HasCoordinates) m_sample.getSamplePart(parts[0].getTableID())).getCoordinates(parts[0]);
			double[] p1 = ((HasCoordinates) m_sample.getSamplePart(parts[1].getTableID())).getCoordinates(parts[1]);
			return length(sub(p1, p0));
		}
		Atoms atoms = m_sample.getAtomsTable();
		PartRef[] refs = m_sample.getConnectorsTable().getConnectedObjectsInConnectorOrder(l, DataDictionary.ATOMID);
		int count = m_tableID == DataDictionary.BONDANGLEID ? 3 : 4;
		if (refs.length < count) {
			return Double.NaN;
		}
		double[][] p = new double[count][];
		for (int i = 0; i < count; i++) {
			p[i] = atoms.getAtomXYZ(refs[i]);
		}
		if (m_tableID == DataDictionary.BONDANGLEID) {
			double[] u = sub(p[0], p[1]);
			double[] v = sub(p[2], p[1]);
			return Math.toDegrees(Math.atan2(length(cross(u, v)), dot(u, v)));
		}
		if (m_tableID == DataDictionary.DIHEDRALID) {
			double[] b1 = sub(p[1], p[0]);
			double[] b2 = sub(p[2], p[1]);
			double[] b3 = sub(p[3], p[2]);
			double[] n2 = cross(b2, b3);
			return Math.toDegrees(Math.atan2(length(b2) * dot(b1, n2), dot(cross(b1, b2), n2)));
		}
		// improper: the signed angle between 0→1 and the plane through 0, 2 and 3
		double[] v = sub(p[1], p[0]);
		double[] n = cross(sub(p[2], p[0]), sub(p[3], p[0]));
		return Math.toDegrees(Math.asin(dot(v, n) / (length(v) * length(n))));
	}

	/** The `measured` column: the stored (lock) value. */
	public DoubleProperty getMeasuredProperty() {
		return (DoubleProperty) getProperty("measured");
	}

	public boolean isLocked(PartRef l) {
		return ((IntProperty) getProperty("Locked")).getAsInt(IDtoIndex(l)) != 0;
	}

	public boolean isSearchLabel(PartRef l) {
		return ((IntProperty) getProperty("SearchLabel")).getAsInt(IDtoIndex(l)) != 0;
	}

	/** Label → label view, for the views connected to the label and the window with `Visible` ≠ 0, in row order. */
	public PartRefMap getVisibleLabels(ViewSettings vs) {
		return visibleLabels(this, vs);
	}

	/** The label-view rule, shared with SuperpositionLabel. */
	static PartRefMap visibleLabels(SamplePart labels, ViewSettings vs) {
		PartRefMap result = new PartRefMap();
		ChemicalSample sample = labels.getChemicalSample();
		SamplePart views = sample.getSamplePart(DataDictionary.GEOMLABELVIEWID);
		if (views == null) {
			return result;
		}
		IntProperty visible = (IntProperty) views.getProperty("Visible");
		Connectors connectors = sample.getConnectorsTable();
		PartRef win = vs.getWindowView();
		for (int i = 0; i < labels.size(); i++) {
			PartRef label = labels.getPartRef(i);
			for (PartRef view : connectors.getConnectedObjects(label, DataDictionary.GEOMLABELVIEWID)) {
				if (visible.getAsInt(views.IDtoIndex(view)) != 0
						&& Arrays.asList(connectors.getConnectedObjects(view, DataDictionary.WINDOWVIEWID)).contains(win)) {
					result.put(label, view);
					break;
				}
			}
		}
		return result;
	}

	/** The connected parts whose table has coordinates, in connector order. */
	PartRef[] coordinateParts(PartRef l) {
		ArrayList<PartRef> parts = new ArrayList<PartRef>();
		for (PartRef part : m_sample.getConnectorsTable().getAllConnectedObjects(l)) {
			if (m_sample.getSamplePart(part.getTableID()) instanceof HasCoordinates) {
				parts.add(part);
			}
		}
		return parts.toArray(new PartRef[0]);
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double length(double[] a) {
		return Math.sqrt(dot(a, a));
	}
}
