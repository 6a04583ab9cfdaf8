/*
 * Builds sphere-and-line geometry for orbital electrons. Only orbitals with charge -1 or -2 are
 * drawn: they get one or two small blue spheres near the orbital centre, plus a cylinder from the
 * first connected atom to that centre. The constructor sizes the output once from the orbital
 * count. generateVertices then walks the orbitals and writes into the shared float and index
 * buffers through the static VertexGenerator helpers. It threads the running vertex count through
 * every helper call and returns the final total. When showSelectionOnly is set, orbitals whose
 * atom is not selected are skipped.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Orbitals;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.joml.Vector3f;

public class ElectronsVertexGenerator implements VertexGenerator {
    /**
     * Radius passed for every electron sphere, for both one- and two-electron orbitals.
     */
    private static float ELECTRON_RADIUS = 0.05f;
    private ChemicalSample cs;
    private Orbitals orbitalsPart;
    private PrimitiveStorage primitives;
    private int generatedVertexCount;
    private int generatedIndicesCount;

    private int vertexStorageSize;
    private int indicesStorageSize;
    private boolean showSelectionOnly;

    public ElectronsVertexGenerator(ChemicalSample cs, PrimitiveStorage primitives, int vertexStorageSize, int indicesStorageSize,
                                    boolean showSelectionOnly) {
        this.cs = cs ;
        this.primitives = primitives;
        this.vertexStorageSize = vertexStorageSize;
        this.indicesStorageSize = indicesStorageSize;
        this.showSelectionOnly = showSelectionOnly;
        this.orbitalsPart = (Orbitals)cs.getSamplePart( DataDictionary.ORBITALID);
        // Without an orbital part both generated counts stay 0, and generateVertices draws nothing.
        if(orbitalsPart==null)
            return;

        int count = orbitalsPart.size();
        Cylinder cylinder = primitives.getCylinder(BondType.Triple,Boolean.TRUE);
        // Vertex arrays hold three floats per vertex, hence the division by 3. Each orbital is
        // budgeted one triple-bond cylinder, whatever its charge or whether it is drawn.
        generatedVertexCount = (cylinder.getVertices().length/3)*count;
        generatedIndicesCount = cylinder.getIndices().length*count;

        // Two spheres are counted per orbital even though a -1 orbital draws one. The expression
        // evaluates as (2*length)/3*count, so a sphere array of 300 floats and 4 orbitals adds 800
        // vertices.
        generatedVertexCount +=2*primitives.getSphere().getVertices().length/3*count;
        generatedIndicesCount += (primitives.getSphere().getIndices().length)*2*count;
    }

    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int runningGeneratedVerticesCount) {
        if(orbitalsPart==null)
            return runningGeneratedVerticesCount;
        float[] electronColor = new float[]{0.2f,0.2f,1.0f};
        Atoms atoms = cs.getAtomsTable();
        for(int i=0;i<orbitalsPart.size();i++) {

            PartRef orbitalRef = orbitalsPart.getPartRef(i);
            // Only orbitals connected to exactly two objects are drawn; the first connected object
            // is used as the atom the line starts from.
            PartRef[] atomOrbPair = cs.getConnectorsTable().getAllConnectedObjects(orbitalRef);
            if(atomOrbPair==null || atomOrbPair.length!=2)
                continue;

            int orbitalCharge = orbitalsPart.getCharge(orbitalRef);
            // Any charge other than -1 or -2 produces no geometry for this orbital.
            if(orbitalCharge!=-1 && orbitalCharge!=-2)
                continue;

            PartRef atom = atomOrbPair[0];
            if(showSelectionOnly){
                // Selection is read by index from the atoms table's flag property, so the PartRef
                // must first be converted to its table index.
                int atomIndex = atoms.IDtoIndex(atom);
                boolean selected = atoms.getDFlagProperty().isSelectedIndex(atomIndex);
                if(!selected)
                    continue;
            }
            Vector3f orbCoords =getVector3f( orbitalsPart.getOrbitalCoords(orbitalRef));

            if(orbitalCharge==-1) {
                // Each helper returns the updated running count, which must be stored before the
                // next call so later geometry indexes past what was just written.
                runningGeneratedVerticesCount = VertexGenerator.generateSphereVertices(primitives.getSphere(), orbCoords, ELECTRON_RADIUS, electronColor, dataBuffer, indicesBuffer, runningGeneratedVerticesCount);
            }
            else if(orbitalCharge==-2){
                // The two electrons are offset by +0.1 and -0.1 in x, so they sit 0.2 apart on
                // either side of the orbital centre, e.g. an orbital at x=1.0 gives 1.1 and 0.9.
                Vector3f electron1 = new Vector3f(orbCoords).add(0.1f,0,0);
                runningGeneratedVerticesCount = VertexGenerator.generateSphereVertices(primitives.getSphere(), electron1, ELECTRON_RADIUS, electronColor, dataBuffer, indicesBuffer, runningGeneratedVerticesCount);

                Vector3f electron2 = new Vector3f(orbCoords).add(-0.1f,0,0);
                runningGeneratedVerticesCount = VertexGenerator.generateSphereVertices(primitives.getSphere(), electron2, ELECTRON_RADIUS, electronColor, dataBuffer, indicesBuffer, runningGeneratedVerticesCount);
            }

            // The connecting line is drawn for both charge cases, running from the atom position
            // to the unshifted orbital centre.
            Vector3f cylinderStart = getVector3f( atoms.getAtomXYZ( atom ));
            Vector3f cylinderEnd = orbCoords;

            Cylinder vectorCylinder =  primitives.getCylinder(PrimitiveStorage.PredefinedCylinder.ELECTRON_LINE,Boolean.TRUE);
            runningGeneratedVerticesCount = VertexGenerator.generateCylinder(vectorCylinder, cylinderStart, cylinderEnd, dataBuffer, indicesBuffer, electronColor, runningGeneratedVerticesCount);

        }
        return runningGeneratedVerticesCount;
    }

    @Override
    public int getGeneratedVertexCount() {
        return generatedVertexCount;
    }

    @Override
    public int getGeneratedIndicesCount() {
        return this.generatedIndicesCount;
    }

    @Override
    public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
        // A fresh empty set: this generator needs no preprocessing step.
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
     * Narrows the first three doubles to floats; the array must have at least three elements.
     */
    private Vector3f getVector3f(double[] data){
        return new Vector3f((float)data[0],(float)data[1],(float)data[2]);
    }
}
