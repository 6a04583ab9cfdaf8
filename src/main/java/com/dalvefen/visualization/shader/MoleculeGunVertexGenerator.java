/*
 * Builds vertex and index data for a flat rectangle outline: green spheres on its four corners
 * joined by four green cylinders. generateVertices reads the rectangle's x and y limits and its
 * single z height from the gun and divides them by the box lengths to get lattice fractions. It
 * then has the box turn those fractions into positions and writes spheres, then edges, passing the
 * vertex count through each write. The radius follows the same zoom rule as the box outline. The
 * constructor counts four spheres and four cylinders, matching one call's writes.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.dalvefen.visualization.primitives.Icosphere;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MoleculeGun;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class MoleculeGunVertexGenerator implements VertexGenerator {
    private Icosphere sphere;
    private Cylinder cylinder;
    private MDBox box;
    private MoleculeGun gun;

    private float smartRadius;

    private int generatedVertexCount;
    private int generatedIndicesCount;

    private int vertexStorageSize;
    private int indicesStorageSize;

    private Set<VertexStorage.PreProcessing> requiredPreProcessing;

    /**
     * Only the radius and the output counts are computed here; the corner positions are read from
     * the gun and box on each generateVertices call.
     */
    public MoleculeGunVertexGenerator(PrimitiveStorage primitives, MoleculeGun gun, MDBox box, double pixelsPerAngstrom, int vertexStorageSize, int indicesStorageSize) {
        this.sphere = primitives.getSphere();
        this.cylinder = primitives.getCylinder(BondType.Single, false);
        this.gun = gun;
        this.box = box;

        this.vertexStorageSize = vertexStorageSize;
        this.indicesStorageSize = indicesStorageSize;

        this.smartRadius = MDBoxVertexGenerator.getSmartRadius(pixelsPerAngstrom);

        // Three floats per vertex, hence /3: a sphere array of 126 floats adds 4 * 126 / 3 = 168
        // vertices.
        generatedVertexCount = 4 * sphere.getVertices().length/3 + 4*cylinder.getVertices().length/3;
        generatedIndicesCount = 4 * sphere.getIndices().length + 4*cylinder.getIndices().length;

        requiredPreProcessing = new HashSet<VertexStorage.PreProcessing>();
    }

    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount) {
        double xmin = gun.getX().getLowLimit();
        double xmax = gun.getX().getHighLimit();
        // Dividing by box length A gives a fraction along that edge: xmin 2.5 with A 10 gives
        // 0.25.
        double xMinLattice = xmin / box.getA();
        double xMaxLattice = xmax / box.getA();
        double ymin = gun.getY().getLowLimit();
        double ymax = gun.getY().getHighLimit();
        double yMinLattice = ymin / box.getB();
        double yMaxLattice = ymax / box.getB();
        double z = gun.getZ();
        // The gun gives a single z, so all four corners share one height and the outline lies flat
        // in that plane.
        double zLattice = z / box.getC();
        double[] coord00 = {xMinLattice, yMinLattice, zLattice};
        // The array is read back afterwards, so the converted position is taken from the same
        // array in place of the fractions.
        box.toCartesian(coord00);
        double[] coord01 = {xMinLattice, yMaxLattice, zLattice};
        box.toCartesian(coord01);
        double[] coord11 = {xMaxLattice, yMaxLattice, zLattice};
        box.toCartesian(coord11);
        double[] coord10 = {xMaxLattice, yMinLattice, zLattice};
        box.toCartesian(coord10);
        // Digits give (x, y), 0 for the low limit and 1 for the high: node01 is low x, high y.
        Vector3f node00 = new Vector3f((float)coord00[0], (float)coord00[1], (float)coord00[2]);
        Vector3f node01 = new Vector3f((float)coord01[0], (float)coord01[1], (float)coord01[2]);
        Vector3f node11 = new Vector3f((float)coord11[0], (float)coord11[1], (float)coord11[2]);
        Vector3f node10 = new Vector3f((float)coord10[0], (float)coord10[1], (float)coord10[2]);

        float[] colorData = new float[] { 0.0f,  1.0f, 0.0f};
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, node00, smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, node01, smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, node11, smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);
        generatedVerticesCount = VertexGenerator.generateSphereVertices(sphere, node10, smartRadius, colorData, dataBuffer, indicesBuffer, generatedVerticesCount);

        // Edges go 00, 01, 11, 10 and back to 00, closing the loop; each edge occurs once, so no
        // seen-pair check is kept.
        generatedVerticesCount = generateCylinder(cylinder, node00, node01, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
        generatedVerticesCount = generateCylinder(cylinder, node01, node11, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
        generatedVerticesCount = generateCylinder(cylinder, node11, node10, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
        generatedVerticesCount = generateCylinder(cylinder, node10, node00, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);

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
     * Orients the cylinder from node1 toward node2, sets its radius from smartRadius, and writes
     * it with its normal matrix, returning the advanced vertex count.
     */
    private int generateCylinder(Cylinder cylinder, Vector3f node1, Vector3f node2, FloatBuffer dataBuffer, IntBuffer indicesBuffer, float[] colorData, int generatedVerticesCount) {
        CylinderData data = VertexGenerator.getCylinderData(node1, node2, false);
        data.setRadiusScale(smartRadius * BondVertexGenerator.CONV_FACTOR);

        Matrix4f pipeMatrix = VertexGenerator.getCylinderMatrix(node1, data);
        Matrix3f normalMatrix = new Matrix3f();
        pipeMatrix.normal(normalMatrix);
        generatedVerticesCount = VertexGenerator.loadCylinderData(cylinder, pipeMatrix, normalMatrix, dataBuffer, indicesBuffer, colorData, generatedVerticesCount);
        return generatedVerticesCount;
    }

}
