/*
 * Builds vertex and index data for one chemical bond, either a regular bond or a quantum bond,
 * repeated over every periodic image cell the view settings ask for. The constructor resolves the
 * bond's type, ends, view row and selection state once, and from them estimates the vertex and
 * index counts and the storage type to allocate. generateVertices then walks the cell grid and
 * calls displayCell per cell. displayCell looks up both end atoms, or for a one-ended bond the
 * midpoint of another bond via getPiBondData, picks colors, optionally wraps the ends into the
 * primary cell, and writes lines, balls, segments or cylinders. The second end's coordinates and
 * indices live in fields that each displayCell call rewrites before reading them.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.dalvefen.visualization.primitives.Icosphere;
import com.scigress.chemicalsample.AtomView;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.BondView;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.QuantumBondView;
import com.scigress.chemicalsample.QuantumBonds;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.AxisAngle4f;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Generates vertex (and indices) data for the bonds
 */
public class BondVertexGenerator implements VertexGenerator {

    /**
     * Multiplies the bond radius into the cylinder's x and y scale in getBondMatrices, so a radius
     * of 0.1 gives a scale of 1.0 on those axes.
     */
    public static final float CONV_FACTOR = 10;

    // Weak bond ball definitions
    private static final float WEAK_BALL_RAD = 0.1f;
    /**
     * Target spacing between weak-bond balls: the ball count per half is half the bond length
     * divided by this, truncated. WEAK_BALL_RAD above is the radius passed for each ball.
     */
    private static final float WEAK_BALL_DIST = 0.24000001f;

    /**
     * This is slack added to the 0.5 fractional limit in spansWrappedCell, and taken from 1 where
     * wrapToPrimaryCell snaps a coordinate on the far face to 0.
     */
    private static final double LATTICE_TOLERANCE = 1e-9;


    /**
     * Source of every table read here: atoms, atom views, bonds, bond views, quantum bonds and
     * connectors.
     */
    private ChemicalSample cs;
    private PartRef bondRef;
    /**
     * Row of the bond in its own table (quantum or regular), used for selection, color, order and
     * radius lookups.
     */
    private int bondIndex;
    /**
     * Row in the quantum bond view table for quantum bonds, otherwise in the bond view table.
     */
    private int bondViewIndex;
    /**
     * Maps an atom to the atom view it is shown with. An atom missing here falls back to the
     * window or default view lookup in displayCell, while getPiBondData gives up instead.
     */
    private Map<PartRef, PartRef> displayableAtoms;
    private BondMap bondMap;

    // Variables below, apart from bondedAtoms, are only filled after display cell is called.
    private PartRef[] bondedAtoms;
    /**
     * Cartesian position of the second bond end: the second atom for a two-ended bond, or the
     * midpoint of the other bond's two atoms for a one-ended bond.
     */
    private double[] xyz1;
    /**
     * Atom-table and atom-view rows of the second end, written by displayCell or getPiBondData
     * before they are read for selection, color and caps.
     */
    private int atomIndex1;
    private int atomViewIndex1;

    private ViewSettings viewSet;
    private PrimitiveStorage primitives;

    // Overall parameters
    private NameID bondType;
    /**
     * USELECT selection state of the bond, read once in the constructor and reused for visibility,
     * dimming and pre-processing.
     */
    private boolean selBond;

    /**
     * When true, only selected bonds, or bonds whose two end atoms are both selected, are drawn.
     */
    private boolean showSelectionOnly;
    /**
     * True only for regular bonds whose bond view draw type is 0 or 1. Quantum bonds keep false
     * and are never drawn as lines.
     */
    private boolean wireFrame;

    /**
     * Estimates made in the constructor for sizing storage, not counts of what displayCell
     * actually writes.
     */
    private int generatedVertexCount;
    private int generatedIndicesCount;
    /**
     * Requested buffer sizes, replaced in the constructor when an estimate exceeds them.
     */
    private int vertexStorageSize;
    private int indicesStorageSize;
    /**
     * Pre-processing passes the storage must apply to this bond's data.
     */
    private Set<VertexStorage.PreProcessing> requiredPreProcessing;
    private VertexStorage.Type storageType;

    /**
     * Chooses between the quantum bond tables and the regular bond and bond view tables everywhere
     * below.
     */
    private boolean isQuantum;

    /**
     * Resolves everything that does not depend on the cell, then sizes the buffers. bondViewRef is
     * looked up in the quantum bond view table when bondRef is a quantum bond, and in the bond
     * view table otherwise.
     */
    public BondVertexGenerator(ChemicalSample cs, BondMap bondMap,
                               Map<PartRef, PartRef> displayableAtoms, ViewSettings viewSet, PartRef bondRef, PartRef bondViewRef,
                               PrimitiveStorage primitives, int vertexStorageSize, int indicesStorageSize, boolean showSelectionOnly) {
        this.cs = cs;
        this.bondMap = bondMap;
        this.bondRef = bondRef;
        this.displayableAtoms = displayableAtoms;
        this.viewSet = viewSet;
        this.primitives = primitives;
        this.vertexStorageSize = vertexStorageSize;
        this.indicesStorageSize = indicesStorageSize;
        this.showSelectionOnly = showSelectionOnly;

        // A bond counts as quantum purely by the table its reference belongs to.
        this.isQuantum = (bondRef.getTableID() == DataDictionary.QUANTUMBONDID);

        if (isQuantum) {
            // Quantum bonds always draw as single-order cylinders and take their ends from the
            // quantum bond table; wireFrame stays false.
            this.bondViewIndex=cs.getQuantumBondViewTable().IDtoIndex(bondViewRef);
            this.bondType=BondType.Single;
            this.bondedAtoms=cs.getQuantumBonds().getBondEnds(bondRef);
        }
        else{
            BondView bondView=cs.getBondViewTable();
            this.bondViewIndex=bondView.IDtoIndex(bondViewRef);
            int drawType=bondView.getDrawType(bondViewIndex);
            // Draw types 0 and 1 both select line drawing; any other value gives solid geometry.
            this.wireFrame=drawType==1 ||drawType==0;
            this.bondType=cs.getBondsTable().getBondType(bondRef);
            this.bondedAtoms=bondMap.getBondedAtoms(bondRef);
        }

        // Uses the table that owns bondRef, so index and selection lookups work the same for both
        // kinds of bond.
        SamplePart genericBondTable=cs.getSamplePart(bondRef.getTableID());
        // Selection
        bondIndex=genericBondTable.IDtoIndex(bondRef);
        selBond=genericBondTable.partIsSelected(bondIndex, SelFlag.USELECT);

        // Figure out how many vertices are required for one cell
        int[] cellCountAlongAxes = viewSet.getCellCount();
        // Total number of periodic images. For example, a 3 x 3 x 1 grid gives 9 copies, and every
        // count below is multiplied by it.
        int cellCount=cellCountAlongAxes[0]*cellCountAlongAxes[1]*cellCountAlongAxes[2];


        // With ambient occlusion on, displayCell returns before writing anything, so both counts
        // are zero.
        if (viewSet.isAmbientOcclusion() ) {
            this.storageType= VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED;
            generatedVertexCount  = 0;
            generatedIndicesCount = 0;

        }
        else if (wireFrame) {
            this.storageType= VertexStorage.Type.VERTEX_COLOR_LINES;
            // Two line segments per cell, each with two vertices.
            generatedVertexCount  = 4*cellCount;
            generatedIndicesCount = 0;

            // The reserved vertex storage becomes the larger of the total bond count and 50, and
            // no indices are used.
            this.vertexStorageSize = Math.max(cs.getBondCount(),50) * 4 / 4;
            this.indicesStorageSize = 0;
        }
        else {
            this.storageType= VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED;
            // Bonds with one end (ending at another bond's midpoint) or two ends reserve space
            // here. Any other length counts zero vertices and indices.
            if ((bondedAtoms.length != 1) && (bondedAtoms.length != 2)) {
                generatedVertexCount = 0;
                generatedIndicesCount = 0;
            }
            else {
                if (bondType==BondType.Weak && bondedAtoms.length == 2) {
                    Atoms atomTable=cs.getAtomsTable();
                    double[] xyz0 = atomTable.getXYZ(bondedAtoms[0]);
                    Vector3fc location0 = new Vector3f((float)xyz0[0], (float)xyz0[1], (float)xyz0[2]);
                    double[] xyz1=atomTable.getXYZ(bondedAtoms[1]);
                    Vector3fc location1=new Vector3f((float)xyz1[0], (float)xyz1[1], (float)xyz1[2]);
                    Vector3f bondVector = new Vector3f(location1).sub(location0);
                    float bondLength=bondVector.length();
                    // Same formula displayCell uses. A bond of length 2.0 gives 2.0 / 2 / 0.24 =
                    // 4.17, so 4 balls per half and 8 in all.
                    int numBallsHalf = (int)(bondLength / 2 / WEAK_BALL_DIST);

                    // The sphere's vertex array holds three floats per vertex, hence the division
                    // by 3.
                    generatedVertexCount = primitives.getSphere().getVertices().length / 3 * numBallsHalf * 2 * cellCount;
                    generatedIndicesCount = primitives.getSphere().getIndices().length * numBallsHalf * 2 * cellCount;
                } else if (bondType==BondType.Ionic) {
                    // The ionic segments are counted as separate cylinders
                    generatedVertexCount = primitives.getCylinder(bondType, true).getVertices().length / 3 * 6 * cellCount;
                    // Six cylinders per cell: four bond segments plus the two strokes of the plus
                    // sign.
                    generatedIndicesCount = primitives.getCylinder(bondType, true).getIndices().length * 6 * cellCount;
                }
                else {
                    // Each strand is drawn as two half cylinders, one per end color, so a double
                    // bond needs 4 cylinders. Types with order 0 reserve nothing here.
                    generatedVertexCount = primitives.getCylinder(bondType, true).getVertices().length / 3 * 2 * getBondOrder();
                    if (bondType==BondType.Coord) {
                        // Coordination bonds add one cone per cell.
                        generatedVertexCount += primitives.getCone(bondType).getVertices().length / 3;
                    }
                    // The multiplication comes after the cone is added so the cone is counted once
                    // per cell.
                    generatedVertexCount *= cellCount;
                    generatedIndicesCount = primitives.getCylinder(bondType, true).getIndices().length * 2 * getBondOrder();
                    if (bondType==BondType.Coord) {
                        generatedIndicesCount += primitives.getCone(bondType).getIndices().length;
                    }
                    generatedIndicesCount *= cellCount;
                }
            }
        }

        // Select a reasonable default for the VBO lengths
        if (( generatedVertexCount > vertexStorageSize) || (generatedIndicesCount > indicesStorageSize)) {
            // Once either estimate exceeds its requested size, both sizes are reset to five times
            // their estimates. For example, 1200 estimated vertices give 6000.
            this.vertexStorageSize = 5*generatedVertexCount;
            this.indicesStorageSize = 5*generatedIndicesCount;
        }

        // Mark the default pre-processing (unless it is handled elsewhere)
        requiredPreProcessing = new HashSet<>();
        // Unselected bonds ask for the UNSELECTED pass; selected bonds start with an empty set.
        if (! selBond) {
            requiredPreProcessing.add(VertexStorage.PreProcessing.UNSELECTED);
        }
    }

    public NameID getBondType() { return bondType; }

    /**
     * Obtain the bond order as a rounded integer
     * @return The order of the bond (single=1, double=2, triple=3), and 0 for other bond types
     */
    private int getBondOrder() {
        // Coord counts as one strand, matching getBondMatrices, which gives it a single unshifted
        // cylinder.
        if ( (bondType == BondType.Single)
                || (bondType == BondType.Coord)) {
            return 1;
        }
        else if (bondType == BondType.Double) {
            return 2;
        }
        else if (bondType == BondType.Triple) {
            return 3;
        }
        else {
            return 0;
        }
    }

    /**
     * Obtain the bond radius in A, based on the bond type
     * @return The nominal bond radius, if space-filling
     */
    public static float getRadius(NameID bondType) {
        // Weak, Ionic and any other type give 0.0.
        if ( (bondType == BondType.Single)
                || (bondType == BondType.Coord)) {
            return 0.1f;
        }
        else if (bondType == BondType.Double) {
            return 0.06f;
        }
        else if (bondType == BondType.Triple) {
            return 0.05f;
        }
        else {
            return 0.0f;
        }
    }

    public boolean isSelected() { return selBond; }

    /**
     * Writes this bond once per image cell, threading the running vertex count through each
     * displayCell call and returning the final value.
     */
    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount) {
        MDBox mdBox=cs.getMDBox();
        int[] cellCount=viewSet.getCellCount();
        // Cells are offset so the middle one sits at zero: 3 cells give offsets -1, 0 and 1, while
        // 2 cells give -1 and 0.
        int centerX=cellCount[0]/2;
        int centerY=cellCount[1]/2;
        int centerZ=cellCount[2]/2;
        for (int i=0; i<cellCount[0]; i++){
            for (int j=0; j<cellCount[1]; j++) {
                for (int k=0; k<cellCount[2]; k++){
                    // Obtain the delta xyz
                    Vector3f coordsDeltaVector;
                    if (mdBox != null) {
                        double[] coordsDeltaLattice = new double[]{i - centerX, j - centerY, k - centerZ};
                        // toCartesian rewrites the array, turning the integer lattice offset into
                        // a Cartesian shift that is read back below.
                        mdBox.toCartesian(coordsDeltaLattice);
                        coordsDeltaVector = new Vector3f((float) coordsDeltaLattice[0], (float) coordsDeltaLattice[1], (float) coordsDeltaLattice[2]);
                    }
                    else {
                        // Without an MD box there is no shift, so every image lands on the same
                        // spot.
                        coordsDeltaVector = new Vector3f(0.0f, 0.0f, 0.0f);
                    }
                    generatedVerticesCount=displayCell(dataBuffer, indicesBuffer, coordsDeltaVector, generatedVerticesCount);
                }
            }
        }
        return generatedVerticesCount;
    }

    /**
     * Emits this bond for one image cell shifted by coordsDelta and returns the updated running
     * vertex count. Every early exit returns the count unchanged.
     */
    private int displayCell(FloatBuffer dataBuffer, IntBuffer indicesBuffer, Vector3fc coordsDelta,
                            int generatedVerticesCount) {

        // Ensure that this is a legal bond. If not, return the number of generated vertices unchanged
        if (   ( (bondedAtoms.length != 1)
                && (bondedAtoms.length != 2))
                || viewSet.isAmbientOcclusion()) {
            return generatedVerticesCount;
        }
        Atoms atomTable=cs.getAtomsTable();
        AtomView atomView=cs.getAtomViewTable();

        // Obtain all the relevant data for the two atoms bonded
        boolean process=true;
        PartRef atomPartRef0 = bondedAtoms[0];
        PartRef atomViewPartRef0 = displayableAtoms.get(atomPartRef0);
        int atomIndex0 = atomTable.IDtoIndex(atomPartRef0);
        // Stays -1 only when no view is found. In that case process is false, so the index is
        // never used for drawing.
        int atomViewIndex0 = -1;
        if (atomViewPartRef0 == null) {
            // Try to find a visualization for the atom
            PartRef windowPartRef = viewSet.getWindowView();
            // A view found here, rather than through displayableAtoms, is used only if its shape
            // type is 4. Any other shape, or no view at all, skips the bond for this cell.
            atomViewPartRef0 = atomView.getAtomView(atomPartRef0, windowPartRef, false);

            // If an atom view is still not obtained, then the atom does not have a view. Use the default view if one is supplied. If not, skip the bond
            if (atomViewPartRef0 == null) {
                atomViewPartRef0 = atomView.getDefaultView(windowPartRef);
            }

            if (atomViewPartRef0 != null) {
                atomViewIndex0 = atomView.IDtoIndex(atomViewPartRef0);
                if (atomView.getShapeType(atomViewIndex0) != 4) {
                    process = false;
                }
            }
            else {
                process = false;
            }
        }
        else {
            atomViewIndex0 = atomView.IDtoIndex(atomViewPartRef0);
        }
        if (bondedAtoms.length==1) {
            // getPiBondData sets atomIndex1, atomViewIndex1 and xyz1 for a one-ended bond, and
            // returns false when the bond it ends on, or that bond's atoms, can't be shown. It
            // runs even when process is already false.
            process &= getPiBondData();
        }
        else {
            PartRef atomPartRef1 = bondedAtoms[1];
            PartRef atomViewPartRef1 = displayableAtoms.get(atomPartRef1);
            atomIndex1 = atomTable.IDtoIndex(atomPartRef1);
            atomViewIndex1 = -1;
            if(atomViewPartRef1 == null) {
                // Try to find a visualization for the atom
                PartRef windowPartRef = viewSet.getWindowView();
                atomViewPartRef1 = atomView.getAtomView(atomPartRef1, windowPartRef, false);

                // If an atom view is still not obtained, then the atom does not have a view. Use the default view if one is supplied. If not, skip the bond
                if (atomViewPartRef1 == null) {
                    atomViewPartRef1 = atomView.getDefaultView(windowPartRef);
                }

                if (atomViewPartRef1 != null) {
                    atomViewIndex1 = atomView.IDtoIndex(atomViewPartRef1);
                    if (atomView.getShapeType(atomViewIndex1) != 4) {
                        process = false;
                    }
                }
                else {
                    process = false;
                }
            }
            else {
                atomViewIndex1 = atomView.IDtoIndex(atomViewPartRef1);
            }
            // Read from the atom table each time, so every cell starts from the same unwrapped
            // position.
            xyz1 = atomTable.getXYZ(atomIndex1);
        }

        // Check whether this bond should be displayed. This is based on whether both atoms are selected and/or whether only selected atoms should be shown
        boolean showBond = (showSelectionOnly && selBond) || (!showSelectionOnly);
        boolean atom0Selected = atomTable.partIsSelected(atomIndex0, SelFlag.USELECT);
        boolean atom1Selected = atomTable.partIsSelected(atomIndex1, SelFlag.USELECT);
        showBond |= (atom0Selected && atom1Selected);

        // Skip the drawing action of the bond
        if ( (! process) || (! showBond)) {
            return generatedVerticesCount;
        }

        BondView bondView=cs.getBondViewTable();
        QuantumBonds quantumBonds = ( isQuantum) ? cs.getQuantumBonds() : null;

        // Quantum bonds take one color from the quantum bond table and copy it to both halves.
        // Regular bonds color each half from the bond view, using that end's atom view, atomic
        // number and the color-by properties.
        float[] color0 = ( isQuantum)
                ? (quantumBonds.getBondColor(bondIndex))
                : (bondView.getColor(bondViewIndex,bondIndex, atomView,atomViewIndex0,atomTable.getAtomicNumber(atomIndex0),
                atomIndex0, bondView.getColorByProperty(), bondView.getColorIndexProperty(),atomView.getColorByProperty()));
        float[] color1 = ( isQuantum)
                ? (color0.clone())
                : (bondView.getColor(bondViewIndex,bondIndex, atomView,atomViewIndex1,atomTable.getAtomicNumber(atomIndex1),
                atomIndex1, bondView.getColorByProperty(), bondView.getColorIndexProperty(),atomView.getColorByProperty()));
        // A half is dimmed when neither its atom nor the bond is selected, unless that atom is
        // drawn space-filling (radius type 0 with scale factor above 0.5). dimColor writes its
        // result into the third array, which then replaces the color.
        if (! atom0Selected && ! selBond) {
            boolean atom0IsSpaceFilling = atomView.getRadiusType(atomViewIndex0) == 0  &&  atomView.getScaleFactor(atomViewIndex0) > 0.5; // Only space-filling
            if (! atom0IsSpaceFilling) {
                float[] dimColor0 = new float[3];
                VertexGenerator.dimColor(color0, new float[3], dimColor0);
                color0 = dimColor0;
            }
        }
        if (! atom1Selected && ! selBond) {
            boolean atom1IsSpaceFilling = atomView.getRadiusType(atomViewIndex1) == 0  &&  atomView.getScaleFactor(atomViewIndex1) > 0.5; // Only space-filling
            if (! atom1IsSpaceFilling) {
                float[] dimColor1 = new float[3];
                VertexGenerator.dimColor(color1, new float[3], dimColor1);
                color1 = dimColor1;
            }
        }

        Vector3fc location0 = null;
        Vector3fc location1 = null;

        double[] xyz0 = atomTable.getXYZ(atomIndex0);
        double[] xyz0Display = xyz0;
        double[] xyz1Display = xyz1;

        // Wrapping applies only when the view asks for it and the sample has an MD box.
        MDBox wrapBox = viewSet.isWrapCellContent() ? cs.getMDBox() : null;
        if (wrapBox != null) {
            xyz0Display = wrapToPrimaryCell(xyz0, wrapBox);
            xyz1Display = wrapToPrimaryCell(xyz1, wrapBox);

            if ((xyz0Display != null) && (xyz1Display != null)) {
                // A bond whose wrapped ends lie more than half a cell apart on any axis crosses
                // the cell boundary, so this cell returns without drawing it.
                if (spansWrappedCell(xyz0Display, xyz1Display, wrapBox)) {
                    return generatedVerticesCount;
                }
            }
        }

        // coordsDelta moves both ends into the current image cell.
        location0 = new Vector3f((float) xyz0Display[0], (float) xyz0Display[1], (float) xyz0Display[2]).add(coordsDelta);
        location1 = new Vector3f((float) xyz1Display[0], (float) xyz1Display[1], (float) xyz1Display[2]).add(coordsDelta);

        if (wireFrame) {
            // The midpoint is location0 + (location1 - location0) / 2, and each half line takes
            // the color of its own end.
            Vector3f middle=new Vector3f(location1).sub(location0).div(2).add(location0);
            putLine(dataBuffer, location0, middle, color0);
            putLine(dataBuffer, middle, location1, color1);

            // putLine writes two vertices per call, so the two calls add 4 vertices.
            generatedVerticesCount += 4;
        }
        else {
            // The radius is used both to scale each cylinder and to offset the strands of double
            // and triple bonds.
            double cylinderRad = ( isQuantum)
                    ? getQuantumBondRadius(quantumBonds,this.bondIndex, cs.getQuantumBondViewTable(),this.bondViewIndex)
                    : getRegularBondRadius(this.bondIndex, bondView);

            // Add the vertex information to the buffers
            if (bondType==BondType.Weak) {  // Weak bond drawn as a row of balls
                // Balls are bondLength / (2n) apart and the position advances before each sphere,
                // so none sits at location0 and the last lands on location1. For length 2.0, n is
                // 4 and the step is 0.25; the first four balls take color0 and the last four take
                // color1. When n is 0 (a bond shorter than 0.48), neither loop runs.
                Vector3f bondVector = new Vector3f(location1).sub(location0);
                float bondLength=bondVector.length();
                int numBallsHalf = (int)(bondLength / 2 / WEAK_BALL_DIST);
                Vector3f translateVector = new Vector3f(bondVector).div(numBallsHalf*2);
                // Generate half of the spheres for each color
                Vector3f ballLocation=new Vector3f(location0);
                Icosphere sphere=primitives.getSphere();
                for (int i=0; i<numBallsHalf; i++){
                    ballLocation.add(translateVector);
                    generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, ballLocation, WEAK_BALL_RAD, color0, dataBuffer, indicesBuffer, generatedVerticesCount);
                }
                for (int i=0; i<numBallsHalf; i++){
                    ballLocation.add(translateVector);
                    generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, ballLocation, WEAK_BALL_RAD, color1, dataBuffer, indicesBuffer, generatedVerticesCount);
                }
            }
            else if (bondType==BondType.Ionic) {    // Ionic bonds are represented as four segments and a plus sign
                // With bond vector v, the segments cover fractions 0 to 7/21, 8/21 to 11/21, 12/21
                // to 14/21 and 15/21 to 1 of v, with gaps of 1/21 between them. The first two
                // segments take color0 and the last two take color1.
                Vector3f bondVector = new Vector3f(location1).sub(location0);

                Cylinder mainCylinder=primitives.getCylinder(BondType.Single,true);
                // Segment 1
                Vector3f firstSectionEnd = new Vector3f(location0).add(new Vector3f(bondVector).div(3.0f));
                generatedVerticesCount = VertexGenerator.generateCylinder(mainCylinder, location0, firstSectionEnd, dataBuffer, indicesBuffer, color0, generatedVerticesCount);
                // Segment 2
                Vector3f secondSectionStart = new Vector3f(firstSectionEnd).add(new Vector3f(bondVector).div(3.0f).div(7.0f));
                Vector3f secondSectionEnd = new Vector3f(secondSectionStart).add(new Vector3f(bondVector).div(7.0f));
                generatedVerticesCount = VertexGenerator.generateCylinder(mainCylinder, secondSectionStart, secondSectionEnd, dataBuffer, indicesBuffer, color0, generatedVerticesCount);
                // Segment 3
                Vector3f thirdSectionStart = new Vector3f(secondSectionEnd).add(new Vector3f(bondVector).div(3.0f).div(7.0f));
                Vector3f thirdSectionEnd = new Vector3f(thirdSectionStart).add(new Vector3f(bondVector).div(3.0f).div(7.0f).mul(2.0f));
                generatedVerticesCount = VertexGenerator.generateCylinder(mainCylinder, thirdSectionStart, thirdSectionEnd, dataBuffer, indicesBuffer, color1, generatedVerticesCount);
                // Segment 4
                Vector3f fourthSectionStart = new Vector3f(thirdSectionEnd).add(new Vector3f(bondVector).div(3.0f).div(7.0f));
                generatedVerticesCount = VertexGenerator.generateCylinder(mainCylinder, fourthSectionStart, location1, dataBuffer, indicesBuffer, color1, generatedVerticesCount);

                // Plus
                Vector3f plusLocation = new Vector3f(secondSectionStart).add(new Vector3f(bondVector).div(3.0f).div(7.0f));
                float plusLength = bondVector.length()/7.0f;
                // Compute a vector perpendicular to the bond itself, and to a vector pointed into the camera, instead of into the center of the coordinates
                Vector3d eyeVector=new Vector3d();
                viewSet.getCameraPosition().sub(viewSet.getViewCenter(), eyeVector).normalize();
                Vector3f plusUpVector = new Vector3f();
                // The cross product of the bond and eye directions is perpendicular to both, and
                // is then scaled to plusLength.
                bondVector.cross((float) eyeVector.x(), (float) eyeVector.y(), (float) eyeVector.z(), plusUpVector).normalize(plusLength);
                // Turning the stroke 45 degrees about the bond axis, then a further 90 degrees for
                // the second stroke, gives two strokes at right angles to each other.
                Quaternionf quat=new Quaternionf(new AxisAngle4f((float)Math.PI/4, new Vector3f(bondVector).normalize()));
                plusUpVector.rotate(quat);
                // Both strokes use the Triple cylinder primitive and take color0.
                Cylinder plusCylinder=primitives.getCylinder(BondType.Triple,true);
                Vector3f plus1Start=new Vector3f(plusLocation).sub(plusUpVector);
                Vector3f plus1End=new Vector3f(plusLocation).add(plusUpVector);
                generatedVerticesCount=VertexGenerator.generateCylinder(plusCylinder, plus1Start, plus1End, dataBuffer, indicesBuffer, color0, generatedVerticesCount);
                quat=new Quaternionf(new AxisAngle4f((float)Math.PI/2, new Vector3f(bondVector).normalize()));
                plusUpVector.rotate(quat);
                Vector3f plus2Start=new Vector3f(plusLocation).sub(plusUpVector);
                Vector3f plus2End=new Vector3f(plusLocation).add(plusUpVector);
                generatedVerticesCount=VertexGenerator.generateCylinder(plusCylinder, plus2Start, plus2End, dataBuffer, indicesBuffer, color0, generatedVerticesCount);
            }
            else {  // Regular bond representation (single, double, triple, coordination)
                // Add caps only if they are needed
                boolean cylinderCaps=(atomView.getShapeType(atomViewIndex0) == 3) && (atomView.getShapeType(atomViewIndex1) == 3);
                // Together with the line above, caps are used when both atom views have shape type
                // 3, or when the bond has only one end.
                cylinderCaps |= (bondedAtoms.length==1);

                Cylinder cylinder=primitives.getCylinder(getBondType(), cylinderCaps);
                Matrix3f normalMatrix = new Matrix3f();
                // There is one BondMatrices per strand. Each gives a first half in color0 and a
                // second half in color1, and normalMatrix is recomputed from each transform before
                // its cylinder is loaded.
                for (BondMatrices matrices : getBondMatrices(location0, location1, (float) cylinderRad)) {
                    matrices.firstHalf.normal(normalMatrix);
                    generatedVerticesCount = VertexGenerator.loadCylinderData(cylinder, matrices.firstHalf, normalMatrix, dataBuffer, indicesBuffer, color0, generatedVerticesCount);
                    matrices.secondHalf.normal(normalMatrix);
                    generatedVerticesCount = VertexGenerator.loadCylinderData(cylinder, matrices.secondHalf, normalMatrix, dataBuffer, indicesBuffer, color1, generatedVerticesCount);
                }
                if (bondType==BondType.Coord){
                    // coneVector is a third of the bond, pointing from location1 back toward
                    // location0. The cone therefore spans the middle third of the bond, from one
                    // third to two thirds of the way from atom 1, in color1.
                    Vector3f coneVector=new Vector3f(location0).sub(location1).div(3f);
                    Vector3f coneStart=new Vector3f(location1).add(coneVector);
                    Vector3f coneEnd=new Vector3f(coneStart).add(coneVector);
                    Cylinder cone=primitives.getCone(getBondType());
                    generatedVerticesCount=VertexGenerator.generateCylinder(cone, coneStart, coneEnd, dataBuffer, indicesBuffer, color1, generatedVerticesCount);
                }

            }
        }
        return generatedVerticesCount;
    }

    @Override
    public int getGeneratedVertexCount() { return generatedVertexCount; }

    @Override
    public VertexStorage.Type getRequiredStorageType () { return this.storageType; }

    @Override
    public int getGeneratedIndicesCount() { return generatedIndicesCount; }

    @Override
    public int getVertexStorageSize() { return vertexStorageSize; }

    @Override
    public int getIndicesStorageSize() { return indicesStorageSize; }

    @Override
    public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
        return requiredPreProcessing;
    }

    /**
     * Builds the per-strand transforms from the cylinder data of the two ends. Strands are shifted
     * along the rotation axis by multiples of the radius: Double at -r and +r, Triple at -1.5r, 0
     * and +1.5r (so ±0.15 for r = 0.1), and Single and Coord unshifted. Any other type yields an
     * empty list, so no cylinders are drawn.
     */
    private ArrayList<BondMatrices> getBondMatrices(Vector3fc location1, Vector3fc location2, float radius) {
        CylinderData data=VertexGenerator.getCylinderData(location1, location2,true);
        Vector3fc bondVectorHalf=data.getCylinderVector();
        float bondLengthHalf=data.getCylinderVectorLength();
        Vector3fc rotAxis=data.getRotationAxis();
        float angle=data.getRotationAngle();

        ArrayList<BondMatrices> bondMatrices = new ArrayList<>();
        if ((bondType == BondType.Single) || (bondType==BondType.Coord)) {
            bondMatrices.add(getBondMatrices(location1, rotAxis, angle, bondVectorHalf, bondLengthHalf, radius, 0.0f));
        } else if (bondType == BondType.Double) {
            bondMatrices.add(getBondMatrices(location1, rotAxis, angle, bondVectorHalf, bondLengthHalf, radius, -1.0f * radius));
            bondMatrices.add(getBondMatrices(location1, rotAxis, angle, bondVectorHalf, bondLengthHalf, radius, 1.0f * radius));
        } else if (bondType == BondType.Triple) {
            bondMatrices.add(getBondMatrices(location1, rotAxis, angle, bondVectorHalf, bondLengthHalf, radius, -1.5f * radius));
            bondMatrices.add(getBondMatrices(location1, rotAxis, angle, bondVectorHalf, bondLengthHalf, radius, 0.0f));
            bondMatrices.add(getBondMatrices(location1, rotAxis, angle, bondVectorHalf, bondLengthHalf, radius, 1.5f * radius));
        }
        return bondMatrices;
    }

    /**
     * JOML applies these calls to a vertex from last to first. A cylinder vertex is scaled (x and
     * y by radius * CONV_FACTOR, z by bondLengthHalf), then rotated, then moved to the start atom,
     * then shifted sideways by bondShift.
     */
    private BondMatrices getBondMatrices(Vector3fc startingLocation, Vector3fc rotAxis, float angle, Vector3fc bondVectorHalf,
                                         float bondLengthHalf, float radius, float bondShift) {

        Matrix4f firstHalf = new Matrix4f();
        if (bondShift != 0.0f) {
            Vector3f shiftVector = new Vector3f(rotAxis).mul(bondShift);
            firstHalf.translate(shiftVector);
        }
        firstHalf.translate(startingLocation);
        firstHalf.rotate(angle, rotAxis);
        firstHalf.scale(radius * CONV_FACTOR, radius * CONV_FACTOR, bondLengthHalf);
        // Multiplying by a translation on the left moves the whole first half along
        // bondVectorHalf, giving the second half.
        Matrix4f secondHalf = new Matrix4f().translation(bondVectorHalf).mul(firstHalf);

        return new BondMatrices(firstHalf, secondHalf);
    }

    /**
     * Starts from the bond view's scale factor. Radius type 1 scales by bond type (double x2,
     * triple x3, weak x0.5). Radius type 2 multiplies by the bond_order property, zeroes orders
     * below 0.1, and uses 0.01 when the row has no value. Without the property, or for any other
     * radius type, the scale factor is returned as is. For example, scale 0.1 with order 1.5 gives
     * 0.15.
     */
    private double getRegularBondRadius(int bondIndex, BondView bondView) {
        double cylinderRad = bondView.getScaleFactor(this.bondViewIndex);
        int radiusType = bondView.getRadiusType(this.bondViewIndex);

        switch(radiusType) {
            case 1:
                if (bondType == BondType.Double) {
                    cylinderRad *= 2;
                } else if (bondType == BondType.Triple) {
                    cylinderRad *= 3;
                } else if (bondType==BondType.Weak) {
                    cylinderRad *= 0.5;
                }
                break;

            case 2:
                DoubleProperty bondOrderProperty = (DoubleProperty)cs.getBondsTable().getProperty("bond_order");
                if (bondOrderProperty != null) {
                    Double bondOrderDouble=bondOrderProperty.getAsDouble(bondIndex);
                    if (bondOrderDouble != null) {
                        double bondOrder=bondOrderDouble;
                        cylinderRad *= bondOrder;
                        if (bondOrder < 0.1) {
                            cylinderRad = 0.0;
                        }
                    }
                    else {
                        cylinderRad = 0.01;
                    }
                }
                break;
        }

        return cylinderRad;
    }

    /**
     * Follows the same order rule as radius type 2, with the order read from the quantum bond row.
     * The result is the scale factor times the order, zero below 0.1, and the plain scale factor
     * when the order is null.
     */
    private double getQuantumBondRadius(QuantumBonds quantumBond, int quantumBondIndex, QuantumBondView quantumBondView, int quantumBondViewIndex) {
        double cylinderRad = quantumBondView.getScaleFactor(quantumBondViewIndex);

        Double bondOrder = quantumBond.getBondOrder(quantumBondIndex);
        if (bondOrder != null) {
            cylinderRad *= bondOrder;

            if (bondOrder < 0.1) {
                cylinderRad = 0.0;
            }
        }
        return cylinderRad;
    }

    /**
     * Converts a copy to lattice coordinates, keeps the fractional part of each axis and converts
     * back, so the result lies in the primary cell; null input gives null. For example, 2.3
     * becomes 0.3, and -0.25 becomes 0.75 because floor(-0.25) is -1.
     */
    private double[] wrapToPrimaryCell(double[] cartesian, MDBox mdBox) {
        if (cartesian == null) {
            return null;
        }
        double[] lattice = cartesian.clone();
        mdBox.toLattice(lattice);
        for (int axis = 0; axis < 3; axis++) {
            double wrapped = lattice[axis] - Math.floor(lattice[axis]);
            if (wrapped < 0.0) {
                wrapped += 1.0;
            }
            // A value within LATTICE_TOLERANCE of 1 snaps to 0, so an atom on the far face lands on
            // the same face as one on the near face.
            if (wrapped >= 1.0 - LATTICE_TOLERANCE) {
                wrapped = 0.0;
            }
            lattice[axis] = wrapped;
        }
        mdBox.toCartesian(lattice);
        return lattice;
    }

    /**
     * Compares both ends in lattice coordinates. A gap above half a cell on any axis, such as 0.1
     * and 0.9 giving 0.8, means the bond would stretch across the box. The inputs are cloned
     * because toLattice rewrites its array.
     */
    private boolean spansWrappedCell(double[] xyz0Display, double[] xyz1Display, MDBox mdBox) {
        double[] lattice0 = xyz0Display.clone();
        double[] lattice1 = xyz1Display.clone();
        mdBox.toLattice(lattice0);
        mdBox.toLattice(lattice1);
        for (int axis = 0; axis < 3; axis++) {
            double diff = Math.abs(lattice0[axis] - lattice1[axis]);
            if (diff > (0.5 + LATTICE_TOLERANCE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the far end of a one-ended bond. The connectors table names the bond it attaches
     * to, which must have exactly two atoms, both in displayableAtoms. The first of those atoms
     * supplies atom 1's index and view, while xyz1 becomes the midpoint of the two; for example,
     * atoms at x=0 and x=1.4 give x=0.7.
     */
    private boolean getPiBondData() {
        PartRef newBond = cs.getConnectorsTable().getBondBond(bondRef);
        if (newBond == null) {
            return false;
        }
        PartRef[] atomPairList2 = bondMap.getBondedAtoms(newBond);
        if (atomPairList2.length != 2) {
            return false;
        }

        Atoms atomTable = cs.getAtomsTable();
        PartRef atomPartRef2a = atomPairList2[0];
        int atom2aIndex = atomTable.getIDProperty().IDtoIndex(atomPartRef2a);
        PartRef atomViewPartRef2a = displayableAtoms.get(atomPartRef2a);
        if  (atomViewPartRef2a == null) {
            return false;
        }
        // These are set before the second atom is checked, so a false return after this point
        // still leaves them updated; displayCell then skips the bond.
        atomIndex1 = atom2aIndex;
        atomViewIndex1 = cs.getAtomViewTable().IDtoIndex(atomViewPartRef2a);

        PartRef atomPartRef2b = atomPairList2[1];
        int atom2bIndex = atomTable.getIDProperty().IDtoIndex(atomPartRef2b);
        PartRef atomViewPartRef2b = displayableAtoms.get(atomPartRef2b);
        if  (atomViewPartRef2b == null) {
            return false;
        }

        double[] atom2aXYZ=atomTable.getAtomXYZ(atom2aIndex);
        double[] atom2bXYZ=atomTable.getAtomXYZ(atom2bIndex);

        xyz1 = new double[]{
                (atom2aXYZ[0] + atom2bXYZ[0]) / 2, (atom2aXYZ[1] + atom2bXYZ[1]) / 2, (atom2aXYZ[2] + atom2bXYZ[2]) / 2};
        return true;
    }

    /**
     * Writes two vertices, each as its xyz position followed by the same RGB color, 6 floats per
     * vertex.
     */
    private void putLine(FloatBuffer dataBuffer, Vector3fc location0, Vector3fc location1, float[] color) {
        dataBuffer.put(location0.x());
        dataBuffer.put(location0.y());
        dataBuffer.put(location0.z());
        dataBuffer.put(color[0]);
        dataBuffer.put(color[1]);
        dataBuffer.put(color[2]);
        dataBuffer.put(location1.x());
        dataBuffer.put(location1.y());
        dataBuffer.put(location1.z());
        dataBuffer.put(color[0]);
        dataBuffer.put(color[1]);
        dataBuffer.put(color[2]);
    }

    /**
     * Holds the two half-cylinder transforms of one strand: firstHalf starts at the first end, and
     * secondHalf is the same transform moved along the half-bond vector.
     */
    private class BondMatrices {
        private Matrix4f firstHalf;
        private Matrix4f secondHalf;

        private BondMatrices(Matrix4f firstHalf, Matrix4f secondHalf) {
            this.firstHalf = firstHalf;
            this.secondHalf = secondHalf;
        }
    }
}
