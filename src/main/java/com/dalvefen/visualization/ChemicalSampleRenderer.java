/*
 * Connects a ChemicalSample's per-window ViewSettings to a set of GL renderers and drives them
 * from the GL callbacks. The constructor or setChemicalSample builds the data source and renderers
 * once, and later calls rebind them to a new sample. On each frame, render runs a deferred
 * initialize if one is pending. When the view settings ask for it or the sample was swapped, it
 * regenerates vertex buffers through a lazily created VertexProcessor, then draws, shifting the
 * camera per eye for stereo. The static helpers only edit the window's ViewSettings or the sample,
 * for mouse modes, fitting, bump labels and moving the selection.
 */
package com.dalvefen.visualization;

import com.dalvefen.visualization.shader.MultiTypeSampleRenderer;
import com.dalvefen.visualization.shader.Point3DLine3DRenderer;
import com.dalvefen.visualization.shader.RenderSettingsSource;
import com.dalvefen.visualization.shader.SampleDataSource;
import com.dalvefen.visualization.shader.ScreenSurfaceRenderer;
import com.dalvefen.visualization.shader.TextRenderer;
import com.dalvefen.visualization.shader.TextRequest;
import com.dalvefen.visualization.shader.VertexGenerator;
import com.dalvefen.visualization.shader.VertexProcessor;
import com.dalvefen.visualization.shader.VertexStorage;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.scigress.CACheException;
import com.scigress.ResourceManager;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Coord3D;
import com.scigress.chemicalsample.DistanceLabel;
import com.scigress.chemicalsample.LabelType;
import com.scigress.chemicalsample.MoleculeView;
import com.scigress.chemicalsample.MouseMode;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Renderer class for ChemicalSample. Delegates the actual rendering of samples to
 * MultiTypeSampleRenderer/ScreenSurfaceRenderer
 * 
 *
 */
public class ChemicalSampleRenderer implements Renderer, RenderSettingsSource, TextRequest.Source {
    
    /**
     * Indicates the use case in which this renderer is instantiated.
     * Depending on this switch, it is decided which renderers are used
     */
    public static enum UseCase {
        /**
         * MAIN adds a ScreenSurfaceRenderer and hands it to the TextRenderer; PREVIEW omits it,
         * which is why every screenSurfaceRenderer call below is guarded by a MAIN check.
         */
        MAIN, PREVIEW
    }
	
	/**
	 * Builds new Coord3D objects from the three given coordinates, but stores the CAColor array as
	 * given, so later writes to that array by the caller are seen here.
	 */
	class BackBoneAtomCoords{
		Coord3D CA;
		Coord3D O;
		Coord3D N;
		float[] CAColor;
	
		protected BackBoneAtomCoords(Coord3D CA, Coord3D O, Coord3D N, float[] CAColor) {
			this.CA = new Coord3D(CA);
			this.O = new Coord3D(O);
			this.N = new Coord3D(N);
			this.CAColor = CAColor;
		}
	}
	public ChemicalSample getChemicalSample() {
		return m_chemicalSample;
	}
	
	/**
	 * Refuses null once renderers exist. sampleSwapped becomes true only when a different non-null
	 * sample replaces a non-null one, so passing the same sample again or the first sample sets it
	 * false; render consumes the flag.
	 */
	public void setChemicalSample(ChemicalSample chemicalSample, PartRef windowPartRef) {
	    if (sampleDataSource != null && chemicalSample == null)
	        throw new CACheException("Internal error: cannot stop renderers");
	    sampleSwapped = this.m_chemicalSample != null && chemicalSample != null
                && this.m_chemicalSample != chemicalSample;
	    this.m_chemicalSample = chemicalSample;
	    m_windowPartRef = windowPartRef;
	    setupRenderers();
	}
	
	public void setSelectionOnly(boolean flg) {
		this.m_showSelectionOnly = flg;
	}
	
	public boolean isShowSelectionOnly() {
		return m_showSelectionOnly;
	}
	
	public void setShowElectrons(boolean flg) {
		this.m_showElectrons = flg;
	}
	
	public boolean getShowElectrons() {
		return m_showElectrons;
	}
	
	public void setMouseDragged(boolean flg) {
		this.m_mouseDragged = flg;
	}
	
	public boolean getMouseDragged() {
		return m_mouseDragged;
	}
	
	public void setAnimating(boolean flg) {
		this.m_animating = flg;
	}
	
	public boolean getAnimating() {
		return m_animating;
	}
	
	private Component parent;
	private ChemicalSample m_chemicalSample = null;
	private SampleDataSource sampleDataSource;
	private VertexProcessor vertexProcessor;
	private MultiTypeSampleRenderer sampleRenderer;
	private ScreenSurfaceRenderer screenSurfaceRenderer;
	private TextRenderer textRenderer;
	private Point3DLine3DRenderer pointLine3DRenderer;
	private PartRef m_windowPartRef;
	private boolean m_showSelectionOnly = false;	
	private boolean m_showElectrons = false;
	private boolean m_mouseDragged = false;
	private boolean m_animating = false;
	/**
	 * Set once at construction; getRestingTime reports milliseconds elapsed since then.
	 */
	private Long m_restingSince = System.currentTimeMillis();
	private boolean m_resetViewPortAndProjection = true;
	private boolean m_displayBox = false;
	/**
	 * Defaults used until setDisplayBox copies the first three elements of its arguments in.
	 */
	private double [] m_boxCenter = {0.0,0.0,0.0};
	private double [] m_boxSize = {15.0, 15.0, 15.0};
	
	private int m_backboneStyle = 0;
    private String customText;
    private UseCase useCase;
    /**
     * Set by setChemicalSample, cleared by render after vertices are regenerated for the new
     * sample.
     */
    private boolean sampleSwapped;
    /**
     * Records that initialize arrived before renderers existed, so render can replay it on the
     * first frame that has renderers.
     */
    private boolean initializePending;

    private static Logger m_log = LogManager.getLogger(ChemicalSampleRenderer.class);
    	
    /**
	 * constructor
	 * 
	 * @param chemicalSample
	 * @param windowPartRef
	 * @param useCase
	 */
	public ChemicalSampleRenderer(ChemicalSample chemicalSample, PartRef windowPartRef, UseCase useCase) {
	    this(null, chemicalSample, windowPartRef, useCase);
	}
    
    /**
     * Renderers are built here only when a sample is given. Without one, the GL callbacks do nothing
     * until setChemicalSample is called; an initialize received before that runs with the first
     * frame rendered after it.
     */
    public ChemicalSampleRenderer(Component parent, ChemicalSample chemicalSample, PartRef windowPartRef, UseCase useCase) {
        this.parent = parent;
        this.m_chemicalSample = chemicalSample;
        this.m_windowPartRef = windowPartRef;
        this.useCase = useCase;
        if(chemicalSample != null)
            setupRenderers();
    }

    /**
     * Needs m_chemicalSample non-null. The first call creates every renderer; later calls keep the
     * same objects and pass them the new sample and its view settings instead.
     */
    private void setupRenderers() {
        ViewSettings viewSet = m_chemicalSample.getViewSettings(m_windowPartRef);
        if (sampleDataSource == null) {
            sampleDataSource = new SampleDataSource(m_chemicalSample, viewSet, this);
            sampleRenderer = new MultiTypeSampleRenderer(viewSet);
            if (useCase == UseCase.MAIN) {
                screenSurfaceRenderer = new ScreenSurfaceRenderer(m_chemicalSample, viewSet);
                textRenderer = new TextRenderer(viewSet, sampleDataSource, screenSurfaceRenderer, this);
            } else {
                textRenderer = new TextRenderer(viewSet, sampleDataSource, this);
            }
            pointLine3DRenderer = new Point3DLine3DRenderer(viewSet);
        } else {
            sampleDataSource.sampleSwapped(m_chemicalSample, viewSet);
            sampleRenderer.updateViewSettings(viewSet);
            if (useCase == UseCase.MAIN)
                screenSurfaceRenderer.sampleSwapped(m_chemicalSample, viewSet);
            textRenderer.updateViewSettings(viewSet);
            pointLine3DRenderer.updateViewSettings(viewSet);
        }
    }
	
	@Override
	public void initialize(GLAutoDrawable glAutoDrawable) {
	    // Remembers an early call so render can repeat it; once renderers exist this clears the
	    // flag.
	    initializePending = sampleRenderer == null;
	    if(sampleRenderer == null)
	        return;
	    GL3 gl = glAutoDrawable.getGL().getGL3();
	    // do not draw interior vertices, only exterior vertices with correct
        // winding order
        gl.glEnable(GL3.GL_CULL_FACE);
        gl.glCullFace(GL3.GL_BACK);
        // Enable depth testing
        gl.glClearDepth(1.0);
        gl.glEnable(GL3.GL_DEPTH_TEST); // enable depth testing
        gl.glDepthFunc(GL3.GL_LEQUAL); // the type of depth test to do
        // Blending and line smoothing start disabled as the baseline state before the renderers'
        // own init calls.
        gl.glDisable(GL3.GL_BLEND);
        gl.glDisable(GL3.GL_LINE_SMOOTH);
		// The GL state above is set before each renderer's init; the screen surface renderer is
		// initialized only in the MAIN use case.
		sampleRenderer.init(glAutoDrawable);
        if (useCase == UseCase.MAIN)
            screenSurfaceRenderer.init(glAutoDrawable);
		textRenderer.init(glAutoDrawable);
		pointLine3DRenderer.init(glAutoDrawable);
	}

    @Override
    public void render(GLAutoDrawable glAutoDrawable, Eye eye) {
        // Skips the whole frame while the sample reports a read lock, so no vertices are
        // regenerated or drawn from it during that time.
        if (sampleRenderer == null || m_chemicalSample.isReadLocked())
            return;
        // Runs the initialize that was deferred because it came before setChemicalSample built the
        // renderers.
        if (initializePending)
            initialize(glAutoDrawable);
        ChemicalSample chemicalSample = getChemicalSample();
        ViewSettings viewSet = chemicalSample.getViewSettings(m_windowPartRef);
        // The XOR is true exactly when the ortho flag equals the perspective preference, i.e. the
        // view mode disagrees with the preference; the returned matrix is discarded, so the call
        // is made only for its effect on viewSet.
        if (viewSet.isOrtho() ^ !SCIGRESSPreferences.isUsesPerspective()) {
            // we want perspective but got ortho or we want ortho but got perspective
            viewSet.getProjectionMatrix();
        }
        Long vertexGenerationTime = null;
        // Vertex buffer needs to be regenerated
        if (viewSet.isVertexRegenerationNeeded() || sampleSwapped) {
            long t0 = System.currentTimeMillis();
            // Storages are disposed on regeneration only when the sample renderer reports itself
            // inconsistent.
            sampleModified(chemicalSample, sampleRenderer.isInconsitent());
            vertexGenerationTime = System.currentTimeMillis() - t0;
            // Both triggers are cleared after regeneration so following frames reuse the buffers
            // until the view settings or a sample swap request them again.
            viewSet.setVertexRegenerationNeeded(false);
            sampleSwapped = false;
        }
        // A stereo eye is drawn from its own camera: moved sideways by its StereoCamera model offset
        // and turned to the centre of its frustum at the view centre's distance; restored after.
        Vector3dc camera = viewSet.getCameraPosition(), center = viewSet.getViewCenter();
        if (eye != Eye.MONO) {
            // The eye-to-centre distance serves as the screen depth for the stereo frustum.
            double screenZ = camera.distance(center);
            StereoCamera stereoCamera = new StereoCamera(eye, 20.0, (double) viewSet.getWinWidth() / viewSet.getWinHeight(),
                    0.1, screenZ, viewSet.getEyeSeparation());
            // Averages the two frustum values and scales them from the 0.1 given as the stereo
            // camera's near value out to screenZ; for example left+right of 0.002 and screenZ 10
            // give 0.001 × 10 / 0.1 = 0.1.
            double turn = (stereoCamera.getLeftFrustum() + stereoCamera.getRightFrustum()) / 2.0 * screenZ / 0.1;
            // Unit vector to the viewer's right: with camera (0,0,10), centre at the origin and up
            // (0,1,0), (0,0,-10) × (0,1,0) = (10,0,0), normalized to (1,0,0).
            Vector3d right = new Vector3d(center).sub(camera).cross(viewSet.getCameraUp()).normalize();
            // The camera shifts by the negated model translation along the right vector, and the
            // centre shifts by the same amount plus the turn, so each eye keeps its own aim point.
            viewSet.setCameraPosition(new Vector3d(right).mul(-stereoCamera.getModelTranslation()).add(camera));
            viewSet.setViewCenter(new Vector3d(right).mul(turn - stereoCamera.getModelTranslation()).add(center));
            viewSet.updateViewMatrix();
        }
        long t1 = System.currentTimeMillis();
        vertexProcessor.render(glAutoDrawable);
        long t2 = System.currentTimeMillis();
        if (useCase == UseCase.MAIN)
            screenSurfaceRenderer.display(glAutoDrawable);
        textRenderer.display(glAutoDrawable);
        long t3 = System.currentTimeMillis();
        // Puts back the camera and centre captured before the shift so the next eye or frame
        // starts from the unshifted view.
        if (eye != Eye.MONO) {
            viewSet.setCameraPosition(camera);
            viewSet.setViewCenter(center);
            viewSet.updateViewMatrix();
        }
        // Timings are printed only in the development environment and only on frames that
        // regenerated vertices.
        if (SCIGRESSPreferences.isDevelopmentEnvironment() && vertexGenerationTime != null)
            System.out.println(String.format("Vertices generated in %dms, buffers rendered in %dms, screen surface rendered in %dms", vertexGenerationTime,
                    (t2-t1),
                    (t3-t2)));
    }

    /**
     * The first call creates the processor and registers sampleRenderer for the four indexed or
     * plain normal-colour storage types and pointLine3DRenderer for lines and both point types.
     * Later calls only report the change, disposing existing storages when asked. Every call ends
     * by running the processor, and both renderers must already exist.
     */
    private void sampleModified(ChemicalSample chemicalSample, boolean disposeExistingStorages) {
        if (vertexProcessor == null) {
            vertexProcessor = new VertexProcessor(parent, sampleDataSource);
            vertexProcessor.addRenderer(VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED, sampleRenderer);
            vertexProcessor.addRenderer(VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STRIP, sampleRenderer);
            vertexProcessor.addRenderer(VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STIPPLED, sampleRenderer);
            vertexProcessor.addRenderer(VertexStorage.Type.VERTEX_NORMAL_COLOR, sampleRenderer);
            vertexProcessor.addRenderer(VertexStorage.Type.VERTEX_COLOR_LINES, pointLine3DRenderer);
            vertexProcessor.addRenderer(VertexStorage.Type.VERTEX_COLOR_POINTS_1, pointLine3DRenderer);
            vertexProcessor.addRenderer(VertexStorage.Type.VERTEX_COLOR_POINTS_2, pointLine3DRenderer);
        } else {
            vertexProcessor.sampleChanged(disposeExistingStorages);
        }
        vertexProcessor.run();
    }

    /**
	 * handles window reshaping
	 */
	public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
	    ChemicalSample chemicalSample = getChemicalSample();
        // Without a sample there is nothing to reshape.
        if (chemicalSample == null)
            return;
        // The viewport is stored in the view settings even before renderers exist, so they see the
        // current size once built.
        ViewSettings viewSet = chemicalSample.getViewSettings(m_windowPartRef);
        viewSet.updateViewport(new int[] { x, y, width, height });
        if (sampleRenderer != null) {
            sampleRenderer.reshape(glAutoDrawable, x, y, width, height);
            pointLine3DRenderer.reshape(glAutoDrawable, x, y, width, height);
            textRenderer.reshape(glAutoDrawable, x, y, width, height);
            if (useCase == UseCase.MAIN)
                screenSurfaceRenderer.reshape(glAutoDrawable, x, y, width, height);
		}
	}

	/**
	 * Releases renderer GL resources, then vertex data, then marks the view settings so the next
	 * render regenerates all buffers for a fresh context.
	 */
	@Override
	public void dispose(GLAutoDrawable glAutoDrawable) {
        if(sampleRenderer != null){
            sampleRenderer.dispose(glAutoDrawable);
            pointLine3DRenderer.dispose(glAutoDrawable);
            textRenderer.dispose(glAutoDrawable);
            if (useCase == UseCase.MAIN)
                screenSurfaceRenderer.dispose(glAutoDrawable);
		}
		if(vertexProcessor != null)
		    vertexProcessor.disposeData(glAutoDrawable.getGL().getGL3());
		if (getChemicalSample() != null) {
		    ViewSettings viewSet = getChemicalSample().getViewSettings(m_windowPartRef);
            viewSet.setVertexRegenerationNeeded(true);
		}
	}

	/**
	 * Returns an empty list when no custom text is set; otherwise one bottom-right request whose
	 * colour contrasts with the background. A sample is needed whenever custom text is set.
	 */
	public Iterable<TextRequest> getTextRequests() {
	    ArrayList<TextRequest> textRequests = new ArrayList<>();
	    if (customText != null) {
	        ChemicalSample chemicalSample = getChemicalSample();
	        ViewSettings viewSet = chemicalSample.getViewSettings(m_windowPartRef);
	        textRequests.add(new TextRequest(customText, VertexGenerator.getContrastingColor(viewSet.getBackgroundColor()), TextRequest.ScreenLocation.BOTTOM_RIGHT));
	    }
		return textRequests;
	}

	public synchronized Long getRestingTime() {
		return this.m_restingSince != null ? (System.currentTimeMillis() - this.m_restingSince.longValue()) : null;
	}
	
	/**
	 * Reads the backbone style NameID for the given part from the MoleculeView and stores its
	 * BackboneStyle conversion.
	 */
	public void initialize(PartRef moleculeViewPartRef, MoleculeView mv) {
		NameID backbone = mv.getBackboneStyle(moleculeViewPartRef);
		this.setBackBoneStyle(BackboneStyle.getFromNameID(backbone));
	}


	public void setIsRotatingAroundPoint(boolean rotAroundPoint){
	}
	
	public void setRotationPoint(double[] c){
	}
		
	public void resetViewAndProjection(boolean resetViewAndProjection) {
		m_resetViewPortAndProjection = resetViewAndProjection;
	}


	public boolean getResetViewPortAndProjection() {
		return m_resetViewPortAndProjection;
	}

    /**
     * Snapshots the previous box before overwriting it and fires fireAllTablesDataChanged only
     * when visibility or any coordinate changed. For example, re-sending centre (0,0,0) and size
     * (15,15,15) for a shown box fires nothing, while size (15,15,20) fires. Both arrays need at
     * least three elements, or arraycopy throws.
     */
    public void setDisplayBox(ChemicalSample chemicalSample, double[] cent, double[] size) {
        boolean prevDisplay = m_displayBox;
        double[] prevCenter = new double[] { this.m_boxCenter[0], this.m_boxCenter[1], this.m_boxCenter[2] };
        double[] prevSize = new double[] { this.m_boxSize[0], this.m_boxSize[1], this.m_boxSize[2] };
        m_displayBox = true;
        System.arraycopy(cent, 0, m_boxCenter, 0, 3);
        System.arraycopy(size, 0, m_boxSize, 0, 3);

        boolean dataChanged = false;
        // A box that was hidden always counts as changed, even with identical coordinates.
        if (prevDisplay != m_displayBox)
            dataChanged = true;
        if (!dataChanged && (this.m_boxCenter[0] != prevCenter[0] || this.m_boxCenter[1] != prevCenter[1]
                || this.m_boxCenter[2] != prevCenter[2]))
            dataChanged = true;
        if (!dataChanged && (this.m_boxSize[0] != prevSize[0] || this.m_boxSize[1] != prevSize[1]
                || this.m_boxSize[2] != prevSize[2]))
            dataChanged = true;
        if (dataChanged)
            chemicalSample.fireAllTablesDataChanged();
    }

    /**
     * Always fires the change event, even if the box was already hidden; the stored centre and
     * size are kept for a later setDisplayBox.
     */
    public void clearDisplayBox(ChemicalSample chemicalSample) {
        this.m_displayBox = false;
        chemicalSample.fireAllTablesDataChanged();
    }
    
    public boolean getDisplayBox(){
    	return this.m_displayBox;
    }

	

    /************************************* static methods **********************************************************/

	public void displayInit(ChemicalSample chemicalSample, GLAutoDrawable glAutoDrawable, PartRef windowView) {
	}
	
	/**
	 * Does nothing without a window; with one, the GL viewport is set even when the view settings
	 * are missing and only an error is logged.
	 */
	public static void displayReshape(ChemicalSample chemicalSample, GLAutoDrawable glAutoDrawable, PartRef windowView, int x, int y, int width, int height) {
		if (windowView != null) {
			ViewSettings vset = chemicalSample.getViewSettings(windowView);
			if(vset == null)
				m_log.error(ResourceManager.getResource("VIEWSETTINGS_FOR_WINDOW_IS_NULL") + " " + windowView);
			else
				vset.setWindowSize(x, y, width, height);
			GL3 gl3 = glAutoDrawable.getGL().getGL3();
			gl3.glViewport(x, y, width, height);
		}
	}
	
	/**
	 * Each entry returned by findBumps is cast to a PartRef array and labelled as BUMP in the
	 * sample's atom-distance part, which is fetched or created first.
	 */
	public static int labelBumps(ChemicalSample chemicalSample) {
		ArrayList listOfBumps = chemicalSample.getAtomsTable().findBumps(true, false, false, .87);
	    	DistanceLabel distanceLabels = (DistanceLabel)chemicalSample.getOrMakeSamplePart(DataDictionary.ATOMDISTANCEID);
	    	for(int i=0; i<listOfBumps.size(); i++){
	    		PartRef[] obsForGeom = (PartRef[])listOfBumps.get(i);
	    		distanceLabels.getOrMakeLabel(obsForGeom, LabelType.BUMP);
	    	}	
		return 0;
	}
	
	/**
	 * Any mode other than ROTATE or TRANSLATE turns off moving the selection before the mode is
	 * stored.
	 */
	public static void setMouseMode(ChemicalSample chemicalSample, PartRef windowView, MouseMode mode) {
		ViewSettings vset = chemicalSample.getViewSettings(windowView);
		if(mode != MouseMode.ROTATE && mode != MouseMode.TRANSLATE)
			vset.setManipulateSelectedActive(false);
		vset.setMouseMode(mode);
	}

	public static void setMousePoint(ChemicalSample chemicalSample, PartRef windowView, Point p) {
		ViewSettings vset = chemicalSample.getViewSettings(windowView);
		vset.setLastMousePoint(p);
	}
	
	/**
	 * Entering an add-atom mode always ends moving the selection and records the click point with
	 * the mode.
	 */
	public static void setMouseAddAtom(ChemicalSample chemicalSample, PartRef windowView, MouseMode mode, Point p) {
		ViewSettings vset = chemicalSample.getViewSettings(windowView);
		vset.setManipulateSelectedActive(false);
		vset.setLastMousePoint(p);
		vset.setMouseMode(mode);
	}

	/**
	 * Silently ignores a window that has no view settings.
	 */
	public static void setShowSurfaces(ChemicalSample chemicalSample, boolean showSurfaces, PartRef windowView) {
		ViewSettings vset = chemicalSample.getViewSettings(windowView);
		if(vset != null)
			vset.setShowSurfaces(showSurfaces);
	}

	/**
	 * Fits to the selection only unless the window is in EDIT mouse mode.
	 */
	public static void fitInWindow(ChemicalSample chemicalSample, ViewSettings.ResetViewStyle resetViewStyle, PartRef windowView) {
		ViewSettings vset = chemicalSample.getViewSettings(windowView);
		fitInWindow(chemicalSample, resetViewStyle, vset.getMouseMode() != MouseMode.EDIT, windowView);
	}

	public static void fitInWindow(ChemicalSample chemicalSample, ViewSettings.ResetViewStyle resetViewStyle, boolean toSelectedOnly, PartRef windowView) {
		ViewSettings viewsettings=chemicalSample.getViewSettings(windowView);
		BoundingBox bbox = chemicalSample.calcBoundingBox(windowView, toSelectedOnly, 1.5);
		viewsettings.setBoundingBox(bbox, resetViewStyle);
	}
	
	/**
	 * Always fits the selection-only bounding box with the CENTER reset style.
	 */
	public static void centerInWindow(ChemicalSample chemicalSample, PartRef windowView, double winWidth, double winHeight) {
		BoundingBox bbox = chemicalSample.calcBoundingBox(windowView, true, 1.5);
		ViewSettings viewsettings=chemicalSample.getViewSettings(windowView);
		viewsettings.setBoundingBox(bbox,ViewSettings.ResetViewStyle.CENTER);
	}
	
	/**
	 * Flips the move-selected state; only when it turns on are the move centre and anchor point
	 * recomputed.
	 */
	public static void toggleMoveSelected(ChemicalSample chemicalSample, PartRef windowView) {
		ViewSettings viewsettings = chemicalSample.getViewSettings(windowView);
		if(viewsettings != null) {
			viewsettings.setManipulateSelectedActive( ! viewsettings.isManipulateSelectedActive());
			if(viewsettings.isManipulateSelectedActive()) {
				chemicalSample.calcMoveSelectedCenter(windowView);
				initializeMoveSelectedAnchorPoint(chemicalSample, viewsettings);
			}
		}
	}

	/**
	 * Maps the last mouse point through the trackball into a zeroed three-element vector and
	 * stores it as the anchor, so a last mouse point must already be set.
	 */
	public static void initializeMoveSelectedAnchorPoint(ChemicalSample chemicalSample, ViewSettings viewsettings) {
		Point lastpoint = viewsettings.getLastMousePoint();
		double[] newPosition = new double[3];
		newPosition[0]=0.0;newPosition[1]=0.0;newPosition[2]=0.0;
		chemicalSample.trackBallPointToVector(lastpoint.x, lastpoint.y,
				viewsettings.getWinWidth(), viewsettings.getWinHeight(),
				newPosition);
		viewsettings.setMoveSelectedAnchorPoint(newPosition);
	}

	/**
	 * Unlike toggleMoveSelected, turning the state on recomputes only the move centre and leaves
	 * the anchor point as it was.
	 */
	public static void setMoveSelected(ChemicalSample chemicalSample, PartRef windowView, boolean state) {
		ViewSettings viewsettings = chemicalSample.getViewSettings(windowView);
		if(viewsettings != null) {
			viewsettings.setManipulateSelectedActive(state);
			if(viewsettings.isManipulateSelectedActive()) {
				chemicalSample.calcMoveSelectedCenter(windowView);
			}
		}
	}
	
	/**
	 * Reports false for a window with no view settings.
	 */
	public static boolean isMoveSelected(ChemicalSample chemicalSample, PartRef windowView) {
		ViewSettings viewsettings = chemicalSample.getViewSettings(windowView);
		if(viewsettings != null)
			return viewsettings.isManipulateSelectedActive();
		return false;
	}
	
    public void setBackBoneStyle(int backboneStyle) {
        this.m_backboneStyle = backboneStyle;
    }

    @Override
    public int getBackBoneStyle() {
        return m_backboneStyle;
    }

    /**
     * Null removes the bottom-right text from the next getTextRequests result.
     */
    public void setCustomText(String customText) {
        this.customText = customText;
    }
}
