/*
 * Builds cylinder and sphere meshes as flat float arrays of positions and per-vertex normals, then
 * draws them with immediate-mode OpenGL through GL2. Each tesselate method fills sine and cosine
 * tables for the angles around the axis. It walks stacks and slices to emit vertex pairs, then
 * converts the collected Vertex3f objects to x,y,z float triples. drawQuadStrip feeds those pairs
 * to one GL_QUAD_STRIP. DrawCylinder then adds two triangle fans for the caps, reading ring
 * vertices back out of the same array by index, so it depends on the pair order the tesselator
 * writes.
 */
package com.dalvefen.visualization;

import com.jogamp.opengl.GL2;

import java.util.Vector;

public class Tesselator {
    /**
     * Length of every angle table. Index slices is written after the fill loops, so slices (and
     * the sphere's stacks) are clamped to CACHE_SIZE - 1, that is 239.
     */
    private static int CACHE_SIZE = 240;

    /**
     * Mutable double triple that holds positions and normals while a mesh is collected, before
     * they are narrowed to float.
     */
    static class Vertex3f {
        public double x, y, z;

        public Vertex3f(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Returns positions in [0] and normals in [1], each holding stacks * (slices + 1) * 2 vertices
     * as x,y,z floats. The surface runs from z = 0 with baseRadius up to z = height with
     * topRadius. For slices = 4 and stacks = 1 that is 10 vertices and 30 floats per array.
     */
    public static float[][] TesselateCylinder(double baseRadius, double topRadius, double height, int slices, int stacks) {
        double[] sinCache = new double[CACHE_SIZE];
        double[] cosCache = new double[CACHE_SIZE];
        double[] sinCache2 = new double[CACHE_SIZE];
        double[] cosCache2 = new double[CACHE_SIZE];
        double[] sinCache3 = new double[CACHE_SIZE];
        double[] cosCache3 = new double[CACHE_SIZE];
        double angle;
        double zLow, zHigh;
        double length;
        double deltaRadius;
        double zNormal;
        double radiusLow, radiusHigh;
        int needCache2 = 0, needCache3 = 0;

        Vector vertices = new Vector();
        Vector normals = new Vector();

        if (slices >= CACHE_SIZE) slices = CACHE_SIZE - 1;
        // Clamping runs before this check, so a huge slice count is reduced rather than rejected.
        // Negative radii or height, fewer than two slices or fewer than one stack throw.
        if (slices < 2 || stacks < 1 || baseRadius < 0.0
                || topRadius < 0.0 || height < 0.0) {
            throw new RuntimeException("Invalid parameters to TesselateCylinder");
        }

        deltaRadius = baseRadius - topRadius;
        length = Math.sqrt(deltaRadius * deltaRadius +
                height * height);
        // length is zero only when height is zero and both radii are equal, the one case where the
        // normal below would divide by zero.
        if (length == 0)
            throw new RuntimeException("Invalid parameters to TesselateCylinder");

        needCache3 = 1;
        needCache2 = 1;

        // The side normal is (sin, cos) scaled by height / length, with z component deltaRadius /
        // length, giving a unit vector tilted toward +z when the top is narrower. For baseRadius
        // 1, topRadius 0 and height 1, length is sqrt 2 and both parts are about 0.707.
        zNormal = deltaRadius / length;
        double xyNormalRatio = height / length;


        int i, j;
        for (i = 0; i < slices; i++) {
            // x uses sine and y uses cosine, so slice 0 sits on +y.
            angle = 2 * Math.PI * i / slices;
            sinCache2[i] = xyNormalRatio * Math.sin(angle);
            cosCache2[i] = xyNormalRatio * Math.cos(angle);
            sinCache[i] = Math.sin(angle);
            cosCache[i] = Math.cos(angle);
        }

        for (i = 0; i < slices; i++) {

            angle = 2 * Math.PI * (i - 0.5) / slices;
            sinCache3[i] = xyNormalRatio * Math.sin(angle);
            cosCache3[i] = xyNormalRatio * Math.cos(angle);

        }

        // Copying index 0 to index slices closes the ring, so the inner loop's i <= slices ends
        // back on the starting point and leaves no gap at the seam.
        sinCache[slices] = sinCache[0];
        cosCache[slices] = cosCache[0];
        if (needCache2 != 0) {
            sinCache2[slices] = sinCache2[0];
            cosCache2[slices] = cosCache2[0];
        }
        if (needCache3 != 0) {
            sinCache3[slices] = sinCache3[0];
            cosCache3[slices] = cosCache3[0];
        }

        for (j = 0; j < stacks; j++) {
            zLow = j * height / stacks;
            zHigh = (j + 1) * height / stacks;
            // Radius falls linearly from baseRadius at stack 0 to topRadius at stack stacks. The
            // float cast only narrows the fraction.
            radiusLow = baseRadius - deltaRadius * ((float) j / stacks);
            radiusHigh = baseRadius - deltaRadius * ((float) (j + 1) / stacks);

            // Each slice adds the low-ring point and then the high-ring point, so within a stack
            // the even indices are the low ring and the odd ones the high ring; DrawCylinder's cap
            // loops rely on this. Both points share the slice's normal because the side is
            // straight along a slice.
            for (i = 0; i <= slices; i++) {
                normals.add(new Vertex3f(sinCache2[i], cosCache2[i], zNormal));
                vertices.add(new Vertex3f(radiusLow * sinCache[i], radiusLow * cosCache[i], zLow));
                normals.add(new Vertex3f(sinCache2[i], cosCache2[i], zNormal));

                vertices.add(new Vertex3f(radiusHigh * sinCache[i], radiusHigh * cosCache[i], zHigh));

            }
        }
        // Flattens to x,y,z triples, so vertex k starts at float index 3k.
        float[] verticesFloat = new float[vertices.size() * 3];
        for (int whichVertex = 0; whichVertex < vertices.size(); whichVertex++) {
            Vertex3f vertex = (Vertex3f) vertices.elementAt(whichVertex);
            verticesFloat[whichVertex * 3 + 0] = (float) vertex.x;
            verticesFloat[whichVertex * 3 + 1] = (float) vertex.y;
            verticesFloat[whichVertex * 3 + 2] = (float) vertex.z;
        }

        float[] normalsFloat = new float[normals.size() * 3];
        for (int whichVertex = 0; whichVertex < vertices.size(); whichVertex++) {
            Vertex3f vertex = (Vertex3f) normals.elementAt(whichVertex);
            normalsFloat[whichVertex * 3 + 0] = (float) vertex.x;
            normalsFloat[whichVertex * 3 + 1] = (float) vertex.y;
            normalsFloat[whichVertex * 3 + 2] = (float) vertex.z;
        }
        // Both arrays are indexed alike, so normal k belongs to vertex k.
        float[][] returned = new float[3][];
        returned[0] = verticesFloat;
        returned[1] = normalsFloat;

        return returned;
    }

    /**
     * Returns positions in [0] and normals in [1] for a sphere centred at the origin. Stack j lies
     * at polar angle pi * j / stacks from the +z pole, so stack 0 is the top and stack stacks is
     * the bottom.
     */
    public static float[][] TesselateSphere(double radius, int slices, int stacks) {
        double[] sinCache1a = new double[CACHE_SIZE];
        double[] cosCache1a = new double[CACHE_SIZE];
        double[] sinCache2a = new double[CACHE_SIZE];
        double[] cosCache2a = new double[CACHE_SIZE];
        double[] sinCache3a = new double[CACHE_SIZE];
        double[] cosCache3a = new double[CACHE_SIZE];
        double[] sinCache1b = new double[CACHE_SIZE];
        double[] cosCache1b = new double[CACHE_SIZE];
        double[] sinCache2b = new double[CACHE_SIZE];
        double[] cosCache2b = new double[CACHE_SIZE];
        double[] sinCache3b = new double[CACHE_SIZE];
        double[] cosCache3b = new double[CACHE_SIZE];
        double angle;
        double zLow, zHigh;
        double sintemp1, sintemp2, sintemp3, sintemp4, costemp3, costemp4;
        int needCache2, needCache3;

        if (slices >= CACHE_SIZE) slices = CACHE_SIZE - 1;
        // Stacks are clamped too, because the polar tables are filled up to index stacks.
        if (stacks >= CACHE_SIZE) stacks = CACHE_SIZE - 1;
        if (slices < 2 || stacks < 1 || radius < 0.0) {
            throw new RuntimeException("Invalid parameters to TesselateSphere");
        }

        needCache2 = needCache3 = 1;
        int i, j;
        for (i = 0; i < slices; i++) {
            angle = 2 * Math.PI * i / slices;
            sinCache1a[i] = Math.sin(angle);
            cosCache1a[i] = Math.cos(angle);
            sinCache2a[i] = sinCache1a[i];
            cosCache2a[i] = cosCache1a[i];
        }

        for (j = 0; j <= stacks; j++) {
            angle = Math.PI * j / stacks;
            sinCache2b[j] = Math.sin(angle);
            cosCache2b[j] = Math.cos(angle);
            // The 1b tables carry radius and give ring radius and height. The 2b tables stay unit
            // length for the normals.
            sinCache1b[j] = radius * Math.sin(angle);
            cosCache1b[j] = radius * Math.cos(angle);
        }
        /* Make sure it comes to a point */
        sinCache1b[0] = 0;
        // Set by hand because Math.sin(Math.PI) is a tiny non-zero value, which would leave the
        // bottom ring slightly open.
        sinCache1b[stacks] = 0;

        for (i = 0; i < slices; i++) {
            angle = 2 * Math.PI * (i - 0.5) / slices;
            sinCache3a[i] = Math.sin(angle);
            cosCache3a[i] = Math.cos(angle);

        }

        for (j = 0; j <= stacks; j++) {
            angle = Math.PI * (j - 0.5) / stacks;
            sinCache3b[j] = Math.sin(angle);
            cosCache3b[j] = Math.cos(angle);
        }

        // As in the cylinder, index slices repeats index 0 to close each ring.
        sinCache1a[slices] = sinCache1a[0];
        cosCache1a[slices] = cosCache1a[0];
        if (needCache2 != 0) {
            sinCache2a[slices] = sinCache2a[0];
            cosCache2a[slices] = cosCache2a[0];
        }
        if (needCache3 != 0) {
            sinCache3a[slices] = sinCache3a[0];
            cosCache3a[slices] = cosCache3a[0];
        }
        int start = 0, finish = stacks;
        Vector vertices = new Vector();
        Vector normals = new Vector();
        // zHigh comes from stack j + 1, which is lower on the sphere than zLow, because z falls as
        // j grows.
        for (j = start; j < finish; j++) {
            zLow = cosCache1b[j];
            zHigh = cosCache1b[j + 1];
            sintemp1 = sinCache1b[j];
            sintemp2 = sinCache1b[j + 1];
            sintemp3 = sinCache2b[j + 1];
            costemp3 = cosCache2b[j + 1];
            sintemp4 = sinCache2b[j];
            costemp4 = cosCache2b[j];

            for (i = 0; i <= slices; i++) {
                // Each slice emits the stack j + 1 point before the stack j point. Each normal
                // points from the centre along its own vertex. With stacks = 2, the first stack
                // pairs equator points (j = 1) with the top pole point (j = 0), whose ring has
                // zero radius.
                normals.add(new Vertex3f(sinCache2a[i] * sintemp3, cosCache2a[i] * sintemp3, costemp3));
                vertices.add(new Vertex3f(sintemp2 * sinCache1a[i], sintemp2 * cosCache1a[i], zHigh));
                normals.add(new Vertex3f(sinCache2a[i] * sintemp4, cosCache2a[i] * sintemp4, costemp4));
                vertices.add(new Vertex3f(sintemp1 * sinCache1a[i], sintemp1 * cosCache1a[i], zLow));
            }


        }
        float[] verticesFloat = new float[vertices.size() * 3];
        for (int whichVertex = 0; whichVertex < vertices.size(); whichVertex++) {
            Vertex3f vertex = (Vertex3f) vertices.elementAt(whichVertex);
            verticesFloat[whichVertex * 3 + 0] = (float) vertex.x;
            verticesFloat[whichVertex * 3 + 1] = (float) vertex.y;
            verticesFloat[whichVertex * 3 + 2] = (float) vertex.z;
        }

        float[] normalsFloat = new float[normals.size() * 3];
        for (int whichVertex = 0; whichVertex < vertices.size(); whichVertex++) {
            Vertex3f vertex = (Vertex3f) normals.elementAt(whichVertex);
            normalsFloat[whichVertex * 3 + 0] = (float) vertex.x;
            normalsFloat[whichVertex * 3 + 1] = (float) vertex.y;
            normalsFloat[whichVertex * 3 + 2] = (float) vertex.z;
        }
        float[][] returned = new float[3][];
        returned[0] = verticesFloat;
        returned[1] = normalsFloat;

        return returned;
    }

    /**
     * Draws the side first, then a top cap fan at z = height and a bottom cap fan at z = 0. The
     * mesh is rebuilt on every call. vertexCount receives only the side's pair count, not the cap
     * vertices.
     */
    public static void DrawCylinder(GL2 gl, double baseRadius, double topRadius, double height, int slices, int stacks, int[] vertexCount) {
        float[][] cylinder = TesselateCylinder(baseRadius, topRadius, height, slices, stacks);
        float[] vertices = cylinder[0];

        drawQuadStrip(gl, cylinder, vertexCount);
        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        // GL keeps the current normal, so this one value applies to the centre and to every ring
        // vertex of the fan.
        gl.glNormal3f(0.0F, 0.0F, 1.0F);
        // The centre vertex opens the fan. With slices = 4 and stacks = 2 there are 20 side
        // vertices, and the loop below visits indices 19, 17, 15, 13 and 11, the five points of
        // the top ring including the repeated seam point.
        gl.glVertex3f(0.0F, 0.0F, (float) height);
        // This walks the odd indices of the top stack, which are its high ring, from last to first,
        // all with the cap's normal. The reversed order makes the fan wind counter-clockwise seen
        // from +z, so the cap faces up.
        for (int whichVertex = vertices.length / 6 * 2 - 1; whichVertex > vertices.length / 3 - vertices.length / 3 / stacks; whichVertex -= 2) {
            gl.glVertex3f(vertices[whichVertex * 3 + 0], vertices[whichVertex * 3 + 1], vertices[whichVertex * 3 + 2]);
        }
        gl.glEnd();

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glNormal3f(0.0F, 0.0F, -1.0F);
        // With slices = 4, the loop below takes indices 0, 2, 4, 6 and 8 of the first 10 vertices:
        // the bottom ring with its seam repeat.
        gl.glVertex3f(0.0F, 0.0F, 0.0F);
        // The even indices of the bottom stack are its low ring, walked forward with the cap's
        // normal. Their order winds clockwise seen from +z, so this cap faces down.
        for (int whichVertex = 0; whichVertex < vertices.length / 3 / stacks; whichVertex += 2) {
            gl.glVertex3f(vertices[whichVertex * 3 + 0], vertices[whichVertex * 3 + 1], vertices[whichVertex * 3 + 2]);
        }
        gl.glEnd();
    }

    /**
     * vertexCount receives stacks * (slices + 1), using the values after TesselateSphere's clamps.
     */
    public static void DrawSphere(GL2 gl, double radius, int slices, int stacks, int[] vertexCount) {
        // One strip runs through all stacks: the quad joining two stacks lies on the seam meridian
        // and has no area.
        drawQuadStrip(gl, TesselateSphere(radius, slices, stacks), vertexCount);
    }

    /**
     * Draws the vertices and normals of a tesselation as one quad strip. vertexCount, when given,
     * receives the count of vertex pairs, stacks * (slices + 1), not of individual vertices.
     */
    private static void drawQuadStrip(GL2 gl, float[][] tesselation, int[] vertexCount) {
        float[] vertices = tesselation[0];
        float[] normals = tesselation[1];

        if (vertexCount != null) {
            vertexCount[0] = vertices.length / 6;
        }
        gl.glBegin(GL2.GL_QUAD_STRIP);
        // The normal call must come before the vertex call, because glVertex3f takes the current
        // normal; each pair of calls therefore binds normal k to vertex k. In the quad strip,
        // vertices 2k, 2k+1, 2k+3 and 2k+2 form each quad.
        for (int whichVertex = 0; whichVertex < vertices.length / 3; whichVertex++) {
            gl.glNormal3f(normals[whichVertex * 3 + 0], normals[whichVertex * 3 + 1], normals[whichVertex * 3 + 2]);
            gl.glVertex3f(vertices[whichVertex * 3 + 0], vertices[whichVertex * 3 + 1], vertices[whichVertex * 3 + 2]);
        }
        gl.glEnd();
    }
}
