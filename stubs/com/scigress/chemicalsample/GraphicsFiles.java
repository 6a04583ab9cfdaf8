// Stand-in for the host application's surface (graphics file) table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * One row per surface. The triangle list, band thresholds, band colours and known type of each row
 * are held in row-parallel lists, filled by addSurface (a row added otherwise has no surface).
 */
public class GraphicsFiles extends SamplePart {
	private static final int CONTINUOUS_STEPS = 64;
	private final ArrayList<TriangleList> m_lists = new ArrayList<TriangleList>();
	private final ArrayList<double[]> m_thresholds = new ArrayList<double[]>();
	private final ArrayList<float[][]> m_colors = new ArrayList<float[][]>();
	private final ArrayList<SurfaceType> m_types = new ArrayList<SurfaceType>();
	private final AtomicInteger m_visibleSurfaceCount = new AtomicInteger();

	public GraphicsFiles(ChemicalSample sample, TableID id) {
		super(sample, id);
		optional("name", t -> new StringProperty(t, "name", null));
		optional("MOName", t -> new StringProperty(t, "MOName", null));
	}

	/** Appends a row without a surface. */
	@Override
	public PartRef addNewPart() {
		synchronized (m_sample) {
			PartRef ref = super.addNewPart();
			addSurfaceData(null, null, null, null);
			return ref;
		}
	}

	/** Appends a row sharing the template row's surface data. */
	@Override
	public PartRef addNewPart(PartRef template) {
		synchronized (m_sample) {
			int t = IDtoIndex(template);
			PartRef ref = super.addNewPart(template);
			if (t < 0) {
				addSurfaceData(null, null, null, null);
			} else {
				addSurfaceData(m_lists.get(t), m_thresholds.get(t), m_colors.get(t), m_types.get(t));
			}
			return ref;
		}
	}

	private void addSurfaceData(TriangleList list, double[] thresholds, float[][] colors, SurfaceType type) {
		m_lists.add(list);
		m_thresholds.add(thresholds);
		m_colors.add(colors);
		m_types.add(type);
	}

	@Override
	protected void rowDeleted(int idx) {
		m_lists.remove(idx);
		m_thresholds.remove(idx);
		m_colors.remove(idx);
		m_types.remove(idx);
	}

	/**
	 * Adds a surface row.
	 * @param thresholds	the band upper bounds, ascending
	 * @param tableColors	the band colours (RGB), at least one per threshold and covering the
	 * 				two-colour indices of the type
	 * @param type		the known surface type, or null
	 */
	public PartRef addSurface(TriangleList list, double[] thresholds, float[][] tableColors, SurfaceType type) {
		synchronized (m_sample) {
			PartRef ref = super.addNewPart();
			addSurfaceData(list, thresholds.clone(), copy(tableColors), type);
			return ref;
		}
	}

	/**
	 * The pairs (surface, its view in the settings' window), in row order; surfaces without such a
	 * view are left out. Empty while the window does not show surfaces.
	 */
	public LinkedHashSet<PartRefWithView> getSurfacePartRefs(ViewSettings vs) {
		LinkedHashSet<PartRefWithView> pairs = new LinkedHashSet<PartRefWithView>();
		if (!vs.isShowSurfaces()) {
			return pairs;
		}
		PartRef win = vs.getWindowView();
		Connectors connectors = m_sample.getConnectorsTable();
		for (int i = 0; i < size(); i++) {
			PartRef surface = getPartRef(i);
			for (PartRef view : connectors.getConnectedObjects(surface, DataDictionary.GRAPHICSFILEVIEWID)) {
				if (Arrays.asList(connectors.getConnectedObjects(view, DataDictionary.WINDOWVIEWID)).contains(win)) {
					pairs.add(new PartRefWithView(surface, view));
					break;
				}
			}
		}
		return pairs;
	}

	/** Resets the count of triangle lists handed out in this pass. */
	public void zeroVisibleSurfaceCount() {
		m_visibleSurfaceCount.set(0);
	}

	/**
	 * The stored list of surface s, or null. It is shared unless copy is true, in which case it is a
	 * deep copy. Lists are always in memory, so load is not used.
	 */
	public TriangleList getTriangleList(PartRef s, PartRef view, ViewSettings vs, boolean load, boolean copy) {
		int idx = IDtoIndex(s);
		TriangleList list = idx < 0 ? null : m_lists.get(idx);
		if (list == null) {
			return null;
		}
		m_visibleSurfaceCount.incrementAndGet();
		if (!copy) {
			return list;
		}
		ArrayList<Triangle> triangles = new ArrayList<Triangle>();
		for (Triangle t : list.getTriangles()) {
			triangles.add(new Triangle(t));
		}
		return new TriangleList(new GraphicsFileHeader(list.getHeader().contourLevels), triangles);
	}

	/** The band upper bounds, ascending; fresh. */
	public double[] getTableThreshold(PartRef s) {
		return m_thresholds.get(IDtoIndex(s)).clone();
	}

	/** The band colours; fresh. */
	public float[][] getTableColors(PartRef s) {
		return copy(m_colors.get(IDtoIndex(s)));
	}

	/** The smallest k with v ≤ thresholds[k], else the last index. */
	public int getColorIndex(double[] thresholds, float v) {
		for (int k = 0; k < thresholds.length; k++) {
			if (v <= thresholds[k]) {
				return k;
			}
		}
		return thresholds.length - 1;
	}

	/** A 64-step hue ramp from blue (0) to red (63); fresh. */
	public float[][] getContinuousColors() {
		float[][] colors = new float[CONTINUOUS_STEPS][];
		for (int k = 0; k < CONTINUOUS_STEPS; k++) {
			float hue = 240f * (CONTINUOUS_STEPS - 1 - k) / (CONTINUOUS_STEPS - 1) / 360f;
			colors[k] = Color.getHSBColor(hue, 1f, 1f).getRGBColorComponents(null);
		}
		return colors;
	}

	/** round(t·63), with t the position of v between the first and last threshold, clamped to 0..1. */
	public int getContinuousIndex(double[] thresholds, float v) {
		double t = (v - thresholds[0]) / (thresholds[thresholds.length - 1] - thresholds[0]);
		return (int) Math.round(Math.max(0, Math.min(1, t)) * (CONTINUOUS_STEPS - 1));
	}

	/** The known type, or null. */
	public SurfaceType getKnownSurfaceType(PartRef s) {
		return m_types.get(IDtoIndex(s));
	}

	/** Gets or makes the `name` column and fills its invalid rows with `MOName` or "Surface n". */
	public StringProperty makeNames() {
		synchronized (m_sample) {
			StringProperty names = (StringProperty) getOrMakeProperty("name");
			StringProperty moNames = (StringProperty) getProperty("MOName");
			for (int i = 0; i < size(); i++) {
				if (!names.isValid(i)) {
					String mo = moNames == null ? null : moNames.getAsString(i);
					names.set(getPartRef(i), mo != null ? mo : "Surface " + (i + 1));
				}
			}
			return names;
		}
	}

	/** `MOName`, or null. */
	public String getMOName(PartRef s) {
		StringProperty moNames = (StringProperty) getProperty("MOName");
		return moNames == null ? null : moNames.getAsString(IDtoIndex(s));
	}

	private static float[][] copy(float[][] colors) {
		float[][] result = new float[colors.length][];
		for (int i = 0; i < colors.length; i++) {
			result[i] = colors[i].clone();
		}
		return result;
	}

	/** The known kinds of surface. */
	public enum SurfaceType {
		/** Two colours by the sign of the contour level: negative table index 0, positive 1. */
		MOLECULAR_ORBITAL(true), DENSITY(false), MAPPED(false);

		private final boolean m_twoColors;

		SurfaceType(boolean twoColors) {
			m_twoColors = twoColors;
		}

		public boolean isTwoColorsStyle() {
			return m_twoColors;
		}

		public int getNegativeColorIndex() {
			return 0;
		}

		public int getPositiveColorIndex() {
			return 1;
		}
	}

	/** The contour levels of a surface, indexed by Triangle.surfaceNumber. */
	public static class GraphicsFileHeader {
		public float[] contourLevels;

		public GraphicsFileHeader(float[] contourLevels) {
			this.contourLevels = contourLevels.clone();
		}
	}

	/** One surface triangle. The constructor stores the given arrays; colorIndex starts at 0. */
	public static class Triangle {
		/** 3 points in Å. */
		public Coord3D[] corner;
		/** 3 unit normals; the winding is CCW seen from the side they point to. */
		public Coord3D[] gradient;
		/** The mapped scalar at each corner. */
		public float[] value;
		/** Written by the isosurface generator. */
		public int[] colorIndex;
		public int surfaceNumber;

		public Triangle(Coord3D[] corner, Coord3D[] gradient, float[] value, int surfaceNumber) {
			this.corner = corner;
			this.gradient = gradient;
			this.value = value;
			this.colorIndex = new int[3];
			this.surfaceNumber = surfaceNumber;
		}

		/** A deep copy. */
		public Triangle(Triangle other) {
			corner = new Coord3D[other.corner.length];
			gradient = new Coord3D[other.gradient.length];
			for (int i = 0; i < corner.length; i++) {
				corner[i] = new Coord3D(other.corner[i]);
			}
			for (int i = 0; i < gradient.length; i++) {
				gradient[i] = new Coord3D(other.gradient[i]);
			}
			value = other.value.clone();
			colorIndex = other.colorIndex.clone();
			surfaceNumber = other.surfaceNumber;
		}
	}

	/** The triangles of one surface with its header. */
	public static class TriangleList {
		private final GraphicsFileHeader m_header;
		private final ArrayList<Triangle> m_triangles;

		public TriangleList(GraphicsFileHeader h, ArrayList<Triangle> t) {
			m_header = h;
			m_triangles = t;
		}

		/** The stored list itself. */
		public ArrayList<Triangle> getTriangles() {
			return m_triangles;
		}

		public GraphicsFileHeader getHeader() {
			return m_header;
		}
	}

	/** A surface and its view in one window. */
	public static class PartRefWithView {
		private final PartRef m_partRef;
		private final PartRef m_viewPartRef;

		PartRefWithView(PartRef partRef, PartRef viewPartRef) {
			m_partRef = partRef;
			m_viewPartRef = viewPartRef;
		}

		public PartRef getPartRef() {
			return m_partRef;
		}

		public PartRef getViewPartRef() {
			return m_viewPartRef;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PartRefWithView && ((PartRefWithView) o).m_partRef.equals(m_partRef)
					&& ((PartRefWithView) o).m_viewPartRef.equals(m_viewPartRef);
		}

		@Override
		public int hashCode() {
			return Objects.hash(m_partRef, m_viewPartRef);
		}
	}
}
