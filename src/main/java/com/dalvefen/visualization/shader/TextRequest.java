package com.dalvefen.visualization.shader;

import org.joml.Vector3d;

/**
 * Request to display a single text label.
 */
public class TextRequest {

    /**
     * Enumerates possible display dimensions of a text label.
     */
    public enum Dimension {
        /** Two-dimensional, i.e. drawn onto the screen */
        _2D,
        /** Three-dimensional, i.e. drawn into the 3D space of visualized objects */
        _3D;
    }

    /**
     * Enumerates possible locations of a text label on the screen.
     */
    public enum ScreenLocation {
        /** Label is placed at the top left of the window */
        TOP_LEFT,
        /** Label is placed at the bottom left of the window */
        BOTTOM_LEFT,
        /** Label is placed at the bottom right of the window */
        BOTTOM_RIGHT,
        /** Position is determined pixel-by-pixel */
        COORDS;
    }

    /**
     * Enumerates possible text anchor locations of text labels.
     */
    public enum TextAnchor {
        /** Anchor is at the top center of the text */
        CENTER_TOP,
        /** Anchor is at the right edge of the text (and aligned with it vertically) */
        RIGHT_CENTER,
        /** Text is drawn at the anchor */
        CENTER,
        /** Anchor is at the left edge of the text (and aligned with it vertically) */
        LEFT_CENTER,
        /** Anchor is at the bottom center of the text */
        CENTER_BOTTOM,
        /** Anchor is at the bottom left of the text */
        LEFT_BOTTOM;

    }

    /**
     * Interface of any class which contains text label requests.
     */
    public interface Source {
        /**
         * Returns all text label requests of this requesting object.
         * 
         * @return all requests
         */
        Iterable<TextRequest> getTextRequests();
    }

    /**
     * Interface for any class which collects all text label requests.
     */
    public interface Collector {
        /**
         * Add a text label request from another object to the list of collected requests.
         * 
         * @param request a text label request
         */
        void collect(TextRequest request);
    }


    /**
     * Fixed by the constructor used: the 3D constructors set _3D, the others _2D. The renderer's
     * 3D pass skips _2D requests, and the 2D pass skips the rest.
     */
    private Dimension dimension;

    private Vector3d labelLocation;

    private String label;

    /**
     * Built from the first three entries of the given rgb, so that array needs at least three
     * elements. Alpha is always 1.
     */
    private float[] rgba;

    /**
     * Null for 3D requests, and for those the 2D placement is never consulted.
     */
    private ScreenLocation screenLocation;

    /**
     * Zero means no shift. Positive values move the label toward the camera, negative ones away
     * from it.
     */
    private double labelShift;

    private float fontSizeMultiplier;

    /**
     * Always true for 2D requests.
     */
    private boolean depthTestDisabled;

    /**
     * Only read for COORDS placement. Y is measured downward from the top of the surface.
     */
    private float screenX, screenY;

    private TextAnchor textAnchor;

    /**
     * Constructs a new text label request with the given paramenters.
     * 
     * @param label label to be displayed
     * @param rgb RGB color of text
     * @param corner 2D screen corner at which the label should be displayed
     */
    public TextRequest(String label, float[] rgb, ScreenLocation corner) {
        this.label = label;
        this.screenLocation = corner;
        rgba = new float[4];
        rgba[0] = rgb[0];
        rgba[1] = rgb[1];
        rgba[2] = rgb[2];
        rgba[3] = 1.0f;
        dimension = Dimension._2D;
        fontSizeMultiplier = 1.0f;
        depthTestDisabled = true;
    }

    /**
     * Constructs a new text label request with the given paramenters.
     * 
     * @param label label to be displayed
     * @param fontSizeMultiplier factor for the size of the text font
     * @param rgb RGB color of text
     * @param screenX x-coordinate on the screen
     * @param screenY y-coordinate on the screen
     * @param textAnchor anchor position of the text
     */
    public TextRequest(String label, float fontSizeMultiplier, float[] rgb, float screenX,
            float screenY, TextAnchor textAnchor) {
        this.label = label;
        this.fontSizeMultiplier = fontSizeMultiplier;
        screenLocation = ScreenLocation.COORDS;
        this.screenX = screenX;
        this.screenY = screenY;
        this.textAnchor = textAnchor;
        rgba = new float[4];
        rgba[0] = rgb[0];
        rgba[1] = rgb[1];
        rgba[2] = rgb[2];
        rgba[3] = 1.0f;
        dimension = Dimension._2D;
        depthTestDisabled = true;
    }

    /**
     * Constructs a new text label request with the given paramenters.
     * 
     * @param label label to be displayed
     * @param rgb RGB color of text
     * @param labelLocation 3D coordinates of the text anchor
     * @param textAnchor anchor position of the text
     * @param fontSizeMultiplier factor for the size of the text font
     * @param depthTestDisabled whether depth testing should be disabled
     */
    public TextRequest(String label, float[] rgb, Vector3d labelLocation, TextAnchor textAnchor,
            float fontSizeMultiplier, boolean depthTestDisabled) {
        // Delegates with a label shift of zero.
        this(label, rgb, labelLocation, textAnchor, 0.0d, fontSizeMultiplier, depthTestDisabled);
    }

    /**
     * Constructs a new text label request with the given paramenters.
     * 
     * @param label label to be displayed
     * @param rgb RGB color of text
     * @param labelLocation 3D coordinates of the text anchor
     * @param textAnchor anchor position of the text
     * @param labelShift distance by which the label should be shifted toward the camera
     * @param fontSizeMultiplier factor for the size of the text font
     * @param depthTestDisabled whether depth testing should be disabled
     */
    public TextRequest(String label, float[] rgb, Vector3d labelLocation, TextAnchor textAnchor,
            double labelShift, float fontSizeMultiplier, boolean depthTestDisabled) {
        this.label = label;
        rgba = new float[4];
        rgba[0] = rgb[0];
        rgba[1] = rgb[1];
        rgba[2] = rgb[2];
        rgba[3] = 1.0f;
        // Stored by reference, so later changes by the caller move the label. The renderer works
        // on copies when shifting.
        this.labelLocation = labelLocation;
        this.textAnchor = textAnchor;
        this.labelShift = labelShift;
        dimension = Dimension._3D;
        this.fontSizeMultiplier = fontSizeMultiplier;
        this.depthTestDisabled = depthTestDisabled;
    }

    public boolean is2D() {
        return dimension == Dimension._2D;
    }

    public ScreenLocation getScreenLocation() {
        return screenLocation;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the internal array rather than a copy.
     */
    public float[] getRGBA() {
        return rgba;
    }

    public Vector3d getLabelLocation() {
        return labelLocation;
    }

    public double getLabelShift() {
        return labelShift;
    }

    public float getFontSizeMultiplier() {
        return fontSizeMultiplier;
    }

    public boolean isDepthTestDisabled() {
        return depthTestDisabled;
    }

    public float getScreenX() {
        return screenX;
    }

    public float getScreenY() {
        return screenY;
    }

    public TextAnchor getTextAnchor() {
        return textAnchor;
    }
}
