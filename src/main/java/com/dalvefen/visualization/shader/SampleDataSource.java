/*
 * Feeds the renderer a sequence of vertex generators for everything visible in a chemical sample,
 * one generator per getData call. sampleChanged must run before getData. It picks sphere and
 * cylinder detail from the atom and bond counts and sizes per-generator storage. It also snapshots
 * iterators over surfaces, vibrations, atoms, bonds, trajectories and ordered selections, and
 * clears the once-only stage flags. getData then drains those sources in a fixed priority order.
 * The class also buffers text requests passed to collect until the next sampleChanged starts a new
 * list.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.BackboneStyle;
import com.dalvefen.visualization.primitives.Cylinder;
import com.dalvefen.visualization.primitives.Icosphere;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.GeometryLabel;
import com.scigress.chemicalsample.GraphicsFiles;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MoleculeGun;
import com.scigress.chemicalsample.MoleculeGunPart;
import com.scigress.chemicalsample.PartRefMap;
import com.scigress.chemicalsample.SuperpositionLabel;
import com.scigress.chemicalsample.TrajectoryPart;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import org.joml.Vector3f;

// Manages rendering all objects in a ChemicalSample
public class SampleDataSource implements TextRequest.Collector, TextRequest.Source
{
	/**
	 * Floors used only in storage sizing, so a tiny sample still gets buffers sized as if it had
	 * 100 atoms and 50 bonds.
	 */
	public static final int MIN_ATOMS = 100;
	public static final int MIN_BONDS = 50;
	public static final float SPHERE_RADIUS = 1f;

	private ChemicalSample sample;
	private ViewSettings viewSet;
	private BoundingBox bbox;	// only calculated if SCIGRESSPreferences.isUsesFog()

	/**
	 * Buffer size hints computed in sampleChanged and passed to most generators built in getData.
	 */
	private int basicVertexStorageSize;
	private int basicIndicesStorageSize;
	/**
	 * Snapshots from the view settings cache; keys are iterated, and each key maps to the view
	 * reference given to its generator.
	 */
	private Map<PartRef, PartRef> displayableAtoms;
	private Map<PartRef, PartRef> displayableBonds;
	private Map<PartRef, PartRef> displayableQuantumBonds;
	private BondMap bondMap;
	/**
	 * Cursors that getData advances by at most one element per call, except the surface cursor;
	 * only sampleChanged rebuilds them.
	 */
	private Iterator<PartRef> atomIterator;
	private Iterator<PartRef> bondIterator;
	private Iterator<PartRef> quantumBondIterator;
	private Iterator<PartRef> vibrationLevelIterator;
	private Iterator<PartRef> trajectoryIterator;
	private Iterator<GraphicsFiles.PartRefWithView> surfaceIterator;
	private PrimitiveStorage primitives;
	/**
	 * Stage flags cleared by sampleChanged and set when getData reaches that stage, so each stage
	 * yields at most one generator per change.
	 */
	private boolean mdBoxProcessed;
	private boolean crystalProcessed;
	private boolean geomLabelsProcessed;
	private boolean dipolesProcessed;
	private boolean backboneProcessed;
	private boolean electronsProcessed;
	private boolean moleculeGunProcessed;
	private boolean cleaveSurfaceProcessed;
	private boolean superpositionLabelsProcessed;

	private ArrayList<TextRequest> textRequests;

	/**
	 * Visible labels from the four geometry label tables, kept in insertion order and handed to a
	 * single label generator.
	 */
	private Map<PartRef, PartRef> geometryLabelRefs;
	private Iterator<PartRef> orderedSelectionIterator;
	
	private RenderSettingsSource renderSettings;

	public SampleDataSource(ChemicalSample sample, ViewSettings viewSet, RenderSettingsSource renderSettings)
	{
		this.sample = sample;
		this.viewSet = viewSet;
		this.renderSettings = renderSettings;
		primitives = new PrimitiveStorage();
	}

	/**
	 * Only swaps the references; sizes, iterators and flags still describe the old sample until
	 * sampleChanged runs.
	 */
	public synchronized void sampleSwapped(ChemicalSample sample, ViewSettings viewSet) {
		this.sample = sample;
		this.viewSet = viewSet;
	}

	public synchronized void sampleChanged() {
		// Set sphere quality
		int subdivision = getSphereQuality(this.sample.getAtomCount());
		primitives.setSphereSubdivision(subdivision);
		primitives.setCylinderSectors(getBondQuality(this.sample.getBondCount()));
		if (SCIGRESSPreferences.isDevelopmentEnvironment()) {
			System.out.println(String.format("Sphere quality %d for %d atoms", subdivision, this.sample.getAtomCount()));
		}

		// Actual counts above the floors are used as is, e.g. 40 atoms size like 100 but 500 atoms
		// size like 500.
		int minimumAtomCount = Math.max(sample.getAtomCount(), MIN_ATOMS);
		int minimumBondCount = Math.max(sample.getBondCount(), MIN_BONDS);
		int[] cellCountAlongAxes = viewSet.getCellCount();
		// Storage scales with the periodic cells drawn, e.g. a 2x2x1 cell count multiplies the
		// estimate by 4.
		int cellCount = cellCountAlongAxes[0] * cellCountAlongAxes[1] * cellCountAlongAxes[2];
		
		Icosphere sphere = primitives.getSphere();
		Cylinder cylinder = primitives.getCylinder(BondType.Single, false);

		int vertexCount = (sphere.getVertices().length / 3 * minimumAtomCount) +
				(2 * cylinder.getVertices().length / 3 * minimumBondCount);
		// Vertices are coordinate floats divided by three, with the cylinder counted twice per
		// bond. With 100 sphere vertices, 50 cylinder vertices, 100 atoms, 50 bonds and one cell,
		// that is 10000 + 5000 = 15000, and 15000 * 1.5 / 8 rounds to 2813.
		basicVertexStorageSize = (int) Math.round((vertexCount * cellCount) * 1.5 / 8.0);

		int indicesCount = (sphere.getIndices().length * minimumAtomCount) +
				(2 * cylinder.getIndices().length * minimumBondCount);
		// Same sizing for indices, which are counted directly rather than divided by three.
		basicIndicesStorageSize = (int) Math.round((indicesCount * cellCount) * 1.5 / 8.0);

		displayableAtoms = viewSet.getCachedDisplayableAtoms();
		atomIterator = displayableAtoms.keySet().iterator();
		
		displayableBonds = viewSet.getCachedDisplayableBonds();
		bondIterator = displayableBonds.keySet().iterator();
		
		displayableQuantumBonds = viewSet.getCachedDisplayableQuantumBonds();
		quantumBondIterator = displayableQuantumBonds.keySet().iterator();
		
		bondMap = viewSet.getCachedBondMap();
		Vector<PartRef> selectedIRPartRefs = sample.getSelectedIRPartRefs();
		// A null selection becomes an empty iterator so getData can call hasNext without a null
		// check.
		vibrationLevelIterator = selectedIRPartRefs != null ? selectedIRPartRefs.iterator() : new Vector<PartRef>().iterator();
		
		trajectoryIterator = getTrajectoriesIterator();
		textRequests = new ArrayList<>();
		
		GraphicsFiles graphicsFiles = sample.getGraphicsFilesTable();
		if (graphicsFiles != null) {
			LinkedHashSet<GraphicsFiles.PartRefWithView> viewSurfaces = graphicsFiles.getSurfacePartRefs(viewSet);
			surfaceIterator = viewSurfaces.iterator();
			
			// Resets the visible surface count for the pass that is starting.
			graphicsFiles.zeroVisibleSurfaceCount();
		}
		else {
			// With no graphics files table, an empty iterator makes the surface stage yield
			// nothing.
			surfaceIterator = new HashSet<GraphicsFiles.PartRefWithView>().iterator();
		}
				
		mdBoxProcessed = false;
		crystalProcessed = false;
		dipolesProcessed = false;
		backboneProcessed = false;
		electronsProcessed = false;
		moleculeGunProcessed = false;
		cleaveSurfaceProcessed = false;
		superpositionLabelsProcessed = false;
		
		geometryLabelRefs = new LinkedHashMap<>();
		// A key found in a later table replaces the earlier value but keeps its first position in
		// the map.
		addGeometryLabelRefs(DataDictionary.ATOMDISTANCEID);
		addGeometryLabelRefs(DataDictionary.BONDANGLEID);
		addGeometryLabelRefs(DataDictionary.DIHEDRALID);
		addGeometryLabelRefs(DataDictionary.IMPROPERTORSIONID);
		// Reset after the refs are rebuilt so the label stage sees the new map.
		geomLabelsProcessed = false;

		orderedSelectionIterator = getOrderedSelections().iterator();
		
		bbox = null;
		// The bounding box is left null whenever fog is off, so getBoundingBox callers must allow
		// null.
		if (SCIGRESSPreferences.isUsesFog())
			bbox = this.sample.getAtomsTable().calcBoundingBox(false);
	}

	// Returns the next vertex generator to process, or null when everything has been handed out
	public synchronized VertexGenerator getData() {
		VertexGenerator result = null;		

		// Surfaces come first; the loop skips entries with no triangle list, so one call may
		// consume several surfaces before producing a generator.
		while (result == null && surfaceIterator.hasNext()) {
			GraphicsFiles.PartRefWithView partRefWithView = surfaceIterator.next();
			GraphicsFiles graphicsFiles = sample.getGraphicsFilesTable();
			
			GraphicsFiles.TriangleList triangleList = graphicsFiles.getTriangleList(
					partRefWithView.getPartRef(), partRefWithView.getViewPartRef(), viewSet, true, false);
			
			if (triangleList != null)
				result = new IsosurfaceVertexGenerator(this, sample, viewSet, partRefWithView.getPartRef(),
						partRefWithView.getViewPartRef(), triangleList);
		}
		
		// A backbone style of NONE skips the backbone generator.
		if (result == null && renderSettings.getBackBoneStyle() != BackboneStyle.NONE && !backboneProcessed) {
			backboneProcessed = true;
			result = new BackboneVertexGenerator(sample, viewSet, renderSettings.getBackBoneStyle(),
				basicVertexStorageSize, basicIndicesStorageSize);
		}
		
		// One vibrational level per call, in the order of the selected IR part refs.
		if (result == null && vibrationLevelIterator.hasNext()) {
			PartRef irRef = vibrationLevelIterator.next();
			result = new VibrationalLevelVertexGenerator(sample, irRef, primitives, basicVertexStorageSize, 
					basicIndicesStorageSize, renderSettings.isShowSelectionOnly());
		}
		
		// Each call consumes one atom. A missing view reference leaves result null, so that same
		// call falls through to later stages instead of trying the next atom.
		if (result == null && atomIterator.hasNext()) {
			PartRef atomRef = atomIterator.next();
			PartRef atomViewRef = displayableAtoms.get(atomRef);

			if (atomViewRef != null)
				result = new AtomVertexGenerator(this, sample, viewSet, atomRef, atomViewRef, primitives, 
					basicVertexStorageSize, basicIndicesStorageSize, renderSettings.isShowSelectionOnly());
		}
		
		// Same one-per-call pattern as atoms; quantum bonds below reuse the bond generator with
		// their own map but the same atom map.
		if (result == null && bondIterator.hasNext()) {
			PartRef bondRef = bondIterator.next();
			PartRef bondViewRef = displayableBonds.get(bondRef);

			if (bondViewRef != null)
				result = new BondVertexGenerator(sample, bondMap, displayableAtoms, viewSet, bondRef, bondViewRef, 
					primitives, basicVertexStorageSize, basicIndicesStorageSize, renderSettings.isShowSelectionOnly());
		}
		
		if (result == null && quantumBondIterator.hasNext()) {
			PartRef bondRef = quantumBondIterator.next();
			PartRef bondViewRef = displayableQuantumBonds.get(bondRef);

			if (bondViewRef != null)
				result = new BondVertexGenerator(sample, bondMap, displayableAtoms, viewSet, bondRef, bondViewRef, 
					primitives, basicVertexStorageSize, basicIndicesStorageSize, renderSettings.isShowSelectionOnly());
		}
				
		// The flag is set only while the periodic cell is displayed; a missing MD box ends the
		// stage without a generator.
		if (result == null && !mdBoxProcessed && viewSet.isDisplayPeriodicCell()) {
			mdBoxProcessed = true;
			
			MDBox box = sample.getMDBox();
			if (box != null) {
				boolean selected = sample.getMDBoxPart().isSelected();

				result = new MDBoxVertexGenerator(primitives, box, viewSet, selected, 
						basicVertexStorageSize, basicIndicesStorageSize, viewSet.getInitialPixelsPerAngstrom());
			}
		}
		
		// Crystals yield a generator only when the part exists and is non-empty, but the stage is
		// marked done either way.
		if (result == null && !crystalProcessed) {
			crystalProcessed = true;
			
			Crystals crystals = (Crystals) sample.getSamplePart(DataDictionary.CRYSTALID);
			if (crystals != null && crystals.size() > 0)
				result = new CrystalVertexGenerator(this, sample, viewSet);
		}
		
		// All visible geometry labels go into one generator; an empty map skips the stage without
		// setting its flag.
		if (result == null && !geomLabelsProcessed && geometryLabelRefs.size() > 0) {
			geomLabelsProcessed = true;
			result = new GeometryLabelVertexGenerator(this, sample, viewSet, geometryLabelRefs);
		}
		
		if (result == null && orderedSelectionIterator.hasNext()) {
			result = new OrderedSelectionVertexGenerator(this, sample, viewSet, 
					orderedSelectionIterator.next(), displayableAtoms);
		}
		
		// The dipole setting is read per window view and is checked before the flag, so the flag
		// stays clear while dipoles are hidden.
		if (result == null && sample.getShowDipole(viewSet.getWindowView()) && !dipolesProcessed) {
			dipolesProcessed = true;
			result = new DipoleVectorVertexGenerator(this, sample,
					primitives, basicVertexStorageSize, basicIndicesStorageSize);
		}
		
		// Marked done even when electrons are hidden, so the setting is read once per change.
		if (result == null && !electronsProcessed) {
			electronsProcessed = true;
			if (viewSet.getShowElectrons())
				result = new ElectronsVertexGenerator(sample,
						primitives, basicVertexStorageSize, basicIndicesStorageSize, 
						renderSettings.isShowSelectionOnly());
		}
		
		if (result == null && trajectoryIterator.hasNext()) {
			// Each trajectory gets a tenth of the vertex hint and no index hint.
			result = new TrajectoriesVertexGenerator(sample, viewSet, 
					trajectoryIterator.next(), basicVertexStorageSize / 10);
		}

		if (result == null && !moleculeGunProcessed) {
			moleculeGunProcessed = true;
			MoleculeGunPart gunPart = (MoleculeGunPart) sample.getSamplePart(DataDictionary.MOLECULEGUNID);
			MoleculeGun gun = (gunPart != null) ? gunPart.getGun() : null;
			// A gun part without a gun is treated the same as no gun part.
			if (gun != null) {
				result = new MoleculeGunVertexGenerator(primitives, gun, sample.getMDBox(),
						viewSet.getInitialPixelsPerAngstrom(), basicVertexStorageSize, basicIndicesStorageSize);
			}
		}

		if (result == null && !cleaveSurfaceProcessed) {
			cleaveSurfaceProcessed = true;
			Vector3f[] cleaveSurface = viewSet.getCleaveSurface();
			if (cleaveSurface != null) {
				result = new CleaveSurfaceVertexGenerator(cleaveSurface);
			}
		}

		if (result == null && !superpositionLabelsProcessed) {
			superpositionLabelsProcessed = true;
			
			SuperpositionLabel superpositions = (SuperpositionLabel) sample.getSamplePart(DataDictionary.SUPERPOSITIONID);
			if (superpositions != null) {
				HashMap<PartRef, PartRef> visibleLabels = superpositions.getVisibleLabels(viewSet);

				// Only the labels visible in this view are passed on.
				result = new SuperpositionLabelVertexGenerator(this, sample, viewSet, visibleLabels, 
						basicVertexStorageSize, basicIndicesStorageSize);
			}
		}
		
		return result;
	}
	
	@Override
	public synchronized void collect(TextRequest request) {
		// Appends in arrival order; requests accumulate until sampleChanged replaces the list.
		textRequests.add(request);
	}

	@Override
	public synchronized Iterable<TextRequest> getTextRequests() {
		// Returns the live list rather than a copy, so it reflects later collect calls.
		return textRequests;
	}
	
	public int getBasicVertexStorageSize() {
		return basicVertexStorageSize;
	}
	
	public int getBasicIndicesStorageSize() {
		return basicIndicesStorageSize;
	}

	public BoundingBox getBoundingBox() {
		return bbox;
	}
	
	/**
	 * Tables absent from the sample add nothing; otherwise every visible label entry is copied
	 * with its value.
	 */
	private void addGeometryLabelRefs(TableID geomLabelTableID) {
		GeometryLabel geomLabelPart = (GeometryLabel) sample.getSamplePart(geomLabelTableID);
		if (geomLabelPart != null) {
			PartRefMap visibleLabels = geomLabelPart.getVisibleLabels(viewSet);
			for (PartRef geomLabelRef : visibleLabels.keySet()) {
				geometryLabelRefs.put(geomLabelRef, visibleLabels.get(geomLabelRef));
			}
		}
	}

	/**
	 * Scans every group row and keeps only ordered selections, in table order.
	 */
	private ArrayList<PartRef> getOrderedSelections() {
		ArrayList<PartRef> orderedSelectionRefs = new ArrayList<>();

		Groups groupTable = sample.getGroups();
		for (int i = 0; i < groupTable.size(); i++) {
			if (groupTable.getGroupType(i) == GroupType.ORDERED_SELECTION) {
				orderedSelectionRefs.add(groupTable.getPartRef(i));
			}
		}
		
		return orderedSelectionRefs;
	}

	/**
	 * Sphere subdivision level falls as atoms grow; e.g. 20000 atoms give 2 and 100000 or more
	 * give 0.
	 */
	public static int getSphereQuality(int atomCount) {
		if (atomCount < 10000)
			return 3;
		else if (atomCount < 50000)
			return 2;
		else if (atomCount < 100000)
			return 1;

		return 0;
	}

	/**
	 * Cylinder sector count; 999 bonds give 32 sectors and 1000 give 16.
	 */
	public static int getBondQuality(int bondCount) {
		if (bondCount < 1000)
			return 32;

		return 16;
	}
	
	/**
	 * Copies the trajectory part refs into a list, so iteration uses the table contents as of
	 * sampleChanged.
	 */
	private Iterator<PartRef> getTrajectoriesIterator() {
		ArrayList<PartRef> trajectoryPartRefs = new ArrayList<>();
		
		TrajectoryPart trajectories = (TrajectoryPart) sample.getSamplePart(DataDictionary.TRAJECTORYID);
		if (trajectories != null) {
			for (int i = 0; i < trajectories.size(); i++) {
				trajectoryPartRefs.add(trajectories.getPartRef(i));
			}
		}
		
		return trajectoryPartRefs.iterator();
	}
}
