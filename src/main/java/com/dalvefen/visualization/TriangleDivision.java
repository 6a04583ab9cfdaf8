/*
 * Approximates a sphere of the given radius with triangles. It starts from an octahedron whose six
 * corners lie on the axes at distance radius. Each divide() then replaces every triangle with
 * four, placing the new corners at edge midpoints scaled out to radius. After degree rounds the
 * list holds 8 * 4^degree triangles; main prints the 32 from one round at radius 2.
 */
package com.dalvefen.visualization;

import com.scigress.chemicalsample.subsearch.helpers.Vector3D;

import java.util.LinkedList;

public class TriangleDivision {
	public LinkedList<Triangle> triangles;
	public double radius;
	
	/**
	 * Object to store 3 vectors
	 *
	 */
	public static class Triangle{
		public Vector3D.D v1, v2, v3;		
		public Triangle(Vector3D.D v1, Vector3D.D v2, Vector3D.D v3){
			this.v1 = v1; this.v2 = v2; this.v3 = v3;
		}
		public String toString(){
			return "Triangle [v1 = " + v1.toString() + ", v2 = " + v2.toString() + ", v3 = " + v3.toString() + "]";
		}
	}
	
	/**
	 * Builds an octahedron of the given radius and subdivides it degree times.
	 */
	public TriangleDivision(int degree, double radius){
		this.radius = radius;
		double s = radius;
		double[][] coords = {{-1, 0, 0}, {0, 1, 0}, {1, 0, 0}, {0., -1., 0}, {0, 0, 1}, {0, 0, -1}};
		// Corner 4 is the +z apex and corner 5 the -z apex. The lower four triangles list their
		// equator pair reversed, so all eight wind the same way about the centre.
		int[][] order = {
				{0, 1, 4}, 
				{1, 2, 4}, 
				{2, 3, 4}, 
				{3, 0, 4}, 
				{1, 0, 5},
				{2, 1, 5},
				{3, 2, 5},
				{0, 3, 5}
			};
		triangles = new LinkedList<Triangle>();
		for (int i = 0; i < order.length; i++){
			triangles.add(new Triangle((new Vector3D.D(coords[order[i][0]])).mult(s), (new Vector3D.D(coords[order[i][1]])).mult(s), (new Vector3D.D(coords[order[i][2]])).mult(s)));			
		}
		for (int i = 0; i < degree; i++){
			divide();
		}
	}
	
	/**
	 * Splits every triangle into four, pushing the edge midpoints out onto the sphere.
	 */
	public void divide(){
		LinkedList<Triangle> newTriangles = new LinkedList<Triangle>(); 
		for (Triangle t: triangles){
			// Each triangle computes its own midpoints, so neighbours sharing an edge get separate
			// but equal midpoint objects, while the original corners stay shared.
			Vector3D.D p12 = t.v1.weightAverage(t.v2, 1.0, 1.0).normalize(radius);
			Vector3D.D p23 = t.v2.weightAverage(t.v3, 1.0, 1.0).normalize(radius);
			Vector3D.D p31 = t.v3.weightAverage(t.v1, 1.0, 1.0).normalize(radius);
		    // Every child keeps its parent's cyclic corner order, so the winding carries over.
		    newTriangles.add(new Triangle(t.v1, p12, p31));
		    newTriangles.add(new Triangle(p12, p23, p31));
		    newTriangles.add(new Triangle(p12, t.v2, p23));
		    newTriangles.add(new Triangle(p31, p23, t.v3));
		}
		triangles = newTriangles; 
	}
	
	public static void main(String[] args){
		int degree = 0;
		TriangleDivision td = new TriangleDivision(1, 2.);
		for (int i = 0; i < degree; i++){
			td.divide();
		}
		for (Triangle t: td.triangles){
			System.out.println(t);
		}
	}
}
