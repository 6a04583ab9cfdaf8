// Stand-in for the host application's superposition label table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.HashMap;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/** A label's atoms are given by connectors: 2N atoms, set A then set B, paired by position. */
public class SuperpositionLabel extends SamplePart {
	public SuperpositionLabel(ChemicalSample sample, TableID id) {
		super(sample, id);
		standard(new DoubleProperty(this, "RMS", 3));
		optional("DistanceRMS", t -> new DoubleProperty(t, "DistanceRMS", 3));
	}

	/**
	 * RMS = √(mean |aᵢ−bᵢ|²) over the current coordinates, without fitting. Writes the centroid of
	 * all the label's atoms to out and, when store is true, keeps the RMS in `RMS`.
	 */
	public double calculateRMSError(PartRef l, boolean store, double[] out) {
		Atoms atoms = m_sample.getAtomsTable();
		PartRef[] refs = m_sample.getConnectorsTable().getConnectedObjectsInConnectorOrder(l, DataDictionary.ATOMID);
		int pairs = refs.length / 2;
		double sum = 0;
		double[] centroid = new double[3];
		for (int i = 0; i < pairs; i++) {
			double[] a = atoms.getAtomXYZ(refs[i]);
			double[] b = atoms.getAtomXYZ(refs[pairs + i]);
			for (int k = 0; k < 3; k++) {
				sum += (a[k] - b[k]) * (a[k] - b[k]);
				centroid[k] += a[k] + b[k];
			}
		}
		for (int k = 0; k < 3; k++) {
			out[k] = centroid[k] / (2 * pairs);
		}
		double rms = Math.sqrt(sum / pairs);
		if (store) {
			synchronized (m_sample) {
				DoubleProperty column = (DoubleProperty) getProperty("RMS");
				Double stored = column.getAsDouble(IDtoIndex(l));
				if (stored == null || stored != rms) {
					column.set(l, rms);
				}
			}
		}
		return rms;
	}

	/** The stored `RMS`, or NaN. */
	public double getRMSValue(PartRef l) {
		Double rms = ((DoubleProperty) getProperty("RMS")).getAsDouble(IDtoIndex(l));
		return rms == null ? Double.NaN : rms;
	}

	/** Label → label view, by the GeometryLabel rule. */
	public HashMap<PartRef, PartRef> getVisibleLabels(ViewSettings vs) {
		return GeometryLabel.visibleLabels(this, vs);
	}
}
