/*
 * Renders a chemical sample off screen through a second window view that mirrors an existing one.
 * The constructor creates the GL canvas and adds a new window view part. It links the reference
 * window's view objects to that part, copies the reference view settings and prepares a renderer.
 * init and reshape then pass GL callbacks to that renderer and keep the trackball geometry matched
 * to the surface size. destroy removes the added window view and its settings, then destroys the
 * canvas.
 */
package com.dalvefen.visualization;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLException;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.MouseMode;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChemicalSampleOffScreenDisplay extends GLOffScreenDisplay {
    private static Logger m_log = LogManager.getLogger(ChemicalSampleOffScreenDisplay.class);
    private ChemicalSample chemicalSample;
    /**
     * Window view part created by the constructor; settings, connections and rendering in this
     * class are all looked up through it.
     */
    private PartRef myWindowViewPartRef;
    private ViewSettings myViewSettings;
    private ChemicalSampleRenderer chemicalSampleRenderer = null;
    /**
     * Size given to the constructor; setChemicalSample writes it into the view settings as the
     * window size, while reshape works from the sizes it is passed.
     */
    private int width;
    private int height;


    public ChemicalSampleOffScreenDisplay(ChemicalSample initialChemicalSample,
                                          GLCapabilities glCapabilities, int width, int height, PartRef refWindowViewPartRef) throws GLException {

        this.width = width;
        this.height = height;
        // Create canvas
        createGLCanvas(glCapabilities, width, height);

        // Create WindowViewPartRef
        WindowView wvTable = initialChemicalSample.getWindowViewTable();
        // Connections and settings are copied to this new part in the steps below; the molecule
        // view lookup at the end of the constructor depends on those connections already existing.
        myWindowViewPartRef = wvTable.addNewPart(refWindowViewPartRef);

        // Setup ViewSettings
        connectViewObjects(initialChemicalSample, refWindowViewPartRef, myWindowViewPartRef);
        // The copied settings are registered under the new part, so reshape and setChemicalSample,
        // which look settings up by myWindowViewPartRef, find them.
        ViewSettings refViewSettings = initialChemicalSample.getViewSettings(refWindowViewPartRef);
        myViewSettings = refViewSettings.copyAll(myWindowViewPartRef);
        initialChemicalSample.setViewSettings(myWindowViewPartRef, myViewSettings);

        // Instantiate renderer
        chemicalSampleRenderer = new ChemicalSampleRenderer(null, myWindowViewPartRef, ChemicalSampleRenderer.UseCase.MAIN);

        // Set ChemicalSample
        setChemicalSample(initialChemicalSample);

        // Find the MoleculeView connected to WindowViewPartRef and initialize the renderer from it
        Connectors conn = initialChemicalSample.getConnectorsTable();
        // The lookup finds a molecule view only through the link connectViewObjects made from the
        // reference window; if none is found, the renderer is not initialized here.
        PartRef moleculeViewPartRef = conn.getOnlyConnectedObjectOfType(myWindowViewPartRef, DataDictionary.MOLECULEVIEWID);
        if (moleculeViewPartRef != null) {
            chemicalSampleRenderer.initialize(moleculeViewPartRef, initialChemicalSample.getMoleculeViewTable());
        }
    }

    public ChemicalSampleRenderer getChemicalSampleRenderer() {
        return chemicalSampleRenderer;
    }

    @Override
    public void init(GLAutoDrawable glAutoDrawable) {
        super.init(glAutoDrawable);
        if (chemicalSample == null) return;
        m_log.debug("init");
        // Renderer setup runs only on the AWT event thread, detected by its thread name; on any
        // other thread the call is logged and skipped, so no renderer is added.
        if (StringUtils.contains(Thread.currentThread().getName(), "AWT-EventQueue")) {
            chemicalSampleRenderer.displayInit(chemicalSample, glAutoDrawable, myWindowViewPartRef);
            chemicalSampleRenderer.setChemicalSample(chemicalSample, myWindowViewPartRef);
            // The background colour comes from this display's own view settings.
            setBackgroundColor(myViewSettings.getBackgroundColor());
            chemicalSampleRenderer.initialize(glAutoDrawable);
            ChemicalSampleRenderer.setMouseMode(chemicalSample, myWindowViewPartRef, MouseMode.ROTATE);
            // The renderer is registered last, after displayInit, setChemicalSample and initialize
            // have all run on it.
            addRenderer(chemicalSampleRenderer);
        } else {
            m_log.error("init must be called on the event thread, not " + Thread.currentThread().getName());
        }
    }

    @Override
    public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
        super.reshape(glAutoDrawable, x, y, width, height);
        if (chemicalSample == null) return;
        ViewSettings viewSet = chemicalSample.getViewSettings(myWindowViewPartRef);
        // The trackball radius is 80% of half the shorter side: for 800 by 600 the centre is (400,
        // 300) and the radius is 0.8 * 300 = 240.
        double winCentX = width / 2.0;
        double winCentY = height / 2.0;
        double rad = (width < height) ? (.8 * winCentX) : (.8 * winCentY);
        viewSet.setTrackBallRadius(rad);
        viewSet.setTrackBallCenterWindow(winCentX, winCentY);
        // Both the trackball matrix and the model-view transform are flagged stale, so they are
        // recomputed for the new size.
        viewSet.setTrackBallMatrixDirty(true);
        viewSet.setModelViewTransformDirty(true);
        ChemicalSampleRenderer.displayReshape(chemicalSample, glAutoDrawable, myWindowViewPartRef, x, y, width, height);
    }


    /**
     * Stores the sample and prepares this window's settings for it: an active trackball is
     * switched off, a molecule view part ref is made if absent, the window size is set from the
     * constructor's width and height, and geometry regeneration is requested before the renderer
     * gets the sample.
     */
    private void setChemicalSample(ChemicalSample newChemicalSample) {
        chemicalSample = newChemicalSample;
        if (chemicalSample == null) return;
        ViewSettings viewSet = chemicalSample.getViewSettings(myWindowViewPartRef);
        if (viewSet != null) {
            if (viewSet.isTrackballActive())
                viewSet.setTrackBallActive(false);
        }
        ViewSettings vset = chemicalSample.getViewSettings(myWindowViewPartRef);
        vset.getOrMakeMoleculeViewPartRef();
        // The origin is fixed at 0,0 and the size is the one given to the constructor.
        vset.setWindowSize(0, 0, width, height);
        vset.setVertexRegenerationNeeded(true); // this forces regeneration of glGeometry
        chemicalSampleRenderer.setChemicalSample(chemicalSample, myWindowViewPartRef);
    }

    /**
     * Links the reference window's atom, bond, group, graphics file, quantum bond, geometry
     * label and trajectory views, plus its single molecule view, to the new window so both draw
     * the same objects.
     */
    private void connectViewObjects(ChemicalSample chemicalSample, PartRef refWindowRef, PartRef newWindowRef) {
        Connectors conn = chemicalSample.getConnectorsTable();
        // Connect all the View objects of refWindowRef to newWindowRef as well
        for (PartRef atomViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.ATOMVIEWID))
            conn.connect(atomViewRef, newWindowRef, 0);
        for (PartRef bondViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.BONDVIEWID))
            conn.connect(bondViewRef, newWindowRef, 0);
        for (PartRef groupViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.GROUPVIEWID))
            conn.connect(groupViewRef, newWindowRef, 0);
        for (PartRef surfaceViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.GRAPHICSFILEVIEWID))
            conn.connect(surfaceViewRef, newWindowRef, 0);
        for (PartRef quantumBondViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.QUANTUMBONDVIEWID))
            conn.connect(quantumBondViewRef, newWindowRef, 0);
        for (PartRef geomLabelViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.GEOMLABELVIEWID))
            conn.connect(geomLabelViewRef, newWindowRef, 0);
        for (PartRef trajectoryViewRef : conn.getConnectedObjects(refWindowRef, DataDictionary.TRAJECTORYVIEWID))
            conn.connect(trajectoryViewRef, newWindowRef, 0);
        PartRef molViewRef = conn.getOnlyConnectedObjectOfType(refWindowRef, DataDictionary.MOLECULEVIEWID);
        conn.connect(molViewRef, newWindowRef, 0);
    }

    /**
     * Undoes the constructor's setup: the settings registered for the added window view are
     * cleared, that part is deleted from the sample, and the canvas is destroyed last.
     */
    public void destroy() {
        chemicalSample.setViewSettings(myWindowViewPartRef, null);
        chemicalSample.delete(myWindowViewPartRef);
        getGLCanvas().destroy();
    }
}
