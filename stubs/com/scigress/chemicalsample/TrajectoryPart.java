// Stand-in for the host application's trajectory table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.Arrays;

import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;
import com.scigress.math.Vertex3D;

/**
 * One row per trajectory, each holding its frames (row-parallel, empty until setTrajectory). Drawn
 * only in samples with an MD box.
 */
public class TrajectoryPart extends SamplePart {
	private static final TrajVertex3D[] NO_FRAMES = new TrajVertex3D[0];
	private final ArrayList<TrajVertex3D[]> m_frames = new ArrayList<TrajVertex3D[]>();

	public TrajectoryPart(ChemicalSample sample, TableID id) {
		super(sample, id);
	}

	/** Appends a row without frames. */
	@Override
	public PartRef addNewPart() {
		synchronized (m_sample) {
			PartRef ref = super.addNewPart();
			m_frames.add(NO_FRAMES);
			return ref;
		}
	}

	/** Appends a row with the template row's frames. */
	@Override
	public PartRef addNewPart(PartRef template) {
		synchronized (m_sample) {
			int templateIdx = IDtoIndex(template);
			PartRef ref = super.addNewPart(template);
			m_frames.add(templateIdx < 0 ? NO_FRAMES : m_frames.get(templateIdx));
			return ref;
		}
	}

	@Override
	protected void rowDeleted(int idx) {
		m_frames.remove(idx);
	}

	public void setTrajectory(PartRef t, TrajVertex3D[] frames) {
		synchronized (m_sample) {
			m_frames.set(IDtoIndex(t), frames.clone());
			changed();
		}
	}

	/** All frames, fresh. */
	public TrajVertex3D[] getTrajectory(int idx) {
		return m_frames.get(idx).clone();
	}

	/** Frames low..high inclusive, 0-based, clamped to the stored frames; fresh. */
	public TrajVertex3D[] getTrajectory(int idx, int low, int high) {
		TrajVertex3D[] frames = m_frames.get(idx);
		int from = Math.max(0, low);
		int to = Math.min(frames.length, high + 1);
		return from < to ? Arrays.copyOfRange(frames, from, to) : NO_FRAMES;
	}

	/** One frame of a trajectory, in Å. */
	public static class TrajVertex3D extends Vertex3D {
		private final boolean m_startNew;

		public TrajVertex3D(double x, double y, double z, boolean startNew) {
			super(new double[] { x, y, z });
			m_startNew = startNew;
		}

		/** Whether this frame begins a new piece (not joined to the frame before). */
		public boolean isStartNew() {
			return m_startNew;
		}

		/** A new vertex at this + d, with the same flag. */
		public TrajVertex3D addDelta(Vertex3D d) {
			return new TrajVertex3D(x + d.x, y + d.y, z + d.z, m_startNew);
		}
	}
}
