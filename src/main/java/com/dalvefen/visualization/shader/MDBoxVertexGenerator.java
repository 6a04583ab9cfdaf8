/*
 * Builds the vertex and index data that outline a grid of cells from the box: a small sphere on
 * each of the grid's eight outer corners and a thin cylinder along every cell edge. The
 * constructor fixes the radius, takes the sphere and cylinder primitives and precomputes the
 * output counts. generateVertices first fills cornerLocation with a position for every lattice
 * corner, then writes the spheres, then walks each cell and hands its twelve edges to
 * generateCylinder. That method records each unordered corner pair in processedCornerPairs and
 * skips pairs already there, so an edge shared by neighbouring cells is written once. The running
 * vertex count is passed into every write and the advanced value is taken back.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.dalvefen.visualization.primitives.Icosphere;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.ViewSettings;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class MDBoxVertexGenerator implements VertexGenerator {
    private static final int LINE_WIDTH_PIXELS = 4;
    /**
     * Cap on the radius, reached when fewer than 10 pixels span an angstrom (4 / 10 / 2 = 0.2).
     */
    private static final float PIPE_RADIUS_MAX = 0.2f;

    private Icosphere sphere;
    private Cylinder cylinder;

    private MDBox box;
    private ViewSettings viewSet;
    private boolean selected;

    /**
     * Position of every lattice corner keyed by its integer indices, refilled on each
     * generateVertices call before any lookup; generateCylinder reads it, and a corner outside the
     * filled range would give null.
     */
    private Map<Corner, Vector3fc> cornerLocation;
    /**
     * Edges already written. This class never empties the set, so it spans every generateVertices
     * call on this instance.
     */
    private Set<CornerPair> processedCornerPairs;
    /**
     * Fixed in the constructor from the cell count at that time; generateVertices reads the count
     * again on each call.
     */
    private int generatedVertexCount;
    private int generatedIndicesCount;

    private int vertexStorageSize;
    private int indicesStorageSize;

    /**
     * Left empty: this generator asks for no preprocessing.
     */
    private Set<VertexStorage.PreProcessing> requiredPreProcessing;

    /**
     * Used both as the sphere radius and, scaled, as the cylinder radius, so corners and edges
     * match in thickness.
     */
    private float smartRadius;

    /**
     * Integer lattice index of a grid corner, with value equality so that a freshly built Corner
     * finds the same map entry and pair as an earlier one with the same indices.
     */
    private static class Corner {
        private int i;
        private int j;
        private int k;

        private Corner(int i, int j, int k) {
            this.i = i;
            this.j = j;
            this.k = k;
        }

        private Corner getShiftedBy(int i, int j, int k) {
            return new Corner(this.i + i,this.j + j, this.k + k);
        }

        @Override
        public boolean equals(Object other) {
            if ( other == null || !(other instanceof Corner) ) {
                return false;
            }
            Corner otherCorner = (Corner) other;
            return (i == otherCorner.i && j == otherCorner.j && k == otherCorner.k);
        }

        @Override
        public int hashCode() {
            // Equal corners give equal hashes, but distinct ones can collide: (17,0,0) and
            // (0,0,137) both give 2329, which only slows lookups and does not affect equality.
            return 137*i + 511*j + 17*k;
        }

        @Override
        public String toString() {
            return String.format("(%d %d %d)", i, j, k);
        }
    }

    /**
     * One edge of the grid, named by its two end corners with no direction.
     */
    private static class CornerPair {
        private Corner corner1;
        private Corner corner2;

        private CornerPair(Corner corner1, Corner corner2 ) {
            this.corner1 = corner1;
            this.corner2 = corner2;
        }

        @Override
        public boolean equals(Object other) {
            if ( other == null || !(other instanceof CornerPair) ) {
                return false;
            }
            CornerPair otherPair = (CornerPair) other;
            // Either order matches, so cell (0,0,0)'s edge from (1,0,0) to (1,1,0) equals cell
            // (1,0,0)'s edge from (1,1,0) to (1,0,0), and the second one is skipped.
            return (corner1.equals(otherPair.corner1) && corner2.equals(otherPair.corner2)) ||
                   (corner1.equals(otherPair.corner2) && corner2.equals(otherPair.corner1) );
        }

        @Override
        public int hashCode() {
            // order-independent, matching equals
            return 137*(corner1.hashCode() + corner2.hashCode());
        }

        @Override
        public String toString() {
            return String.format("%s and %s", corner1.toString(), corner2.toString());
        }
    }

    /**
     * Takes the sphere and the single-bond cylinder from the shared primitive storage and computes
     * the radius once from the zoom given here.
     */
    public MDBoxVertexGenerator(PrimitiveStorage primitives, MDBox box, ViewSettings viewSet, boolean selected, int vertexStorageSize, int indicesStorageSize, double pixelsPerAngstrom) {
        this.sphere = primitives.getSphere();
        this.cylinder = primitives.getCylinder(BondType.Single, false);
        this.box = box;
        this.viewSet = viewSet;
        this.selected = selected;
        this.vertexStorageSize = vertexStorageSize;
        this.indicesStorageSize = indicesStorageSize;

        this.smartRadius = getSmartRadius(pixelsPerAngstrom);

        cornerLocation = new HashMap<Corner, Vector3fc>();
        processedCornerPairs = new HashSet<CornerPair>();

        int[] cellCountAlongAxes = viewSet.getCellCount();
        int cellCount = cellCountAlongAxes[0] * cellCountAlongAxes[1] * cellCountAlongAxes[2];
        // Each vertex array holds three floats per vertex, hence /3. Twelve cylinders are counted
        // per cell, including edges that neighbouring cells share and generateCylinder later
        // skips: a 2×1×1 grid counts 24 cylinders while it has 20 distinct edges.
        generatedVertexCount = 8 * sphere.getVertices().length/3 + 12*cellCount * cylinder.getVertices().length/3;
        generatedIndicesCount = 8 * sphere.getIndices().length + 12*cellCount * cylinder.getIndices().length;

        requiredPreProcessing = new HashSet<VertexStorage.PreProcessing>();
    }

    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount) {
        // First channel 1.0 when selected and 0.5 otherwise, other two zero; spheres and cylinders
        // share this array.
        float[] colorData = new float[] {selected? 1.0f:0.5f,  0.0f, 0.0f};
        int[] cellCountAlongAxes = viewSet.getCellCount();
        // The corners run from low to high inclusive on each axis, one more than the cells.
        // Example: a count of 3 gives corners -1..2 and cells -1, 0, 1; a count of 2 gives
        // corners -1..1 and cells -1, 0.
        int lowI = 0 - Math.floorDiv(cellCountAlongAxes[0], 2);
        int lowJ = 0 - Math.floorDiv(cellCountAlongAxes[1], 2);
        int lowK = 0 - Math.floorDiv(cellCountAlongAxes[2], 2);
        int highI = lowI + cellCountAlongAxes[0];
        int highJ = lowJ + cellCountAlongAxes[1];
        int highK = lowK + cellCountAlongAxes[2];

        // Bounds are inclusive here because corners outnumber cells by one per axis: counts of
        // 3×3×3 give 4×4×4 = 64 corners.
        for (int i = lowI; i <= highI; i++) {
            for (int j = lowJ; j <= highJ; j++) {
                for (int k = lowK; k <= highK; k++) {
                    cornerLocation.put(new Corner(i, j, k), getLocation(new Corner(i, j, k)));
                }
            }
        }
        // low + n equals high, so these eight spheres land on the outer corners of the grid
        // (n = 3: -1 + 3 = 2).
        Corner startingCorner = new Corner(lowI, lowJ, lowK);
        Corner currentCorner = null;
        // The four corners on the lowK face, going round it: start, +i, +i+j, then +j.
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(startingCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        currentCorner = startingCorner.getShiftedBy(cellCountAlongAxes[0], 0, 0);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(currentCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        currentCorner = startingCorner.getShiftedBy(cellCountAlongAxes[0], cellCountAlongAxes[1], 0);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(currentCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        currentCorner = startingCorner.getShiftedBy(0, cellCountAlongAxes[1], 0);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(currentCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);

        // The same four corners on the highK face.
        currentCorner = startingCorner.getShiftedBy(0, 0, cellCountAlongAxes[2]);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(currentCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        currentCorner = startingCorner.getShiftedBy(cellCountAlongAxes[0], 0, cellCountAlongAxes[2]);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(currentCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        currentCorner = startingCorner.getShiftedBy(cellCountAlongAxes[0], cellCountAlongAxes[1], cellCountAlongAxes[2]);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(currentCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        currentCorner = startingCorner.getShiftedBy(0, cellCountAlongAxes[1], cellCountAlongAxes[2]);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, cornerLocation.get(currentCorner), smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);

        // Exclusive bounds, since each cell reaches one step up on every axis to its far corners;
        // a zero count on any axis gives no cells here, so only the spheres are written.
        for (int i = lowI; i < highI; i++) {
            for (int j = lowJ; j < highJ; j++) {
                for (int k = lowK; k < highK; k++) {
                    startingCorner = new Corner(i, j, k);
                    // Four edges round the cell's lower face, each ending where the next one
                    // starts.
                    Corner corner1 = startingCorner.getShiftedBy(0, 0, 0);
                    Corner corner2 = startingCorner.getShiftedBy(1, 0, 0);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(1, 0, 0);
                    corner2 = startingCorner.getShiftedBy(1, 1, 0);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(1, 1, 0);
                    corner2 = startingCorner.getShiftedBy(0, 1, 0);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(0, 1, 0);
                    corner2 = startingCorner.getShiftedBy(0, 0, 0);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);

                    // The same loop round the upper face, one step up in k.
                    corner1 = startingCorner.getShiftedBy(0, 0, 1);
                    corner2 = startingCorner.getShiftedBy(1, 0, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(1, 0, 1);
                    corner2 = startingCorner.getShiftedBy(1, 1, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(1, 1, 1);
                    corner2 = startingCorner.getShiftedBy(0, 1, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(0, 1, 1);
                    corner2 = startingCorner.getShiftedBy(0, 0, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);

                    // The four upright edges joining the two faces.
                    corner1 = startingCorner.getShiftedBy(0, 0, 0);
                    corner2 = startingCorner.getShiftedBy(0, 0, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(1, 0, 0);
                    corner2 = startingCorner.getShiftedBy(1, 0, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(0, 1, 0);
                    corner2 = startingCorner.getShiftedBy(0, 1, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                    corner1 = startingCorner.getShiftedBy(1, 1, 0);
                    corner2 = startingCorner.getShiftedBy(1, 1, 1);
                    generatedVerticesCount = generateCylinder(cylinder, corner1, corner2, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
                }
            }
        }
        // The count after the last write, so the caller can place the next generator's vertices
        // after these.
        return generatedVerticesCount;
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
    public VertexStorage.Type getRequiredStorageType() {
        return VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED;
    }

    @Override
    public int getVertexStorageSize() {
        return vertexStorageSize;
    }

    @Override
    public int getIndicesStorageSize() {
        return indicesStorageSize;
    }

    @Override
    public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
        return requiredPreProcessing;
    }

    /**
     * Half of LINE_WIDTH_PIXELS converted to angstroms, then capped: 40 pixels per angstrom gives
     * 4 / 40 / 2 = 0.05, while 5 gives 0.4, capped to 0.2. A zero zoom gives float infinity, which
     * the cap also turns into 0.2.
     */
    public static float getSmartRadius(double pixelsPerAngstrom) {
        float smartRadius = LINE_WIDTH_PIXELS / (float) pixelsPerAngstrom / 2f;
        return Math.min(smartRadius, PIPE_RADIUS_MAX);
    }

    /**
     * Asks the box for the origin of the cell with this corner's indices, passing true, and
     * narrows the three doubles to floats; the far corners use index low + n, one past the last
     * cell.
     */
    private Vector3fc getLocation(Corner corner) {
        double[] location = box.getOrigin(corner.i, corner.j, corner.k, true);
        return new Vector3f((float) location[0], (float) location[1], (float) location[2]);
    }

    /**
     * Writes one edge from corner1 to corner2, or nothing when its pair has been seen, in which
     * case the count comes back unchanged. Both corners must already be in cornerLocation.
     */
    private int generateCylinder(Cylinder cylinder, Corner corner1, Corner corner2, FloatBuffer dataBuffer, IntBuffer indicesBuffer, float[] colorData, int generatedVerticesCount) {
        CornerPair cornerPair = new CornerPair(corner1, corner2);
        if (!processedCornerPairs.contains(cornerPair)) {
            CylinderData data = VertexGenerator.getCylinderData(cornerLocation.get(corner1), cornerLocation.get(corner2), false);
            data.setRadiusScale(smartRadius * BondVertexGenerator.CONV_FACTOR);

            Matrix4f pipeMatrix = VertexGenerator.getCylinderMatrix(cornerLocation.get(corner1), data);
            Matrix3f normalMatrix = new Matrix3f();
            // JOML's normal matrix is the inverse transpose of the upper 3×3 part, so normals stay
            // perpendicular to the surface after the cylinder is stretched and turned.
            pipeMatrix.normal(normalMatrix);
            generatedVerticesCount = VertexGenerator.loadCylinderData(cylinder, pipeMatrix, normalMatrix, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
            processedCornerPairs.add(cornerPair);
        }
        return generatedVerticesCount;
    }
}
