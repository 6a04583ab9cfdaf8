/*
 * Turns geometry measurement labels (distance, bond angle, dihedral, improper torsion) into
 * coloured line segments plus one text request per label. Each key of geomLabelRefs maps a
 * measurement ref to its view ref, and the key's table ID decides the label type. getCoords
 * collects 2 to 4 positions from the connectors table, and helper methods derive marker points and
 * the text location from them. Lines are written as unindexed vertex pairs into the float buffer,
 * and the text, holding the value and lock or search markers, goes to the collector. The vertex
 * tally lives in an instance field that loadAtomData increases and generateVertices adds to the
 * caller's count.
 */
package com.dalvefen.visualization.shader;

import com.scigress.PrintfFormat;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GeometryLabel;
import com.scigress.chemicalsample.HasCoordinates;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3d;

public class GeometryLabelVertexGenerator implements VertexGenerator {
    private TextRequest.Collector labelCollector;
    private ChemicalSample chemicalSample;
    private ViewSettings viewSet;
    private Map<PartRef,PartRef> geomLabelRefs;
    /**
     * Running total of vertices written by loadAtomData, two per segment; it is only ever
     * increased.
     */
    private int generatedVerticesCount;

    private enum LabelType{DISTANCE,ANGLE,DIHEDRAL,IMPROPER}

    public GeometryLabelVertexGenerator(TextRequest.Collector labelCollector, ChemicalSample chemicalSample, ViewSettings viewSet, Map<PartRef, PartRef> geomLabelRefs) {
        this.labelCollector = labelCollector;
        this.chemicalSample = chemicalSample;
        this.viewSet = viewSet;
        this.geomLabelRefs = geomLabelRefs;
    }

    @Override
    public int getGeneratedVertexCount() {
        int vertexCount =0;
        for(PartRef geomLabelRef: geomLabelRefs.keySet()) {

            LabelType labelType = getLabelType(geomLabelRef);
            // getLabelType throws for any key whose table ID is not one of the four label tables.
            vertexCount += getVertexCount(labelType);
        }

        return vertexCount;
    }

    @Override
    public int getGeneratedIndicesCount() {
        return 0;
    }

    @Override
    public int getVertexStorageSize() {
        // Sized as if every label were a dihedral, the largest case at 8 vertices, and then
        // doubled. For example, 3 labels reserve 3*8*2 = 48 vertices.
        return geomLabelRefs.size()*getVertexCount(LabelType.DIHEDRAL)*2;
    }

    @Override
    public int getIndicesStorageSize() {
        return 0;
    }

    @Override
    public VertexStorage.Type getRequiredStorageType() {
        return VertexStorage.Type.VERTEX_COLOR_LINES;
    }

    @Override
    public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
        Set<VertexStorage.PreProcessing> requiredPreProcessing = new HashSet<>();
        // Labels request depth testing off; no other preprocessing is asked for.
        requiredPreProcessing.add(VertexStorage.PreProcessing.DEPTH_TEST_DISABLED);
        return requiredPreProcessing;
    }

    @Override
    public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount) {

        for(PartRef geomLabelRef: geomLabelRefs.keySet()){
            // The label part is looked up by the key's table ID, and the view ref from the map
            // supplies per-label display settings.
            GeometryLabel geomLabelPart = (GeometryLabel)chemicalSample.getSamplePart(geomLabelRef.getTableID());
            PartRef geomLabelViewRef = geomLabelRefs.get(geomLabelRef);
                LabelType labelType = getLabelType(geomLabelRef);
                processGeometryLabel(dataBuffer,geomLabelPart, labelType, geomLabelRef, geomLabelViewRef);
        }
        // Adds this generator's accumulated field, not a per-call count, to the caller's running
        // total.
        return generatedVerticesCount+this.generatedVerticesCount;
    }

    private void processGeometryLabel(FloatBuffer dataBuffer, GeometryLabel geometryLabel, LabelType labelType, PartRef geomLabelRef, PartRef geomLabelViewRef){

        float[] colorSelected = {0.0f,0.0f,1.0f};
        // getRGBColorComponents fills the passed array and returns it, so the initial blue value
        // is always overwritten.
        colorSelected = getLabelColor(labelType,geomLabelRef,geomLabelViewRef).getRGBColorComponents(colorSelected);
        // The unselected colour is the midpoint between the label colour and the background. For
        // example, blue (0,0,1) on a white background gives (0.5,0.5,1).
        float[] colorBackground = viewSet.getBackgroundColor();

        // colorUnselected will be used for unselected geometry labels
        float[] colorUnselected = {colorSelected[0]+0.5f*(colorBackground[0]-colorSelected[0]),
                colorSelected[1]+0.5f*(colorBackground[1]-colorSelected[1]),
                colorSelected[2]+0.5f*(colorBackground[2]-colorSelected[2])};

        // coords of 4 atoms  (for dihedral angle) ....  2 or 3 atoms (distance or angle)
        double[][] coords = getCoords(geomLabelRef,labelType);

        // A null result means the connectors did not yield the expected number of positions, and
        // the label is then skipped entirely: no lines and no text.
        if(coords!=null) {

            float[] color = colorUnselected;
            if(geometryLabel.isSelected(geomLabelRef)) color = colorSelected;

            // Output arrays filled in place by getExtraLineCoords. Both stay at the origin for
            // distance labels, and pt2 stays at the origin for impropers.
            double[] pt1 = {0.0,0.0,0.0};
            double[] pt2 = {0.0,0.0,0.0};
            // pt1, pt2 coords of intermediate points (not end atoms),
            // used for marking angle planes for bond angle, dihedral, improper torsion
            getExtraLineCoords(labelType,coords,pt1,pt2);

            // double value of measured property of geometry label
            double value = geometryLabel.measureValue(geomLabelRef);

            // location where the geometry label will be displayed
            double[] labelLocation = getLabelCoords(labelType,coords,pt1,pt2);

            // String for displaying geometry label
            String labelString = null;

            DoubleProperty geomProperty = geometryLabel.getMeasuredProperty();

            boolean geometryLabelValue = chemicalSample.getGeomLabelViewTable().labelValue(geomLabelViewRef);
            if(geometryLabelValue){
                // The pattern is left-justified, width 10, with the property's precision, then
                // trimmed. With 2 digits after the decimal, a value of 1.2345 yields "1.23".
                int digitsAfter = geomProperty.getDigitsAfterDecimal();
                int digitsBefore = 10;
                PrintfFormat labelFormat = new PrintfFormat( "%-"+
                        digitsBefore+"."+digitsAfter + "lf" );
                labelString = labelFormat.sprintf(value).trim();
            }

            boolean geometryLabelLock=chemicalSample.getGeomLabelViewTable().labelLock(geomLabelViewRef);
            // With lock display on and value display off, the string starts empty, so a locked
            // label reads " L" or " LD".
            if(geometryLabelLock) {
                if (labelString == null) labelString = "";
                if (geometryLabel.isLocked(geomLabelRef)) {
                    if (chemicalSample.geometryLocksEnabled())
                        labelString = labelString + " L";
                    else
                        labelString = labelString + " LD";

                    IDSampleProperty idProperty = geometryLabel.getIDProperty();
                    int labelIndex = idProperty.IDtoIndex(geomLabelRef);
                    // "B" is added when the measured value differs from the stored property value
                    // by more than 0.01. For example, measured 1.53 against stored 1.50 differs by
                    // 0.03 and gets "B".
                    if (Math.abs(value - geomProperty.getAsDouble(labelIndex).doubleValue()) > 0.01)
                        labelString += "B";
                }
                else if(geometryLabel.isSearchLabel(geomLabelRef)) {
                    labelString = labelString.trim()+" S";
                }
            }

            // Impropers draw two segments (4 vertices): atom 1 to atom 0, then atom 0 to the
            // centroid in pt1.
            if(labelType==LabelType.IMPROPER){
                loadAtomData(dataBuffer, new Vector3d(coords[1]), new Vector3d(coords[0]), color);
                loadAtomData(dataBuffer, new Vector3d(coords[0]), new Vector3d(pt1), color);
            }
            else {
                // Draws consecutive atom-to-atom segments: 1 for distance, 2 for angle, 3 for
                // dihedral. Non-distance labels add the pt1 to pt2 marker, giving the 2, 6 and 8
                // vertices counted in getVertexCount.
                for (int i = 0; i < coords.length - 1; i++){
                    loadAtomData(dataBuffer, new Vector3d(coords[i]), new Vector3d(coords[i + 1]), color);
                }
                if (labelType != LabelType.DISTANCE){
                    loadAtomData(dataBuffer, new Vector3d(pt1), new Vector3d(pt2), color);
                }
            }
            // Text is emitted only when value display or lock display produced a string.
            if(labelString!=null){
                labelCollector.collect(new TextRequest( labelString, color, new Vector3d(labelLocation),
                        TextRequest.TextAnchor.CENTER,1.0f,true ));
            }
        }

    }

    // get coords of relevant atoms for adding the lines - either 2 3 or 4 atoms
    private double[][] getCoords(PartRef geomLabelRef, LabelType labelType){
        Atoms atoms = chemicalSample.getAtomsTable();
        Connectors connectors = chemicalSample.getConnectorsTable();
        int atomCount = getAtomCount(labelType);
        double[][] coords = null;
        // distance label has a different method for finding the connected objects
        // get coords of all connected objects, if 2, that is all the coords needed
        if(labelType==LabelType.DISTANCE){

            // For distances, any connected object whose table implements HasCoordinates counts as
            // an endpoint. Exactly two such objects are required; otherwise coords stays null.
            PartRef[] partRefs = connectors.getAllConnectedObjects(geomLabelRef);
            ArrayList<double[]> coordinateList = new ArrayList<double[]>();
            for(PartRef partRef: partRefs){
                String tableName = DataDictionary.getInstance().getTableName(partRef.getTableID());
                if(chemicalSample.getSamplePart(tableName) instanceof HasCoordinates ){
                    double[] coord = ((HasCoordinates)chemicalSample.getSamplePart(tableName)).getCoordinates(partRef);
                    coordinateList.add(coord);
                }
            }
            if(coordinateList.size()==2){
                coords = new double[2][];
                coords[0] = coordinateList.get(0);
                coords[1] = coordinateList.get(1);
            }

        }
        // for label types other than distance, get the connected atoms
        // and get coordinates of atoms from atoms table
        else {
            // Other types take connected atoms in connector order, which fixes the roles of atoms
            // 0 to 3. The count must equal 3 or 4 exactly.
            PartRef[] atomRefs = connectors.getConnectedObjectsInConnectorOrder( geomLabelRef, atoms.getID() );
            if(atomRefs!=null && atomRefs.length==atomCount){
                coords = new double[atomCount][];
                for(int i = 0; i < atomCount; i++){
                    coords[i] = atoms.getAtomXYZ( atomRefs[i] );
                }
            }
        }
        return coords;
    }



    /**
     * Writes 12 floats, xyz then rgb for each end, advancing the buffer position, and counts two
     * vertices.
     */
    private void loadAtomData(FloatBuffer dataBuffer, Vector3d coord1, Vector3d coord2, float[] color) {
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

        generatedVerticesCount+=2;
    }

    private int getAtomCount(LabelType labelType){
        switch (labelType) {
            case DISTANCE: return 2;
            case ANGLE: return 3;
            case DIHEDRAL: return 4;
            case IMPROPER: return 4;
            default: throw new IllegalStateException("Unrecognised case " + labelType);
        }
    }

    /**
     * Vertices per label type; these must match the segments processGeometryLabel actually writes,
     * or the reported count will be wrong.
     */
    private int getVertexCount(LabelType labelType){
        switch (labelType) {
            case DISTANCE: return 2;
            case ANGLE: return 6;
            case DIHEDRAL: return 8;
            case IMPROPER: return 4;
            default: throw new IllegalStateException("Unrecognised case " + labelType);
        }
    }

    private Color getLabelColor(LabelType labelType, PartRef geomLabelRef, PartRef geomLabelViewRef){

        // A user colour, when set, is returned as is. Otherwise a palette entry is chosen by type
        // and distance subtype, and colorBy 1 then replaces it with the standard text colour.
        int geomLabelViewIndex = chemicalSample.getGeomLabelViewTable().IDtoIndex( geomLabelViewRef );
        Color labelColor = chemicalSample.getGeomLabelViewTable().getUserColor( geomLabelViewIndex );

        if(labelColor==null) {
            switch (labelType) {
                case DISTANCE:
                    labelColor = DataDictionary.getInstance().getColorPalette()[2];
                    NameID labelSubType = chemicalSample.getDistanceLabelTable().getType(geomLabelRef);
                    if(labelSubType!=null){
                        if(labelSubType== DataDictionary.H_BOND)
                            labelColor = DataDictionary.getInstance().getColorPalette()[5];
                        else if(labelSubType== DataDictionary.BUMP)
                            labelColor = DataDictionary.getInstance().getColorPalette()[9];
                        else if(labelSubType== DataDictionary.SALT_BRIDGE)
                            labelColor = DataDictionary.getInstance().getColorPalette()[7];
                        else if(labelSubType== DataDictionary.AROMATIC_INTERACTION)
                            labelColor = DataDictionary.getInstance().getColorPalette()[4];
                    }
                    break;
                case ANGLE:
                    labelColor = DataDictionary.getInstance().getColorPalette()[6];
                    break;
                case DIHEDRAL:
                    labelColor = DataDictionary.getInstance().getColorPalette()[5];
                    break;
                case IMPROPER:
                    labelColor = DataDictionary.getInstance().getColorPalette()[7];
                    break;
                default:
                    throw new IllegalStateException("Unrecognised case " + labelType);
            }
            int colorBy = chemicalSample.getGeomLabelViewTable().getColorBy(geomLabelViewRef);
            // 1: color by the standard text color
            if(colorBy==1){
                double[] stdTextColor = chemicalSample.getStandardTextColor();
                labelColor = new Color((float)stdTextColor[0],(float)stdTextColor[1],(float)stdTextColor[2]);
            }
        }
        return labelColor;
    }

    // find coordinates of intermediate points for marking angle, torsion angle, improper torsion
    private void getExtraLineCoords(LabelType labelType, double[][] coords, double[] pt1, double[] pt2){

        // Dihedral markers sit a quarter of the way from atom 0 toward atom 1, and from atom 3
        // toward atom 2. For example, atom 0 at x=0 and atom 1 at x=4 give pt1 at x=1.
        if(labelType==LabelType.DIHEDRAL){
            for(int i=0;i<3;i++){
                pt1[i] = coords[0][i]+0.25*(coords[1][i]-coords[0][i]);
                pt2[i] = coords[3][i]+0.25*(coords[2][i]-coords[3][i]);
            }
        }
        else if(labelType==LabelType.ANGLE){
            // Angle markers sit a quarter of the way along each arm, from the end atoms toward the
            // central atom 1.
            for(int i=0;i<3;i++) {
                pt1[i] = coords[0][i] + 0.25 * (coords[1][i] - coords[0][i]);
                pt2[i] = coords[2][i] + 0.25 * (coords[1][i] - coords[2][i]);
            }
        }
        else if(labelType==LabelType.IMPROPER){
            // The improper marker is the centroid of atoms 0, 2 and 3; atom 1 is left out.
            for(int i=0;i<3;i++)
                pt1[i] = (coords[0][i]+coords[2][i]+coords[3][i])/3.0;
        }
    }

    // coordinates of the 3D location where geometry label will be drawn
    private double[] getLabelCoords(LabelType labelType,double[][] coords, double[] pt1, double[] pt2){
        double[] labelLocation = new double[3];
        // Distance text goes at the midpoint of the two ends, improper text at the centroid, and
        // angle or dihedral text at the midpoint of the pt1 to pt2 marker.
        if(labelType==LabelType.DISTANCE){
            for(int i=0;i<3;i++)
                labelLocation[i] = coords[0][i]+0.5*(coords[1][i]-coords[0][i]);
        }
        else if(labelType==LabelType.IMPROPER){
            for(int i=0;i<3;i++)
                labelLocation[i]=pt1[i];
        }
        else {
            for(int i=0;i<3;i++) {
                labelLocation[i]=pt1[i]+0.5*(pt2[i]-pt1[i]);
            }
        }
        return labelLocation;
    }

    private LabelType getLabelType(PartRef geomLabelRef){
        LabelType labelType =null;
        // Table IDs are compared with ==. Any other table throws, which also stops
        // getGeneratedVertexCount and generateVertices.
        if(geomLabelRef.getTableID()==DataDictionary.ATOMDISTANCEID)
            labelType = LabelType.DISTANCE;
        else if(geomLabelRef.getTableID()==DataDictionary.BONDANGLEID)
            labelType = LabelType.ANGLE;
        else if(geomLabelRef.getTableID()==DataDictionary.DIHEDRALID)
            labelType = LabelType.DIHEDRAL;
        else if(geomLabelRef.getTableID()== DataDictionary.IMPROPERTORSIONID)
            labelType = LabelType.IMPROPER;
        else throw new IllegalArgumentException("Coding error, table ID: "+ geomLabelRef.getTableID());
        return labelType;
    }

}
