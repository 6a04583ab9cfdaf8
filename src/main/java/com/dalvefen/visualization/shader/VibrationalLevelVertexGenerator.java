/*
 * Builds the render geometry for one vibrational normal mode of a chemical sample, drawn as one
 * green arrow per atom: a cylinder from the atom along its scaled displacement, capped by a cone
 * of fixed length. The constructor looks up the mode's displacement row and precomputes vertex and
 * index totals from the cylinder and cone primitive sizes. generateVertices then walks the row
 * three values at a time and appends each arrow into the caller's buffers through
 * VertexGenerator.generateCylinder, passing the running vertex count from call to call.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DataWithUnits;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.VibrationalLevelPart;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class VibrationalLevelVertexGenerator implements VertexGenerator {

    /**
     * The cone tip's length is five times the triple-bond radius, so arrow heads keep one size
     * whatever the displacement.
     */
    private static float VECTOR_CONE_LENGTH = BondVertexGenerator.getRadius(BondType.Triple) * 5;
    // scale applied to the normal-mode vectors before they are drawn
    private static float MAGIC_TRANSITION_FACTOR = 2.0f;
    private ChemicalSample cs;
    private DataWithUnits row;
    private PrimitiveStorage primitives;

    private Vector3f location;
    // Vibrational vector (green).
    private float[] color = {0.2f, 1.0f, 0.2f};

    private boolean selected; // is this vertex generator selected
    // vertices of one cylinder and one cone per vector element
    private int generatedVertexCount;
    // same as for the vertex count
    private int generatedIndicesCount;
    private int vertexStorageSize;
    private int indicesStorageSize;
    private boolean showSelectionOnly;

    public VibrationalLevelVertexGenerator(ChemicalSample cs, PartRef irPartRef, PrimitiveStorage primitives, int vertexStorageSize, int indicesStorageSize, boolean showSelectionOnly) {
        this.cs = cs;
        this.primitives = primitives;
        this.vertexStorageSize = vertexStorageSize;
        this.indicesStorageSize = indicesStorageSize;
        this.showSelectionOnly = showSelectionOnly;
        VibrationalLevelPart spectraSamplePart = (VibrationalLevelPart) cs.getSamplePart("vibrational_level");
        if (spectraSamplePart != null) {
            DoubleProperty normalMode = (DoubleProperty) spectraSamplePart.getProperty("normalMode");
            row = (DataWithUnits) normalMode.get(irPartRef);
            if (row != null) {
                // The row holds x, y, z for each atom in turn, so a length of 9 gives three
                // vectors.
                int count = row.getVectorLength() / 3;
                // each vector is drawn as a cylinder followed by a cone

                Cylinder vectorCylinder = primitives.getCylinder(BondType.Triple, Boolean.TRUE);
                // Primitive vertex arrays hold three floats per vertex, so a cylinder with 24
                // floats adds 8 vertices per vector.
                this.generatedVertexCount = (vectorCylinder.getVertices().length / 3) * count;
                this.generatedIndicesCount = vectorCylinder.getIndices().length * count;
                Cylinder vectorCone = primitives.getCone(BondType.Triple);
                this.generatedVertexCount += (vectorCone.getVertices().length / 3) * count;
                this.generatedIndicesCount += vectorCone.getIndices().length * count;
            }

        }
    }

    public Vector3fc getLocation() {
        return this.location;
    }

    public boolean isSelected() {
        return selected;
    }

    public void getColor(float[] color) {
        System.arraycopy(this.color, 0, color, 0, this.color.length);
    }

    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int runningGeneratedVerticesCount) {
        Atoms atoms = cs.getAtomsTable();
        // Stepping by three keeps i on an x component, and i / 3 is the matching row in the atoms
        // table.
        for (int i = 0; i < row.getVectorLength(); i += 3) {
            Vector3f normal = getVector3f(row.getAsdouble(i, 3));
            // A displacement of (0.5, 0, 0) becomes a shaft 1.0 long.
            normal.mul(MAGIC_TRANSITION_FACTOR);
            PartRef atom = atoms.getPartRef(i / 3);
            // An atom that does not move has no direction for its arrow, so it gets none.
            if (normal.length() == 0) {
                continue;
            }

            // With showSelectionOnly set, arrows are drawn only for atoms whose selection flag is
            // set.
            if (showSelectionOnly) {
                int atomIndex = atoms.IDtoIndex(atom);
                boolean selected = atoms.getDFlagProperty().isSelectedIndex(atomIndex);
                if (!selected) {
                    continue;
                }
            }

            Vector3f cylinderStart = getVector3f(atoms.getAtomXYZ(atom));
            Vector3f cylinderEnd = new Vector3f(cylinderStart);
            cylinderEnd.add(normal);


            Cylinder vectorCylinder = primitives.getCylinder(BondType.Triple, Boolean.TRUE);
            // The returned count is where the next primitive's vertices begin, so the cone call
            // must receive it.
            runningGeneratedVerticesCount = VertexGenerator.generateCylinder(vectorCylinder, cylinderStart, cylinderEnd, dataBuffer, indicesBuffer, color, runningGeneratedVerticesCount);
            Vector3f coneVector = new Vector3f(normal);
            // normalize(length) keeps the direction but sets the magnitude, so the cone length
            // does not depend on the displacement size.
            coneVector.normalize(VECTOR_CONE_LENGTH);
            // The cone starts at the shaft's end, so the tip sits past the scaled displacement.
            cylinderStart = cylinderEnd;
            cylinderEnd = new Vector3f(cylinderStart);
            cylinderEnd.add(coneVector);
            Cylinder vectorCone = primitives.getCone(BondType.Triple);
            runningGeneratedVerticesCount = VertexGenerator.generateCylinder(vectorCone, cylinderStart, cylinderEnd, dataBuffer, indicesBuffer, color, runningGeneratedVerticesCount);

        }
        // The caller uses this total as the offset for the next generator's vertices.
        return runningGeneratedVerticesCount;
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
    public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
        // No preprocessing is needed, and each call returns a fresh empty set.
        return new HashSet<>();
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

    /**
     * Only the first three entries are read and are narrowed from double to float.
     */
    private Vector3f getVector3f(double[] array) {
        return new Vector3f((float) array[0], (float) array[1], (float) array[2]);
    }
}
