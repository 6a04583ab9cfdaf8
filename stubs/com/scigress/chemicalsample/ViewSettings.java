// Stand-in for the host application's per-window view state (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.awt.Point;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * The state of one window of one sample: a camera in model space (identity model matrix, lookAt view
 * matrix, 20° perspective or matching orthographic projection), viewport and window size, display
 * flags and cached snapshots of what the window displays. Made by ChemicalSample.getViewSettings and
 * by {@link #copyAll}.
 */
public class ViewSettings {
	/** How setBoundingBox places the camera. */
	public enum ResetViewStyle {
		RESET, CENTER
	}

	/** Whether projected y grows upward (OPENGL) or downward (SCREEN). */
	public enum ScreenYStyle {
		OPENGL, SCREEN
	}

	/** Two pixel corners, y downward. */
	public static class ScreenRange {
		private final Point m_point1;
		private final Point m_point2;

		public ScreenRange(Point p1, Point p2) {
			m_point1 = new Point(p1);
			m_point2 = new Point(p2);
		}

		public Point getPoint1() {
			return new Point(m_point1);
		}

		public Point getPoint2() {
			return new Point(m_point2);
		}
	}

	private static final double FOV_Y = Math.toRadians(20);
	private static final double TAN_HALF_FOV = Math.tan(FOV_Y / 2);
	private static final double NEAR = 0.1;
	private static final double FAR = 10000;

	private ChemicalSample m_sample;
	private final PartRef m_window;

	private final Vector3d m_camera = new Vector3d(0, 0, 50);
	private final Vector3d m_viewCenter = new Vector3d();
	private final Vector3d m_up = new Vector3d(0, 1, 0);
	private final Vector3d m_rotationCenter = new Vector3d();
	private final Matrix4d m_viewMatrix = new Matrix4d();
	private boolean m_ortho = !SCIGRESSPreferences.isUsesPerspective();
	private double m_bboxSize = 10;
	private double m_initialPixelsPerAngstrom = 20;

	private int[] m_viewport = { 0, 0, 1, 1 };
	private int m_winWidth = 1;
	private int m_winHeight = 1;

	private boolean m_trackballActive;
	private double m_trackBallRadius;
	private double m_trackBallCenterX;
	private double m_trackBallCenterY;
	private boolean m_trackBallMatrixDirty;
	private boolean m_modelViewTransformDirty;
	private MouseMode m_mouseMode = MouseMode.ROTATE;
	private Point m_lastMousePoint = new Point(0, 0);
	private boolean m_manipulateSelectedActive;
	private double[] m_moveSelectedAnchorPoint;
	private double[] m_moveSelectedCenter;

	private float[] m_backgroundColor = { 0, 0, 0, 1 };
	private volatile boolean m_vertexRegenerationNeeded = true;
	private boolean m_ambientOcclusion;
	private boolean m_displayPeriodicCell;
	private int[] m_cellCount = { 1, 1, 1 };
	private boolean m_wrapCellContent;
	private boolean m_showLatticeBoundaries;
	private boolean m_showUnitCellBoundaries;
	private boolean m_showAsymmetricCell;
	private boolean m_showElectrons;
	private Vector3f[] m_cleaveSurface;
	private ScreenRange m_selectionRange;
	private ScreenRange m_pencilLine;
	private boolean m_showSurfaces = true;
	private double m_eyeSeparation = SCIGRESSPreferences.getDefaultEyeSeparation();

	private AtomAttributes m_defaultAtomAttributes;

	// The caches: null until built, rebuilt when the sample's modification count differs.
	private Map<PartRef, PartRef> m_displayableAtoms;
	private Map<PartRef, PartRef> m_displayableBonds;
	private Map<PartRef, PartRef> m_displayableQuantumBonds;
	private BondMap m_bondMap;
	private int m_cacheCount;

	ViewSettings(ChemicalSample sample, PartRef window) {
		m_sample = sample;
		m_window = window;
		m_defaultAtomAttributes = sample.getAtomAttributes(window);
		updateViewMatrix();
	}

	/** A deep copy of other for the window newWindow, with regeneration needed and empty caches. */
	private ViewSettings(ViewSettings other, PartRef newWindow) {
		m_sample = other.m_sample;
		m_window = newWindow;
		m_camera.set(other.m_camera);
		m_viewCenter.set(other.m_viewCenter);
		m_up.set(other.m_up);
		m_rotationCenter.set(other.m_rotationCenter);
		m_viewMatrix.set(other.m_viewMatrix);
		m_ortho = other.m_ortho;
		m_bboxSize = other.m_bboxSize;
		m_initialPixelsPerAngstrom = other.m_initialPixelsPerAngstrom;
		m_viewport = other.m_viewport.clone();
		m_winWidth = other.m_winWidth;
		m_winHeight = other.m_winHeight;
		m_trackballActive = other.m_trackballActive;
		m_trackBallRadius = other.m_trackBallRadius;
		m_trackBallCenterX = other.m_trackBallCenterX;
		m_trackBallCenterY = other.m_trackBallCenterY;
		m_trackBallMatrixDirty = other.m_trackBallMatrixDirty;
		m_modelViewTransformDirty = other.m_modelViewTransformDirty;
		m_mouseMode = other.m_mouseMode;
		m_lastMousePoint = new Point(other.m_lastMousePoint);
		m_manipulateSelectedActive = other.m_manipulateSelectedActive;
		m_moveSelectedAnchorPoint = other.m_moveSelectedAnchorPoint == null ? null : other.m_moveSelectedAnchorPoint.clone();
		m_moveSelectedCenter = other.m_moveSelectedCenter == null ? null : other.m_moveSelectedCenter.clone();
		m_backgroundColor = other.m_backgroundColor.clone();
		m_ambientOcclusion = other.m_ambientOcclusion;
		m_displayPeriodicCell = other.m_displayPeriodicCell;
		m_cellCount = other.m_cellCount.clone();
		m_wrapCellContent = other.m_wrapCellContent;
		m_showLatticeBoundaries = other.m_showLatticeBoundaries;
		m_showUnitCellBoundaries = other.m_showUnitCellBoundaries;
		m_showAsymmetricCell = other.m_showAsymmetricCell;
		m_showElectrons = other.m_showElectrons;
		m_cleaveSurface = other.getCleaveSurface();
		m_selectionRange = other.m_selectionRange;
		m_pencilLine = other.m_pencilLine;
		m_showSurfaces = other.m_showSurfaces;
		m_eyeSeparation = other.m_eyeSeparation;
		m_defaultAtomAttributes = m_sample.getAtomAttributes(newWindow);
	}

	// ---- camera and matrices

	public Vector3dc getCameraPosition() {
		return new Vector3d(m_camera);
	}

	public Vector3dc getViewCenter() {
		return new Vector3d(m_viewCenter);
	}

	public Vector3dc getRotationCenter() {
		return new Vector3d(m_rotationCenter);
	}

	public Vector3dc getCameraUp() {
		return new Vector3d(m_up);
	}

	/** Stores only; the caller then calls updateViewMatrix(). */
	public void setCameraPosition(Vector3dc p) {
		m_camera.set(p);
	}

	public void setCameraPosition(double x, double y, double z) {
		m_camera.set(x, y, z);
	}

	public void setViewCenter(Vector3dc c) {
		m_viewCenter.set(c);
	}

	public void setViewCenter(double x, double y, double z) {
		m_viewCenter.set(x, y, z);
	}

	public void setCameraUp(double x, double y, double z) {
		m_up.set(x, y, z);
	}

	/** Rebuilds the view matrix from camera, view centre and up. */
	public void updateViewMatrix() {
		m_viewMatrix.setLookAt(m_camera, m_viewCenter, m_up);
	}

	public Matrix4dc getViewMatrix() {
		return new Matrix4d(m_viewMatrix);
	}

	public Matrix4dc getModelMatrix() {
		return new Matrix4d();
	}

	/** Re-reads the perspective preference (updating isOrtho()) and returns a fresh projection. */
	public Matrix4dc getProjectionMatrix() {
		m_ortho = !SCIGRESSPreferences.isUsesPerspective();
		return projection();
	}

	public boolean isOrtho() {
		return m_ortho;
	}

	private double aspect() {
		return (double) m_viewport[2] / m_viewport[3];
	}

	private double distance() {
		return m_camera.distance(m_viewCenter);
	}

	private Matrix4d projection() {
		if (m_ortho) {
			double halfHeight = distance() * TAN_HALF_FOV;
			double halfWidth = halfHeight * aspect();
			return new Matrix4d().setOrtho(-halfWidth, halfWidth, -halfHeight, halfHeight, NEAR, FAR);
		}
		return new Matrix4d().setPerspective(FOV_Y, aspect(), NEAR, FAR);
	}

	/** Window coordinates {x, y, depth 0..1} of a model-space point in the current viewport. */
	public double[] project(double[] xyz, ScreenYStyle style) {
		Matrix4d mvp = projection().mul(m_viewMatrix);
		Vector3d win = mvp.project(xyz[0], xyz[1], xyz[2], m_viewport, new Vector3d());
		return new double[] { win.x, style == ScreenYStyle.OPENGL ? win.y : m_viewport[3] - win.y, win.z };
	}

	/** Screen pixels per Å at a model-space point. */
	public double getPixelsPerAngstrom(Vector3d at) {
		double halfHeight;
		if (m_ortho) {
			halfHeight = distance() * TAN_HALF_FOV;
		} else {
			double depth = -m_viewMatrix.transformPosition(new Vector3d(at)).z;
			halfHeight = depth * TAN_HALF_FOV;
		}
		return m_viewport[3] / (2 * halfHeight);
	}

	/** The value at the view centre after the last setBoundingBox(RESET), 20 before any. */
	public double getInitialPixelsPerAngstrom() {
		return m_initialPixelsPerAngstrom;
	}

	public double getBBoxSize() {
		return m_bboxSize;
	}

	/**
	 * RESET looks at the box centre down -z with +y up from a distance that fits the box; CENTER keeps
	 * orientation and distance and moves the view centre to the box centre. Both make the box centre
	 * the rotation centre.
	 */
	public void setBoundingBox(BoundingBox b, ResetViewStyle s) {
		double size = b.getSize() < 1e-6 ? 10 : b.getSize();
		Vector3d center = new Vector3d(b.getCenter());
		m_bboxSize = size;
		if (s == ResetViewStyle.RESET) {
			double d = (size / 2) / TAN_HALF_FOV / Math.min(1, aspect());
			m_viewCenter.set(center);
			m_up.set(0, 1, 0);
			m_camera.set(center.x, center.y, center.z + d);
		} else {
			Vector3d offset = new Vector3d(m_camera).sub(m_viewCenter);
			m_viewCenter.set(center);
			m_camera.set(center).add(offset);
		}
		m_rotationCenter.set(center);
		updateViewMatrix();
		if (s == ResetViewStyle.RESET) {
			m_initialPixelsPerAngstrom = getPixelsPerAngstrom(center);
		}
	}

	/** Multiplies the camera to view-centre distance by (1 + f), keeping it at least 0.5 Å. */
	public void zoom(double f) {
		Vector3d offset = new Vector3d(m_camera).sub(m_viewCenter);
		double d = Math.max(offset.length() * (1 + f), 0.5);
		m_camera.set(m_viewCenter).add(offset.normalize(d));
		updateViewMatrix();
	}

	// ---- viewport and window

	/** {x, y, w, h} in mouse-event pixels. */
	public int[] getViewport() {
		return m_viewport.clone();
	}

	public void updateViewport(int[] vp) {
		m_viewport = vp.clone();
	}

	/** Stores the size and also sets the viewport to {x, y, w, h}. */
	public void setWindowSize(int x, int y, int w, int h) {
		m_winWidth = w;
		m_winHeight = h;
		m_viewport = new int[] { x, y, w, h };
	}

	public int getWinWidth() {
		return m_winWidth;
	}

	public int getWinHeight() {
		return m_winHeight;
	}

	// ---- mouse and trackball

	public boolean isTrackballActive() {
		return m_trackballActive;
	}

	public void setTrackBallActive(boolean a) {
		m_trackballActive = a;
	}

	public void setTrackBallRadius(double radius) {
		m_trackBallRadius = radius;
	}

	public void setTrackBallCenterWindow(double x, double y) {
		m_trackBallCenterX = x;
		m_trackBallCenterY = y;
	}

	public void setTrackBallMatrixDirty(boolean dirty) {
		m_trackBallMatrixDirty = dirty;
	}

	public void setModelViewTransformDirty(boolean dirty) {
		m_modelViewTransformDirty = dirty;
	}

	public MouseMode getMouseMode() {
		return m_mouseMode;
	}

	public void setMouseMode(MouseMode m) {
		m_mouseMode = m;
	}

	public Point getLastMousePoint() {
		return new Point(m_lastMousePoint);
	}

	public void setLastMousePoint(Point p) {
		m_lastMousePoint = new Point(p);
	}

	public boolean isManipulateSelectedActive() {
		return m_manipulateSelectedActive;
	}

	public void setManipulateSelectedActive(boolean a) {
		m_manipulateSelectedActive = a;
	}

	public void setMoveSelectedAnchorPoint(double[] p) {
		m_moveSelectedAnchorPoint = p.clone();
	}

	/** Set by ChemicalSample.calcMoveSelectedCenter. */
	void setMoveSelectedCenter(double[] c) {
		m_moveSelectedCenter = c.clone();
	}

	// ---- flags

	/** A fresh RGBA copy. */
	public float[] getBackgroundColor() {
		return m_backgroundColor.clone();
	}

	public void setBackgroundColor(float[] rgba) {
		m_backgroundColor = rgba.clone();
		m_vertexRegenerationNeeded = true;
	}

	public boolean isVertexRegenerationNeeded() {
		return m_vertexRegenerationNeeded;
	}

	public void setVertexRegenerationNeeded(boolean n) {
		m_vertexRegenerationNeeded = n;
	}

	public boolean isAmbientOcclusion() {
		return m_ambientOcclusion;
	}

	public void setAmbientOcclusion(boolean on) {
		m_ambientOcclusion = on;
		m_vertexRegenerationNeeded = true;
	}

	public boolean isDisplayPeriodicCell() {
		return m_displayPeriodicCell;
	}

	public void setDisplayPeriodicCell(boolean on) {
		m_displayPeriodicCell = on;
		m_vertexRegenerationNeeded = true;
	}

	/** A fresh copy; the copies sit at lattice offsets i - n/2. */
	public int[] getCellCount() {
		return m_cellCount.clone();
	}

	/** Each count is kept at least 1. */
	public void setCellCount(int[] counts) {
		m_cellCount = new int[] { Math.max(1, counts[0]), Math.max(1, counts[1]), Math.max(1, counts[2]) };
		m_vertexRegenerationNeeded = true;
	}

	public boolean isWrapCellContent() {
		return m_wrapCellContent;
	}

	public void setWrapCellContent(boolean on) {
		m_wrapCellContent = on;
		m_vertexRegenerationNeeded = true;
	}

	public boolean isShowLatticeBoundaries() {
		return m_showLatticeBoundaries;
	}

	public void setShowLatticeBoundaries(boolean on) {
		m_showLatticeBoundaries = on;
		m_vertexRegenerationNeeded = true;
	}

	public boolean isShowUnitCellBoundaries() {
		return m_showUnitCellBoundaries;
	}

	public void setShowUnitCellBoundaries(boolean on) {
		m_showUnitCellBoundaries = on;
		m_vertexRegenerationNeeded = true;
	}

	public boolean isShowAsymmetricCell() {
		return m_showAsymmetricCell;
	}

	public void setShowAsymmetricCell(boolean on) {
		m_showAsymmetricCell = on;
		m_vertexRegenerationNeeded = true;
	}

	public boolean getShowElectrons() {
		return m_showElectrons;
	}

	public void setShowElectrons(boolean on) {
		m_showElectrons = on;
		m_vertexRegenerationNeeded = true;
	}

	/** 4 corners in cyclic order in Å, fresh, or null. */
	public Vector3f[] getCleaveSurface() {
		if (m_cleaveSurface == null) {
			return null;
		}
		Vector3f[] corners = new Vector3f[m_cleaveSurface.length];
		for (int i = 0; i < corners.length; i++) {
			corners[i] = new Vector3f(m_cleaveSurface[i]);
		}
		return corners;
	}

	public void setCleaveSurface(Vector3f[] corners) {
		m_cleaveSurface = null;
		if (corners != null) {
			m_cleaveSurface = new Vector3f[corners.length];
			for (int i = 0; i < corners.length; i++) {
				m_cleaveSurface[i] = new Vector3f(corners[i]);
			}
		}
		m_vertexRegenerationNeeded = true;
	}

	public ScreenRange getSelectionRange() {
		return m_selectionRange;
	}

	public void setSelectionRange(ScreenRange range) {
		m_selectionRange = range;
	}

	public ScreenRange getPencilLine() {
		return m_pencilLine;
	}

	public void setPencilLine(ScreenRange line) {
		m_pencilLine = line;
	}

	/** Read by GraphicsFiles.getSurfacePartRefs. */
	public boolean isShowSurfaces() {
		return m_showSurfaces;
	}

	public void setShowSurfaces(boolean s) {
		m_showSurfaces = s;
		m_vertexRegenerationNeeded = true;
	}

	public double getEyeSeparation() {
		return m_eyeSeparation;
	}

	public void setEyeSeparation(double e) {
		m_eyeSeparation = e;
	}

	// ---- window objects and caches

	public PartRef getWindowView() {
		return m_window;
	}

	/** The MoleculeView row connected to the window, made and connected when there is none. */
	public PartRef getOrMakeMoleculeViewPartRef() {
		Connectors connectors = m_sample.getConnectorsTable();
		PartRef view = connectors.getOnlyConnectedObjectOfType(m_window, DataDictionary.MOLECULEVIEWID);
		if (view != null) {
			return view;
		}
		synchronized (m_sample) {
			view = connectors.getOnlyConnectedObjectOfType(m_window, DataDictionary.MOLECULEVIEWID);
			if (view == null) {
				view = m_sample.getMoleculeViewTable().addNewPart();
				connectors.connect(view, m_window, 0);
			}
			return view;
		}
	}

	public AtomAttributes getDefaultAtomAttributes() {
		return m_defaultAtomAttributes;
	}

	/** Atom → effective view (own, else default) with Visible ≠ 0, in atom row order. */
	public Map<PartRef, PartRef> getCachedDisplayableAtoms() {
		synchronized (m_sample) {
			updateCaches();
			return m_displayableAtoms;
		}
	}

	/** Bond → its view in this window with Visible ≠ 0, in bond row order. */
	public Map<PartRef, PartRef> getCachedDisplayableBonds() {
		synchronized (m_sample) {
			updateCaches();
			return m_displayableBonds;
		}
	}

	/** Quantum bond → the window's quantum-bond view while that table is visible, else empty. */
	public Map<PartRef, PartRef> getCachedDisplayableQuantumBonds() {
		synchronized (m_sample) {
			updateCaches();
			return m_displayableQuantumBonds;
		}
	}

	/** Every Bonds row → its atom ends in connector order. */
	public BondMap getCachedBondMap() {
		synchronized (m_sample) {
			updateCaches();
			return m_bondMap;
		}
	}

	/**
	 * Rebuilds the four caches when they are unbuilt or the sample has changed since they were built.
	 * Runs under the sample's lock, the same lock ensureWindowViews takes.
	 */
	private void updateCaches() {
		if (m_bondMap != null && m_cacheCount == m_sample.getModificationCount()) {
			return;
		}
		m_sample.ensureWindowViews(m_window);
		Connectors connectors = m_sample.getConnectorsTable();

		Atoms atoms = m_sample.getAtomsTable();
		AtomView atomViews = m_sample.getAtomViewTable();
		IntProperty atomVisible = (IntProperty) atomViews.getProperty("Visible");
		Map<PartRef, PartRef> displayableAtoms = new LinkedHashMap<PartRef, PartRef>();
		for (int i = 0; i < atoms.size(); i++) {
			PartRef atom = atoms.getPartRef(i);
			PartRef view = atomViews.getAtomView(atom, m_window, true);
			if (view != null && atomVisible.getAsInt(atomViews.IDtoIndex(view)) != 0) {
				displayableAtoms.put(atom, view);
			}
		}

		Bonds bonds = m_sample.getBondsTable();
		BondView bondViews = m_sample.getBondViewTable();
		IntProperty bondVisible = (IntProperty) bondViews.getProperty("Visible");
		Map<PartRef, PartRef> displayableBonds = new LinkedHashMap<PartRef, PartRef>();
		Map<PartRef, PartRef[]> ends = new LinkedHashMap<PartRef, PartRef[]>();
		for (int i = 0; i < bonds.size(); i++) {
			PartRef bond = bonds.getPartRef(i);
			ends.put(bond, connectors.getConnectedObjectsInConnectorOrder(bond, DataDictionary.ATOMID));
			PartRef view = bondViews.getBondView(bond, m_window);
			if (view != null && bondVisible.getAsInt(bondViews.IDtoIndex(view)) != 0) {
				displayableBonds.put(bond, view);
			}
		}

		Map<PartRef, PartRef> displayableQuantumBonds = new LinkedHashMap<PartRef, PartRef>();
		QuantumBonds quantumBonds = m_sample.getQuantumBonds();
		QuantumBondView quantumBondViews = (QuantumBondView) m_sample.getSamplePart(DataDictionary.QUANTUMBONDVIEWID);
		if (quantumBonds != null && quantumBondViews != null && quantumBondViews.isVisible()) {
			PartRef view = quantumBondViews.getView(m_window);
			if (view != null) {
				for (int i = 0; i < quantumBonds.size(); i++) {
					displayableQuantumBonds.put(quantumBonds.getPartRef(i), view);
				}
			}
		}

		m_displayableAtoms = Collections.unmodifiableMap(displayableAtoms);
		m_displayableBonds = Collections.unmodifiableMap(displayableBonds);
		m_displayableQuantumBonds = Collections.unmodifiableMap(displayableQuantumBonds);
		m_bondMap = new BondMap(ends);
		m_cacheCount = m_sample.getModificationCount();
	}

	// ---- copy and disposal

	/**
	 * A deep, independent copy for the window newWindow, with regeneration needed and empty caches; the
	 * caller registers it with ChemicalSample.setViewSettings.
	 */
	public ViewSettings copyAll(PartRef newWindow) {
		return new ViewSettings(this, newWindow);
	}

	/** Drops the caches and the sample; the object is not used afterwards. */
	public void destroy() {
		m_displayableAtoms = null;
		m_displayableBonds = null;
		m_displayableQuantumBonds = null;
		m_bondMap = null;
		m_sample = null;
	}
}
