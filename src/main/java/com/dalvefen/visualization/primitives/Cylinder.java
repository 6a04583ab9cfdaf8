package com.dalvefen.visualization.primitives;

import java.util.ArrayList;

/** Cylinder Class provides the basic data structure
 * for a cylinder (or truncated cone) primitive, and
 * generates its vertices, normals and indices
 *
 */
public class Cylinder {
	/**
	 * Radii may differ, so the side can be a truncated cone; a radius of 0 closes that end to a
	 * point.
	 */
	private float baseRadius; //cylinder's radius at its base
	private float topRadius;
	private float height; //cylinder's height
	
	private int sectorCount; //number of slices
	private int stackCount; //number of stacks
	private boolean caps; //whether the base and top are closed
	
	private ArrayList<Float> vertexList;
	private ArrayList<Float> normalsList;
	private ArrayList<Float> texCoordList;
	private ArrayList<Float> unitCircleVertices;
	private ArrayList<Integer> indicesList;
	private ArrayList<Integer> lineIndicesList;
	
	private float[] vertices;
	private float[] normals;
	private int[] indices; 

	/** Class Constructor.
	 * 
	 * @param baseRadius	radius of the cylinder at its base
	 * @param topRadius	radius of the cylinder at its top
	 * @param height	height of the cylinder
	 * @param sectors	number of sectors
	 * @param stacks	number of stacks
	 * @param caps	whether to generate the base and top surfaces
	 */
	public Cylinder(float baseRadius, float topRadius, float height, int sectors, int stacks, boolean caps) {
		this.baseRadius = baseRadius;
		this.topRadius = topRadius;
		this.height = height;
		this.sectorCount = sectors;
		this.stackCount = stacks;
		this.caps = caps;
		
		vertexList = new ArrayList<Float>();
		normalsList = new ArrayList<Float>();
		texCoordList = new ArrayList<Float>();
		indicesList = new ArrayList<Integer>();
		lineIndicesList = new ArrayList<Integer>();
		
		// Must run before buildVerticesSmooth, which reads unitCircleVertices for both the side
		// rings and the caps.
		buildUnitCircleVertices();		
		
		buildVerticesSmooth();
	}

	/**
	 * Returns the internal array itself, so changes made by a caller show up in later calls.
	 */
	public float[] getVertices() { return vertices; }	
	
	public float[] getNormals() { return normals; }
	
	public int[] getIndices() { return indices; }	

	/**
	 * Vertex layout: (stackCount+1)*(sectorCount+1) side vertices, then the base centre and its
	 * sectorCount rim vertices, then the same for the top. Indices depend on this order.
	 */
	private void buildVerticesSmooth() {
		clearArrays();
		
		// find normals
        ArrayList<Float> sideNormals = getSideNormals();
        
        //get vertex data
        // stack
        for(int i = 0; i <= stackCount; ++i) {
            // Ring i sits at z = i/stackCount * height, so rings run from z = 0 to z = height. The
            // division is float, so stacks of 0 throw no exception.
            float z = (float)i / stackCount * height;
            // radius at this stack
            float radius = baseRadius + (float)i / stackCount * (topRadius - baseRadius);
            float t = 1.0f - (float)i / stackCount;   // vertical tex coord; 1 to 0
            
            int j, k;
            // Each ring has sectorCount+1 vertices; the last repeats the first position at angle
            // 2*PI so the texture s coordinate can reach 1. k steps by 3 because the circle and
            // normals are stored as triples.
            for(j = 0, k = 0; j <= sectorCount; ++j, k += 3) {
                float x = unitCircleVertices.get(k);
                float y = unitCircleVertices.get(k + 1);

                addVertex(x * radius, y * radius, z);
                
                addNormal(sideNormals.get(k), sideNormals.get(k+1), sideNormals.get(k+2));
                addTexCoord((float)j/sectorCount, t);
            }
        }
        
        // Number of side vertices so far, which is the index of the base centre. Example: 2
        // stacks, 4 sectors gives 3*5 = 15, rim 16..19, top centre 20.
        int baseVertexIndex = vertexList.size()/3;
        // bottom cap
        if(caps) {
        	float z = 0.0f;
        	
        	addVertex(0.0f, 0.0f, z);
            addNormal(0.0f, 0.0f, -1.0f);
            addTexCoord(0.5f, 0.5f);
        	
        	// Caps use sectorCount rim vertices with no repeated seam vertex; the index loop below
        	// wraps the last triangle back to the first rim vertex.
        	for (int i = 0, k = 0; i < sectorCount; ++i, k += 3) {    		
        		float x = unitCircleVertices.get(k);
                float y = unitCircleVertices.get(k+1);
                
                addVertex(x * baseRadius, y * baseRadius, z);       
                addNormal(0.0f, 0.0f, -1);                
                // x is negated so the base texture is not mirrored when the base is seen from
                // below.
                addTexCoord(-x * 0.5f + 0.5f, -y * 0.5f + .5f);
    		}
        }
        
        int topVertexIndex = vertexList.size()/3;
        // top cap
        if(caps) {
        	float z = height;
        	
        	addVertex (0.0f, 0.0f, z);
            addNormal(0.0f, 0.0f, 1.0f);
            addTexCoord(0.5f, 0.5f);
        	
        	for (int i = 0, k = 0; i < sectorCount; ++i, k += 3) {    		
        		float x = unitCircleVertices.get(k);
                float y = unitCircleVertices.get(k+1);
                
                addVertex(x * topRadius, y * topRadius, z);     
                addNormal(0.0f, 0.0f, 1.0f);                
                addTexCoord(x * 0.5f + 0.5f, -y * 0.5f + .5f);
    		}
        }

        // INDICES
        //    k1--k1+1
        //    |  / |
        //    | /  |
        //    k2--k2+1
        for(int i = 0; i < stackCount; ++i) {
            // k1 starts ring i and k2 starts ring i+1; the stride is sectorCount+1 because of the
            // seam vertex.
            int k1 = i * (sectorCount + 1);     
            int k2 = k1 + sectorCount + 1;      
            for(int j = 0; j < sectorCount; ++j, ++k1, ++k2) {
                // 2 TRIANGLES PER SECTOR
                // k1 => k1+1 => k2
                addIndices(k1, k1+1, k2);
                // k2 => k1+1 => k2+1
                addIndices(k2, k1+1, k2+1);

                // for generating line indices    
                //    k1--k1+1
                //    |    |
                //    k2--k2+1
                lineIndicesList.add(k1);
                lineIndicesList.add(k2);
                lineIndicesList.add(k2);
                lineIndicesList.add(k2+1);
                // Only the first row adds the bottom ring's horizontal edges; every row adds the
                // edges of the ring above it, so no edge is listed twice.
                if(i == 0){
                    lineIndicesList.add(k1);
                    lineIndicesList.add(k1+1);
                }                   
            } 
        }
        
        // indices for the base surface
        if(caps) {
        	//generate CCW index list of base surface
        	for(int i = 0, k = baseVertexIndex + 1; i < sectorCount; ++i, ++k) {
        		// Winding (centre, k+1, k) is the reverse of the top cap's, so the base faces -z.
        		// The last sector closes onto baseVertexIndex+1.
        		if (i < sectorCount - 1)
        			addIndices(baseVertexIndex, k + 1, k);
        		else 
        			addIndices(baseVertexIndex, baseVertexIndex + 1, k);
        	}

        }
        
        // indices for the top surface
        if(caps) {
        	//generate CCW index list of top surface
        	for(int i = 0, k = topVertexIndex + 1; i < sectorCount; ++i, ++k) {
                if (i < sectorCount - 1)
                	addIndices(topVertexIndex, k, k + 1);
                else 
                	addIndices(topVertexIndex, k, topVertexIndex + 1);
            }
        }
		
        // Only vertices, normals and indices are copied out; texture coordinates and line indices
        // stay in the lists.
        convertListsToArrays();
		
	}

	private void clearArrays() {
		vertexList.clear();
		normalsList.clear();
        texCoordList.clear();
        indicesList.clear();			
        lineIndicesList.clear();
    }
    
    private ArrayList<Float> getSideNormals() {
        float sectorStep = (float) (2.0f * Math.PI / sectorCount);
        // Tilt of the side from vertical. Example: base 1, top 0, height 1 gives 45 degrees and
        // normals (0.707, 0, 0.707) at angle 0. Equal radii give 0, so the normals are horizontal.
        float zAngle = (float) Math.atan2(baseRadius - topRadius, height);

        // Find the normals for the side surface. Return as a list of floats
        float x0 = (float) Math.cos(zAngle);
        // With y0 = 0 the rotation below reduces to (cos*x0, sin*x0).
        float y0 = 0;
        float z0 = (float) Math.sin(zAngle);
        ArrayList<Float> normals = new ArrayList<Float>();
        float sectorAngle;
        
        // Same count and order as unitCircleVertices, so index k picks matching entries from both
        // lists.
        for(int i = 0; i <= sectorCount; ++i)
        {
        	sectorAngle = i * sectorStep;
        	normals.add((float) (Math.cos(sectorAngle) * x0 - Math.sin(sectorAngle) * y0));
        	normals.add((float) (Math.sin(sectorAngle) * x0 + Math.cos(sectorAngle) * y0));
        	normals.add(z0);
        }

        return normals;
    }

    private void buildUnitCircleVertices() {
        float sectorStep = (float) (2.0f * Math.PI / sectorCount);
        float sectorAngle;  // radian

        unitCircleVertices = new ArrayList<Float>();
        for(int i = 0; i <= sectorCount; ++i)
        {
            sectorAngle = i * sectorStep;
            unitCircleVertices.add((float) Math.cos(sectorAngle));
            unitCircleVertices.add((float) Math.sin(sectorAngle));
            // Padding z keeps the stride at 3, matching the side normals list.
            unitCircleVertices.add(0.0f);
        }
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

    private void addTexCoord(float s, float t) {
        texCoordList.add(s);                     // s
        texCoordList.add(t);                     // t
    }

    private void addIndices(int i1, int i2, int i3) {
        indicesList.add(i1);                     // i1
        indicesList.add(i2);                     // i2
        indicesList.add(i3);                     // i3
    }
	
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
