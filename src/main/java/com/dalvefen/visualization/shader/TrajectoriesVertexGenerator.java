/*
 * Turns one trajectory into colored line segments, repeated once for each cell of the grid given
 * by the view's cell counts. The constructor finds the trajectory's view entry and stops early if
 * that entry is hidden. Otherwise it loads the points, limited to the view's frame range when one
 * is set, and sizes the output. generateVertices then walks the cell grid, shifts the whole
 * trajectory by each cell's Cartesian offset, and lets generateInCell append pairs of segment
 * endpoints. Each vertex is six floats, position then RGB, and no indices are produced.
 */
package com.dalvefen.visualization.shader;

import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.TrajectoryPart;
import com.scigress.chemicalsample.TrajectoryView;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.math.Vertex3D;
import com.scigress.util.RangeInt;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

public class TrajectoriesVertexGenerator implements VertexGenerator {
	/**
	 * Minimum distance between consecutive drawn points; it is compared squared (0.01), so no
	 * square root is needed.
	 */
	private static float TRAJECTORY_MIN_STEP = .1f;

	private ChemicalSample cs;
	private ViewSettings viewSet;
	private PartRef trajViewPartRef;
	/**
	 * Points in drawing order; this stays null when the trajectory's view is hidden.
	 */
	private TrajectoryPart.TrajVertex3D[] trajectory;
	/**
	 * Stays zero unless at least two points were loaded.
	 */
	private int generatedVertexCount;
	private int vertexStorageSize;
	
	public TrajectoriesVertexGenerator(ChemicalSample cs, ViewSettings viewSet, PartRef trajectoryRef, int vertexStorageSize) {
		this.cs = cs;
		this.viewSet = viewSet;
		this.vertexStorageSize = vertexStorageSize;

		TrajectoryPart trajectories = (TrajectoryPart) cs.getSamplePart(DataDictionary.TRAJECTORYID);
		TrajectoryView trajectoryView = (TrajectoryView) cs.getSamplePart(DataDictionary.TRAJECTORYVIEWID);
		trajViewPartRef = trajectoryView.getView(trajectoryRef, viewSet.getWindowView());
				
		if(trajectoryView.isVisible(trajViewPartRef) == false)
			return;
		
		int i = trajectories.IDtoIndex(trajectoryRef);
		
		RangeInt trajRange = trajectoryView.getFrameRange(trajViewPartRef);
		// With a frame range only the frames from its low to its high limit are fetched; without
		// one the whole trajectory is used.
		trajectory = (trajRange != null) ? trajectories.getTrajectory(i, trajRange.getLowLimit(), trajRange.getHighLimit()) :
				trajectories.getTrajectory(i);
		
		if(trajectory.length > 1) {
			int[] cellCountAlongAxes = viewSet.getCellCount();		
			int cellCount = cellCountAlongAxes[0] * cellCountAlongAxes[1] * cellCountAlongAxes[2];
			
			// This counts length rather than length-1 segments per cell, and short steps are
			// skipped later, so it is an upper bound; e.g. 5 points on a 3x3x1 grid give 5*2*9 =
			// 90.
			generatedVertexCount = trajectory.length * 2 * cellCount; // 2 vertices per segment
		}
	}
	
	@Override
	public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int runningGeneratedVerticesCount) {
		TrajectoryView trajectoryView = (TrajectoryView) cs.getSamplePart(DataDictionary.TRAJECTORYVIEWID);
		Color trajColor = trajectoryView.getColor(trajViewPartRef);
		float[] colorComp = new float[3];
		trajColor.getColorComponents(colorComp);

		int[] cellCount = viewSet.getCellCount();
		double[] coordsDelta = new double[3];
		
		MDBox mdBox = cs.getMDBox();
		
		for(int i = 0; i < cellCount[0]; ++i) {
			for(int j = 0; j < cellCount[1]; ++j) {
				for(int k = 0; k < cellCount[2]; ++k) {
					// Integer division centers the grid on the original cell: a count of 3 gives
					// offsets -1, 0, 1, and a count of 2 gives -1, 0.
					coordsDelta = new double[] {i - cellCount[0]/2,
												j - cellCount[1]/2,
												k - cellCount[2]/2};
					// The offsets are given in box cells; after this call the same array is used
					// as the Cartesian shift for this cell.
					mdBox.toCartesian(coordsDelta);

					runningGeneratedVerticesCount += generateInCell(dataBuffer, coordsDelta, colorComp);
				}
			}
		}
		
		return runningGeneratedVerticesCount;
	}

	private int generateInCell(FloatBuffer dataBuffer, double[] coordsDelta, float[] colorComp) {
		int generatedVerticesCount = 0;

		Vertex3D coordsDeltaV = new Vertex3D(coordsDelta); 

		TrajectoryPart.TrajVertex3D prevVertex = trajectory[0].addDelta(coordsDeltaV);

		for(int j = 1; j < trajectory.length; ++j) {
			TrajectoryPart.TrajVertex3D vertex = trajectory[j].addDelta(coordsDeltaV);

			// A point flagged as starting a new piece gets no segment from the point before it,
			// but it still becomes the new previous point.
			if(vertex.isStartNew() == false) {
				// skip steps that are too short, keeping the previous vertex
				if(Vertex3D.subtract(vertex, prevVertex).getAbsolute2() < TRAJECTORY_MIN_STEP * TRAJECTORY_MIN_STEP)
					continue;

				// Because the skip above leaves prevVertex unchanged, short steps add up: points
				// at x = 0, 0.05, 0.12 give one segment from 0 to 0.12, since 0.05² = 0.0025 <
				// 0.01 but 0.12² = 0.0144 is not.
				loadVertex(dataBuffer, prevVertex.x, prevVertex.y, prevVertex.z, colorComp);
				loadVertex(dataBuffer, vertex.x, vertex.y, vertex.z, colorComp);
				generatedVerticesCount += 2;
			}
			
			prevVertex = vertex;
		}

		return generatedVerticesCount;
	}

	@Override
	public int getGeneratedVertexCount() {
		return generatedVertexCount;
	}

	@Override
	public int getGeneratedIndicesCount() {
		// Segments are drawn as consecutive vertex pairs, so no index buffer is filled.
		return 0;
	}

	@Override
	public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
		return new HashSet<>();
	}

	@Override
	public VertexStorage.Type getRequiredStorageType() {
		return VertexStorage.Type.VERTEX_COLOR_LINES;
	}

	@Override
	public int getVertexStorageSize() {
		return vertexStorageSize;
	}

	@Override
	public int getIndicesStorageSize() {
		return 0;
	}
	
	/**
	 * Writes one interleaved vertex of six floats, with the doubles narrowed to float.
	 */
	private void loadVertex(FloatBuffer dataBuffer, double x, double y, double z, float[] color) {
		dataBuffer.put((float)x);
		dataBuffer.put((float)y);
		dataBuffer.put((float)z);

		dataBuffer.put(color[0]);
		dataBuffer.put(color[1]);
		dataBuffer.put(color[2]);
	}
}
