/*
 * Produces RMS text labels for superposition results instead of geometry: for each valid label ID
 * in the sample's superposition part whose reference is a key in visibleLabels, it computes the
 * RMS value and a 3D position and passes a TextRequest to the collector. generateVertices writes
 * nothing to the buffers and returns the incoming vertex count unchanged. Selected labels use a
 * palette color, and unselected ones use that color blended halfway toward the background.
 */
package com.dalvefen.visualization.shader;

import com.scigress.PrintfFormat;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.SuperpositionLabel;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.joml.Vector3d;

public class SuperpositionLabelVertexGenerator implements VertexGenerator {
    private TextRequest.Collector labelCollector;
    private ChemicalSample sample;
    private ViewSettings viewSet;
    /**
     * Only the keys are read, as a membership test for which labels are shown.
     */
    private HashMap<PartRef, PartRef> visibleLabels;
    private int vertexStorageSize;
    private int indicesStorageSize;


    public SuperpositionLabelVertexGenerator(TextRequest.Collector labelCollector,
                                             ChemicalSample sample,
                                             ViewSettings viewSet,
                                             HashMap<PartRef, PartRef> visibleLabels,
                                             int vertexStorageSize,
                                             int indicesStorageSize){
        this.labelCollector = labelCollector;
        this.sample = sample;
        this.viewSet = viewSet;
        this.visibleLabels = visibleLabels;
        this.vertexStorageSize = vertexStorageSize;
        this.indicesStorageSize = indicesStorageSize;
    }

    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount) {
        // The literal values only give getRGBColorComponents an array to fill; they are replaced
        // by palette entry 6.
        float[] colorSelected = new float[]{0.8f,0.0f,0.8f};
        colorSelected = DataDictionary.getInstance().getColorPalette()[6].getRGBColorComponents(colorSelected);

        float[] colorBackGround = viewSet.getBackgroundColor();
        // Halfway blend toward the background, per channel: a selected channel of 0.8 against a
        // background of 0.0 gives 0.8 + 0.5*(0.0 - 0.8) = 0.4.
        float [] colorUnselected = new float[] {colorSelected[0] + 0.5f*(colorBackGround[0] - colorSelected[0]),
                colorSelected[1] + 0.5f*(colorBackGround[1] - colorSelected[1]),
                colorSelected[2] + 0.5f*(colorBackGround[2] - colorSelected[2])};

        SuperpositionLabel superpositionLabel = (SuperpositionLabel)sample.getSamplePart(DataDictionary.SUPERPOSITIONID);
        IDSampleProperty idProperty = superpositionLabel.getIDProperty();

        int numLabels = superpositionLabel.size();
        for (int i = 0; i < numLabels; i++) {
            // Entries without a valid ID are skipped.
            if (idProperty.isValid(i)) {
                PartRef partRef = idProperty.getPartRef(i);
                if (visibleLabels.containsKey(partRef)) {
                    displaySuperpositionLabel(superpositionLabel, partRef, colorSelected, colorUnselected);
                }
            }
        }

        return generatedVerticesCount;
    }

    private void displaySuperpositionLabel(SuperpositionLabel superpositionLabel, PartRef label, float[] colorSelected, float[] colorUnselected) {
        double[] xyzLabel = new double[3];
        // xyzLabel is filled by this call and then used as the label's 3D anchor point.
        superpositionLabel.calculateRMSError(label, true, xyzLabel);

        double value = superpositionLabel.getRMSValue(label);
        DoubleProperty distanceRMS = (DoubleProperty)superpositionLabel.getProperty("DistanceRMS");
        // Defaults to 3 decimals when the sample has no DistanceRMS property, and never uses more
        // than 3: a property asking for 5 gives "%-.3lf", so 0.123456 prints as "RMS: 0.123".
        int digitsAfter = 3;
        if (distanceRMS != null) {
            digitsAfter = distanceRMS.getDigitsAfterDecimal();
        }
        digitsAfter = Math.min(digitsAfter, 3);
        PrintfFormat labelFormat = new PrintfFormat("%-."+digitsAfter+"lf");
        String labelString = labelFormat.sprintf(value);

        labelString = "RMS: " + labelString;

        float[] color = superpositionLabel.isSelected(label) ? colorSelected : colorUnselected;
        // The label is anchored at its center at the computed 3D point, with scale 1.0.
        labelCollector.collect(new TextRequest(labelString, color, new Vector3d(xyzLabel), TextRequest.TextAnchor.CENTER, 1.0f, true));
    }

    @Override
    public int getGeneratedVertexCount() {
        return 1;
    }

    @Override
    public int getGeneratedIndicesCount() {
        return 0;
    }

    @Override
    public VertexStorage.Type getRequiredStorageType() {
        return VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED;
    }

    @Override
    public int getVertexStorageSize() {
        return vertexStorageSize;
    }

    @Override
    public int getIndicesStorageSize() {
        return indicesStorageSize;
    }

    @Override
    public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
        // A new empty set on every call, so no pre-processing is requested.
        return new HashSet<>();
    }
}
