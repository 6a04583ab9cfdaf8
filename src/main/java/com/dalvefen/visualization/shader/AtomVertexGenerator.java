/*
 * Builds the vertex data for one atom view of a chemical sample, drawn as a sphere, a coordination
 * polyhedron, a point or a stick. The constructor reads the atom's shape, selection state and cell
 * repetition, then picks the storage type and preprocessing and precomputes the vertex and index
 * counts a pipe must reserve. generateVertices later repeats the atom once per periodic cell and
 * calls displayCell for each copy. displayCell writes the geometry, queues a label with the
 * collector and, for spheres, adds a velocity arrow. The running vertex count passed in is
 * advanced as data is written and handed back to the caller.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.dalvefen.visualization.shader.VertexStorage.PreProcessing;
import com.dalvefen.visualization.shader.VertexStorage.Type;
import com.scigress.Edition;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.AtomView;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.Orbitals;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

/**
 * Each instance covers one atom and atom-view pair. The budget reported to the pipe is fixed in
 * the constructor, while displayCell re-reads the velocity flag and the tables, so both should see
 * the same sample state.
 */
@MissingModernOpenGL(feature = "velocity legend")
public class AtomVertexGenerator implements VertexGenerator {

	/**
	 * Share of the atom color kept under ambient occlusion: a channel of 1.0 becomes 0.2*0.5+0.5 =
	 * 0.6, and 0.0 becomes 0.4.
	 */
	private static final float AMBIENT_OCCLUSION_FACTOR = 0.2f;
	/**
	 * Lattice coordinates this close below 1.0 wrap to 0.0, so an atom on a cell face is drawn on
	 * one face only.
	 */
	private static final double LATTICE_TOLERANCE = 1e-9;
	/**
	 * Total arrow length in coordinate units; every nonzero velocity is rescaled to it, so the
	 * arrow shows direction but not speed.
	 */
	private static float VELOCITY_VECTOR_LENGTH = 2.0f;
	/**
	 * Length of the arrow tip, derived from the triple-bond cylinder radius; the shaft gets
	 * whatever remains of VELOCITY_VECTOR_LENGTH.
	 */
	private static float VELOCITY_VECTOR_CONE_LENGTH = 4*BondVertexGenerator.getRadius(BondType.Triple);

	/**
	 * Radius multiplier for united atoms, so a radius of 1.0 becomes 1.5.
	 */
	private static double UNITED_ATOM_SCALE_FACTOR = 1.5;
	
	private TextRequest.Collector labelCollector;
	private ChemicalSample cs;
	private ViewSettings viewSet;
	private PartRef atomPartRef;
	private PartRef atomViewPartRef;
	private int atomIndex;
	private int atomViewIndex;
	/**
	 * After the constructor normalizes it, the shape is 0 for spheres, 1 for polyhedra, 3 for
	 * sticks or 4 for points.
	 */
	private int shapeType;
	/**
	 * Read only when shapeType is 0: 1 and 2 request wireframe and dotted preprocessing, and 3
	 * requests the stippled storage.
	 */
	private int sphereType;
	/**
	 * Built once in the constructor and reused for every cell copy, so its face count matches the
	 * reserved budget.
	 */
	private QuickHull3D polyhedraHull;
	private PrimitiveStorage primitives;
	/**
	 * Overwritten by each displayCell call, so after generateVertices it holds the last cell copy;
	 * it stays null if nothing was drawn.
	 */
	private Vector3f location;
	/**
	 * Computed once per generateVertices call and shared by all cell copies and the polyhedron
	 * faces.
	 */
	private float[] color;
	private boolean selected;

	/**
	 * Seeded by generateVertices, then advanced by loadVertex, by point writes and by the sphere
	 * and cylinder helpers.
	 */
	private int runningGeneratedVerticesCount;
	
	private int generatedVertexCount;
	private int generatedIndicesCount;
	/**
	 * For points the constructor replaces this with a size derived from the atom count.
	 */
	private int vertexStorageSize;
	private int indicesStorageSize;
	private Set<PreProcessing> requiredPreProcessing;
	private Type requiredStorageType;
	private boolean showSelectionOnly;

	public AtomVertexGenerator(TextRequest.Collector labelCollector, ChemicalSample cs, ViewSettings viewSet, PartRef atomPartRef, PartRef atomViewPartRef, PrimitiveStorage primitives, int vertexStorageSize, int indicesStorageSize, boolean showSelectionOnly) {

		this.labelCollector = labelCollector;
		this.cs = cs;
		this.viewSet = viewSet;
		this.atomPartRef = atomPartRef;
		this.atomViewPartRef = atomViewPartRef;
		this.primitives = primitives;
		this.vertexStorageSize = vertexStorageSize;
		this.indicesStorageSize = indicesStorageSize;
		this.showSelectionOnly = showSelectionOnly;

		// The view index and the selection flag are resolved once here, and the shape and budget
		// decisions below depend on them.
		AtomView atomViews = cs.getAtomViewTable();
		atomViewIndex = atomViews.IDtoIndex(atomViewPartRef);
		shapeType = atomViews.getShapeType(atomViewIndex);
		Atoms atomTable = cs.getAtomsTable();
		atomIndex = atomTable.IDtoIndex(atomPartRef);
		selected = atomTable.getDFlagProperty().isSelectedIndex(atomIndex);
		
		// TODO Support more shape types
		if (shapeType < 0 || shapeType == 2) { // 2 = ellipsoid
			// Negative (unknown) shapes and ellipsoids fall back to spheres.
			shapeType = 0;
		}

		// Under ambient occlusion, polyhedra and sticks are also drawn as spheres; only points
		// keep their shape.
		if (viewSet.isAmbientOcclusion()) {
			if (shapeType != 4) { // 4 = points
				shapeType = 0; // sphere
			}
		}
		
		// Number of cell copies; for example {3,3,3} gives 27, and every count below is the
		// per-copy count times this.
		int[] cellCount = viewSet.getCellCount();
		int cellCountInDof = cellCount[0]*cellCount[1]*cellCount[2];

		// Stays empty for every shape except spheres.
		requiredPreProcessing = new HashSet<>();
		
		if (shapeType == 1) { // Polyhedra
			requiredStorageType = Type.VERTEX_NORMAL_COLOR;
			// Three vertices per triangulated hull face, repeated for every cell
			polyhedraHull = generatePolyhedraHull(); // Don't generate unnecessarily
			// Faces are triangles after triangulation; an octahedron's 8 faces in 27 cells reserve
			// 8*3*27 = 648 unindexed vertices.
			int[][] faceIndices = polyhedraHull.getFaces();
			generatedVertexCount = faceIndices.length*3*cellCountInDof;
			generatedIndicesCount = 0;
		} else if (shapeType == 0) {
			sphereType = atomViews.getSphereType(atomViewIndex);
			if (sphereType == 1) {
				requiredPreProcessing.add(PreProcessing.WIREFRAMESPHERE);
			} else if (sphereType == 2) {
				requiredPreProcessing.add(PreProcessing.DOTTEDSPHERE);
			} else if (sphereType == 0 && !selected) {
				requiredPreProcessing.add(PreProcessing.UNSELECTED);
			}
			// Stippling is skipped under ambient occlusion, which uses the plain indexed storage
			// instead.
			if (sphereType == 3 && !viewSet.isAmbientOcclusion()) {
				// TODO A stippled version of this without indexing,
				// similar to VERTEX_COLOR_POINTS_3, is needed for stippled
				// polyhedra.  For now, just switch to a filled display.
				requiredStorageType = Type.VERTEX_NORMAL_COLOR_INDEXED_STIPPLED;
			} else {
				requiredStorageType = Type.VERTEX_NORMAL_COLOR_INDEXED;
			}
			// The sphere vertex array holds flat x, y, z triples, so dividing its length by 3
			// gives the vertex count.
			generatedVertexCount = primitives.getSphere().getVertices().length/3*cellCountInDof;
			generatedIndicesCount = primitives.getSphere().getIndices().length*cellCountInDof;
			// Arrow budget per copy: one shaft cylinder plus one cone, matching what displayCell
			// writes for spheres.
			if (atomViews.isDrawVelocityVector(atomViewPartRef)) {
				Cylinder vectorCylinder = primitives.getCylinder(BondType.Triple, false);
				generatedVertexCount += vectorCylinder.getVertices().length/3*cellCountInDof;
				generatedIndicesCount += vectorCylinder.getIndices().length*cellCountInDof;
				Cylinder vectorCone = primitives.getCone(BondType.Triple);
				generatedVertexCount += vectorCone.getVertices().length/3*cellCountInDof;
				generatedIndicesCount += vectorCone.getIndices().length*cellCountInDof;
			}
		} else if (shapeType == 4) {
			// TODO This could be possibly made smaller, but the maximum vertex count causes OOMs unless carefully set
			// Check if it is the OOM of the java process or UniformBuffer allocation.
			this.vertexStorageSize = Math.max(cs.getAtomCount(),100)/4;
			this.indicesStorageSize = 0;
			requiredStorageType = Type.VERTEX_COLOR_POINTS_2;
			generatedVertexCount = cellCountInDof; // One point vertex per cell
			generatedIndicesCount = 0; // Indices are not used for point vertex arrays
		} else if (shapeType == 3) { // Stick
			requiredStorageType = Type.VERTEX_NORMAL_COLOR_INDEXED;
			// Nothing is written, but a pipe skips generators that reserve no vertex, and the
			// label of a stick atom is requested in generateVertices
			generatedVertexCount = 1;
			generatedIndicesCount = 0;

			// TODO Is there anything else needed?  bonds?	
		}
	}

	/**
	 * Returns the centre of the last drawn cell copy, or null before any copy was drawn.
	 */
	public Vector3fc getLocation() {
		return location;
	}
	
	/**
	 * When called, this method populates the passed in buffer that will be loaded as vertex array data into a VBO.
	 */	
	@Override
	public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int runningGeneratedVerticesCount) {
		// Stored in the field so displayCell and loadVertex can advance it; the final value is
		// returned.
		this.runningGeneratedVerticesCount = runningGeneratedVerticesCount;
		
		// Get atom coordinates
		Atoms atomTable = cs.getAtomsTable();
		XYZProperty xyz = atomTable.getXYZProperty();
		IntProperty anum = atomTable.getAnumProperty();
		// Atoms without valid coordinates or atomic number, and unselected atoms in selection-only
		// mode, write nothing, and the count is returned unchanged.
		if (xyz.isValid(atomIndex) && anum.isValid(atomIndex) && (selected || !showSelectionOnly)) {
			AtomView atomViews = cs.getAtomViewTable();
			int atomViewIndex = atomViews.IDtoIndex(atomViewPartRef);
			color = atomViews.getColor(atomViewIndex, anum.getAsInt(atomIndex), atomIndex, atomViews.getColorBy(atomViewIndex), null);
			if (!selected) {
				// Unselected atoms are dimmed before the ambient-occlusion pull, so both
				// adjustments apply to them.
				VertexGenerator.dimColor(color, new float[3], color);
			}
			if (viewSet.isAmbientOcclusion()) {
				// pull colors toward mid-gray
				color[0] = AMBIENT_OCCLUSION_FACTOR*(color[0]-0.5f)+0.5f;
				color[1] = AMBIENT_OCCLUSION_FACTOR*(color[1]-0.5f)+0.5f;
				color[2] = AMBIENT_OCCLUSION_FACTOR*(color[2]-0.5f)+0.5f;
			}
			// The radius is computed once and used by every cell copy, both for the sphere size
			// and for the label offset.
			double radius = getAtomRadius(atomIndex, atomViewIndex, viewSet, atomViews, atomTable, anum);
			
			// Get Cartesian coordinates
			double[] atomCoordsCart = xyz.getXYZ(atomIndex);
			MDBox mdBox = cs.getMDBox();

			// Optionally wrap to primary cell
			double[] atomCoordsForDisplay = atomCoordsCart;
			// Wrapping needs a box; without one the Cartesian coordinates are used as they are.
			if (mdBox != null && viewSet.isWrapCellContent()) {
				atomCoordsForDisplay = wrapToPrimaryCell(atomCoordsCart, mdBox);
			}

			// Draw cell-collage
			int[] cellCount = viewSet.getCellCount();
			// Integer halves set the copy offsets: for {3,3,3} the centre is 1 and the offsets run
			// from -1 to 1, while for {2,2,2} they run -1 and 0.
			int centerX = cellCount[0]/2; // Largely irrelevant but leave as option to shift center cell
			int centerY = cellCount[1]/2;
			int centerZ = cellCount[2]/2;
			
			for (int i = 0; i < cellCount[0]; i++) {
				for (int j = 0; j < cellCount[1]; j++) {
					for (int k = 0; k < cellCount[2]; k++) {
						double[] coordsDeltaCartesian;
						if (mdBox != null) {
							double[] coordsDeltaLattice = new double[]{(i-centerX), (j-centerY), (k-centerZ)};
							// Converts the whole-cell offset into Cartesian space in place, so the
							// same array serves as the Cartesian delta.
							mdBox.toCartesian(coordsDeltaLattice);
							coordsDeltaCartesian = coordsDeltaLattice;
						} else {
							// Without a box every copy lands on the same spot, although the budget
							// still counts one per cell.
							coordsDeltaCartesian = new double[]{0, 0, 0};
						}
						// Just show atom at its actual location - bonds may become inconsistent
						double[] atomCoordsPlusDelta = new double[3];
						Cmu.vAdd(atomCoordsForDisplay, coordsDeltaCartesian, atomCoordsPlusDelta);
						displayCell(dataBuffer, indicesBuffer, atomCoordsPlusDelta, coordsDeltaCartesian, radius);
					}
				}
			}
		}
		return this.runningGeneratedVerticesCount;
	}

	/**
	 * Static so other generators can size an atom the same way. Example: base radius 1.0 with
	 * scale 0.5 gives 0.5, and 0.75 for a united atom.
	 */
	public static double getAtomRadius(int atomIndex, int atomViewIndex, ViewSettings viewSet, AtomView atomViews, Atoms atomTable, IntProperty anum) {
		double scaleFactor = atomViews.getScaleFactor(atomViewIndex);
		
		// For ambient occlusion, ignore the scale factor
		if (viewSet.isAmbientOcclusion()) {
			scaleFactor = 1.0;
		}
		
		int radiusType = atomViews.getRadiusType(atomViewIndex);
		double radius = scaleFactor*atomViews.getRadius(atomViewIndex, atomIndex, radiusType, anum);
		if (atomTable.isUnitedAtom(atomIndex)) {
			radius *= UNITED_ATOM_SCALE_FACTOR;
		}
		
		return radius;
	}

	private void displayCell(FloatBuffer dataBuffer, IntBuffer indicesBuffer, double[] atomCoordsPlusDelta, double[] coordsDelta, double radius) {

		// Float copy of this cell's centre, used for the sphere, for arrow start points and by
		// getLocation.
		location = new Vector3f((float)atomCoordsPlusDelta[0], (float)atomCoordsPlusDelta[1], (float)atomCoordsPlusDelta[2]);
		
		AtomView atomViews = cs.getAtomViewTable();
		if (shapeType == 1) {
			Point3d[] vertices = polyhedraHull.getVertices();
			int[][] faceIndices = polyhedraHull.getFaces();
			// The hull was triangulated, so each face is a triangle
			for (int face = 0; face < faceIndices.length; face++) {
				// Two edges from the face's first corner; their cross product gives one flat
				// normal shared by all three vertices.
				double[] v1 = new double[]{vertices[faceIndices[face][0]].x-vertices[faceIndices[face][1]].x,
										   vertices[faceIndices[face][0]].y-vertices[faceIndices[face][1]].y,
										   vertices[faceIndices[face][0]].z-vertices[faceIndices[face][1]].z};
				double[] v2 = new double[]{vertices[faceIndices[face][0]].x-vertices[faceIndices[face][2]].x,
					   					   vertices[faceIndices[face][0]].y-vertices[faceIndices[face][2]].y,
					   					   vertices[faceIndices[face][0]].z-vertices[faceIndices[face][2]].z};
				Cmu.vCross(v1, v2, v1);
				Cmu.vNormal(v1);
				// Hull vertices are absolute coordinates from the atom table, so only the cell
				// offset is added, not the wrapped atom position.
				loadVertex(dataBuffer, vertices[faceIndices[face][0]].x+coordsDelta[0], vertices[faceIndices[face][0]].y+coordsDelta[1], vertices[faceIndices[face][0]].z+coordsDelta[2], v1, color);
				loadVertex(dataBuffer, vertices[faceIndices[face][1]].x+coordsDelta[0], vertices[faceIndices[face][1]].y+coordsDelta[1], vertices[faceIndices[face][1]].z+coordsDelta[2], v1, color);
				loadVertex(dataBuffer, vertices[faceIndices[face][2]].x+coordsDelta[0], vertices[faceIndices[face][2]].y+coordsDelta[1], vertices[faceIndices[face][2]].z+coordsDelta[2], v1, color);
			}
		} else if (shapeType == 0) {
			// The helper writes this copy's sphere into both buffers and returns the advanced
			// vertex count.
			runningGeneratedVerticesCount = VertexGenerator.generateSphereVertices(primitives.getSphere(), location, (float)radius, color, dataBuffer, indicesBuffer, runningGeneratedVerticesCount);
		} else if (shapeType == 4) { // Points
			// Only an atom with no bonded neighbours is written as a point, as six floats:
			// position, then color.
			PartRef[] atoms = cs.getAtomsTable().getBondedAtoms(atomPartRef);
			if (atoms.length == 0) {
				dataBuffer.put((float)atomCoordsPlusDelta[0]);
				dataBuffer.put((float)atomCoordsPlusDelta[1]);
				dataBuffer.put((float)atomCoordsPlusDelta[2]);
				dataBuffer.put(color[0]);
				dataBuffer.put(color[1]);
				dataBuffer.put(color[2]);
				runningGeneratedVerticesCount++;				
			}
		} else if (shapeType == 3) { // Sticks
			// TODO For now, do nothing
		}
		// TODO Does this need to be inside the MDBox?
    	boolean periodic = cs.getMDBox() != null;
		
    	// The label text depends on whether the sample is periodic, which is true whenever a box
    	// exists.
    	String labelString = atomViews.makeLabel(atomPartRef, atomViewPartRef, periodic);
		if (labelString.length() > 0) {
			float[] fontColor = new float[3];
			// fontColor starts as black, and it becomes the dimmed atom color when colorLabelBy is
			// 0.
			if (atomViews.getColorLabelBy(atomViewIndex) == 0) {
				VertexGenerator.dimColor(color, new float[3], fontColor);
			}
			if (SCIGRESSPreferences.getEdition() != Edition.JP) {
				// The JP Edition keeps the font color unchanged
				if (shapeType == 3) {
					// Particles over black background (white font)
					// TODO could be wrong for atoms (for light-gray background)
					// TODO could be right for polyhedra/sticks (for dark-gray background)
					float[] colorBackGround = viewSet.getBackgroundColor();
					// A dark background turns the font white; for example a gray of 0.2 per
					// channel sums to 0.6.
					if (colorBackGround[0] + colorBackGround[1] + colorBackGround[2] < 1) {
						Arrays.fill(fontColor, 1.0f);
					}
				} else {
					// White font over colored background
					// Maximum intensity for text chosen so white does not show
					if (color[0] + color[1] + color[2] < 1.5f) {
						// A dark atom color turns the font white; for example (0.8, 0.3, 0.2) sums
						// to 1.3, which is below 1.5.
						Arrays.fill(fontColor, 1.0f);
					}
				}
			}
			Vector3d location = new Vector3d(atomCoordsPlusDelta[0], atomCoordsPlusDelta[1], atomCoordsPlusDelta[2]);
			// Moves the label just beyond the surface; a radius of 0.5 gives a shift of 0.6.
			double labelShift = radius*1.2;
			TextRequest textRequest = new TextRequest(labelString, fontColor, location, TextRequest.TextAnchor.CENTER, labelShift, 1.0f, false);
			labelCollector.collect(textRequest);			
		}
		
		// Arrows are budgeted only for spheres; polyhedra and point storages cannot hold them
		if (shapeType == 0 && atomViews.isDrawVelocityVector(atomViewPartRef)) {
			// draw velocity vector
			Atoms atomTable = cs.getAtomsTable();
		    // Velocities come from the table property named "velocity", read as three doubles per
		    // atom.
		    DoubleProperty velocityProp = (DoubleProperty) atomTable.getProperty("velocity");
		    if (velocityProp != null) {
		    	int atomIndex = atomTable.IDtoIndex(atomPartRef);
		    	double[] velocityData = velocityProp.getAsDoubles(atomIndex);
		    	if (velocityData != null) {
		    		Vector3f veloVector = new Vector3f((float)velocityData[0], (float)velocityData[1], (float)velocityData[2]);
		    		if (veloVector.length() > 0) {
		    			// Dividing by length/2 rescales any nonzero velocity to length 2; a zero
		    			// vector skips the arrow entirely.
		    			veloVector.div(veloVector.length()/VELOCITY_VECTOR_LENGTH);
		    			int anum = atomTable.getAtomicNumber(atomIndex);
		    			float[] veloVectColor = atomViews.getVectorColor(atomViewIndex, anum, atomIndex, null);

		    			// Shaft of arrow, no base
		    			veloVector.normalize(veloVector.length()-VELOCITY_VECTOR_CONE_LENGTH);
		    			// The shaft was shortened by the cone length, so shaft plus tip span
		    			// exactly VELOCITY_VECTOR_LENGTH from the atom centre.
		    			Vector3f vectorEnd = new Vector3f(location).add(veloVector);
		    			Cylinder vectorCylinder = primitives.getCylinder(BondType.Triple, false);
		    			runningGeneratedVerticesCount = VertexGenerator.generateCylinder(vectorCylinder, location, vectorEnd, dataBuffer, indicesBuffer, veloVectColor, runningGeneratedVerticesCount);

		    			// Tip of arrow
		    			veloVector.normalize(VELOCITY_VECTOR_CONE_LENGTH);
		    			// The tip starts where the shaft ends and extends one cone length in the
		    			// same direction.
		    			Vector3f coneEnd = new Vector3f(vectorEnd).add(veloVector);
		    			Cylinder vectorCone = primitives.getCone(BondType.Triple);
		    			runningGeneratedVerticesCount = VertexGenerator.generateCylinder(vectorCone, vectorEnd, coneEnd, dataBuffer, indicesBuffer, veloVectColor, runningGeneratedVerticesCount);
		    		}
		    	}
		    }			
		}
	}

	@Override
	public int getGeneratedVertexCount() {
		return generatedVertexCount;
	}

	@Override
	public int getGeneratedIndicesCount() {
		return generatedIndicesCount;
	}

	@Override
	public Set<PreProcessing> getRequiredPreProcessing() {
		return requiredPreProcessing;
	}

	@Override
	public Type getRequiredStorageType() {
		return requiredStorageType;
	}
	
	@Override
	public int getVertexStorageSize() {
		// For points this reports the size the constructor derived from the atom count, not the
		// value passed in.
		return vertexStorageSize;
	}

	@Override
	public int getIndicesStorageSize() {
		return indicesStorageSize;
	}

	/**
	 * Maps a Cartesian point into the box's primary cell by working in lattice coordinates and
	 * returns a new array.
	 */
	private double[] wrapToPrimaryCell(double[] cartesian, MDBox mdBox) {
		// TODO Move to Cbox or MDBox
		double[] lattice = cartesian.clone();
		mdBox.toLattice(lattice);
		for (int axis = 0; axis<3; axis++) {
			// Keeps the fractional part; for example -0.25 minus floor(-0.25) = -0.25 + 1 = 0.75.
			double wrapped = lattice[axis]-Math.floor(lattice[axis]);
			if (wrapped < 0.0) {
				wrapped += 1.0;
			}
			if (wrapped >= 1.0-LATTICE_TOLERANCE) {
				// Values within numerical precision of 1.0 wrap to 0.0
				wrapped = 0.0;
			}
			lattice[axis] = wrapped;
		}
		mdBox.toCartesian(lattice);
		return lattice;
	}
	
	/**
	 * Builds a convex hull around the bonded atoms and attached orbitals, with each point pulled
	 * toward the central atom.
	 */
	private QuickHull3D generatePolyhedraHull() {
		QuickHull3D hull = new QuickHull3D();
		Atoms atomTable = cs.getAtomsTable();
		PartRef[] atoms = atomTable.getBondedAtoms(atomPartRef);
		PartRef[] orbitals = cs.getConnectorsTable().getConnectedObjects(atomPartRef, DataDictionary.ORBITALID);
		double[] atomXYZ = atomTable.getXYZ(atomPartRef);
		Vector<Point3d> runningHullPoints = new Vector<Point3d>();
		
		// Example: with a factor of 0.8, a neighbour 2.0 units away along x becomes a hull point
		// 1.6 units away.
		double coordPolyhedraScale = viewSet.getDefaultAtomAttributes().getPolyhedraScaleFactor();
		for (int connectedAtom = 0; connectedAtom < atoms.length; connectedAtom++) {
			double[] connectedXYZ =  atomTable.getXYZ(atoms[connectedAtom]);
			double[] v = new double[3];
			v[0] = connectedXYZ[0]-atomXYZ[0];
			v[1] = connectedXYZ[1]-atomXYZ[1];
			v[2] = connectedXYZ[2]-atomXYZ[2];
			// Writes the scaled point back into the array returned by getXYZ before it is wrapped
			// in a Point3d.
			connectedXYZ[0] = atomXYZ[0]+coordPolyhedraScale*v[0];
			connectedXYZ[1] = atomXYZ[1]+coordPolyhedraScale*v[1];
			connectedXYZ[2] = atomXYZ[2]+coordPolyhedraScale*v[2];
			
			runningHullPoints.add(new Point3d(connectedXYZ[0], connectedXYZ[1], connectedXYZ[2]));
		}
		
		for (int connectedOrbital = 0; connectedOrbital < orbitals.length; connectedOrbital++) {
			// Orbital positions join the bonded atoms as hull points and are scaled the same way.
			double[] connectedXYZ = ((Orbitals)cs.getOrMakeSamplePart(DataDictionary.ORBITALID)).getOrbitalCoords(orbitals[connectedOrbital]);
			double[] v = new double[3];
			v[0] = connectedXYZ[0]-atomXYZ[0];
			v[1] = connectedXYZ[1]-atomXYZ[1];
			v[2] = connectedXYZ[2]-atomXYZ[2];
			connectedXYZ[0] = atomXYZ[0]+coordPolyhedraScale*v[0];
			connectedXYZ[1] = atomXYZ[1]+coordPolyhedraScale*v[1];
			connectedXYZ[2] = atomXYZ[2]+coordPolyhedraScale*v[2];
			
			runningHullPoints.add(new Point3d(connectedXYZ[0], connectedXYZ[1], connectedXYZ[2]));
		}
		
		// Builds only with at least four points, the fewest for a 3D hull; otherwise the hull is
		// returned unbuilt. Coplanar points (e.g. square planar ligands) have no 3D hull either.
		if (runningHullPoints.size() > 3) {
			// Copies the collected points into the array form that build takes.
			Point3d[] hullPoints = new Point3d[runningHullPoints.size()];
			for (int point = 0; point < runningHullPoints.size(); point++) {
				hullPoints[point] = runningHullPoints.get(point);
			}
			try {
				hull.build(hullPoints);
			} catch (IllegalArgumentException e) {
				// If build rejects the points, an empty, unbuilt hull is returned instead of the
				// partly built one.
				return new QuickHull3D();
			}
			// Triangulation lets displayCell treat every face as exactly three vertex indices.
			hull.triangulate(); // Break all of the polygon faces into triangles to make them easier to process
		}
		return hull;
	}

	/**
	 * Writes one unindexed vertex of nine floats (position, normal, color) and counts it.
	 */
	private void loadVertex(FloatBuffer dataBuffer, double x, double y, double z, double[] normal, float[] color) {
		dataBuffer.put((float)x);
		dataBuffer.put((float)y);
		dataBuffer.put((float)z);
		dataBuffer.put((float) normal[0]);
		dataBuffer.put((float) normal[1]);
		dataBuffer.put((float) normal[2]);
		dataBuffer.put(color[0]);
		dataBuffer.put(color[1]);
		dataBuffer.put(color[2]);
		runningGeneratedVerticesCount++;
	}
}
