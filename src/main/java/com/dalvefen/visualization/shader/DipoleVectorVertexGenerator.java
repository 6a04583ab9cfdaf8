/*
 * Draws a molecule's dipole as a purple arrow, a cylinder shaft plus a cone tip, starting at the
 * centre of the atoms, with a label showing the dipole moment. The constructor picks the dipole
 * data from the sample's calculation history and sizes the output from the two primitive meshes.
 * generateVertices then writes both meshes into the shared buffers and queues the label with the
 * collector. The storage sizes are handed in by the caller rather than worked out here.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class DipoleVectorVertexGenerator implements VertexGenerator {
	/**
	 * Four times the triple-bond radius; this length of the arrow is given to the cone, and the
	 * shaft gets the rest.
	 */
	private static float VECTOR_CONE_LENGTH = BondVertexGenerator.getRadius(BondType.Triple) * 4f;
	/**
	 * Scales the raw dipole vector to the drawn arrow length.
	 */
	private static float MAGIC_TRANSITION_FACTOR = 0.35f;

	private TextRequest.Collector labelCollector;
	private ChemicalSample cs;
	private double[] dipoleVector;
	private Double dipoleMoment;
	private PrimitiveStorage primitives;
	private Vector3f location;
	// Dipole arrow (purple); the label is drawn at 80% of it.
	private float[] color = { 0.6f, 0f, 0.4f };
	private boolean selected;

	private int generatedVertexCount;
	private int generatedIndicesCount;
	private int vertexStorageSize;
	private int indicesStorageSize;

	public DipoleVectorVertexGenerator(
			TextRequest.Collector labelCollector,
			ChemicalSample cs,
			PrimitiveStorage primitives,
			int vertexStorageSize,
			int indicesStorageSize) {
		this.labelCollector = labelCollector;
		this.cs = cs;
		this.primitives = primitives;
		this.vertexStorageSize = vertexStorageSize;
		this.indicesStorageSize = indicesStorageSize;

		// When no entry holds both values, the loop finishes with at least one of them null, so
		// the counts stay 0 and generateVertices draws nothing.
		CalculationHistory calcHistPart = (CalculationHistory) cs.getSamplePart(DataDictionary.CALCULATIONID);
		if (calcHistPart != null) {
			// use the first history entry that has both a dipole vector and a dipole moment
			for (Object entry : calcHistPart.getSortedEntries()) {
				PartRef historyPartRef = (PartRef) entry;
				dipoleVector = calcHistPart.getDipoleVector(historyPartRef);
				dipoleMoment = calcHistPart.getDipoleMoment(historyPartRef);

				if (dipoleVector == null || dipoleMoment == null) {
					continue;
				}

				Cylinder vectorCylinder = primitives.getCylinder(BondType.Triple, true);
				// The vertex array holds x, y, z triples, so 24 floats give 8 vertices.
				generatedVertexCount = vectorCylinder.getVertices().length / 3;
				generatedIndicesCount = vectorCylinder.getIndices().length;

				Cylinder vectorCone = primitives.getCone(BondType.Triple);
				generatedVertexCount += vectorCone.getVertices().length / 3;
				generatedIndicesCount += vectorCone.getIndices().length;
				break;
			}
		}
	}

	public Vector3fc getLocation() {
		return location;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Copies the arrow colour into the caller's array, which needs at least three slots.
	 */
	public void getColor(float[] color) {
		System.arraycopy(this.color, 0, color, 0, this.color.length);
	}

	@Override
	public int generateVertices(
			FloatBuffer dataBuffer, IntBuffer indicesBuffer,
			int runningGeneratedVerticesCount) {
		if (dipoleVector != null && dipoleMoment != null) {
			// Works on a copy so that dimming the label colour below leaves the field unchanged.
			float[] arrowColor = color.clone();
			Atoms atoms = cs.getAtomsTable();
			Vector3f centerOfAtoms = getVector3f(atoms.getCenter());
			Vector3f dipole = getVector3f(dipoleVector).mul(MAGIC_TRANSITION_FACTOR);
			// Example: a dipole of (2,0,0) scales to (0.7,0,0). The shaft is 0.7 minus the cone
			// length, and the cone adds that length back, so the tip lands 0.7 along x from the
			// centre.
			Vector3f cylinderVector = new Vector3f(dipole).normalize(dipole.length() - VECTOR_CONE_LENGTH);

			Vector3f vectorStart = centerOfAtoms;
			Vector3f vectorEnd = new Vector3f(vectorStart).add(cylinderVector);
			Cylinder vectorCylinder = primitives.getCylinder(BondType.Triple, true);
			// The running vertex count returned here feeds the cone call, so the two meshes follow
			// each other in the buffers.
			runningGeneratedVerticesCount = VertexGenerator.generateCylinder(
					vectorCylinder,
					vectorStart, vectorEnd,
					dataBuffer, indicesBuffer,
					arrowColor, runningGeneratedVerticesCount);

			Vector3f coneVector = new Vector3f(dipole).normalize(VECTOR_CONE_LENGTH);
			Vector3f coneEnd = new Vector3f(vectorEnd).add(coneVector);
			Cylinder vectorCone = primitives.getCone(BondType.Triple);
			runningGeneratedVerticesCount = VertexGenerator.generateCylinder(
					vectorCone,
					vectorEnd, coneEnd,
					dataBuffer, indicesBuffer,
					arrowColor, runningGeneratedVerticesCount);

			// A moment of 1.23456 becomes "1.235 [debye]".
			String label = String.format("%.3f [debye]", dipoleMoment);
			Vector3d labelLocation = new Vector3d(
					centerOfAtoms.x(),
					centerOfAtoms.y(),
					centerOfAtoms.z());
			// The label is drawn at 80% of the arrow colour so it stands apart from the arrow.
			for (int i = 0; i < arrowColor.length; i++) {
				arrowColor[i] *= 0.8f;
			}
			labelCollector.collect(new TextRequest(
					label,
					arrowColor,
					labelLocation,
					TextRequest.TextAnchor.CENTER,
					1.2f, 0.5f, true));
		}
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

	private Vector3f getVector3f(double[] data) {
		return new Vector3f(
				(float) data[0],
				(float) data[1],
				(float) data[2]);
	}

}
