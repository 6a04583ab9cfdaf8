/*
 * Defines what a vertex generator reports, namely counts, storage sizes, storage type and
 * preprocessing, and how it fills float and int buffers. It also provides static helpers that
 * place a sphere or cylinder mesh into those buffers. The helpers write nine floats per vertex,
 * position, normal and RGB, and shift mesh indices by the running vertex count, returning the new
 * count so calls can be chained. Cylinders take three steps: getCylinderData finds the rotation
 * from the z axis onto the segment, getCylinderMatrix builds the transform, and loadCylinderData
 * writes the mesh; generateCylinder chains all three.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.dalvefen.visualization.primitives.Icosphere;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexGenerator {
	
	boolean DIM_COLOR = true;

	int getGeneratedVertexCount();
	int getGeneratedIndicesCount();
	
	int getVertexStorageSize();
	int getIndicesStorageSize();
			
	VertexStorage.Type getRequiredStorageType();
	Set<VertexStorage.PreProcessing> getRequiredPreProcessing();
		
	/**
	 * The argument is the number of vertices already in the buffer; the result is that number plus
	 * the vertices added here.
	 */
	int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int runningGeneratedVerticesCount);
	
	/**
	 * Because JOML post-multiplies, mesh points are scaled to the radius first and then moved to
	 * the location.
	 */
	static Matrix4f getSphereMatrix(Vector3fc location, float radius) {
		Matrix4f modelMatrix = new Matrix4f();
		// The sphere mesh has radius SPHERE_RADIUS (1), so the scale equals the radius.
		float scaleFactor = radius / SampleDataSource.SPHERE_RADIUS;
		modelMatrix.translate(location).scale(scaleFactor);
		return modelMatrix;
	}
	
	/**
	 * Appends nine floats per mesh vertex: the transformed position, the transformed unit normal,
	 * and RGB.
	 */
	static int generateSphereVertices(Icosphere sphere, Vector3fc location, float radius, float[] colorData,
			FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount) {
		Matrix4f modelMatrix = getSphereMatrix(location, radius);
		Matrix3f normalMatrix = new Matrix3f();
		// Matrix4f.normal writes the inverse transpose of the upper-left 3x3, which keeps normals
		// perpendicular to the transformed surface.
		modelMatrix.normal(normalMatrix);

		for(int i = 0; i < sphere.getVertices().length/3; ++i) {
			Vector3f vertex = new Vector3f(sphere.getVertices()[i*3 + 0], 
										   sphere.getVertices()[i*3 + 1],
										   sphere.getVertices()[i*3 + 2]);
			vertex.mulPosition(modelMatrix);

			dataBuffer.put(vertex.x);
			dataBuffer.put(vertex.y);
			dataBuffer.put(vertex.z);

			// need to apply transform to normal using normalMatrix!
			Vector3f normal = new Vector3f(sphere.getNormals()[i*3 + 0], 
										   sphere.getNormals()[i*3 + 1],
										   sphere.getNormals()[i*3 + 2]);
			// Renormalized because the scale changes the normal's length; a scale s gives 1/s.
			normal.mul(normalMatrix).normalize();

			dataBuffer.put(normal.x);
			dataBuffer.put(normal.y);
			dataBuffer.put(normal.z);

			dataBuffer.put(colorData[0]);
			dataBuffer.put(colorData[1]);
			dataBuffer.put(colorData[2]);
		}

		// Mesh indices start at 0, so each one is shifted by the vertices already in the buffer;
		// e.g. with 120 earlier vertices, mesh index 5 becomes 125.
		for(int i = 0; i < sphere.getIndices().length/3; ++i) {
			indicesBuffer.put(sphere.getIndices()[i*3 + 0] + generatedVerticesCount);
			indicesBuffer.put(sphere.getIndices()[i*3 + 1] + generatedVerticesCount);
			indicesBuffer.put(sphere.getIndices()[i*3 + 2] + generatedVerticesCount);
		}
		
		// The vertex array is flat xyz, so the vertex count is its length divided by 3.
		return generatedVerticesCount + sphere.getVertices().length/3;
	}

	/**
	 * Holds the rotation that takes the z axis onto a segment, the segment's length, and a radius
	 * scale that stays 1 unless set.
	 */
	static class CylinderData {
		private Vector3fc cylinderVector;
		private float cylinderVectorLength;
		private Vector3fc rotationAxis;
		private float rotationAngle;
		private float radiusScale;
		
		public CylinderData(Vector3fc cylinderVector, float cylinderVectorLength, Vector3fc rotationAxis, float rotationAngle) {
			this.cylinderVector = cylinderVector;
			this.cylinderVectorLength = cylinderVectorLength;
			this.rotationAxis = rotationAxis;
			this.rotationAngle = rotationAngle;
			
			this.radiusScale = 1f;
		}
		
		public Vector3fc getCylinderVector() {
			return cylinderVector;
		}

		public float getCylinderVectorLength() {
			return cylinderVectorLength;
		}

		public Vector3fc getRotationAxis() {
			return rotationAxis;
		}

		public float getRotationAngle() {
			return rotationAngle;
		}
		
		public void setRadiusScale(float radiusScale) {
			this.radiusScale = radiusScale;
		}
	}

	/**
	 * When justFirstHalf is set the vector is halved, so the cylinder ends at the midpoint of the
	 * two locations.
	 */
	static CylinderData getCylinderData(Vector3fc location1, Vector3fc location2,
			boolean justFirstHalf) {
		// calculate parameters of a matrix that will transform flat cylinder to the desired one

		Vector3f bondVector = justFirstHalf ? new Vector3f(location2).sub(location1).div(2.0f) :
												new Vector3f(location2).sub(location1);
		float bondLength = bondVector.length();
		
		Vector3f cylinderVector = new Vector3f(0, 0, bondLength); // straight cylinder along z axis of length bondLength
		
		// Clamped into [-1, 1] because float rounding can leave the cosine just outside, where
		// acos returns NaN.
		float angleCos = cylinderVector.angleCos(bondVector);
		angleCos = (angleCos < 1f) ? angleCos : 1f;
		angleCos = (angleCos > -1f) ? angleCos : -1f;

		float angle = 0;
		Vector3f rotAxis = null;

		// Parallel or opposite vectors have a zero cross product, which cannot be normalized, so
		// the y axis is used; turning by pi about y sends +z to -z. In the general case, e.g. a
		// segment along +x gives cos 0, an angle of pi/2 and the axis z × x = +y.
		if(Math.abs(-1.0 - angleCos) < 0.000000000001) {
			angle = (float)Math.PI;
			rotAxis = new Vector3f(0,1,0); // Can be any!
		} else if(Math.abs(1.0 - angleCos) < 0.000000000001) {
			angle = 0;
			rotAxis = new Vector3f(0,1,0); // Can be any!
		} else {
			angle = (float)Math.acos(angleCos);
			rotAxis = new Vector3f(cylinderVector).cross(bondVector).normalize();
		}

		return new CylinderData(bondVector, bondLength, rotAxis, angle);
	}

	/**
	 * Built as translate, rotate, scale, so a mesh point is first scaled (x and y by radiusScale,
	 * z by coneLength), then turned onto the segment, then moved to startingLocation.
	 */
	static Matrix4f getCylinderMatrix(Vector3fc startingLocation, CylinderData data, float coneLength) {
		Matrix4f matrix = new Matrix4f();
		matrix.translate(startingLocation);
		matrix.rotate(data.rotationAngle, data.rotationAxis);
		matrix.scale(data.radiusScale, data.radiusScale, coneLength);
		
		return matrix;
	}
		
	/**
	 * Uses the segment's own length as the z scale.
	 */
	static Matrix4f getCylinderMatrix(Vector3fc startingLocation, CylinderData data) {
		return getCylinderMatrix(startingLocation, data, data.cylinderVectorLength);
	}
	
	/**
	 * Uses the same nine-float layout and index shifting as generateSphereVertices, but the normal
	 * matrix is passed in.
	 */
	static int loadCylinderData(Cylinder cylinder, Matrix4f cylinderMatrix, Matrix3f normalMatrix,
			FloatBuffer dataBuffer, IntBuffer indicesBuffer, float[] colorData, int generatedVerticesCount) {
		for(int i = 0; i < cylinder.getVertices().length/3; ++i) {
			Vector3f vertex = new Vector3f(cylinder.getVertices()[i*3 + 0], 
										cylinder.getVertices()[i*3 + 1],
										cylinder.getVertices()[i*3 + 2]);
			vertex.mulPosition(cylinderMatrix);

			dataBuffer.put(vertex.x);
			dataBuffer.put(vertex.y);
			dataBuffer.put(vertex.z);

			Vector3f normal = new Vector3f(cylinder.getNormals()[i*3 + 0], 
					   cylinder.getNormals()[i*3 + 1],
					   cylinder.getNormals()[i*3 + 2]);
			normal.mul(normalMatrix).normalize();

			dataBuffer.put(normal.x);
			dataBuffer.put(normal.y);
			dataBuffer.put(normal.z);

			dataBuffer.put(colorData[0]);
			dataBuffer.put(colorData[1]);
			dataBuffer.put(colorData[2]);
		}
		
		for(int i = 0; i < cylinder.getIndices().length/3; ++i) {
			indicesBuffer.put(cylinder.getIndices()[i*3 + 0] + generatedVerticesCount);
			indicesBuffer.put(cylinder.getIndices()[i*3 + 1] + generatedVerticesCount);
			indicesBuffer.put(cylinder.getIndices()[i*3 + 2] + generatedVerticesCount);
		}
		
		return generatedVerticesCount + cylinder.getVertices().length/3;
	}
	
	/**
	 * Passes false, so the cylinder spans the whole distance from startLocation to endLocation.
	 */
	static int generateCylinder(Cylinder cylinder, Vector3fc startLocation, Vector3fc endLocation,
			FloatBuffer dataBuffer, IntBuffer indicesBuffer, float[] color, int generatedVerticesCount) {
		// calculate parameters of a matrix that will transform flat cylinder to the desired one
		CylinderData data = getCylinderData(startLocation, endLocation, false);
		Matrix4f cylinderMatrix = getCylinderMatrix(startLocation, data);
		Matrix3f normalMatrix = new Matrix3f();
		cylinderMatrix.normal(normalMatrix);

		return loadCylinderData(cylinder, cylinderMatrix, normalMatrix, dataBuffer, indicesBuffer, 
				color, generatedVerticesCount);
	}

	/**
	 * Components are truncated to 0..255 ints. temp receives the HSB values, and after saturation
	 * and brightness are halved they are converted back into dimmedColor, which is returned. E.g.
	 * red (1,0,0) becomes HSB (0,1,1), then (0,0.5,0.5), then RGB (128,64,64), about
	 * (0.50,0.25,0.25).
	 */
	static float[] dimColor(float[] origColor, float[] temp, float[] dimmedColor) {
		java.awt.Color.RGBtoHSB((int)(origColor[0]*255), (int)(origColor[1]*255), (int)(origColor[2]*255), temp);
		temp[1] /= 2;
		temp[2] /= 2;
		
		Color rgbDimmed = new Color(Color.HSBtoRGB(temp[0], temp[1], temp[2]));

		rgbDimmed.getColorComponents(dimmedColor);
		return dimmedColor;
	}

	/**
	 * Picks black when the RGB sum exceeds 1.5, half of the maximum 3, and white otherwise,
	 * including a sum of exactly 1.5.
	 */
	static float[] getContrastingColor(float[] backgroundColor) {
		if(backgroundColor[0] + backgroundColor[1] + backgroundColor[2] > 1.5f) // white background
			return new float[] {0, 0, 0}; // black font
		else
			return new float[] {1, 1, 1}; // white font
	}
}
