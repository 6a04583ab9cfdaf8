/*
 * Builds a triangle mesh that approximates a sphere. It starts from the 20-face icosahedron,
 * splits every triangle into four once per subdivision level, and pushes each new vertex out to
 * the radius. The constructor calls buildVerticesSmooth straight away, so the getters return
 * filled arrays from construction onward. During the build, addSphereVertex and addIndices append
 * to ArrayLists, and convertListsToArrays copies them into the primitive arrays the getters
 * return. Within one level, getMidpoint shares a map so that each edge gets a single midpoint
 * vertex.
 */
package com.dalvefen.visualization.primitives;

import java.util.ArrayList;
import java.util.HashMap;

/** Icosphere Class provides the basic data structure
 * for a sphere primitive made by subdividing an icosahedron,
 * and generates its vertices, normals and indices
 *
 */
public class Icosphere {
	private float radius; //sphere's radius
	/**
	 * A negative value acts like 0, because the subdivision loop then never runs.
	 */
	private int subdivision; //number of times each triangle is split into 4
	
	/**
	 * These lists are scratch space for the build. They keep their contents after conversion until
	 * the next clearArrays.
	 */
	private ArrayList<Float> vertexList;
	private ArrayList<Float> normalsList;
	private ArrayList<Integer> indicesList;
	
	/**
	 * Each build assigns new arrays, so arrays handed out earlier keep the previous mesh.
	 */
	private float[] vertices;
	private float[] normals;
	private int[] indices;

	/** Class Constructor.
	 * 
	 * @param radius	radius of the sphere
	 * @param subdivision	number of subdivision levels; 0 gives the icosahedron itself
	 */
	public Icosphere(float radius, int subdivision) {
		this.radius = radius;
		this.subdivision = subdivision;
		
		vertexList = new ArrayList<Float>();
		normalsList = new ArrayList<Float>();
		indicesList = new ArrayList<Integer>();
		
		buildVerticesSmooth();
	}

	/**
	 * Returns the internal array itself: 10*4^n+2 shared vertices as x,y,z triples. It is never
	 * changed after the build, so pipe threads can read it concurrently.
	 */
	public float[] getVertices() { return vertices; }
	
	/**
	 * Returns the internal array itself: unit outward normals (position / radius), in vertex order.
	 */
	public float[] getNormals() { return normals; }
	
	/**
	 * Returns the internal array itself: 20*4^n triangles, counter-clockwise seen from outside.
	 */
	public int[] getIndices() { return indices; }

	/**
	 * Builds the arrays afresh, so calling it again gives the same result. Vertex layout: the 12
	 * icosahedron vertices, then the edge midpoints in the order they are first made, level by
	 * level. Each midpoint is made once per edge and shared by both triangles on that edge.
	 */
	public void buildVerticesSmooth() {
		// The lists persist between calls, so without this clear a second build would append a
		// second sphere whose indices point at the first one's vertices.
		clearArrays();
		
		// The 12 vertices are the cyclic permutations of (0, +-1, +-t), t the golden ratio.
		float t = (float) ((1.0 + Math.sqrt(5.0)) / 2.0);
		// All 12 points have length sqrt(1 + t²) ≈ 1.902, and addSphereVertex scales them to the
		// radius. For example, (-1, t, 0) becomes (-0.526, 0.851, 0) × radius.
		addSphereVertex(-1,  t,  0);
		addSphereVertex( 1,  t,  0);
		addSphereVertex(-1, -t,  0);
		addSphereVertex( 1, -t,  0);
		addSphereVertex( 0, -1,  t);
		addSphereVertex( 0,  1,  t);
		addSphereVertex( 0, -1, -t);
		addSphereVertex( 0,  1, -t);
		addSphereVertex( t,  0, -1);
		addSphereVertex( t,  0,  1);
		addSphereVertex(-t,  0, -1);
		addSphereVertex(-t,  0,  1);
		
		// 20 faces, CCW seen from outside: 5 around vertex 0, 5 adjacent to them, 5 around
		// vertex 3 and the 5 between.
		addIndices(0, 11, 5);
		addIndices(0, 5, 1);
		addIndices(0, 1, 7);
		addIndices(0, 7, 10);
		addIndices(0, 10, 11);
		addIndices(1, 5, 9);
		addIndices(5, 11, 4);
		addIndices(11, 10, 2);
		addIndices(10, 7, 6);
		addIndices(7, 1, 8);
		addIndices(3, 9, 4);
		addIndices(3, 4, 2);
		addIndices(3, 2, 6);
		addIndices(3, 6, 8);
		addIndices(3, 8, 9);
		addIndices(4, 9, 5);
		addIndices(2, 4, 11);
		addIndices(6, 2, 10);
		addIndices(8, 6, 7);
		addIndices(9, 8, 1);
		
		//    v1
		//    / \
		//  m31--m12
		//  / \  / \
		// v3--m23--v2
		// Each triangle becomes 4 with the same winding: one at each corner and the centre one.
		for (int level = 0; level < subdivision; ++level) {
			// This is a copy of the previous level's faces. indicesList is then cleared and
			// refilled with four triangles per old one, so level 0's 60 indices become 240.
			ArrayList<Integer> faces = new ArrayList<Integer>(indicesList);
			// The map holds only the edges of this level's faces.
			HashMap<Long, Integer> midpoints = new HashMap<Long, Integer>();
			indicesList.clear();
			for (int i = 0; i < faces.size(); i += 3) {
				int v1 = faces.get(i);
				int v2 = faces.get(i + 1);
				int v3 = faces.get(i + 2);
				// At level 1, the 30 icosahedron edges add 30 midpoints, which gives 42 vertices.
				int m12 = getMidpoint(v1, v2, midpoints);
				int m23 = getMidpoint(v2, v3, midpoints);
				int m31 = getMidpoint(v3, v1, midpoints);
				// Corner triangles keep the parent's winding: v1→m12→m31 turns the same way as
				// v1→v2→v3.
				addIndices(v1, m12, m31);
				addIndices(v2, m23, m12);
				addIndices(v3, m31, m23);
				addIndices(m12, m23, m31);
			}
		}
		
		convertListsToArrays();
	}

	private void clearArrays() {
		vertexList.clear();
		normalsList.clear();
		indicesList.clear();
	}

	/**
	 * Returns the index of the vertex halfway along edge (i1, i2), projected onto the sphere. The
	 * key ignores the edge direction, so the neighbouring triangle finds the same vertex.
	 */
	private int getMidpoint(int i1, int i2, HashMap<Long, Integer> midpoints) {
		// The smaller index goes in the high 32 bits and the larger in the low 32. For example,
		// edges (5, 11) and (11, 5) both give (5L << 32) | 11. Indices are non-negative, so
		// widening the int in the OR adds no sign bits.
		long key = ((long) Math.min(i1, i2) << 32) | Math.max(i1, i2);
		Integer index = midpoints.get(key);
		if (index == null) {
			// The normals are the unit positions, so their sum points at the midpoint.
			index = vertexList.size() / 3;
			// The sum is only a direction, because addSphereVertex normalises it and then scales
			// it to the radius.
			addSphereVertex(normalsList.get(i1 * 3) + normalsList.get(i2 * 3),
					normalsList.get(i1 * 3 + 1) + normalsList.get(i2 * 3 + 1),
					normalsList.get(i1 * 3 + 2) + normalsList.get(i2 * 3 + 2));
			midpoints.put(key, index);
		}
		return index;
	}

	/**
	 * Adds the vertex in direction (x, y, z) at distance radius, with its unit normal.
	 */
	private void addSphereVertex(float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		float nx = x / length;
		float ny = y / length;
		float nz = z / length;
		// The position is the unit direction times the radius and the normal is the unit direction
		// itself, so the normal equals position / radius.
		addVertex(nx * radius, ny * radius, nz * radius);
		addNormal(nx, ny, nz);
	}

	private void addVertex(float x, float y, float z) {
		vertexList.add(x);                       // x
		vertexList.add(y);                       // y
		vertexList.add(z);                       // z
	}

	private void addNormal(float nx, float ny, float nz) {
		normalsList.add(nx);                     // nx
		normalsList.add(ny);                     // ny
		normalsList.add(nz);                     // nz
	}

	private void addIndices(int i1, int i2, int i3) {
		indicesList.add(i1);                     // i1
		indicesList.add(i2);                     // i2
		indicesList.add(i3);                     // i3
	}
	
	/**
	 * Each array is sized to its list and filled by unboxing every element.
	 */
	private void convertListsToArrays() {
		vertices = new float[vertexList.size()];
		for (int i = 0; i < vertices.length; i ++)
			vertices[i] = vertexList.get(i);
		
		normals = new float[normalsList.size()];
		for (int i = 0; i < normals.length; i ++)
			normals[i] = normalsList.get(i);

		indices = new int[indicesList.size()];
		for (int i = 0; i < indices.length; i ++)
			indices[i] = indicesList.get(i);
	}
}
