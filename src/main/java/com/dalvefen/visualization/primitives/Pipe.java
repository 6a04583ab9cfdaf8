package com.dalvefen.visualization.primitives;

import java.util.Arrays;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;

/** Renders any pipe object in between two points in space.
 * 
 * @category <i>primitive visualization</i>
 */

public class Pipe {
	
	private double radius;
	private int slices; // Number of slices
	private int loops;
	private double dashLength;
	private GL2 gl;
	private GLU glu;
	private GLUquadric gluq;
	
	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;
	
	/** 
	 * Creates a single, continuous pipe object.
	 * 
	 * @param radius  The radius of the cylinder.
	 * @param slices  The number of subdivisions around the z axis (similar to lines of longitude)
	 * @param loops   The number of subdivisions along the z axis (similar to lines of latitude).
	 * @param gl      Where to render the pipe.
	 */
	public Pipe(double radius, int slices, int loops, GL2 gl) {
		
		this.radius = radius;
		this.slices = slices;
		this.loops = loops;					
		this.gl = gl;
	    
		// Create a quadric with smooth normals that is drawn filled
	    glu = new GLU();
	    gluq = glu.gluNewQuadric();
		glu.gluQuadricNormals( gluq, GLU.GLU_SMOOTH );					
		glu.gluQuadricDrawStyle( gluq, GLU.GLU_FILL );
	}
	
	/** 
	 * Creates a pipe object that renders as a series of short cylinders
	 * with circular caps.
	 * 
	 * @param radius      The radius of the cylinder.
	 * @param slices      The number of subdivisions around the z axis (similar to lines of longitude)
	 * @param loops       The number of subdivisions along the z axis (similar to lines of latitude).
	 * @param dashLength  The length of a single dash.  This should be realitively short or the
	 *                    gap between the dash will be apparent.
	 * @param gl          Where to render the pipe.
	 */
	public Pipe(double radius, int slices, int loops, double dashLength, GL2 gl) {
		// The other constructor leaves dashLength at 0; renderDashed then draws one solid piece.
		this(radius, slices, loops, gl);
		this.dashLength = dashLength;
	    
	}
	
	/**
	 * Sets up a model view matrix in the given gl and renders the cylinder.
	 * 
	 * The cylinder's origin will be the startPoint.
	 * 
	 * @param startPoint cylinder origin
	 * @param endPoint   direction of z axis
	 */
	public void render(double[] startPoint, double[] endPoint) {
		// Returning on equal points keeps vectorLength above zero, so the asin division below
		// cannot divide by zero.
		if (Arrays.equals(startPoint, endPoint))
		    return;
		
		double vectorLength = Math.sqrt(Math.pow(startPoint[X] - endPoint[X], 2) + Math.pow(startPoint[Y] - endPoint[Y], 2) + Math.pow(startPoint[Z] - endPoint[Z], 2));

		gl.glPushMatrix();
		gl.glTranslated(startPoint[X], startPoint[Y], startPoint[Z]);

		// A sphere at the start point rounds the joint with the previous segment. A sphere looks
		// the same in any orientation, so drawing it before the rotations is fine.
		glu.gluSphere(gluq, radius, slices, loops);
		
		// the cylinder has already been translated to the startPoint so the endPoint 
		// must be translated to reflect that
		double difZ = (endPoint[Z] - startPoint[Z]);
		double difX = (endPoint[X] - startPoint[X]);
		double zRotDeg = 0;
		// All angles passed to glRotated are in degrees, so 90 and -90 here are degrees too.
		if (difZ == 0) {
			// atan(difX / difZ) would divide by zero
			if (difX > 0)
				zRotDeg = 90;
			else if (difX < 0)
				zRotDeg = -90;
			else
				zRotDeg = 0;
		}
		else {
			// atan covers only -90..90 degrees. For a negative difZ, 180 is added. Example: difX =
			// 1, difZ = -1 gives -45 + 180 = 135 degrees.
			zRotDeg = Math.atan(difX / difZ);
			zRotDeg = 180.0 * zRotDeg / Math.PI;
			if (difZ < 0)
				zRotDeg = 180 + zRotDeg;	
		}
		    
		// rotate about y-axis
		gl.glRotated(zRotDeg, 0, 1, 0);
		// Pitch toward the Y difference; the minus sign is needed because a positive rotation
		// about x turns +z toward -y.
		double angDeg = -Math.asin((endPoint[Y] - startPoint[Y]) / vectorLength);
		angDeg = 180.0 * angDeg / Math.PI;
		    
		// rotate about x-axis
		gl.glRotated(angDeg, 1, 0, 0);
		// After both rotations local +z points from start to end, so a cylinder of vectorLength
		// ends exactly at endPoint.
		glu.gluCylinder(gluq, radius, radius, vectorLength, slices, loops);
		gl.glPopMatrix();
	}
	
	/**
	 * Sets up a model view matrix in the given gl and renders the cylinder
	 * as a series of dashes.
	 * 
	 * The cylinder's origin will be the startPoint.
	 * 
	 * @param startPoint cylinder origin
	 * @param endPoint   direction of z axis
	 */
	public void renderDashed(double[] startPoint, double[] endPoint) {
		if (Arrays.equals(startPoint, endPoint))
		    return;
		
		// Calculate the magnitude of the vector from start to end.
		double vectorLength = Math.sqrt(Math.pow(startPoint[X] - endPoint[X], 2) + Math.pow(startPoint[Y] - endPoint[Y], 2) + Math.pow(startPoint[Z] - endPoint[Z], 2));
		
		gl.glPushMatrix();
		gl.glTranslated(startPoint[X], startPoint[Y], startPoint[Z]);

		glu.gluSphere(gluq, radius, slices, loops);
		
		// the cylinder has already been translated to the startPoint so the endPoint 
		// must be translated to reflect that
		double difZ = (endPoint[Z] - startPoint[Z]);
		double difX = (endPoint[X] - startPoint[X]);
		double zRotDeg = 0;
		if (difZ == 0) {
			// atan(difX / difZ) would divide by zero
			if (difX > 0)
				zRotDeg = 90;
			else if (difX < 0)
				zRotDeg = -90;
			else
				zRotDeg = 0;
		}
		else {
			zRotDeg = Math.atan(difX / difZ);
			zRotDeg = 180.0 * zRotDeg / Math.PI;
			if (difZ < 0)
				zRotDeg = 180 + zRotDeg;	
		}
		    
		// rotate about y-axis
		gl.glRotated(zRotDeg, 0, 1, 0);
		double angDeg = -Math.asin((endPoint[Y] - startPoint[Y]) / vectorLength);
		angDeg = 180.0 * angDeg / Math.PI;
		    
		// rotate about x-axis
		gl.glRotated(angDeg, 1, 0, 0);

		// Now, draw the dashes.  Each dash is a cylinder of the requested dash
		// length.  A disk with inward orientation closes the start of the dash,
		// then the matrix is translated to the end of the dash and a disk with
		// outward orientation closes it there.  The matrix is then translated
		// past the gap to the start of the next dash.
		
		// Continue drawing dashes this way until there is less than two total 
		// dash lengths left in the line.
		while (dashLength > 0 && vectorLength >= 2 * dashLength) {
	
			// draw a dash
		    glu.gluCylinder(gluq, radius, radius, dashLength, slices, loops);
		    
			//place a disk on the line segment
			glu.gluQuadricOrientation(gluq, GLU.GLU_INSIDE);
			// GLU_INSIDE turns the disk to face -z, back toward the start, so it closes the start
			// of the dash.
			glu.gluDisk(gluq, 0, radius, slices, loops);
			
			glu.gluQuadricOrientation(gluq,GLU.GLU_OUTSIDE);
			// The translations add up inside the pushed matrix; glPopMatrix removes them all at
			// the end.
			gl.glTranslated(0, 0, dashLength);
			glu.gluDisk(gluq, 0, radius, slices, loops);
			
			gl.glTranslated(0, 0, dashLength);
		    // Each pass uses one dash plus one gap of equal length. Example: length 10, dash 2
		    // draws dashes at 0-2 and 4-6, then a final piece from 8 to 10.
		    vectorLength -= 2 * dashLength;
		}
		    
		// Draw the last bit of the line
	    glu.gluCylinder(gluq, radius, radius, vectorLength, slices, loops);
	    
		//place a disk at the start of the last segment
		glu.gluQuadricOrientation(gluq, GLU.GLU_INSIDE);
		glu.gluDisk(gluq, 0, radius, slices, loops);
		glu.gluQuadricOrientation(gluq, GLU.GLU_OUTSIDE);
		    
		gl.glPopMatrix();
	}

}
