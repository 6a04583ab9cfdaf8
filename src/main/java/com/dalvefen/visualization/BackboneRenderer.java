/*
 * Turns a chain of backbone nodes, each with a position, a width vector and an optional color,
 * into triangle-strip geometry written into caller-supplied float and int buffers. Draw picks one
 * of six style methods by the style given to the constructor. Each style walks the nodes four at a
 * time, builds one cubic B-spline segment per thread with startSpline and ConstructSpline, and
 * shapes the threads into a flat ribbon, slab, pods or tubes before handing the grid to DrawMesh.
 * DrawMesh computes per-vertex normals and emits strips through loadVertex, advancing a vertex
 * counter that Draw takes in and returns so later calls can append with consistent indices.
 * Positions, widths, SetnNodesUsed and SetVisible(true) must be set before Draw produces anything,
 * and m_maxThreads is the row count both the style methods and DrawMesh read.
 */
package com.dalvefen.visualization;

import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Coord3D;
import com.scigress.chemicalsample.Xform;
import com.scigress.chemicalsample.datadictionary.DataDictionary;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Holds per-node arrays sized once at construction; only the first m_nNodesUsed entries are read
 * when drawing, and no method resizes them.
 */
public class BackboneRenderer
{
	private double m_Scale;

	private int m_nNodesAllocated;		// number of nodes for which memory is allocated
	private int m_nNodesUsed;			// number of nodes currently in use
	/**
	 * Also the number of mesh rows DrawMesh reads; it is capped at 14 and then replaced per style
	 * in the constructor.
	 */
	private int m_maxThreads;				// number of threads in the spline geometry per segment

    /**
     * Per-node width vectors; the styles offset positions by them to place edges and threads, and
     * the tube styles use their direction or length for the ring seam or radius.
     */
    private Coord3D[] m_WidthVectors;
	private Coord3D[] m_XYZs;
	private BackboneNodeColor[] m_Colors;			// node color information
	private boolean m_Visible;
	/**
	 * Steps per spline segment, set by startSpline; each thread gets m_nSplinePoints+1 points, so
	 * it must stay below 15 to fit the mesh arrays, and while it is 0 ConstructSpline writes
	 * nothing.
	 */
	private int m_nSplinePoints;
	private int m_ribbonStyle;
	/**
	 * Forward-difference step matrix times the B-spline basis, built by startSpline and copied by
	 * ConstructSpline for every thread; once multiplied by the control points, row 3 is the curve
	 * point and rows 2, 1 and 0 its first, second and third differences.
	 */
	private double m_SB[][] = new double[4][4];

	private boolean m_Moving = true;
	private boolean m_Highlight = true;
	/**
	 * Cleared at the start of every style method and set only after its node loop finishes, so it
	 * stays false for an invisible renderer.
	 */
	private boolean m_WasDrawn = true;

	/**
	 * Tube radius for DrawSingleThread and for the first segment's rings in DrawThreadedSpool.
	 */
	private double m_singleThreadRadius  = 0.2;

	/**
	 * Receives nine floats per vertex (position, normal, RGB) at the buffer's current position.
	 */
	private FloatBuffer m_dataBuffer;
	/**
	 * Receives one index per vertex plus the repeated indices that join strips.
	 */
	private IntBuffer m_indicesBuffer;
	/**
	 * Index of the next vertex to be written; seeded by Draw's argument and advanced by
	 * loadVertex.
	 */
	private int m_runningGeneratedVerticesCount;

	/**
	 * The maxThreads argument matters only for the THREADS style, since every other named style
	 * overwrites m_maxThreads below.
	 */
	public BackboneRenderer(int nNodes, int ribbonStyle, int maxThreads, FloatBuffer dataBuffer, IntBuffer indicesBuffer)
    {
        m_Scale = 0;
        m_nNodesAllocated = nNodes;
        m_nNodesUsed = 0;
        m_dataBuffer = dataBuffer;
		m_indicesBuffer = indicesBuffer;

        m_maxThreads = maxThreads;
        // The cap keeps thread rows inside the 15-row mesh and normal arrays.
        if (m_maxThreads > 14) m_maxThreads = 14;

        m_WidthVectors = new Coord3D[nNodes];
        for (int i = 0; i < nNodes; i++)
        {
            m_WidthVectors[i] = new Coord3D();
        }

        m_XYZs = new Coord3D[nNodes];
        for (int i = 0; i < nNodes; i++)
        {
            m_XYZs[i] = new Coord3D();
        }

        // Entries stay null until SetNodeColor; drawing then keeps the previous node's color, or
        // mid gray at the start.
        m_Colors = new BackboneNodeColor[nNodes];
        m_Visible = false;
        m_nSplinePoints = 0;
        m_ribbonStyle = ribbonStyle;
		// Fixed row counts: 9 ring points give 45° steps for the single tube, 13 give 30° for
		// spools and pods, 5 threads span the flat ribbon, and 3 form the solid ribbon's
		// cross-section before it is doubled.
		if(m_ribbonStyle == BackboneStyle.SINGLE_THREAD) {
			m_maxThreads = 9;
		}
		else if(m_ribbonStyle == BackboneStyle.THREADED_SPOOLS) {
			m_maxThreads = 13;
		}
		else if(m_ribbonStyle == BackboneStyle.THREADED_PODS) {
			m_maxThreads = 13;
		}
		else if(m_ribbonStyle == BackboneStyle.FLAT_RIBBON) {
			m_maxThreads = 5;
		}
		else if(m_ribbonStyle == BackboneStyle.SOLID_RIBBON) {
			m_maxThreads = 3;
		}
    }

    public double GetScale() { return m_Scale; }
    public long GetnNodesAllocated() { return m_nNodesAllocated; }
    public long GetnNodesUsed() { return m_nNodesUsed; }
    /**
     * Each call returns a new Coord3D built from the stored one, which the style methods then
     * shift and scale in place.
     */
    public Coord3D GetNodeWidth(int iNode) { return new Coord3D(m_WidthVectors[iNode]); }
    public Coord3D GetNodePos(int iNode) { return new Coord3D(m_XYZs[iNode]); }
    public BackboneNodeColor GetNodeColor(int iNode) { return m_Colors[iNode]; }
    public boolean IsVisible() { return m_Visible; }

    public void SetScale(double scale) { m_Scale = scale; }
    /**
     * Values are set into the objects allocated by the constructor, so iNode must be below the
     * count given there.
     */
    public void SetNodeWidth(int iNode, Coord3D widthVector) { m_WidthVectors[iNode].set(widthVector); }
    public void SetNodePos(int iNode, Coord3D xyz) { m_XYZs[iNode].set(xyz); }
    public void SetNodeColor(int iNode, BackboneNodeColor color) { m_Colors[iNode] = color; }
    public void SetVisible(boolean bVisible) { m_Visible = bVisible; }
    /**
     * Must not exceed the allocated count; at least four nodes are needed before any segment is
     * drawn.
     */
    public void SetnNodesUsed(int nNodesUsed) { m_nNodesUsed = nNodesUsed; }
    public void SetCenterPoint(Coord3D point) { }

    public boolean IsMoving() { return m_Moving; }
	
    public boolean IsHighlighted() { return m_Highlight; }
	
    public boolean WasDrawn() { return m_WasDrawn; }
	
    public void SetMoving(boolean bSet) { m_Moving = bSet; }
	
    public void SetDrawn(boolean bSet) { m_WasDrawn = bSet; }
	
    public void SetHighlight(boolean bSet) { m_Highlight = bSet; }
	
    public void SetBoundingBox(Coord3D highPt, Coord3D lowPt) { }
	
    /**
     * Both limits are 1, so the slow and moving loops in each style method run exactly once.
     */
    static private int slowLimit = 1;
    static private int movingLimit = 1;
	
    /**
     * Appends vertices from index runningGeneratedVerticesCount on and returns the next free
     * index. An unknown style, an invisible renderer or fewer than four used nodes leave the count
     * unchanged.
     */
    public int Draw(int runningGeneratedVerticesCount)
    {
		m_runningGeneratedVerticesCount = runningGeneratedVerticesCount;
        if(m_ribbonStyle == BackboneStyle.SOLID_RIBBON) {
            DrawSolidRibbon();
        }
		else if(m_ribbonStyle == BackboneStyle.FLAT_RIBBON){
			DrawFlatRibbon();
		}
		else if(m_ribbonStyle == BackboneStyle.SINGLE_THREAD){
			DrawSingleThread();
		}
		else if(m_ribbonStyle == BackboneStyle.THREADED_PODS){
			DrawThreadedPods();
		}
		else if(m_ribbonStyle == BackboneStyle.THREADED_SPOOLS){
			DrawThreadedSpool();
		}
		else if(m_ribbonStyle == BackboneStyle.THREADS){
			DrawThreads();
		}

		return m_runningGeneratedVerticesCount;
    }

    /**
     * Sweeps a tube of 13-point rings along the centreline spline, one ring per spline point, and
     * draws strips between neighbouring ring positions.
     */
    boolean DrawThreadedSpool()
    {
        boolean bDraw;
        bDraw = false;

        SetDrawn(false);
        int numThreads;
        Coord3D axis = new Coord3D();
        Xform transform1 = new Xform();
        Coord3D meshSave = new Coord3D(0.0,0.0,0.0);
        // Mesh rows are ring positions and columns are spline points; 15 by 15 covers up to 14
        // rows and the six points of a segment.
        numThreads = 15;
        Coord3D[][] mesh = new Coord3D[numThreads][numThreads];
        for(int i=0;i<numThreads;i++) {
            for(int j=0;j<numThreads;j++) {
                mesh[i][j] = new Coord3D();
            }
        }
        float[] col1 = new float[]{(float)0.5, (float)0.5, (float)0.5};
        if(!IsVisible()) {
            return(bDraw);
        }

        for(int slow=0; slow<slowLimit;slow++)
        {
            for(int moving=0; moving<movingLimit;moving++)
            {
                // Five steps per segment, so each thread has points 0 to 5.
                startSpline(5);
                // A segment needs nodes inode-1 to inode+2, so inode runs from 1 to nNodesUsed-3;
                // with 10 nodes that is 7 segments.
                for(int inode=1; inode<GetnNodesUsed()-2;inode++)
                {
                    // Indexed colors are looked up in DataDictionary, others used as given; a null
                    // entry keeps the previous color.
                    if(m_Colors[inode]!=null) {
                        col1 = m_Colors[inode].isIndexed() ? DataDictionary.indexedColor(m_Colors[inode].getColorIndex()): m_Colors[inode].getColor();
                    }
                    Coord3D ep1 = GetNodePos(inode-1);
                    Coord3D ep2 = GetNodePos(inode);
                    Coord3D ep3 = GetNodePos(inode+1);
                    Coord3D ep4 = GetNodePos(inode+2);
                    Coord3D d2 = GetNodeWidth(inode);
                    // Only the centreline is splined; it fills mesh[0], which is then copied out
                    // and overwritten by ring points.
                    numThreads = 1;
                    for(short iThread = 0;iThread<numThreads;iThread++)
                    {
                        ConstructSpline(ep1, ep2, ep3, ep4, mesh[iThread]);
                    }
                    Coord3D point = new Coord3D();
                    // Keeps the centreline, because mesh[0] is replaced by each ring's first point
                    // below.
                    Coord3D[] splinedPoints = new Coord3D[15];
                    for(short i=0;i<=m_nSplinePoints;i++)
                        splinedPoints[i] = new Coord3D(mesh[0][i]);
                    // A segment's end equals the next segment's start (both are (P1 + 4·P2 + P3)/6
                    // of the shared nodes), so the previous last ring becomes column 0 and only
                    // columns 1 to 5 are rebuilt.
                    if(inode > 1)
                    {
                        for(short iThread = 0; iThread<m_maxThreads; iThread++)
                        {
                            mesh[iThread][0].set(mesh[iThread][m_nSplinePoints]);
                        }

                        // mesh[0] now holds the new centreline, so the copy above gave a
                        // centreline point; meshSave restores the ring point saved from the
                        // previous segment.
                        mesh[0][0].set(meshSave);
                    }
                    else
                    {

                        // First segment only: builds the starting ring around the first centreline
                        // point, with its seam on the side the width vector points to.
                        transform1.Identity();
                        point.set(mesh[0][0]);
                        axis.set(mesh[0][1]);
                        axis.minus(point);
                        axis.negate();
                        // A step of 2π/(m_maxThreads-1) makes the last ring point land back on the
                        // first, which closes the tube. With 13 threads the step is 30°. The axis
                        // points backward, so the step is negative: the rings then turn the way the
                        // pods do and the strips face outward (as in styles 3 and 4).
                        transform1.Rotate(-(2 * Math.PI / (m_maxThreads - 1)), axis, point); // rotate around the pointed spline axis
                        Coord3D perpendicular;
                        // perpendicular is the same object as d2, so the steps below also change
                        // d2.
                        perpendicular = d2;
                        // Negating (v × a) × a gives |a|² times the part of v perpendicular to a,
                        // so the offset lies in the ring's plane.
                        perpendicular.cross(axis); // get perpendicular
                        perpendicular.cross(axis); // get perpendicular
                        perpendicular.negate();

                        perpendicular.divide(perpendicular.magnitude());
                        // d2 is unit length here because it is perpendicular, so the offset is
                        // m_singleThreadRadius, 0.2, long, and d2 stays 0.2 long for this
                        // segment's later rings.
                        perpendicular.multiply(d2.magnitude()*m_singleThreadRadius);

                        point.plus(perpendicular);

                        // Each pass stores the point then turns it one step, so row k holds the
                        // start point turned k steps.
                        for(short iThread = 0; iThread<m_maxThreads; iThread++) {
                            mesh[iThread][0].set(point);
                            transform1.RTSPoint (point, point);
                        }
                    } // if first point
                    // Each later ring is centred on the next centreline point, and its first point
                    // follows the previous ring's first point, projected into the new ring's
                    // plane, so consecutive rings start on the same side.
                    for(int i=1;i<=m_nSplinePoints;i++)
                    {
                        // Find the turning axis for the pod
                        transform1.Identity();
                        point.set(splinedPoints[i]);
                        axis.set(splinedPoints[i-1]);
                        axis.minus(point); // find vector from point to point-1 centre of coil
                        transform1.Rotate(-(2*Math.PI/(m_maxThreads-1)),axis,point); // rotate around the pointed spline axis

                        Coord3D perpendicular = new Coord3D(mesh[0][i-1]);
                        perpendicular.minus(point);
                        perpendicular.cross(axis); // find vector perpendicular to axis
                        perpendicular.cross(axis); // find vector perpendicular to axis
                        perpendicular.negate();
                        perpendicular.normalize();
                        // The radius is d2's length: 0.2 in the first segment, where d2 was
                        // reshaped above, and the node's width length in later ones.
                        perpendicular.multiply(d2.magnitude());
                        point.plus(perpendicular);
                        for(int iThread = 0; iThread<m_maxThreads; iThread++) {
                            mesh[iThread][i].set(point);
                            transform1.RTSPoint (point, point);
                        }
                    } // for i< npoints
                    // Saved before the next segment's ConstructSpline overwrites mesh[0].
                    meshSave.set(mesh[0][m_nSplinePoints]);
                    DrawMesh(inode,mesh, false, col1);
                } // for iNode
                bDraw = true;
                SetDrawn(bDraw);
            } // for moving
        } // for slow
        return(bDraw);
    } // end of DrawThreadedSpool

    /**
     * Draws m_maxThreads thin tubes side by side across the backbone width, each a ring mesh of
     * radius 0.07 around its own spline; all segments of one tube are emitted before the next tube
     * starts.
     */
    boolean DrawThreads()
    {
        boolean bDraw;
        bDraw = false;

        SetDrawn(false);
        int numThreads,iThread;
        double lengthOfPerpendicular;
        numThreads = 15;
        Coord3D[][] mesh = new Coord3D[numThreads][numThreads];
        for(int i=0;i<numThreads;i++) {
            for(int j=0;j<numThreads;j++) {
                mesh[i][j] = new Coord3D();
            }
        }
        Xform transform1 = new Xform();
        Coord3D axis = new Coord3D();
        Coord3D meshSave = new Coord3D();
        Coord3D o1 = new Coord3D();
        Coord3D o2 = new Coord3D();
        Coord3D o3 = new Coord3D();
        Coord3D o4 = new Coord3D();

        float[] col1 = new float[]{(float)0.5, (float)0.5, (float)0.5};
        if(!IsVisible()) {
            return(bDraw);
        }
        Coord3D ep1, ep2, ep3, ep4; //endpoints
        Coord3D d1;
        Coord3D d2;			// width vector
        Coord3D d3;
        Coord3D d4;

        for(int slow=0; slow<slowLimit;slow++)
        {
            for(int moving=0; moving<movingLimit;moving++)
            {
                startSpline(5);
                // Restarting inode at 1 for each thread takes the first-segment branch again, so
                // every tube gets its own starting ring.
                for(iThread = 0; iThread<m_maxThreads; iThread++)
                {
                    for(int inode=1; inode<GetnNodesUsed()-2;inode++)
                    {
                        if(m_Colors[inode]!=null) {
                            col1 = m_Colors[inode].isIndexed() ? DataDictionary.indexedColor(m_Colors[inode].getColorIndex()): m_Colors[inode].getColor();
                        }
                        ep1 = GetNodePos(inode-1);
                        ep2 = GetNodePos(inode);
                        ep3 = GetNodePos(inode+1);
                        ep4 = GetNodePos(inode+2);
                        d1 = GetNodeWidth(inode-1);
                        d2 = GetNodeWidth(inode);
                        d3 = GetNodeWidth(inode+1);
                        d4 = GetNodeWidth(inode+2);
                        ep1.minus(d1); // move back from the centreline by half the threadwidth
                        ep2.minus(d2);
                        ep3.minus(d3);
                        ep4.minus(d4);
                        // Thread iThread sits at -d + iThread·2d/(m_maxThreads-1) from its node;
                        // with 5 threads that is -d, -d/2, 0, d/2 and d, so the outer tubes lie on
                        // the ribbon edges.
                        d1.multiply(2.0);
                        d2.multiply(2.0);
                        d3.multiply(2.0);
                        d4.multiply(2.0);
                        d1.divide((double)(m_maxThreads-1)); // distance to move for next thread
                        d2.divide((double)(m_maxThreads-1));
                        d3.divide((double)(m_maxThreads-1));
                        d4.divide((double)(m_maxThreads-1));
                        o1.set(d1);
                        o2.set(d2);
                        o3.set(d3);
                        o4.set(d4);
                        o1.multiply(iThread);
                        o2.multiply(iThread);
                        o3.multiply(iThread);
                        o4.multiply(iThread);
                        ep1.plus(o1);
                        ep2.plus(o2);
                        ep3.plus(o3);
                        ep4.plus(o4);
                        // This thread's centreline fills mesh[0], which the ring points then
                        // replace as in the spool style.
                        ConstructSpline (ep1, ep2, ep3, ep4,mesh[0]);

                        Coord3D point = new Coord3D();
                        Coord3D[] splinedPoints = new Coord3D[15];
                        for(short i=0;i<=m_nSplinePoints;i++)
                            splinedPoints[i] = new Coord3D(mesh[0][i]);

                        // Same seam reuse as the spool style: the last column becomes column 0 and
                        // meshSave restores row 0.
                        if(inode > 1)
                        {
                            for(int i = 0; i<m_maxThreads; i++)
                            {
                                mesh[i][0].set(mesh[i][m_nSplinePoints]);
                            }

                            mesh[0][0].set(meshSave);
                        }
                        else
                        {
                            // Create the initial orientation
                            transform1.Identity();
                            point.set(mesh[0][0]);
                            axis.set(mesh[0][1]);
                            axis.minus(point);
                            axis.negate();
                            transform1.Rotate(-(2 * Math.PI / (m_maxThreads - 1)), axis, point); // rotate around the pointed spline axis
                            // perpendicular aliases d2; only its direction matters, since its
                            // length is then set to 0.07.
                            Coord3D perpendicular = d2;
                            perpendicular.cross(axis); // get perpendicular
                            perpendicular.cross(axis); // get perpendicular
                            perpendicular.negate();

                            lengthOfPerpendicular = perpendicular.magnitude();
                            // A vector shorter than 1e-7, as from a width parallel to the tangent,
                            // is not divided, which avoids dividing by zero.
                            if(lengthOfPerpendicular>0.0000001)
                            {
                                perpendicular.divide(lengthOfPerpendicular);
                            }
                            // Fixed tube radius, independent of the node width.
                            perpendicular.multiply(0.07);

                            point.plus(perpendicular);

                            for(short i = 0; i<m_maxThreads; i++) {
                                mesh[i][0].set(point);
                                transform1.RTSPoint(point, point);
                            }
                        }

                        for(int i=1;i<=m_nSplinePoints;i++)
                        {
                            // Find the turning axis for the pod
                            transform1.Identity();
                            point.set(splinedPoints[i]);
                            axis.set(splinedPoints[i-1]);
                            axis.minus(point); // find vector from point to point-1 centre of coil
                            transform1.Rotate(-(2*Math.PI/(m_maxThreads-1)),axis,point); // rotate around the pointed spline axis

                            Coord3D perpendicular = new Coord3D(mesh[0][i-1]);
                            perpendicular.minus(point);
                            perpendicular.cross(axis); // find vector perpendicular to axis
                            perpendicular.cross(axis); // find vector perpendicular to axis
                            perpendicular.negate();
                            lengthOfPerpendicular = perpendicular.magnitude();
                            if(lengthOfPerpendicular>0.000001)
                                perpendicular.divide(lengthOfPerpendicular);
                            perpendicular.multiply(0.07);
                            point.plus(perpendicular);
                            for(int j = 0; j<m_maxThreads; j++) {
                                mesh[j][i].set(point);
                                transform1.RTSPoint (point, point);
                            }
                        } // for i< npoints

                        // Saved before the next segment overwrites mesh[0] with its centreline.
                        meshSave.set(mesh[0][m_nSplinePoints]);
                        DrawMesh(inode,mesh, false, col1);
                    } // for iNode
                } // for iThread
                bDraw = true;
                SetDrawn(bDraw);
            } // for moving
        } // for slow

        return(bDraw);
    } // end of draw threads

    /**
     * Draws one tube of radius m_singleThreadRadius around the centreline, with 9-point rings
     * built as in the spool style.
     */
    boolean DrawSingleThread()
    {
        boolean bDraw;
        bDraw = false;

        SetDrawn(false);
        int numThreads;
        numThreads = 15;
        Coord3D axis = new Coord3D();
        Xform transform1 = new Xform();
        Coord3D meshSave = new Coord3D(0.0,0.0,0.0);
        Coord3D[][] mesh = new Coord3D[numThreads][numThreads];
        for(int i=0;i<numThreads;i++) {
            for(int j=0;j<numThreads;j++) {
                mesh[i][j] = new Coord3D();
            }
        }
        float[] col1 = new float[]{(float)0.5, (float)0.5, (float)0.5};
        if(!IsVisible()) {
            return(bDraw);
        }
        Coord3D ep1, ep2, ep3, ep4; //endpoints
        Coord3D d1;
        Coord3D d2;			// width vector
        Coord3D d3;
        Coord3D d4;


        for(int slow=0; slow<slowLimit;slow++)
        {
            for(int moving=0; moving<movingLimit;moving++)
            {
                startSpline(5);
                for(int inode=1; inode<GetnNodesUsed()-2;inode++)
                {
                    if(m_Colors[inode]!=null) {
                        col1 = m_Colors[inode].isIndexed() ? DataDictionary.indexedColor(m_Colors[inode].getColorIndex()): m_Colors[inode].getColor();
                    }
                    ep1 = GetNodePos(inode-1);
                    ep2 = GetNodePos(inode);
                    ep3 = GetNodePos(inode+1);
                    ep4 = GetNodePos(inode+2);
                    d1 = GetNodeWidth(inode-1);
                    d2 = GetNodeWidth(inode);
                    d3 = GetNodeWidth(inode+1);
                    d4 = GetNodeWidth(inode+2);
                    // Rescales each width vector to length m_singleThreadRadius: a width (3,4,0)
                    // of length 5 is divided by 5/0.2 = 25, giving (0.12,0.16,0).
                    d1.divide(d1.magnitude()/m_singleThreadRadius);
                    d2.divide(d2.magnitude()/m_singleThreadRadius);
                    d3.divide(d3.magnitude()/m_singleThreadRadius);
                    d4.divide(d4.magnitude()/m_singleThreadRadius);
                    // Splines the unshifted node positions, so mesh[0] is the centreline.
                    ConstructSpline (ep1, ep2, ep3, ep4,mesh[0]);

                    Coord3D point = new Coord3D();
                    Coord3D[] splinedPoints = new Coord3D[15];
                    for(short i=0;i<=m_nSplinePoints;i++)
                    {
                        splinedPoints[i] = new Coord3D(mesh[0][i]);
                    }
                    if(inode > 1)
                    {
                        for(short iThread = 0; iThread<m_maxThreads; iThread++)
                        {
                            mesh[iThread][0].set(mesh[iThread][m_nSplinePoints]);
                        }

                        mesh[0][0].set(meshSave);
                    }
                    else
                    {

                        transform1.Identity();
                        point.set(mesh[0][0]);
                        axis.set(mesh[0][1]);
                        axis.minus(point);
                        axis.negate();
                        transform1.Rotate(-(2 * Math.PI / (m_maxThreads - 1)), axis, point); // rotate around the pointed spline axis
                        Coord3D perpendicular;
                        perpendicular = d2;
                        perpendicular.cross(axis); // get perpendicular
                        perpendicular.cross(axis); // get perpendicular
                        perpendicular.negate();
                        // After this divide d2, being the same object, has length 1, so the next
                        // line makes the offset 0.2 long.
                        perpendicular.divide(perpendicular.magnitude());
                        perpendicular.multiply(d2.magnitude()*m_singleThreadRadius);

                        point.plus(perpendicular);

                        for(short iThread = 0; iThread<m_maxThreads; iThread++) {
                            mesh[iThread][0].set(point);
                            transform1.RTSPoint (point, point);
                        }
                    } // if first point
                    for(int i=1;i<=m_nSplinePoints;i++)
                    {
                        // Find the turning axis for the pod
                        transform1.Identity();
                        point.set(splinedPoints[i]);
                        axis.set(splinedPoints[i-1]);
                        axis.minus(point); // find vector from point to point-1 centre of coil
                        transform1.Rotate(-(2*Math.PI/(m_maxThreads-1)),axis,point); // rotate around the pointed spline axis

                        Coord3D perpendicular = new Coord3D(mesh[0][i-1]);
                        perpendicular.minus(point);
                        perpendicular.cross(axis); // find vector perpendicular to axis
                        perpendicular.cross(axis); // find vector perpendicular to axis
                        perpendicular.negate();
                        perpendicular.divide(perpendicular.magnitude());
                        // d2 is 0.2 long in every segment, from the rescale above or the
                        // first-ring steps, so every ring has radius 0.2.
                        perpendicular.multiply(d2.magnitude());
                        point.plus(perpendicular);
                        for(int iThread = 0; iThread<m_maxThreads; iThread++) {
                            mesh[iThread][i].set(point);
                            transform1.RTSPoint (point, point);
                        }
                    } // for i< npoints
                    // Saved before the next segment overwrites mesh[0].
                    meshSave.set(mesh[0][m_nSplinePoints]);
                    DrawMesh(inode,mesh, false, col1);
                } // for iNode
                bDraw = true;
                SetDrawn(bDraw);
            } // for moving
        } // for slow
        return(bDraw);
    } // end of DrawSingleThread



    /**
     * Draws each segment as a closed pod: the four control points start one width vector off their
     * nodes and turn in 30° steps about the local backbone direction, giving 13 splines whose last
     * repeats the first.
     */
    boolean DrawThreadedPods()
    {
        boolean bDraw;
        bDraw = false;

        SetDrawn(false);
        int iThread;
        int numThreads;
        numThreads = 15;
        Coord3D axis = new Coord3D();
        Xform transform1 = new Xform();
        Xform transform2 = new Xform();
        Xform transform3 = new Xform();
        Xform transform4 = new Xform();
        Coord3D[][] mesh = new Coord3D[numThreads][numThreads];
        for(int i=0;i<numThreads;i++) {
            for(int j=0;j<numThreads;j++) {
                mesh[i][j] = new Coord3D();
            }
        }

        float[] col1 = new float[]{(float)0.5, (float)0.5, (float)0.5};
        if(!IsVisible()) {
            return(bDraw);
        }
        Coord3D ep1, ep2, ep3, ep4; //endpoints
        Coord3D d1;
        Coord3D d2;			// width vector
        Coord3D d3;
        Coord3D d4;
        for(int slow=0; slow<slowLimit;slow++)
        {
            for(int moving=0; moving<movingLimit;moving++)
            {
                startSpline(5);
                for(int inode=1; inode<GetnNodesUsed()-2;inode++)
                {
                    if(m_Colors[inode]!=null) {
                        col1 = m_Colors[inode].isIndexed() ? DataDictionary.indexedColor(m_Colors[inode].getColorIndex()): m_Colors[inode].getColor();
                    }
                    ep1 = GetNodePos(inode-1);
                    ep2 = GetNodePos(inode);
                    ep3 = GetNodePos(inode+1);
                    ep4 = GetNodePos(inode+2);
                    d1 = GetNodeWidth(inode-1);
                    d2 = GetNodeWidth(inode);
                    d3 = GetNodeWidth(inode+1);
                    d4 = GetNodeWidth(inode+2);
                    ep1.minus(d1); // move back from the centreline by half the threadwidth
                    ep2.minus(d2);
                    ep3.minus(d3);
                    ep4.minus(d4);

                    // create the four different transformations for the 4 knot points
                    axis = GetNodePos(inode);
                    axis.minus(GetNodePos(inode - 1));
                    transform1.Identity();
                    transform1.Rotate(2 * Math.PI / (m_maxThreads - 1), axis, GetNodePos(inode - 1)); // rotate around the pointed spline axis

                    axis = GetNodePos(inode + 1);
                    axis.minus(GetNodePos(inode));
                    transform2.Identity();
                    transform2.Rotate(2 * Math.PI / (m_maxThreads - 1), axis, GetNodePos(inode)); // rotate around the pointed spline axis

                    axis = GetNodePos(inode + 2);
                    axis.minus(GetNodePos(inode + 1));
                    transform3.Identity();
                    transform3.Rotate(2 * Math.PI / (m_maxThreads - 1), axis, GetNodePos(inode + 1)); // rotate around the pointed spline axis

                    // The last segment has no node inode+3, so transform4 keeps the bond direction
                    // left in axis by transform3.
                    if (inode < GetnNodesUsed() - 3) {
                        axis = GetNodePos(inode + 3);
                        axis.minus(GetNodePos(inode + 2));
                    }
                    transform4.Identity();
                    transform4.Rotate(2 * Math.PI / (m_maxThreads - 1), axis, GetNodePos(inode + 2)); // rotate around the pointed spline axis


                    // Thread k uses control points turned k·30°; thread 12 has turned 360°, so it
                    // coincides with thread 0 and closes the pod.
                    for (iThread = 0; iThread < m_maxThreads; iThread++) {
                        ConstructSpline(ep1, ep2, ep3, ep4, mesh[iThread]);
                        // Rotating after ConstructSpline makes thread 0 the unturned one; the last
                        // pass's rotation is never splined.
                        transform1.RTSPoint(ep1, ep1);
                        transform2.RTSPoint(ep2, ep2);
                        transform3.RTSPoint(ep3, ep3);
                        transform4.RTSPoint(ep4, ep4);
                    }
                    // Column 0 is splined fresh here, while DrawMesh still reuses that column's
                    // normals from the previous segment.
                    DrawMesh(inode, mesh, false, col1);
                } // for iNode
                bDraw = true;
                SetDrawn(bDraw);
            } // for moving
        } // for slow
        return(bDraw);
    } // end of DrawThreadedPods

    /**
     * Draws a flat ribbon of parallel splines running from one width offset of the node to the
     * other.
     */
    boolean DrawFlatRibbon()
    {
        boolean bDraw;
        bDraw = false;

        SetDrawn(false);
        int numThreads;
        numThreads = 15;
        Coord3D[][] mesh = new Coord3D[numThreads][numThreads];
        for(int i=0;i<numThreads;i++) {
            for(int j=0;j<numThreads;j++) {
                mesh[i][j] = new Coord3D();
            }
        }

        float[] col1 = new float[]{(float)0.5, (float)0.5, (float)0.5};
        if(!IsVisible()) {
            return(bDraw);
        }
        Coord3D ep1, ep2, ep3, ep4; //endpoints
        Coord3D d1;
        Coord3D d2;			// width vector
        Coord3D d3;
        Coord3D d4;


        for(int slow=0; slow<slowLimit;slow++)
        {
            for(int moving=0; moving<movingLimit;moving++)
            {
                startSpline(5);
                for(int inode=1; inode<GetnNodesUsed()-2;inode++)
                {
                    if(m_Colors[inode]!=null) {
                        col1 = m_Colors[inode].isIndexed() ? DataDictionary.indexedColor(m_Colors[inode].getColorIndex()): m_Colors[inode].getColor();
                    }
                    ep1 = GetNodePos(inode-1);
                    ep2 = GetNodePos(inode);
                    ep3 = GetNodePos(inode+1);
                    ep4 = GetNodePos(inode+2);
                    d1 = GetNodeWidth(inode-1);
                    d2 = GetNodeWidth(inode);
                    d3 = GetNodeWidth(inode+1);
                    d4 = GetNodeWidth(inode+2);
                    ep1.minus(d1); // move back from the centreline by half the threadwidth
                    ep2.minus(d2);
                    ep3.minus(d3);
                    ep4.minus(d4);
                    // Halving d spaces the five threads at -d, -d/2, 0, d/2 and d from each node.
                    d1.divide(2.0);
                    d2.divide(2.0);
                    d3.divide(2.0);
                    d4.divide(2.0);
                    // With m_maxThreads at 5 the last thread lands exactly on +d.
                    numThreads = m_maxThreads;

                    for(short iThread = 0; iThread<numThreads; iThread++) {
                        ConstructSpline(ep1, ep2, ep3, ep4, mesh[iThread]);
                        ep1.plus(d1); ep2.plus(d2); ep3.plus(d3);ep4.plus(d4);
                    }


                    // Column 0 comes from ConstructSpline, whose start matches the previous
                    // segment's end point.
                    DrawMesh(inode,mesh, false, col1);
                } // for iNode
                bDraw = true;
                SetDrawn(bDraw);
            } // for moving
        } // for slow
        return(bDraw);
    } // end of DrawFlatRibbon


    /**
     * Draws a slab: three splines across the width are pushed 0.2 to each side along the surface
     * normal, and the two faces are stitched into a closed loop of seven rows.
     */
    boolean DrawSolidRibbon()
    {
        boolean bDraw;
        bDraw = false;

        SetDrawn(false);
        int iThread;
        int numThreads;
        numThreads = 15;
        Coord3D[][] mesh = new Coord3D[numThreads][numThreads];
        for(int i=0;i<numThreads;i++) {
            for(int j=0;j<numThreads;j++) {
                mesh[i][j] = new Coord3D();
            }
        }
        // Slab cross-section: rows 0 to 2 are one face, rows 3 to 5 the other face in reverse
        // order, and row 6 repeats row 0.
        Coord3D[][] mesh2 = new Coord3D[numThreads][numThreads];
        for(int i=0;i<numThreads;i++) {
            for(int j=0;j<numThreads;j++) {
                mesh2[i][j] = new Coord3D();
            }
        }



        float[] col1 = new float[]{(float)0.5, (float)0.5, (float)0.5};
        if(!IsVisible()) {
            return(bDraw);
        }
        Coord3D ep1, ep2, ep3, ep4; //endpoints
        Coord3D d1;
        Coord3D d2;			// width vector
        Coord3D d3;
        Coord3D d4;


        for(int slow=0; slow<slowLimit;slow++)
        {
            for(int moving=0; moving<movingLimit;moving++)
            {
                startSpline(5);
                for(int inode=1; inode<GetnNodesUsed()-2;inode++)
                {
                    if(m_Colors[inode]!=null) {
                        col1 = m_Colors[inode].isIndexed() ? DataDictionary.indexedColor(m_Colors[inode].getColorIndex()): m_Colors[inode].getColor();
                    }
                    ep1 = GetNodePos(inode-1);
                    ep2 = GetNodePos(inode);
                    ep3 = GetNodePos(inode+1);
                    ep4 = GetNodePos(inode+2);
                    d1 = GetNodeWidth(inode-1);
                    d2 = GetNodeWidth(inode);
                    d3 = GetNodeWidth(inode+1);
                    d4 = GetNodeWidth(inode+2);
                    ep1.minus(d1); // move back from the centreline by half the threadwidth
                    ep2.minus(d2);
                    ep3.minus(d3);
                    ep4.minus(d4);
                    numThreads = m_maxThreads;

                    for(short i = 0; i<numThreads; i++) {
                        ConstructSpline(ep1, ep2, ep3, ep4, mesh[i]);
                        // Adding the full width vector each time gives offsets -d, 0 and +d for
                        // the three threads.
                        ep1.plus(d1); ep2.plus(d2); ep3.plus(d3);ep4.plus(d4);
                    }
                    // Later segments take the previous slab's last column as column 0 and do not
                    // rebuild it, since segments meet at the same point.
                    int istart = 0;
                    if(inode > 1)
                    {
                        // m_maxThreads is 3 here, so all 7 loop rows are copied.
                        for(short i = 0; i<m_maxThreads*2+1; i++)
                        {
                            mesh2[i][0].set(mesh2[i][m_nSplinePoints]);
                        }
                        istart = 1;
                    }
                    Coord3D width = new Coord3D();
                    Coord3D normal = new Coord3D();
                    Coord3D aLength = new Coord3D();

                    for(iThread = 0; iThread<m_maxThreads; iThread++) {
                        for(int i=istart;i<=m_nSplinePoints;i++)
                        {
                            // width runs from the middle thread to the first; aLength runs
                            // backwards along the middle thread, using the previous point at the
                            // end so it stays backwards. Their cross product is the face normal,
                            // the same for every iThread.
                            width.set(mesh[0][i]);
                            width.minus(mesh[1][i]);
                            aLength.set(mesh[1][i]);
                            if(i<m_nSplinePoints)
                                aLength.minus(mesh[1][i+1]);
                            else {
                                aLength.minus(mesh[1][i-1]);
                                aLength.negate();
                            }
                            normal.set(aLength);
                            normal.cross(width);
                            double divisor = normal.magnitude();
                            if(divisor>0.0)
                                normal.divide(divisor);
                            // Half-thickness 0.2, so the slab is 0.4 thick; a zero normal leaves
                            // both faces on the ribbon.
                            normal.multiply(0.2);
                            mesh2[iThread][i].set(mesh[iThread][i]);
                            // The second face lists threads in reverse (row 3 is thread 2, row 5
                            // is thread 0), so rows 0 to 6 go round the cross-section in one
                            // direction.
                            mesh2[iThread+m_maxThreads][i].set(mesh[m_maxThreads-iThread-1][i]);

                            mesh2[iThread][i].minus(normal);
                            mesh2[iThread+m_maxThreads][i].plus(normal);
                        }

                    }
                    // DrawMesh reads m_maxThreads as its row count: it is raised to 6 to index the
                    // closing row, then to 7 to draw all rows, and restored to 3, which the next
                    // segment and the copy above depend on.
                    m_maxThreads = m_maxThreads+m_maxThreads;
                    for(int i=0;i<=m_nSplinePoints;i++) {
                        mesh2[m_maxThreads][i].set(mesh2[0][i]);
                    } // make a loop
                    m_maxThreads = m_maxThreads + 1;
                    DrawMesh(inode,mesh2, false, col1);

                    m_maxThreads = 3;
                } // for iNode
                bDraw = true;
                SetDrawn(bDraw);
            } // for moving
        } // for slow
        return(bDraw);
    } // end of DrawSolidRibbon

    /**
     * Shared by all instances and created on first use; column 0 carries over from the previous
     * DrawMesh call, whichever renderer made it.
     */
    static Coord3D[][] normals = new Coord3D[15][15];

    /**
     * Computes a unit normal for each of the first m_maxThreads rows and m_nSplinePoints+1
     * columns, then emits one triangle strip per pair of adjacent rows.
     */
    private void DrawMesh(long inode, Coord3D[][] mesh, boolean flipNormal, float[] color)
    {
        Coord3D v1 = new Coord3D();
        Coord3D v2 = new Coord3D();
        Coord3D p1 = new Coord3D();
        Coord3D p2 = new Coord3D();
        Coord3D p3 = new Coord3D();
        int iThread, i;
        int istart = 0;
        if(normals[0][0] == null) {
            for(int k=0;k<15;k++) {
                for(int j=0;j<15;j++) {
                    normals[k][j] = new Coord3D();
                }
            }
        }
        Coord3D normal;

        // Later segments reuse the previous segment's last-column normals as column 0 so shading
        // matches across the seam.
        if(inode > 1)
        {
            for(short iThread1 = 0; iThread1<m_maxThreads; iThread1++)
            {
                normals[iThread1][0].set(normals[iThread1][m_nSplinePoints]);
            }
            istart = 1;
        } else istart = 0;

        for(short iThread1 = 0; iThread1<m_maxThreads; iThread1++) {
            // Neighbour indices clamp at the edges, so border vertices use one-sided differences.
            int iTm1, iTp1, iM1, iP1;
            if (iThread1 > 0)
                iTm1 = iThread1 - 1;
            else
                iTm1 = iThread1;
            if (iThread1 < m_maxThreads - 1)
                iTp1 = iThread1 + 1;
            else
                iTp1 = iThread1;
            for (int i1 = istart; i1 <= m_nSplinePoints; i1++) {
                if (i1 > 0)
                    iM1 = i1 - 1;
                else
                    iM1 = i1;
                if (i1 < m_nSplinePoints)
                    iP1 = i1 + 1;
                else
                    iP1 = i1;
                // v1 runs along the spline on the next row and v2 goes from there across to the
                // previous row; their cross product is perpendicular to the surface, and
                // flipNormal swaps the order to reverse it.
                p1.set(mesh[iTp1][iM1]);
                p2.set(mesh[iTp1][iP1]);
                p3.set(mesh[iTm1][iP1]);
                v1.set(p2);
                v1.minus(p1);
                v2.set(p3);
                v2.minus(p2);

                normal = new Coord3D();
                if (flipNormal) {
                    normal.set(v2);
                    normal.cross(v1);
                } else {
                    normal.set(v1);
                    normal.cross(v2);
                }
                double magnitudeOfNormal = normal.magnitude();
                // A degenerate patch leaves a zero normal instead of dividing by zero.
                if (magnitudeOfNormal > 0.0)
                    normal.divide(magnitudeOfNormal);
                normals[iThread1][i1].set(normal);
            }
        }
        // Each strip alternates between rows iThread-1 and iThread, giving 2·(m_nSplinePoints+1) =
        // 12 vertices with five steps.
        for(iThread = 1; iThread<m_maxThreads; iThread++) {
            for(i=0;i<=m_nSplinePoints;i++){
                // repeat the first and last index of each strip to separate strips
                if(i==0 && m_runningGeneratedVerticesCount > 0) {
                    // The first strip written while the counter is 0 gets no leading repeat. A
                    // strip starting at vertex 100 writes 100, 100, 101 … 111, 111; the repeats
                    // make zero-area triangles that join strips.
                    m_indicesBuffer.put(m_runningGeneratedVerticesCount);
                }
                loadVertex(mesh[iThread-1][i].m_point, normals[iThread-1][i].m_point, color);
                loadVertex(mesh[iThread][i].m_point, normals[iThread][i].m_point, color);

                if(i == m_nSplinePoints)
                    m_indicesBuffer.put(m_runningGeneratedVerticesCount-1);
            }
        }
    }

    /**
     * Writes one interleaved vertex, narrowed from double to float, plus its index; a full buffer
     * makes put throw BufferOverflowException.
     */
    private void loadVertex(double[] coord, double[] normal, float[] color) {
        m_dataBuffer.put((float)coord[0]);
        m_dataBuffer.put((float)coord[1]);
        m_dataBuffer.put((float)coord[2]);
        m_dataBuffer.put((float)normal[0]);
        m_dataBuffer.put((float)normal[1]);
        m_dataBuffer.put((float)normal[2]);
        m_dataBuffer.put(color[0]);
        m_dataBuffer.put(color[1]);
        m_dataBuffer.put(color[2]);

        m_indicesBuffer.put(m_runningGeneratedVerticesCount++);
    }

    public boolean isPicked(Coord3D PickPoint)
    {
        boolean bPicked;
        bPicked = false;
        return(bPicked);
    } // end of isPicked

    void DeterminePickVolume()
    {
    }
	
    /**
     * Builds m_SB for a cubic B-spline stepped nPoints times with δ = 1/nPoints. With nPoints 5
     * the step-matrix entries are 6/125 = 0.048, 2/25 = 0.08, 1/125 = 0.008, 1/25 = 0.04 and 1/5 =
     * 0.2.
     */
    public void startSpline(int nPoints)
    {
        m_nSplinePoints = nPoints;
        long nPoints2 = nPoints*nPoints;
        long nPoints3 = nPoints2*nPoints;
        double B[][] = new double[4][4];
		 m_SB[0][0] = 6.0/nPoints3;
		 m_SB[1][0] = 6.0/nPoints3;
		 m_SB[2][0] = 1.0/nPoints3;
		 m_SB[3][0] = 0;
		 m_SB[0][1] = 0;
		 m_SB[1][1] = 2.0/nPoints2;
		 m_SB[2][1] = 1.0/nPoints2;
		 m_SB[3][1] = 0;
		 m_SB[0][2] = 0;
		 m_SB[1][2] = 0;
		 m_SB[2][2] = 1.0/nPoints;
		 m_SB[3][2] = 0;
		 m_SB[0][3] = 0;
		 m_SB[1][3] = 0;
		 m_SB[2][3] = 0;
		 m_SB[3][3] = 1;

		// Row 0 holds the t³ coefficients and row 3 the constants (1/6, 2/3, 1/6, 0). Rows 0 to 2
		// sum to 0 and row 3 to 1, which keeps ConstructSpline's homogeneous w at 1.
		B[00][0] = -1.0/6.0;
		B[01][0] =  0.5;
		B[02][0] = -0.5;
		B[03][0] =  1.0/6.0;
		B[00][1] =  0.5;
		B[01][1] = -1.0;
		B[02][1] =  0.0;
		B[03][1] =  2.0/3.0;
		B[00][2] = -0.5;
		B[01][2] =  0.5;
		B[02][2] =  0.5;
		B[03][2] =  1.0/6.0;
		B[00][3] =  1.0/6.0;
		B[01][3] =  0.0;
		B[02][3] =  0.0;
		B[03][3] = 0.0;

		Cmu.matrixPostMult4x4(m_SB,B); // SB = SB*B
    }
	
    /**
     * Fills thread[0..m_nSplinePoints] with the segment from (ep1 + 4·ep2 + ep3)/6 to (ep2 + 4·ep3
     * + ep4)/6; for nodes at x = 0, 1, 2, 3 it runs from x = 1 to x = 2. thread needs
     * m_nSplinePoints+1 entries.
     */
    public void ConstructSpline(Coord3D ep1, Coord3D ep2, Coord3D ep3, Coord3D ep4, Coord3D []thread)
    {
		Coord3D p1 = new Coord3D();
        Coord3D p2 = new Coord3D();
        int i,j;
        double[][] G = new double[4][4];
        double[][] M = new double[4][4];
        if(m_nSplinePoints <=0) return;

		 // Each row of G is one control point in homogeneous form, so one product handles x, y and
		 // z.
		 G[0][0] = ep1.getX();
		 G[1][0] = ep2.getX();
		 G[2][0] = ep3.getX();
		  G[3][0] = ep4.getX();
		 G[0][1] = ep1.getY();
		 G[1][1] = ep2.getY();
		 G[2][1] = ep3.getY();
		 G[3][1] = ep4.getY();
		 G[0][2] = ep1.getZ();
		 G[1][2] = ep2.getZ();
		 G[2][2] = ep3.getZ();
		 G[3][2] = ep4.getZ();
		 G[0][3] = 1.0;
		 G[1][3] = 1.0;
		 G[2][3] = 1.0;
		 G[3][3] = 1.0;
		for(i=0;i<4;i++){
			for(j=0;j<4;j++){
				// Works on a copy so m_SB stays intact for the next thread.
				M[i][j] = m_SB[i][j];
			}
		}
		Cmu.matrixPostMult4x4(M,G); // M = SB*G
		p1.set(M[3][0]/M[3][3],M[3][1]/M[3][3],M[3][2]/M[3][3]); // Do row 4, not column 4
		thread[0].set(p1);

	    // forward differencing along the spline
	    for(int k=0;k<m_nSplinePoints;k++)
			{
			// Rows 3 down to 1 each add the row above, in that order so every row uses the
			// previous step's difference; after pass k row 3 is the point at t =
			// (k+1)/m_nSplinePoints.
			for(i=3;i>0;i--){
				for(j=0;j<4;j++){
					M[i][j] = M[i][j]+M[i-1][j];
				}
			}
			p2.set(M[3][0]/M[3][3],M[3][1]/M[3][3],M[3][2]/M[3][3]);
			thread[k+1].set(p2);
		    p1.set(p2);
			}
    }
}
