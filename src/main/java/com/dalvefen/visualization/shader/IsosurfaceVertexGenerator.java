/*
 * Turns a triangulated isosurface into unindexed vertex data for one of three surface styles:
 * shaded triangles carrying position, normal and colour, coloured edge lines, or coloured points
 * at triangle centroids. It can also queue a name label. The constructor reads the surface view
 * settings to fix the storage type, the culling and transparency entries and a vertex budget.
 * generateVertices reads the settings again and writes vertices straight into the caller's buffer
 * through the load helpers, which count what they write. For solid surfaces, triangles whose
 * corners fall in different colour bands are cut along band thresholds by splitTriangle,
 * interpolate and drawPolygon, which share one five-slot corner array.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.shader.VertexStorage.PreProcessing;
import com.dalvefen.visualization.shader.VertexStorage.Type;
import com.scigress.CACheException;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Coord3D;
import com.scigress.chemicalsample.GraphicsFiles;
import com.scigress.chemicalsample.GraphicsFiles.GraphicsFileHeader;
import com.scigress.chemicalsample.GraphicsFiles.Triangle;
import com.scigress.chemicalsample.GraphicsFiles.TriangleList;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.SurfaceView;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IsosurfaceVertexGenerator implements VertexGenerator
{
	/**
	 * Used only by interpolate, for debug messages about thresholds that fall outside an edge.
	 */
	private static Logger log =LogManager.getLogger(IsosurfaceVertexGenerator.class);
	/**
	 * Receives the surface label request; no vertex data goes through it.
	 */
	private TextRequest.Collector labelCollector;
	private ChemicalSample sample;
	private ViewSettings viewSet;
	private PartRef surfacePartRef;
	private PartRef surfaceViewPartRef;
	private TriangleList triangleList;
	/**
	 * Gates all geometry output in generateVertices; when false, only the label can be produced.
	 */
	private boolean displayPolygons=true;
	/**
	 * Filled by the constructor and handed to callers as the same set object.
	 */
	private Set<PreProcessing> requiredPreProcessing;
	/**
	 * Stays null for surface styles other than 1, 2 or 3, which makes getGeneratedVertexCount
	 * return zero.
	 */
	private Type requiredStorageType;
	/**
	 * Incremented once per vertex by every load helper and added to the caller's count on return
	 * from generateVertices.
	 */
	private int locallyGeneratedVerticesCount;
	/**
	 * True unless both front and back faces are to be shown.
	 */
	private boolean culling;
	/**
	 * Extra vertices reserved for band splitting; summed in the constructor, and only for the
	 * solid style.
	 */
	private int splitVertexCount;
	
	/**
	 * Reads the surface view once. Style 1 selects lit triangles, sets the culling and
	 * transparency entries and sums the split vertices; style 2 selects line vertices and style 3
	 * point vertices.
	 */
	public IsosurfaceVertexGenerator (TextRequest.Collector labelCollector,
									  ChemicalSample sample,
									  ViewSettings viewSet,
									  PartRef surfacePartRef,
									  PartRef surfaceViewPartRef,
									  TriangleList triangleList)
	{
		this.labelCollector = labelCollector;
		this.sample = sample;
		this.viewSet = viewSet;
		this.surfacePartRef = surfacePartRef;
		this.surfaceViewPartRef = surfaceViewPartRef;
		this.triangleList = triangleList;
		requiredPreProcessing = new HashSet<PreProcessing>();
		
		SurfaceView surfaceViews = sample.getSurfaceViewTable();
		int surfaceType = surfaceViews.getSurfaceStyle (surfaceViewPartRef);
		boolean showBack = surfaceViews.getShowBack(surfaceViewPartRef);
		boolean showFront = surfaceViews.getShowFront (surfaceViewPartRef);
		// Style 1 is the solid surface, whose culling follows the front and back visibility flags.
		if (surfaceType == 1)
		{
			requiredStorageType = Type.VERTEX_NORMAL_COLOR;
			culling = (showBack && showFront) ? false : true;
			// Showing only the back adds CULL_FACE_CW and showing only the front adds
			// CULL_FACE_CCW. With neither shown, culling stays true but no cull entry is added.
			if (!culling) 
				requiredPreProcessing.add (PreProcessing.CULL_FACE_DISABLED);
			else
			if (showBack)
				requiredPreProcessing.add (PreProcessing.CULL_FACE_CW);
			else
			if (showFront)	
				requiredPreProcessing.add (PreProcessing.CULL_FACE_CCW);
			
			int transparencyType = surfaceViews.getSurfaceTransparency (surfaceViewPartRef);
			// Only transparency type 1 adds the TRANSPARENT entry.
			if (transparencyType == 1)
				requiredPreProcessing.add (PreProcessing.TRANSPARENT);
			// splitTriangle cuts a triangle whose corners span n colour bands into 1 + 2n triangles.
			GraphicsFiles graphicsFiles = sample.getGraphicsFilesTable();
			// Band counts here always use the stepped colour index, whatever colour mapping
			// generateVertices picks later.
			double[] thresholds = graphicsFiles.getTableThreshold (surfacePartRef);
			for (Triangle t : triangleList.getTriangles())
			{
				int a = graphicsFiles.getColorIndex (thresholds, t.value[0]), b = graphicsFiles.getColorIndex (thresholds, t.value[1]), c = graphicsFiles.getColorIndex (thresholds, t.value[2]);
				// Six vertices per band spanned. Corners in bands 2, 2 and 5 span 3 bands and add
				// 18, which with the base 6 covers the 7 triangles (21 vertices) the split makes.
				splitVertexCount += 6 * (Math.max (a, Math.max (b, c)) - Math.min (a, Math.min (b, c)));
			}
		}
		else
		if (surfaceType == 2)
			requiredStorageType = Type.VERTEX_COLOR_LINES;
		else
		if (surfaceType == 3)
			requiredStorageType = Type.VERTEX_COLOR_POINTS_1;
	}
	/**
	 * Vertex budget per triangle: 12 for lines, 6 otherwise, plus for solid surfaces 6 for every
	 * colour band a triangle's corners span. For example, 100 triangles within single bands reserve
	 * 1200 line vertices or 600 polygon/point vertices. Zero is returned when the surface style
	 * set no storage type.
	 */
	@Override
	public int getGeneratedVertexCount ()
	{
		if (requiredStorageType != null)
		{
			if (requiredStorageType == Type.VERTEX_COLOR_LINES)
				return (triangleList.getTriangles().size()*3*4);
			else
				return  (triangleList.getTriangles().size()*3*2) + splitVertexCount;
		}
		else
			return 0;
	}
	/**
	 * Vertices are written unindexed, so no index storage is requested.
	 */
	@Override
	public int getGeneratedIndicesCount ()
	{
		return 0;
	}
	@Override
	public int getVertexStorageSize()
	{
		// The vertex storage is sized to exactly the vertex budget.
		return getGeneratedVertexCount ();
	}
	@Override
	public int getIndicesStorageSize()
	{
		return 0;
	}
	@Override
	public Set<PreProcessing> getRequiredPreProcessing()
	{
		return requiredPreProcessing;
	}
	@Override
	public Type getRequiredStorageType ()
	{
		return requiredStorageType;
	}
	/**
	 * Writes this surface's vertices from the buffer's current position and returns
	 * generatedVerticesCount plus locallyGeneratedVerticesCount. The indices buffer is not used.
	 */
	@Override
	public int generateVertices (FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount)
	{
		GraphicsFiles graphicsFiles = sample.getGraphicsFilesTable();
		SurfaceView surfaceViews = sample.getSurfaceViewTable();
		// Colour mapping style 1 means continuous colours; any other value uses the stepped band
		// table.
		int colorMappingStyle = surfaceViews.getColorMappingStyle (surfaceViewPartRef);
		int surfaceType = surfaceViews.getSurfaceStyle (surfaceViewPartRef);
		// An unselected surface is drawn dimmed; in the line and point styles it is also blended
		// toward the background first.
		boolean surfaceSelected = graphicsFiles.isSelected (surfacePartRef);
		boolean showFront = surfaceViews.getShowFront (surfaceViewPartRef);
		
		double[] tableThresholds = graphicsFiles.getTableThreshold (surfacePartRef);
		// tableColors is indexed by the band index from getColorIndex, and interpolate reads
		// tableThresholds by that same index.
		float[][] tableColors = graphicsFiles.getTableColors (surfacePartRef);
		
		if (displayPolygons)
		{
			// Defaults for the two-colour style, replaced below by the surface type's own indices
			// when that style applies.
			int negativeColor = 4;
			int positiveColor = 5;
			boolean continuousColor = (colorMappingStyle == 1);
			boolean colorByIsoValue = false;
			GraphicsFiles.SurfaceType gFType =  graphicsFiles.getKnownSurfaceType (surfacePartRef);
			// A two-colour surface type overrides continuous mapping: every triangle takes the
			// negative or the positive colour according to the sign of its contour level.
			if (gFType != null && gFType.isTwoColorsStyle())
			{
				colorByIsoValue = true;
				continuousColor = false;
				negativeColor = gFType.getNegativeColorIndex();
				positiveColor = gFType.getPositiveColorIndex();
			}
			
			// Loaded only when continuous mapping is on, and indexed by getContinuousIndex
			// results.
			float continuousColors[][] = continuousColor ? graphicsFiles.getContinuousColors () : null;
		
			ArrayList<Triangle> triangles = triangleList.getTriangles();
			GraphicsFileHeader gfHeader = triangleList.getHeader();
			// Solid triangles are written directly when one colour fits or continuous mapping is
			// on; otherwise they are queued for splitting.
			if (surfaceType == 1)
			{
				Vector <Triangle> trianglesThatNeedToBeSplit = new Vector <Triangle> ();
				for (int i=0, n= triangles.size(); i<n; i++)
				{
					Triangle triangle = triangles.get (i);
					// The computed indices are stored in the triangle itself, and splitTriangle
					// reads them from the queued copies.
					if (colorByIsoValue)
					{
						for (int j=0; j<3; j++)
						{
							// contourLevels is indexed by the triangle's surface number; a level
							// below zero picks the negative colour.
							if (gfHeader.contourLevels[triangle.surfaceNumber] < 0f)
								triangle.colorIndex[j] = negativeColor;
							else
								triangle.colorIndex[j] = positiveColor;
						}
					}
					else
					if (continuousColor)
					{
						for (int j=0; j<3; j++)
						{
							triangle.colorIndex[j] = graphicsFiles.getContinuousIndex (tableThresholds, triangle.value[j]);	
						}
					}
					else
					{
						for (int j=0; j<3; j++)
						{
							triangle.colorIndex[j] = graphicsFiles.getColorIndex (tableThresholds, triangle.value[j]);	
						}
					}
					// With equal bands the triangle needs one flat colour and three vertices.
					boolean cornersAreSameColor = ((triangle.colorIndex[0] == triangle.colorIndex[1]) &&
							   					   (triangle.colorIndex[0] == triangle.colorIndex[2]));
					if (cornersAreSameColor)
					{
						float[] color;
						if (continuousColor)
							color = continuousColors[triangle.colorIndex[0]];
						else
							color = tableColors[triangle.colorIndex[0]];
							
						// dimColor returns a shared array, so each result is written by loadVertex
						// before the next dimColor call replaces it.
						if (!surfaceSelected)
							color = dimColor (color);
						// When the front is hidden, gradients are written negated.
						if (!showFront)
						{
							for (int j = 0; j<3; j++)
							{
								loadVertex (dataBuffer, triangle.corner[j].m_point, triangle.gradient[j].m_point, true, color);
							}
						}
						else	
						{
							for (int j = 0; j<3; j++)
							{
								loadVertex (dataBuffer, triangle.corner[j].m_point, triangle.gradient[j].m_point, false, color);
							}
						}

					}
					else
					if (continuousColor)
					{
						// Continuous mapping gives each corner its own colour instead of
						// splitting, so the triangle still takes only three vertices.
						if (!showFront)
						{
							for (int j=0; j<3; j++)
							{
								float color[] = continuousColors[triangle.colorIndex[j]];
								if (!surfaceSelected)
									color = dimColor (color);
								loadVertex (dataBuffer, triangle.corner[j].m_point, triangle.gradient[j].m_point, true, color);
							}
						}
						else
						{	
							for (int j=0; j<3; j++)
							{
								float color[] = continuousColors[triangle.colorIndex[j]];
								if (!surfaceSelected)
									color = dimColor (color);
								loadVertex (dataBuffer, triangle.corner[j].m_point, triangle.gradient[j].m_point, false, color);
							}
						}
					}
					else
					{	//corners span several color bands: split into single-colored pieces below
						if (!showFront)
						{
							// loadTriangle never negates gradients, so for a hidden front the
							// queued copy carries gradients that are already negated.
							Triangle tri = new GraphicsFiles.Triangle (triangle);
							for (int j = 0; j<3; j++)
							{
								tri.gradient[j].negate();
							}
							trianglesThatNeedToBeSplit.add (new GraphicsFiles.Triangle (tri));
						}	
						else
							trianglesThatNeedToBeSplit.add (new GraphicsFiles.Triangle (triangle));
					}
					
				}
				// Splitting runs after every other triangle is written, so the split pieces follow
				// them in the buffer.
				Iterator<Triangle> it = trianglesThatNeedToBeSplit.iterator();
				while (it.hasNext())
				{
					Triangle triangle = it.next();
					splitTriangle (dataBuffer, triangle, tableColors, tableThresholds, surfaceSelected);
				}
			}
			else
			if (surfaceType == 2)
			{
				// Line style: one colour per triangle, taken from the value at corner 0.
				boolean unSelected = !surfaceSelected;
				boolean showXYplane = surfaceViews.getXYPlane (surfaceViewPartRef);
				boolean showYZplane = surfaceViews.getYZPlane (surfaceViewPartRef);
				boolean showXZplane = surfaceViews.getXZPlane (surfaceViewPartRef);
				// With any plane flag set, only edges lying in a chosen axis plane are drawn,
				// found by exact equality of one coordinate at both ends. Otherwise every edge is
				// drawn.
				if (showXYplane || showYZplane || showXZplane)
				{
					int colorIndex;
					for (int i=0, n=triangles.size(); i<n; i++)
					{
						Triangle triangle = triangles.get(i);
						if (colorByIsoValue)
						{
							if (gfHeader.contourLevels [triangle.surfaceNumber] < 0f)
								colorIndex = negativeColor;
							else
								colorIndex = positiveColor;
						}
						else
						if (continuousColor)
							colorIndex = graphicsFiles.getContinuousIndex (tableThresholds, triangle.value [0]);	
						else
							colorIndex = graphicsFiles.getColorIndex (tableThresholds, triangle.value [0]);
						float[] color;
						if (continuousColor)
							color = continuousColors [colorIndex];
						else
							color = tableColors [colorIndex];
						// Unselected lines are blended halfway to the background and then dimmed
						// below. For example, red (1,0,0) on a black background becomes (0.5,0,0)
						// before dimming.
						if (unSelected)
						{
							float[] backGroundColor = viewSet.getBackgroundColor ();
							float[] colorUnSelected = new float[] {
								color [0] + 0.5f * (backGroundColor [0] - color [0]),
								color [1] + 0.5f * (backGroundColor [1] - color [1]),
								color [2] + 0.5f * (backGroundColor [2] - color [2]) };
							color = colorUnSelected;
						}
						if (!surfaceSelected)
							color = dimColor (color);     								
						
						double[] tc1 =  triangle.corner [0].m_point;
						double[] tc2 =  triangle.corner [1].m_point;
						double[] tc3 =  triangle.corner [2].m_point;
						// XY plane: edges whose two ends share z.
						if (showXYplane)
						{
							if (tc1[2] == tc2[2])
								loadLine (dataBuffer, tc1, tc2, color);
							if (tc2[2] == tc3[2])
								loadLine (dataBuffer, tc2, tc3, color);
							if (tc3[2] == tc1[2])
								loadLine (dataBuffer, tc3, tc1, color);
						}
						// YZ plane: edges whose two ends share x.
						if (showYZplane)
						{
							if (tc1[0] == tc2[0])
								loadLine (dataBuffer, tc1, tc2, color);
							if (tc2[0] == tc3[0])
								loadLine (dataBuffer, tc2, tc3, color);
							if (tc3[0] == tc1[0])
								loadLine (dataBuffer, tc3, tc1, color);
						}
						// XZ plane: edges whose two ends share y.
						if (showXZplane)
						{
							if (tc1[1] == tc2[1])
								loadLine (dataBuffer, tc1, tc2, color);
							if (tc2[1] == tc3[1])
								loadLine (dataBuffer, tc2, tc3, color);
							if (tc3[1] == tc1[1])
								loadLine (dataBuffer, tc3, tc1, color);
						}
						
					}
				}
				else		
				{
					// Full wireframe: three lines, or six vertices, per triangle. An edge shared
					// by two triangles is written once for each of them.
					for (int i=0, n=triangles.size(); i<n; i++)
					{
						Triangle triangle = triangles.get(i);
						int colorIndex;
						if (colorByIsoValue)
						{
							if (gfHeader.contourLevels [triangle.surfaceNumber] < 0f)
								colorIndex = negativeColor;
							else
								colorIndex = positiveColor;
						}
						else
						if (continuousColor)
							colorIndex = graphicsFiles.getContinuousIndex (tableThresholds, triangle.value [0]);	
						else
							colorIndex = graphicsFiles.getColorIndex (tableThresholds, triangle.value [0]);
						float[] colorSelected;
						if (continuousColor)
							colorSelected = continuousColors [colorIndex];
						else
							colorSelected = tableColors [colorIndex];
						if (unSelected)
						{
							float[] backGroundColor = viewSet.getBackgroundColor ();
							float[] colorUnSelected = new float[] {
								colorSelected [0] + 0.5f * (backGroundColor [0] - colorSelected [0]),
								colorSelected [1] + 0.5f * (backGroundColor [1] - colorSelected [1]),
								colorSelected [2] + 0.5f * (backGroundColor [2] - colorSelected [2]) };
							colorSelected = colorUnSelected;
						}
						if (!surfaceSelected)
							colorSelected = dimColor (colorSelected);     								
						loadLine (dataBuffer, triangle.corner [0].m_point, triangle.corner [1].m_point, colorSelected);
						loadLine (dataBuffer, triangle.corner [1].m_point, triangle.corner [2].m_point, colorSelected);
						loadLine (dataBuffer, triangle.corner [2].m_point, triangle.corner [0].m_point, colorSelected);
					}
				}
			}
			else
			if (surfaceType == 3)
			{
				// Point style: one vertex at the centroid of each visited triangle.
				boolean unSelected = !surfaceSelected;
				int dotDensity = surfaceViews.getDotDensity (surfaceViewPartRef);
				//higher dot density means a smaller step through the triangle list
				double increment = 100.0/dotDensity;
				// A density of 100 or more visits every triangle; density 25 gives an increment of
				// 4, visiting triangles 0, 4, 8 and so on.
				if (increment < 1)
					increment = 1;
				// One Coord3D is reused for every centroid.
				Coord3D midPoint = new Coord3D ();
				// i is a double so fractional steps accumulate: density 40 gives 2.5 and visits
				// triangles 0, 2, 5, 7 and so on.
				for (double i=0, n=triangles.size(); i<n; i+=increment)
				{
					Triangle triangle = triangles.get ((int) i);
					int colorIndex;
					if (colorByIsoValue)
					{
						if (gfHeader.contourLevels [triangle.surfaceNumber] < 0f)
							colorIndex = negativeColor;
						else
							colorIndex = positiveColor;
					}
					else
					if (continuousColor)
						colorIndex = graphicsFiles.getContinuousIndex (tableThresholds, triangle.value [0]);	
					else
						colorIndex = graphicsFiles.getColorIndex (tableThresholds, triangle.value [0]);
					float[] color;
					if (continuousColor)
						color = continuousColors [colorIndex];
					else
						color = tableColors [colorIndex];
					if (unSelected)
					{
						float[] backGroundColor = viewSet.getBackgroundColor ();
						float[] colorUnSelected = new float[] {
							color [0] + 0.5f * (backGroundColor [0] - color [0]),
							color [1] + 0.5f * (backGroundColor [1] - color [1]),
							color [2] + 0.5f * (backGroundColor [2] - color [2]) };
						color = colorUnSelected;
					}
					if (!surfaceSelected)
						color = dimColor (color);     								
					midPoint.set (triangle.corner [0]);
					midPoint.plus (triangle.corner [1]);
					midPoint.plus (triangle.corner [2]);
					midPoint.divide (3.0);
					// The centroid is the sum of the three corners divided by 3.
					loadPoint (dataBuffer, midPoint.m_point, color);
				}
			}
		}
		// The label is handled whether or not geometry was produced. It uses the name property, or
		// getMOName when the name is null, empty or "~".
		boolean showLabel = surfaceViews.getShowLabel (surfaceViewPartRef);
		if (showLabel)
		{
			StringProperty nameProperty = (StringProperty)graphicsFiles.getProperty ("name");
			if (nameProperty == null)
				nameProperty = graphicsFiles.makeNames();
			String labelString =  nameProperty.getAsCleanedString (surfacePartRef);
			if (labelString == null || labelString.length() <= 0 || labelString.equals ("~"))
			{
				nameProperty = graphicsFiles.makeNames();
				labelString =  graphicsFiles.getMOName (surfacePartRef);
			}
			if (labelString != null)
			{
				float[] backgroundColor = viewSet.getBackgroundColor ();
				float[] colorSelected = null;
				// The label is black on a background whose RGB sum exceeds 1.5 and white
				// otherwise; background (0.8,0.8,0.8) sums to 2.4, giving black.
				if (backgroundColor [0] + backgroundColor [1] + backgroundColor [2] > 1.5f)
					colorSelected = new float[] {	0f, 0f, 0f	};
				else
					colorSelected = new float[] {	1f, 1f, 1f	};
				// The unselected label colour sits halfway between the background and that black
				// or white.
				float[] colorUnselected = new float[]{
					0.5f *  (backgroundColor [0] + colorSelected [0]),
					0.5f *  (backgroundColor [1] + colorSelected [1]),
					0.5f *  (backgroundColor [2] + colorSelected [2]) };
				float[] labelColor = (surfaceSelected) ? colorSelected : colorUnselected;
				labelCollector.collect (new TextRequest (labelString,
											  			 labelColor,
											  			 TextRequest.ScreenLocation.TOP_LEFT));
			}
		}
		return generatedVerticesCount + locallyGeneratedVerticesCount;
	}
	/**
	 * Writes one 9-float vertex: position, normal (negated on request), then RGB, narrowing
	 * doubles to float.
	 */
	private void loadVertex (FloatBuffer dataBuffer, double[] corner, double[] gradient, boolean  gradientNegative, float color[])
	{
		dataBuffer.put((float)corner [0]);
		dataBuffer.put((float)corner [1]);
		dataBuffer.put((float)corner [2]);	
		dataBuffer.put (gradientNegative ? (float)-gradient[0] : (float)gradient[0]);
		dataBuffer.put (gradientNegative ? (float)-gradient[1] : (float)gradient[1]);
		dataBuffer.put (gradientNegative ? (float)-gradient[2] : (float)gradient[2]);		
		dataBuffer.put (color[0]);
		dataBuffer.put (color[1]);
		dataBuffer.put (color[2]);
		locallyGeneratedVerticesCount++;
	}
	/**
	 * Writes two 6-float vertices, each position followed by RGB, sharing one colour; the line
	 * layout has no normal.
	 */
	private void loadLine (FloatBuffer dataBuffer, double[] point1, double[] point2, float color[])
	{
		dataBuffer.put((float)point1 [0]);
		dataBuffer.put((float)point1 [1]);
		dataBuffer.put((float)point1 [2]);	
		dataBuffer.put (color[0]);
		dataBuffer.put (color[1]);
		dataBuffer.put (color[2]);
		locallyGeneratedVerticesCount++;
		dataBuffer.put((float)point2 [0]);
		dataBuffer.put((float)point2 [1]);
		dataBuffer.put((float)point2 [2]);	
		dataBuffer.put (color[0]);
		dataBuffer.put (color[1]);
		dataBuffer.put (color[2]);
		locallyGeneratedVerticesCount++;
	}
	/**
	 * Writes one 6-float vertex with the same layout as a line end.
	 */
	private void loadPoint (FloatBuffer dataBuffer, double[] point, float color[])
	{
		dataBuffer.put((float)point [0]);
		dataBuffer.put((float)point [1]);
		dataBuffer.put((float)point [2]);	
		dataBuffer.put (color[0]);
		dataBuffer.put (color[1]);
		dataBuffer.put (color[2]);
		locallyGeneratedVerticesCount++;
	}

	/**
	 * Writes three corner slots as one triangle in the order given. The caller picks the winding,
	 * and gradients are never negated here.
	 */
	private void loadTriangle (FloatBuffer dataBuffer, TriangleCorner[] corners, int corner1, int corner2, int corner3, float color[])
	{
		loadVertex (dataBuffer, corners [corner1].coord, corners [corner1].gradient, false, color);
		loadVertex (dataBuffer, corners [corner2].coord, corners [corner2].gradient, false, color);
		loadVertex (dataBuffer, corners [corner3].coord, corners [corner3].gradient, false, color);
	}
	/**
	 * Scratch arrays reused by every dimColor call.
	 */
	private float[] hsbColor = new float[3];
	private float[] dimmedColor = new float[3];
	/**
	 * Quarters the HSB brightness after quantising each channel to 0–255, so (1,0,0) becomes about
	 * (0.25,0,0). It returns the shared dimmedColor array, which the next call overwrites.
	 */
	private float[] dimColor(float rgb[])
	{
		Color.RGBtoHSB((int)(255F*rgb[0]),
							  (int)(255F*rgb[1]),
							  (int)(255F*rgb[2]), 
							   hsbColor);
		hsbColor [2] /= 4f;
		Color rgbDimmed = new Color (Color.HSBtoRGB (hsbColor[0], hsbColor[1], hsbColor[2]));
		rgbDimmed.getColorComponents (dimmedColor);		
		return dimmedColor;
	}

	/**
	 * Cuts a triangle whose corners lie in different colour bands into single-colour pieces,
	 * working up from the lowest-valued corner. First come strips bounded by threshold points on
	 * the low–mid and low–high edges, then the piece around the middle corner, then strips up to
	 * the highest corner. drawPolygon writes each piece in its band's colour. The band indices are
	 * read from triangle.colorIndex.
	 */
	private void splitTriangle(FloatBuffer dataBuffer, 
			 				   Triangle triangle, 
			 				   float[][] tableColors, 
			 				   double[] tableThresholds,
			 				   boolean surfaceSelected)
	{
		int[] loctri = new int[3];
		for (int i=0; i<3; i++) 
			loctri[i] = i;
		// Three compare-swaps sort the corner indices by ascending value. Values (0.7,0.2,0.5)
		// give loctri (1,2,0), so ia=1, ib=2 and ic=0.
		for (int i = 0; i<3; i++) 
			for (int j = i+1; j<3; j++) 
				if (triangle.value[loctri[i]] > triangle.value[loctri[j]]) 
					{
					int itemp = loctri[i]; loctri[i] = loctri[j]; loctri[j] = itemp;
					}
		int ia = loctri[0];
		int ib = loctri[1];
		int ic = loctri[2];
		
		//detect whether it is flipped or not --not fully general
		int newLoc1Position = 1;
		// flip is set when the sorted order is not a rotation of (0,1,2). For (1,2,0), corner 1
		// sits at position 0 and the slot before it cyclically holds 0, so there is no flip. For
		// (0,2,1), corner 1 sits at position 2 and slot 1 holds 2, so flip is set.
		for (int i = 0; i<3; i++) 
			if (loctri[i] == 1) 
				newLoc1Position = i;
		int m = newLoc1Position - 1;
		if (m < 0) m = 2;
		boolean flip = false;
		if (loctri[m] != 0) flip = true;
		
		// nab and nbc count the band boundaries crossed from the low to the middle corner and from
		// the middle to the high corner; nac, on the low–high edge, is their sum.
		int nab = triangle.colorIndex[ib] - triangle.colorIndex[ia];
		int nac = triangle.colorIndex[ic] - triangle.colorIndex[ia];
		int nbc = nac-nab;
		// Slot 0 also carries the current band index. At most five corners are ever filled, for
		// the pentagon around the middle corner.
		TriangleCorner[] polygonCorners = new TriangleCorner[  ] {
				new TriangleCorner(),
				new TriangleCorner(),
				new TriangleCorner(),
				new TriangleCorner(),
				new TriangleCorner()
		};
		// Only slot 0's colorIndex is read afterwards.
		for (int i=0, n = 5; i<n; i++) 
			polygonCorners[i].colorIndex = -1;

		//copy coordinates and gradients into [0]
		for (int i=0; i<3; i++)
		{
			polygonCorners[0].coord[i]= triangle.corner[ia].m_point[i];
			polygonCorners[0].gradient[i]= triangle.gradient[ia].m_point[i];
		}

		polygonCorners[0].value = triangle.value[ia];
		polygonCorners[0].colorIndex = triangle.colorIndex[ia];
		// NC is the index of the last filled slot; each interpolate call fills the next one.
		int NC = 0;
		// One strip per boundary below the middle corner. The current band's threshold is located
		// on edges ia–ib and ia–ic to close the piece, and then the band counter steps up.
		for (int j=0; j<nab; j++)
		{
			NC++; interpolate(ia,ib,polygonCorners,triangle,NC,tableThresholds);
			NC++; interpolate(ia,ic,polygonCorners,triangle,NC,tableThresholds); 
			NC = drawPolygon(dataBuffer, polygonCorners, NC, tableColors, flip, surfaceSelected);
			polygonCorners[0].colorIndex ++;
		}
		// The band counter must stay between the lowest and highest corner bands, or a
		// CACheException is thrown; the same guard follows each phase.
		if (polygonCorners[0].colorIndex <= triangle.colorIndex[ic] && polygonCorners[0].colorIndex >= triangle.colorIndex[ia]){
		NC++; for (int i=0; i<3; i++)
		{
			polygonCorners[NC].coord[i]= triangle.corner[ib].m_point[i];
			polygonCorners[NC].gradient[i]= triangle.gradient[ib].m_point[i];
		}
		polygonCorners[NC].value = triangle.value[ib];
		// The middle corner joins the polygon and the counter is reset to its band, so the piece
		// around it takes that colour.
		polygonCorners[0].colorIndex = triangle.colorIndex[ib];
		}
		else throw new CACheException ("colorIndex too large " + polygonCorners[0].colorIndex);
		// Strips for boundaries between the middle and highest corners locate thresholds on edges
		// ib–ic and ia–ic.
		if (polygonCorners[0].colorIndex <= triangle.colorIndex[ic] && polygonCorners[0].colorIndex >= triangle.colorIndex[ia]){
		for (int j=0; j<nbc; j++)
		{
			NC++; interpolate(ib,ic,polygonCorners,triangle,NC,tableThresholds);
			NC++; interpolate(ia,ic,polygonCorners,triangle,NC,tableThresholds);   
			NC = drawPolygon(dataBuffer, polygonCorners, NC, tableColors, flip, surfaceSelected);
			polygonCorners[0].colorIndex ++;
		}}
		else throw new CACheException ("colorIndex too large " + polygonCorners[0].colorIndex);
		if (polygonCorners[0].colorIndex <= triangle.colorIndex[ic] && polygonCorners[0].colorIndex >= triangle.colorIndex[ia]){
		NC++; for (int i=0; i<3; i++) {
			polygonCorners[NC].coord[i]= triangle.corner[ic].m_point[i];
			polygonCorners[NC].gradient[i]= triangle.gradient[ic].m_point[i];
		}
		polygonCorners[NC].value = triangle.value[ic];
		// The highest corner closes the final piece, which is drawn in its band's colour.
		polygonCorners[0].colorIndex = triangle.colorIndex[ic];} 
		else throw new CACheException ("colorIndex too large " + polygonCorners[0].colorIndex);
		// With nab=1 and nbc=1 the pieces are a triangle, a pentagon (3 triangles) and a triangle:
		// 5 triangles in all, matching 1 + 2·2.
		if (polygonCorners[0].colorIndex <= triangle.colorIndex[ic] && polygonCorners[0].colorIndex >= triangle.colorIndex[ia]){
		NC = drawPolygon(dataBuffer, polygonCorners, NC, tableColors, flip, surfaceSelected);
		return;} 
		else throw new CACheException ("colorIndex too large " + polygonCorners[0].colorIndex);
	}
	
	/**
	 * Fills slot NC with the point where the threshold for slot 0's band lies on the edge from
	 * corner ia to corner ic, interpolating value, position and gradient linearly. Values 0.1 and
	 * 0.5 with threshold 0.2 give frac 0.25.
	 */
	void interpolate(int ia, int ic, TriangleCorner[] corners, Triangle triangle, int NC, double[] colorRange)
	{
		// The threshold is read at slot 0's band index, so callers must keep that counter current
		// before each call.
		double iclra = colorRange[corners[0].colorIndex];
		double denom = triangle.value[ic] - triangle.value[ia];
		double numer = iclra - triangle.value[ia];
		if (numer < 0.0) {
			log.debug("interp has bad data iclra " + iclra + " corners[" + ia + "] " + triangle.value[ia]);
		}
		double frac;
		// Divides only when the difference is not tiny next to the numerator. Otherwise equal
		// values give the far end, and anything else gives -1, which is clamped to 0 below.
		if (Math.abs(denom) > 0.00001*Math.abs(numer))
		{
			frac = numer/denom;
		}
		else
		if (denom == numer)
		{
			frac = 1;
		}
		else
		{
			frac = -1;
		}
		if (frac > 1 || frac < 0)
		{
			log.debug("interp value " + iclra + " between" + triangle.value[ia] + "-" + triangle.value[ic] + "is out of range, frac =" + frac);
			if (frac > 1)
				frac = 1.0;
			else
				frac = 0;
		}
		// Each increment is narrowed to float before being added, so the step carries float
		// precision.
		corners[NC].value = triangle.value[ia] + (float)(frac*(triangle.value[ic] - triangle.value[ia]));
		
		for (int i=0; i<3; i++)
		{
			corners[NC].coord[i] = triangle.corner[ia].m_point[i] + (float)(frac*(triangle.corner[ic].m_point[i] - triangle.corner[ia].m_point[i]));
			corners[NC].gradient[i] = triangle.gradient[ia].m_point[i] + (float)(frac*(triangle.gradient[ic].m_point[i] - triangle.gradient[ia].m_point[i]));
		}
	}		
	/**
	 * Writes the polygon in slots 0..NC as triangles in the current band's colour, dimmed when
	 * unselected, and reverses the winding when flip is set. It then carries the polygon's top
	 * edge into slots 0 and 1 and returns 1, so the next piece starts from that edge. Only NC
	 * values of 2, 3 and 4 are handled; any other value throws.
	 */
	private int drawPolygon(FloatBuffer dataBuffer, TriangleCorner[] corners, int NC, float[][] tableColors, boolean flip, boolean surfaceSelected) 
	{
		float color[] = tableColors[corners[0].colorIndex];

		if (!surfaceSelected)
			color = dimColor (color);
		if (flip) 
		{
			// NC 2 is one triangle, 3 a quadrilateral written as two triangles, and 4 a pentagon
			// written as three.
			if (NC == 2) 
			{
				for (int l=NC; l>=0; l--)
				{
					loadVertex (dataBuffer, corners[l].coord, corners[l].gradient, false, color);
				}
			}
			else if(NC == 3)
			{
				loadTriangle (dataBuffer, corners, 3, 2, 1, color);
				loadTriangle (dataBuffer, corners, 3, 1, 0, color);
			}
			else if (NC == 4)
			{
				loadTriangle (dataBuffer, corners, 4, 3, 2, color);
				loadTriangle (dataBuffer, corners, 4, 2, 0, color);
				loadTriangle (dataBuffer, corners, 0, 2, 1, color);		
			}
			else
			{
				throw new CACheException ("Non-implemented support for numCorners " + NC);
			}
		}
		else 
		{
			if (NC == 2) 
			{
				for (int l=0; l<=NC; l++)
				{
					loadVertex (dataBuffer, corners[l].coord, corners[l].gradient, false, color);
				}
			}
			else if(NC == 3)
			{
				loadTriangle (dataBuffer, corners, 1, 2, 3, color);
				loadTriangle (dataBuffer, corners, 0, 1, 3, color);
			}
			else if (NC == 4)
			{
				loadTriangle (dataBuffer, corners, 0, 1, 2, color);
				loadTriangle (dataBuffer, corners, 0, 2, 4, color);
				loadTriangle (dataBuffer, corners, 4, 2, 3, color);
			}
			else
			{
				throw new CACheException ("Non-implemented support for numCorners " + NC);
			}
		}
		// After a quadrilateral or pentagon, the last two corners, which lie on the upper
		// boundary, become slots 0 and 1.
		if (NC > 2)
		{
			for (int i=0; i<3; i++)
			{
				corners[0].coord[i] = corners[NC].coord[i];
				corners[0].gradient[i] = corners[NC].gradient[i];
				corners[1].coord[i] = corners[NC-1].coord[i];
				corners[1].gradient[i] = corners[NC-1].gradient[i];
	
			}
			corners[0].value = corners[NC].value;
			corners[1].value = corners[NC-1].value;
		}
		else
		if (NC == 2)
		{
			// After a lone triangle only slot 2 moves to slot 0, because slot 1 already holds the
			// other boundary point.
			for (int i=0; i<3; i++)
			{
				corners[0].coord[i] = corners[2].coord[i];
				corners[0].gradient[i] = corners[2].gradient[i];
			}
			corners[0].value = corners[2].value;
		}
		else
			throw new CACheException ("unexpected value for numCorners " + NC);
		NC = 1;
		return NC;
	}

	/**
	 * Working corner used during splitting; colorIndex is read only on slot 0, where it is the
	 * band counter.
	 */
	private class TriangleCorner
	{
		double coord[] = new double[3];
		double gradient[] = new double[3];
		int colorIndex;
		double value;
	}
}
