/*
 * Builds the vertices for a colored line that joins the atoms of an ordered selection in connector
 * order, and queues a text label numbered from 1 at each atom. generateVertices reads the atoms
 * through getAtomData and picks one color for the whole line through isSelected. It writes each
 * segment through loadAtomData, which also advances the instance's vertex counter. Buffer sizes
 * are predicted earlier by getVertexCount from the number of atoms connected to the selection. If
 * any atom is missing from the displayable-atom map, nothing is drawn and no labels are queued.
 */
package com.dalvefen.visualization.shader;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3d;

/**
 * VertexGenerator to generate a PolyLine that follows the atoms of an ordered selection
 * in connector order, with a numbered label at each atom
 * 
 */
public class OrderedSelectionVertexGenerator implements VertexGenerator
{
	/**
	 * Receives one label request per atom during generateVertices; the labels are not part of the
	 * vertex buffer.
	 */
	private TextRequest.Collector labelCollector;
	
    private ChemicalSample chemicalSample;
    private ViewSettings viewSet;
    private PartRef orderedSelectionRef;
    /**
     * Maps atom references to their atom-view references; an atom absent from this map suppresses
     * the whole line.
     */
    private Map<PartRef, PartRef> displayableAtoms;
    /**
     * Counts the vertices written by loadAtomData on this instance, two per segment; it is added
     * to the caller's running count on return.
     */
    private int generatedVerticesCount;

    public OrderedSelectionVertexGenerator(TextRequest.Collector labelCollector,
    		ChemicalSample chemicalSample,
                    ViewSettings viewSet,
                    PartRef orderedSelectionRef,
                    Map<PartRef, PartRef> displayableAtoms
    
    )
    {
    	this.labelCollector = labelCollector;
        this.chemicalSample = chemicalSample;
        this.viewSet = viewSet;
        this.orderedSelectionRef = orderedSelectionRef;
        this.displayableAtoms = displayableAtoms;
    }

    @Override
    public int getGeneratedVertexCount()
    {
        return getVertexCount();
    }

    @Override
    public int getGeneratedIndicesCount()
    {
        return 0;
    }

    @Override
    public int getVertexStorageSize()
    {
        // Reserves four units of storage for each predicted vertex.
        return getVertexCount() * 4;
    }

    @Override
    public int getIndicesStorageSize()
    {
        return 0;
    }

    @Override
    public VertexStorage.Type getRequiredStorageType()
    {
        return VertexStorage.Type.VERTEX_COLOR_LINES;
    }

    @Override
    public Set<VertexStorage.PreProcessing> getRequiredPreProcessing()
    {
        Set<VertexStorage.PreProcessing> requiredPreProcessing = new HashSet<>();
        // With depth testing off, the line and its numbers are drawn even where other geometry
        // lies in front of them.
        requiredPreProcessing.add(VertexStorage.PreProcessing.DEPTH_TEST_DISABLED);
        return requiredPreProcessing;
    }

    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount)
    {
        float[] colorSelected = new float[]{0.5294118f, 0.29803923f, 0.015686275f};
        float[] colorBackground = viewSet.getBackgroundColor();
        // Takes the point halfway between the selected color and the background, so unselected
        // lines look faded; for example, a red channel of 0.529 on a white background (1.0) gives
        // 0.529 + 0.5 × 0.471 ≈ 0.765.
        float[] colorUnselected = new float[]
        {
            colorSelected[0] + 0.5f * (colorBackground[0] - colorSelected[0]),
            colorSelected[1] + 0.5f * (colorBackground[1] - colorSelected[1]),
            colorSelected[2] + 0.5f * (colorBackground[2] - colorSelected[2])
        };
        
        AtomData[] atomData = getAtomData();
        
        // The whole line takes one color: the selected one if any atom of the selection carries
        // the user-select flag.
        float[] color = isSelected() ? colorSelected : colorUnselected;
        
        // n atoms give n − 1 segments, and each segment writes its own two endpoints, so shared
        // atoms are repeated; for 4 atoms this writes 3 segments and 6 vertices. With an empty
        // array the bound is −1 and the loop does not run.
        for (int i = 0; i < atomData.length - 1; i++)
        {
        	loadAtomData(dataBuffer, new Vector3d(atomData[i].coords), new Vector3d(atomData[i + 1].coords), color);
        }
        
        Atoms atomTable = chemicalSample.getAtomsTable();
        IntProperty anum = atomTable.getAnumProperty();
        
        for (int i = 0; i < atomData.length; i++)
        {
        	Vector3d location = new Vector3d(atomData[i].coords[0], atomData[i].coords[1], atomData[i].coords[2]);
        	// The atom's displayed radius sets the label offset, so that labels sit 1.2 radii from
        	// the center and clear larger atoms.
        	double radius = AtomVertexGenerator.getAtomRadius(atomData[i].atomIndex, atomData[i].atomViewIndex,
        			viewSet,
        			chemicalSample.getAtomViewTable(),
        			atomTable, anum);
        	double labelShift = radius * 1.2;
        	// Labels are numbered from 1 in connector order and use the same color as the line.
        	String labelText = String.valueOf(i + 1);
        	TextRequest textRequest = new TextRequest(labelText, color, location, TextRequest.TextAnchor.CENTER, labelShift, 1f, false);
        	labelCollector.collect(textRequest);
        }
        
        // Returns the caller's running vertex count plus the total this instance has recorded in
        // its counter.
        return generatedVerticesCount + this.generatedVerticesCount;
    }

    private AtomData[] getAtomData()
    {
        Atoms atoms = chemicalSample.getAtomsTable();
        Connectors connectors = chemicalSample.getConnectorsTable();
        // Connector order defines the sequence in which the line visits the atoms and the
        // numbering of the labels.
        PartRef[] atomRefs = connectors.getConnectedObjectsInConnectorOrder(orderedSelectionRef, atoms.getID());
        
        ArrayList<AtomData> atomDataList = new ArrayList<>();
        
        boolean partialResult = false;
        
        for (PartRef atomRef : atomRefs)
        {
        	// Accumulates with OR, so a single atom that is not displayable marks the whole result
        	// as partial.
        	partialResult |= ! displayableAtoms.containsKey(atomRef);
        	AtomData atomData = new AtomData(chemicalSample, atomRef, displayableAtoms.get(atomRef));
        	atomData.coords = atoms.getAtomXYZ(atomRef);
        	atomDataList.add(atomData);
        }
        
        // If any atom is not among displayable atoms, skip the whole line
        if (partialResult)
        {
        	atomDataList.clear();
        }
        
        // Returns an empty array when the result was partial, which makes generateVertices emit no
        // segments and no labels.
        return atomDataList.toArray(new AtomData[atomDataList.size()]);
    }

    private boolean isSelected()
    {
        boolean selected = false;
        // Every atom connected to the selection is checked; the loop does not stop early, and an
        // empty selection yields false.
        PartRef[] atomRefs = chemicalSample
                        .getConnectorsTable()
                        .getConnectedObjects(orderedSelectionRef, DataDictionary.ATOMID);
        for (PartRef atomRef : atomRefs)
        {
            // true as soon as any of the atoms is selected
            selected |= chemicalSample.getAtomsTable().partIsSelected(atomRef, SelFlag.USELECT);
        }
        return selected;
    }

    private void loadAtomData(
                    FloatBuffer dataBuffer,
                    Vector3d coord1, Vector3d coord2,
                    float[] color
    )
    {
        // Each vertex is six interleaved floats, three for position followed by three for RGB
        // color, which matches the VERTEX_COLOR_LINES layout the renderer splits into position and
        // color attributes.
        dataBuffer.put((float)coord1.x());
        dataBuffer.put((float)coord1.y());
        dataBuffer.put((float)coord1.z());
        dataBuffer.put(color[0]);
        dataBuffer.put(color[1]);
        dataBuffer.put(color[2]);

        dataBuffer.put((float)coord2.x());
        dataBuffer.put((float)coord2.y());
        dataBuffer.put((float)coord2.z());
        dataBuffer.put(color[0]);
        dataBuffer.put(color[1]);
        dataBuffer.put(color[2]);

        generatedVerticesCount += 2;
    }

    private int getVertexCount()
    {
        // Counts the connected atoms without regard to connector order, because only their number
        // matters here.
        PartRef[] atomRefs = chemicalSample
                        .getConnectorsTable()
                        .getConnectedObjects(orderedSelectionRef, DataDictionary.ATOMID);
        // Two vertices for each line segment between consecutive atoms; none without atoms
        return Math.max(atomRefs.length - 1, 0) * 2;
    }

    /**
     * Holds what generateVertices needs per atom: its position and its indices in the atom table
     * and the atom-view table; coords is filled in by getAtomData after construction.
     */
    private static class AtomData
    {
        private double[] coords;
        private int atomIndex;
        private int atomViewIndex;

        private AtomData(ChemicalSample chemicalSample, PartRef atomRef, PartRef atomViewRef)
        {
        	atomIndex = chemicalSample.getAtomsTable().IDtoIndex(atomRef);
        	atomViewIndex = chemicalSample.getAtomViewTable().IDtoIndex(atomViewRef);
        }        
    }
}
