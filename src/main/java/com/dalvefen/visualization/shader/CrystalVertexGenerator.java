package com.dalvefen.visualization.shader;

import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Crystal;
import com.scigress.chemicalsample.CrystalEdges;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.ViewSettings;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.joml.Vector3d;

/**
 * Emits the crystal outlines (asymmetric cell, lattice box, unit cell) as unindexed colored line
 * vertices. Each edge property stores 6 doubles per edge: start xyz, then end xyz.
 */
public class CrystalVertexGenerator implements VertexGenerator {
	private TextRequest.Collector labelCollector;
	private ChemicalSample chemicalSample;
	private ViewSettings viewSet;
	private int generatedVerticesCount;

	public CrystalVertexGenerator(
			TextRequest.Collector labelCollector,
			ChemicalSample chemicalSample,
			ViewSettings viewSet) {
		this.labelCollector = labelCollector;
		this.chemicalSample = chemicalSample;
		this.viewSet = viewSet;
	}

	/**
	 * Counts only the edge sets switched on in the view settings, and a missing property adds
	 * nothing. Example: a box stored as 72 doubles gives 12 edges, so 24 vertices.
	 */
	@Override
	public int getGeneratedVertexCount() {
		int count = 0;
		Crystals crystals = chemicalSample.getCrystalTable();
		if (viewSet.isShowAsymmetricCell()) {
			DoubleProperty asymEdgesProperty = (DoubleProperty) crystals.getProperty("asymmetric_edges");
			if (asymEdgesProperty != null) {
				// Need count of the edge lines, not double points
				count += asymEdgesProperty.getVectorLength() / 6;
			}
		}

		if (viewSet.isShowLatticeBoundaries()) {
			DoubleProperty lattEdgesProperty = (DoubleProperty) crystals.getProperty("lattice_box_edges");
			if (lattEdgesProperty != null) {
				// Need count of the edge lines, not double points
				count += lattEdgesProperty.getVectorLength() / 6;
			}
		}

		if (viewSet.isShowUnitCellBoundaries()) {
			DoubleProperty unitEdgesProperty = (DoubleProperty) crystals.getProperty("unit_cell_edges");
			if (unitEdgesProperty != null) {
				// Need count of the edge lines, not double points
				count += unitEdgesProperty.getVectorLength() / 6;
			}
		}
		return count * 2; // generating 2 vertices per edge
	}

	/**
	 * Lines are drawn without an index buffer, so no indices are produced.
	 */
	@Override
	public int getGeneratedIndicesCount() {
		return 0;
	}

	/**
	 * Sizes storage for all three edge sets whatever the view flags are, so the storage fits any
	 * set that is later switched on.
	 */
	@Override
	public int getVertexStorageSize() {
		int count = 0;
		Crystals crystals = chemicalSample.getCrystalTable();

		DoubleProperty asymEdgesProperty = (DoubleProperty) crystals.getProperty("asymmetric_edges");
		if (asymEdgesProperty != null) {
			// Need count of the edge lines, not double points
			count += asymEdgesProperty.getVectorLength() / 6;
		}
		DoubleProperty lattEdgesProperty = (DoubleProperty) crystals.getProperty("lattice_box_edges");
		if (lattEdgesProperty != null) {
			// Need count of the edge lines, not double points
			count += lattEdgesProperty.getVectorLength() / 6;
		}
		DoubleProperty unitEdgesProperty = (DoubleProperty) crystals.getProperty("unit_cell_edges");
		if (unitEdgesProperty != null) {
			// Need count of the edge lines, not double points
			count += unitEdgesProperty.getVectorLength() / 6;
		}
		return count * 2; // generating 2 vertices per edge
	}

	@Override
	public int getIndicesStorageSize() {
		return 0;
	}

	/**
	 * Each vertex is a position plus a color, matching the six floats written by loadCoordinate.
	 */
	@Override
	public VertexStorage.Type getRequiredStorageType() {
		return VertexStorage.Type.VERTEX_COLOR_LINES;
	}

	@Override
	public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
		return new HashSet<>();
	}

	/**
	 * Writes nothing unless some outline is enabled and the crystal table is not empty. Without
	 * lattice edges it returns before any vertex is written.
	 */
	@Override
	public int generateVertices(
			FloatBuffer dataBuffer, IntBuffer indicesBuffer,
			int generatedVerticesCount) {
		// Counts only the vertices of this call
		this.generatedVerticesCount = 0;
		Crystals crystals = chemicalSample.getCrystalTable();
		if ((viewSet.isShowAsymmetricCell() || viewSet.isShowLatticeBoundaries() || viewSet.isShowUnitCellBoundaries())
				&& crystals.size() > 0) {
			double p_i[] = new double[3];
			double a_vec[] = new double[3];
			double u_vec[] = new double[3];
			double ao_point[] = new double[3];
			double ac_point[] = new double[3];
			double uo_point[] = new double[3];
			double uc_point[] = new double[3];

			// Fetch crystal data from the chemical sample
			DoubleProperty unitEdgesProperty = (DoubleProperty) crystals.getProperty("unit_cell_edges");
			DoubleProperty lattEdgesProperty = (DoubleProperty) crystals.getProperty("lattice_box_edges");
			DoubleProperty asymEdgesProperty = (DoubleProperty) crystals.getProperty("asymmetric_edges");

			// transfer edges data from table to internal structure
			CrystalEdges unitEdges = null;
			CrystalEdges latticeEdges = null;
			CrystalEdges asymEdges = null;

			// unit cell loop
			boolean have_unit_cell = false;
			if (unitEdgesProperty != null) {
				int edgeCount = unitEdgesProperty.getVectorLength() / 6; // use 6 points per edge
				double[] edgePoints = unitEdgesProperty.getAsDoubles(0);
				// An empty array or a hidden unit cell leaves unitEdges null and have_unit_cell
				// false. That skips unit-cell drawing and also its use when matching lattice lines.
				if (edgePoints.length > 0 && viewSet.isShowUnitCellBoundaries()) {
					have_unit_cell = true;
					unitEdges = new CrystalEdges(edgeCount);
					for (int i = 0; i < edgeCount; i++) {
						for (int j = 0; j < 6; j++) { // copy 6 points to each edge
							unitEdges.lines[i].points[j] = edgePoints[i * 6 + j];
						}
					}
				}
			}

			// lattice cell loop
			boolean have_lattice_cell = false;
			if (lattEdgesProperty != null) {
				int edgeCount = lattEdgesProperty.getVectorLength() / 6; // use 6 points per edge
				double[] edgePoints = lattEdgesProperty.getAsDoubles(0);
				if (edgePoints.length > 0) {
					have_lattice_cell = true;
					latticeEdges = new CrystalEdges(edgeCount);
					for (int i = 0; i < edgeCount; i++) {
						for (int j = 0; j < 6; j++) {// copy 6 points to each edge
							latticeEdges.lines[i].points[j] = edgePoints[i * 6 + j];
						}
					}
				}
			}

			// The lattice cell is required; stop here when it is absent.
			if (!have_lattice_cell) {
				return generatedVerticesCount;
			}

			// asymmetric cell loop
			boolean have_asym_cell = false;
			if (asymEdgesProperty != null) {
				int edgeCount = asymEdgesProperty.getVectorLength() / 6; // use 6 points per edge
				double[] edgePoints = asymEdgesProperty.getAsDoubles(0);
				// With no asymmetric edges, or the asymmetric cell hidden, asymEdges stays null, and
				// the lattice matching below then only uses the unit cell, if there is one.
				if (edgePoints.length > 0 && viewSet.isShowAsymmetricCell()) {
					have_asym_cell = true;
					asymEdges = new CrystalEdges(edgeCount);
					for (int i = 0; i < edgeCount; i++) {
						for (int j = 0; j < 6; j++) { // copy 6 points to each edge
							asymEdges.lines[i].points[j] = edgePoints[i * 6 + j];
						}
					}
				}
			}

			// Lattice lines are matched against the unit cell (or, lacking that, the asymmetric cell)
			if (viewSet.isShowLatticeBoundaries()) {
				float[] latticeColor = crystals.getLatticeColor();
				for (int i = 0; i < 12; i++) { // always 12 lines regardless of asymVector length
					int j = 0, numLoc = 0;
					if (have_unit_cell || have_asym_cell) {
						CrystalEdges locEdges = have_unit_cell ? unitEdges : asymEdges;
						numLoc = locEdges.lines.length;
						for (j = 0; j < numLoc; j++) { // find co-located lines

							// The four branches cover each pairing of endpoints, so
							// ac_point/uc_point take the matched end of each line and
							// ao_point/uo_point the other end, whatever the stored direction.
							if (Arrays.equals(locEdges.lines[j].getPointAt(0), latticeEdges.lines[i].getPointAt(0))) {
								ac_point = locEdges.lines[j].getPointAt(0);
								uc_point = latticeEdges.lines[i].getPointAt(0);
								ao_point = locEdges.lines[j].getPointAt(1);
								uo_point = latticeEdges.lines[i].getPointAt(1);
							} else if (Arrays.equals(locEdges.lines[j].getPointAt(0), latticeEdges.lines[i].getPointAt(1))) {
								ac_point = locEdges.lines[j].getPointAt(0);
								uc_point = latticeEdges.lines[i].getPointAt(1);
								ao_point = locEdges.lines[j].getPointAt(1);
								uo_point = latticeEdges.lines[i].getPointAt(0);
							} else if (Arrays.equals(locEdges.lines[j].getPointAt(1), latticeEdges.lines[i].getPointAt(0))) {
								ac_point = locEdges.lines[j].getPointAt(1);
								uc_point = latticeEdges.lines[i].getPointAt(0);
								ao_point = locEdges.lines[j].getPointAt(0);
								uo_point = latticeEdges.lines[i].getPointAt(1);
							} else if (Arrays.equals(locEdges.lines[j].getPointAt(1), latticeEdges.lines[i].getPointAt(1))) {
								ac_point = locEdges.lines[j].getPointAt(1);
								uc_point = latticeEdges.lines[i].getPointAt(1);
								ao_point = locEdges.lines[j].getPointAt(0);
								uo_point = latticeEdges.lines[i].getPointAt(0);
							} else {
								continue; // no common points, not a collocated line
							}
							if (Arrays.equals(ao_point, uo_point)) { // then it's same line, done
								break;
							}
							// find angle between vectors from common point to each optional point
							a_vec = ao_point.clone();
							for (int k = 0; k < 3; k++) {
								a_vec[k] -= ac_point[k];
							}
							u_vec = uo_point.clone();
							for (int k = 0; k < 3; k++) {
								u_vec[k] -= uc_point[k];
							}
							// Directions less than 0.001 apart count as one line.
							if (Cmu.vAngle(a_vec, u_vec) < 0.001) { // collinear
								// check lengths
								if (Cmu.vMag(u_vec) > Cmu.vMag(a_vec)) {
									loadCoordinate(dataBuffer, ao_point, 0, latticeColor);
									loadCoordinate(dataBuffer, uo_point, 0, latticeColor);
								}
								break;
							}
						}
					}
					// draw the line of the lattice cell if no found line completely overlays it
					if (j == numLoc) {
						// start point
						p_i = latticeEdges.lines[i].getPointAt(0);
						loadCoordinate(dataBuffer, p_i, 0, latticeColor);

						// end point
						p_i = latticeEdges.lines[i].getPointAt(1);
						loadCoordinate(dataBuffer, p_i, 0, latticeColor);
					}
				}
			}

			// Unit-cell edges are matched against the asymmetric cell the same way, but a
			// collinear match is emitted here without comparing lengths. The a, b, c labels are
			// added once, after all unit edges.
			if (viewSet.isShowUnitCellBoundaries()) {
				float[] cellBoundColor = crystals.getUnitColor();
				if (have_unit_cell) {
					for (int i = 0; i < unitEdgesProperty.getVectorLength() / 6; i++) {
						int j = 0;
						if (have_asym_cell) {
							for (j = 0; j < asymEdgesProperty.getVectorLength() / 6; j++) { // find co-located lines

								if (Arrays.equals(asymEdges.lines[j].getPointAt(0), unitEdges.lines[i].getPointAt(0))) {
									ac_point = asymEdges.lines[j].getPointAt(0);
									uc_point = unitEdges.lines[i].getPointAt(0);
									ao_point = asymEdges.lines[j].getPointAt(1);
									uo_point = unitEdges.lines[i].getPointAt(1);
								} else if (Arrays.equals(asymEdges.lines[j].getPointAt(0), unitEdges.lines[i].getPointAt(1))) {
									ac_point = asymEdges.lines[j].getPointAt(0);
									uc_point = unitEdges.lines[i].getPointAt(1);
									ao_point = asymEdges.lines[j].getPointAt(1);
									uo_point = unitEdges.lines[i].getPointAt(0);
								} else if (Arrays.equals(asymEdges.lines[j].getPointAt(1), unitEdges.lines[i].getPointAt(0))) {
									ac_point = asymEdges.lines[j].getPointAt(1);
									uc_point = unitEdges.lines[i].getPointAt(0);
									ao_point = asymEdges.lines[j].getPointAt(0);
									uo_point = unitEdges.lines[i].getPointAt(1);
								} else if (Arrays.equals(asymEdges.lines[j].getPointAt(1), unitEdges.lines[i].getPointAt(1))) {
									ac_point = asymEdges.lines[j].getPointAt(1);
									uc_point = unitEdges.lines[i].getPointAt(1);
									ao_point = asymEdges.lines[j].getPointAt(0);
									uo_point = unitEdges.lines[i].getPointAt(0);
								} else {
									continue; // no common points, not a collocated line
								}
								if (Arrays.equals(ao_point, uo_point)) { // then it's same line, done
									break;
								}
								// find angle between vectors from common point to each optional point
								a_vec = ao_point.clone();
								for (int ii = 0; ii < 3; ii++) {
									a_vec[ii] -= ac_point[ii];
								}
								u_vec = uo_point.clone();
								for (int ii = 0; ii < 3; ii++) {
									u_vec[ii] -= uc_point[ii];
								}
								if (Cmu.vAngle(a_vec, u_vec) < 0.001) { // collinear
									loadCoordinate(dataBuffer, ao_point, 0, cellBoundColor);
									loadCoordinate(dataBuffer, uo_point, 0, cellBoundColor);
									break;
								}
							}
						}
						// Same rule as for the lattice: only a search that found no match draws
						// the full unit edge.
						if (!have_asym_cell || j == asymEdgesProperty.getVectorLength() / 6) {
							// draw the line of the unit cell if no found line completely overlays it

							// start point
							p_i = unitEdges.lines[i].getPointAt(0);
							loadCoordinate(dataBuffer, p_i, 0, cellBoundColor);

							// end point
							p_i = unitEdges.lines[i].getPointAt(1);
							loadCoordinate(dataBuffer, p_i, 0, cellBoundColor);
						}
					}
					generateLabels(crystals.getCrystal(), cellBoundColor);
				}
			}

			if (viewSet.isShowAsymmetricCell() && have_asym_cell) {
				float[] asymCellColor = crystals.getAsymColor();
				for (int i = 0; i < asymEdgesProperty.getVectorLength() / 6; i++) {
					// Load one edge (two points)
					loadCoordinate(dataBuffer, asymEdges.lines[i].points, 0, asymCellColor);
					// Offset 3 reads the end point's xyz from the same 6-value edge record.
					loadCoordinate(dataBuffer, asymEdges.lines[i].points, 3, asymCellColor);
				}
			}
		}
		// Adds this generator's own counter to the caller's running count. loadCoordinate raises
		// that counter by 1 per call: 12 whole edges make 24 calls, which adds 24.
		return generatedVerticesCount + this.generatedVerticesCount;
	}

	/**
	 * Writes one vertex as six floats, xyz then rgb, with the coordinates narrowed to float. coord
	 * needs at least startIndex + 3 values and color at least 3.
	 */
	private void loadCoordinate(FloatBuffer dataBuffer, double[] coord, int startIndex, float[] color) {
		dataBuffer.put((float) coord[startIndex + 0]);
		dataBuffer.put((float) coord[startIndex + 1]);
		dataBuffer.put((float) coord[startIndex + 2]);

		dataBuffer.put(color[0]);
		dataBuffer.put(color[1]);
		dataBuffer.put(color[2]);

		generatedVerticesCount++;
	}

	/**
	 * Places the a, b, c labels at the midpoint of each cell axis. The fractional points
	 * (0.5,0,0), (0,0.5,0) and (0,0,0.5) are converted to Cartesian through MDBox.
	 */
	private void generateLabels(Crystal crystal, float[] color) {
		MDBox box = new MDBox(crystal);
		double[] point = new double[] { 0.5, 0.0, 0.0 };
		box.toCartesian(point);
		labelCollector.collect(new TextRequest("a", color, new Vector3d(point), TextRequest.TextAnchor.CENTER, 2f, false));
		point = new double[] { 0, 0.5, 0 };
		box.toCartesian(point);
		labelCollector.collect(new TextRequest("b", color, new Vector3d(point), TextRequest.TextAnchor.CENTER, 2f, false));
		point = new double[] { 0, 0, 0.5 };
		box.toCartesian(point);
		labelCollector.collect(new TextRequest("c", color, new Vector3d(point), TextRequest.TextAnchor.CENTER, 2f, false));
	}

}
