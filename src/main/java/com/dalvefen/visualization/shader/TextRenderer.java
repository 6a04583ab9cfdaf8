/*
 * Draws text labels gathered from a fixed set of sources into an OpenGL window, as a JOGL listener
 * whose init must run before reshape and display. Each frame, display first draws every 3D
 * request: it places each label row at a location projected through the current view settings,
 * using either an orthographic or a perspective region renderer. It then draws every 2D request in
 * window pixels through a second renderer. Depth testing is switched only when a request's setting
 * differs from the current state, and it is left enabled at the end. Fonts are loaded lazily and
 * swapped whenever the bold-font preference changes.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.shader.TextRequest.ScreenLocation;
import com.dalvefen.visualization.shader.TextRequest.TextAnchor;
import com.jogamp.graph.curve.Region;
import com.jogamp.graph.curve.opengl.RegionRenderer;
import com.jogamp.graph.curve.opengl.TextRegionUtil;
import com.jogamp.graph.font.Font;
import com.jogamp.graph.font.FontFactory;
import com.jogamp.graph.font.FontSet;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.math.Vec4f;
import com.jogamp.math.geom.AABBox;
import com.jogamp.math.util.PMVMatrix4f;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ViewSettings;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector4d;

/**
 * Event listener with which text labels, either 2D or 3D, are collected and prepared for display.
 */
public class TextRenderer implements GLEventListener {

    private static final Logger logger = LogManager.getLogger(TextRenderer.class);

    /**
     * Read on every frame for the view matrix, projection, camera and pixels per angstrom; a
     * replacement from updateViewSettings takes effect at the next display call.
     */
    private ViewSettings viewSet;

    /**
     * Walked twice per frame, once per pass, so getTextRequests is called twice on each source and
     * must yield the same requests both times.
     */
    private TextRequest.Source[] textSources;

    /**
     * The 2D and 3D pairs are kept apart so each renderer keeps its own projection: the 2D one is
     * always a pixel ortho set in reshape, while the 3D one switches between ortho and
     * perspective.
     */
    private TextRegionUtil textRegionUtil2D;

    private TextRegionUtil textRegionUtil3D;

    private RegionRenderer regionRenderer2D;

    private RegionRenderer regionRenderer3D;

    /**
     * Fonts are static and therefore shared by all instances of this class.
     */
    private static Font currentFont;
    /**
     * Null until the first frame; display compares it with the preference on every frame and
     * reloads the font when they differ.
     */
    private static Boolean useBoldFont;
    private static Font regularFont;
    private static Font boldFont;

    /**
     * Surface size from the latest reshape, used when the 3D projection is rebuilt.
     */
    private int width, height;

    /**
     * Null until update3DProjection first runs; besides the projection kind, it selects the
     * font-size rule and the placement path used for 3D labels.
     */
    private Boolean projection3DOrtho;

    /**
     * Row of the most recent top-left label; display resets it to -1 so the first such label of a
     * frame lands in row 0.
     */
    private int last2DLabelRow = -1;

    /** Font size to use for 3D text labels */
    private static final float FONT_SIZE_3D = 0.4f;

    /** Font size to use for 2D text labels */
    private static final float FONT_SIZE_2D = 24.0f;

    /** Font set to use (.ttf font files) */
    private static final int FONT_SET = FontFactory.UBUNTU;

    /** Render mode bits of the text regions */
    private static final int RENDER_MODES = Region.VARWEIGHT_RENDERING_BIT;

    /** Weight of the 3D text render state */
    private volatile float weight = 1.0f;


    /**
     * Constructor.
     * 
     * @param viewSet object with view settings (zoom, position, etc.)
     * @param textSources sources from which text labels are to be drawn
     */
    public TextRenderer(ViewSettings viewSet, TextRequest.Source... textSources) {
        this.viewSet = viewSet;
        this.textSources = textSources;
    }

    /**
     * Updates view settings.
     * 
     * @param viewSet object with view settings (zoom, position, etc.)
     */
    public void updateViewSettings(ViewSettings viewSet) {
        this.viewSet = viewSet;
    }

    /**
     * Both renderers are left disabled after init, so display can enable each one only around its
     * own pass.
     */
    @Override
    public void init(GLAutoDrawable drawable) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();

        regionRenderer2D =
                RegionRenderer.create(RegionRenderer.defaultBlendEnable,
                        RegionRenderer.defaultBlendDisable);
        regionRenderer2D.init(gl);
        regionRenderer2D.enable(gl, false);
        textRegionUtil2D = new TextRegionUtil(RENDER_MODES);

        regionRenderer3D =
                RegionRenderer.create(RegionRenderer.defaultBlendEnable,
                        RegionRenderer.defaultBlendDisable);
        regionRenderer3D.init(gl);
        regionRenderer3D.enable(gl, false);
        textRegionUtil3D = new TextRegionUtil(RENDER_MODES);
    }

    /**
     * Text region caches are cleared with the GL context before the renderers that drew them are
     * destroyed.
     */
    @Override
    public void dispose(GLAutoDrawable drawable) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();

        textRegionUtil2D.clear(gl);
        textRegionUtil3D.clear(gl);
        regionRenderer2D.destroy(gl);
        regionRenderer3D.destroy(gl);
    }

    /**
     * Amount subtracted from the anchor's x so the row sits as the anchor asks: half the row width
     * for the centred anchors, the full width for RIGHT_CENTER, and 0 otherwise. For example, a
     * row 40 units wide under CENTER gives 20. It needs currentFont, which display loads first.
     */
    private float getOffsetX(String[] multiLabel, int index, TextAnchor anchor, float fontSize) {
        float offsetX = 0f;
        if (anchor == TextAnchor.CENTER || anchor == TextAnchor.CENTER_TOP
                || anchor == TextAnchor.CENTER_BOTTOM) {
            offsetX = getMetricWidth(currentFont, multiLabel[index], fontSize) / 2f;
        } else if (anchor == TextAnchor.RIGHT_CENTER) {
            offsetX = getMetricWidth(currentFont, multiLabel[index], fontSize);
        }
        return offsetX;
    }

    /**
     * Treats the last row as 2/3 of a line. With 3 rows and line height L, totalHeight is 8L/3 and
     * avgLineHeight is 8L/9. Under CENTER, row 0 gets 4L/3 − 16L/9 = −4L/9 and row 2 gets 4L/3;
     * the value is subtracted, so row 0 rises 4L/9 and row 2 drops 4L/3. CENTER_TOP drops row i by
     * i+1 lines, and CENTER_BOTTOM raises row i by i lines.
     */
    private float getOffsetY(String[] multiLabel, int index, TextAnchor anchor, float fontSize) {
        float offsetY = 0f;
        float lineHeight = currentFont.getLineHeight() * fontSize;
        float totalHeight = (multiLabel.length - 1) * lineHeight + 2f * lineHeight / 3f;
        float avgLineHeight = totalHeight / multiLabel.length;
        if (anchor == TextAnchor.CENTER || anchor == TextAnchor.LEFT_CENTER
                || anchor == TextAnchor.RIGHT_CENTER) {
            offsetY = totalHeight / 2f;
            offsetY = offsetY - avgLineHeight * (multiLabel.length - 1 - index);
        } else if (anchor == TextAnchor.CENTER_TOP) {
            offsetY = (index + 1) * lineHeight;
        } else if (anchor == TextAnchor.CENTER_BOTTOM) {
            offsetY = -index * lineHeight;
        }
        return offsetY;
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();

        // Both fonts are cached once loaded, so switching the preference back and forth costs only
        // the first load of each.
        if (useBoldFont == null || useBoldFont != SCIGRESSPreferences.isUseBoldFont()) {
            useBoldFont = SCIGRESSPreferences.isUseBoldFont();
            loadFont(useBoldFont.booleanValue());
        }

        regionRenderer3D.enable(gl, true);
        // Rebuilds the 3D projection only when the view has switched between ortho and
        // perspective; size changes are handled by reshape.
        update3DProjection(false);
        // The weight is copied into the render state only when it differs.
        if (weight != regionRenderer3D.getRenderState().getWeight()) {
            regionRenderer3D.getRenderState().setWeight(weight);
        }

        Matrix4dc viewMatrix = viewSet.getViewMatrix();

        // Tracks the GL depth-test state across both passes, so glEnable and glDisable are issued
        // only on a change and the state can be restored at the end.
        boolean depthTestDisabled = false;
        // Fixed once per frame from the first 3D request. In ortho it is 0.3 × pixels per angstrom
        // at that label's location (50 ppa gives 15 pixels), and every later label reuses it.
        Float fontSize = null;
        for (TextRequest.Source textSource : textSources) {
            for (TextRequest request : textSource.getTextRequests()) {
                if (request.is2D()) {
                    continue;
                }

                if (depthTestDisabled && !request.isDepthTestDisabled()) {
                    gl.glEnable(GL2ES2.GL_DEPTH_TEST);
                    depthTestDisabled = false;
                } else if (!depthTestDisabled && request.isDepthTestDisabled()) {
                    gl.glDisable(GL2ES2.GL_DEPTH_TEST);
                    depthTestDisabled = true;
                }

                Vector3d location = request.getLabelLocation();

                if (fontSize == null) {
                    if (projection3DOrtho) {
                        // compute font size based on pixels per angstrom.
                        // first compute PPA at label location since this will be rotate/scale
                        // independent
                        double ppa = viewSet.getPixelsPerAngstrom(location);
                        fontSize = 0.3f * (float) ppa;
                    } else {
                        fontSize = FONT_SIZE_3D;
                    }
                }

                // Each row is drawn as its own string with its own anchor offsets.
                String[] labelRows = request.getLabel().split("\n");
                for (int i = 0; i < labelRows.length; i++) {
                    // Note this offset is scale independent, but based on the char size
                    float offsetX =
                            getOffsetX(labelRows, i, request.getTextAnchor(), fontSize
                                    * request.getFontSizeMultiplier());
                    // Note this offset is scale independent, but based on the char size
                    float offsetY =
                            getOffsetY(labelRows, i, request.getTextAnchor(), fontSize
                                    * request.getFontSizeMultiplier());

                    // location keeps the shift for the later rows, so it is applied once
                    if (request.getLabelShift() != 0 && i == 0) {
                        // shift the label toward (positive LabelShift) or away from (negative
                        // LabelShift) the camera by LabelShift times the unit vector from
                        // the label location to the camera
                        Vector3d translateVector = new Vector3d();
                        // In ortho, every label is shifted along the same direction, from the view
                        // centre to the camera; in perspective, each label moves along its own
                        // line to the camera.
                        if (projection3DOrtho) {
                            viewSet.getCameraPosition().sub(viewSet.getViewCenter(),
                                    translateVector).normalize().mul(request.getLabelShift());
                        } else {
                            viewSet.getCameraPosition().sub(location, translateVector).normalize()
                                    .mul(request.getLabelShift());
                        }
                        // Copies the vector so the request's location is left unchanged;
                        // reassigning location carries the shift into the later rows of this
                        // label.
                        location = new Vector3d(location).add(translateVector);
                    }
                    Vector4d viewLocation = new Vector4d();

                    if (projection3DOrtho) {
                        double[] screenCoords =
                                viewSet.project(new double[] { location.x(), location.y(),
                                        location.z() }, ViewSettings.ScreenYStyle.OPENGL);
                        // since we are using ortho matrix instead of perspective matrix which
                        // computes w=-z
                        // we will get 1 as the w value in return, so z is unaltered.
                        // We need to correct for the z-transform that we've put in our ortho matrix
                        // for
                        // our labels

                        screenCoords[2] = -(0.1f + (screenCoords[2] * 9999.9f));

                        // In ortho the offsets are subtracted in window pixels, which matches a
                        // font size derived from pixels per angstrom.
                        viewLocation =
                                new Vector4d(screenCoords[0], screenCoords[1], screenCoords[2],
                                        1);
                        // Now offset according to the text anchor

                        viewLocation.sub(offsetX, offsetY, 0, 0);
                    } else {
                        // In perspective the label goes into eye space, and the offsets are in the
                        // same eye units as FONT_SIZE_3D.
                        viewMatrix.transform(location.x(), location.y(), location.z(), 1,
                                viewLocation);
                        viewLocation.sub(offsetX, offsetY, 0, 0);
                    }

                    // The model-view is rebuilt from identity for each row, so no translation or
                    // scale leaks between rows or labels.
                    PMVMatrix4f pmv = regionRenderer3D.getMatrix();
                    pmv.loadMvIdentity();
                    pmv.translateMv((float) (viewLocation.x()), (float) (viewLocation.y()),
                            (float) viewLocation.z());
                    // Scaling by the effective font size turns glyph units into screen or eye
                    // units; z stays unscaled.
                    pmv.scaleMv(fontSize * request.getFontSizeMultiplier(), fontSize
                            * request.getFontSizeMultiplier(), 1);
                    textRegionUtil3D.drawString3D(gl, regionRenderer3D, currentFont, labelRows[i],
                            new Vec4f(request.getRGBA()));
                }

            }
        }

        // Switches renderers so the 2D pass draws with the pixel ortho projection.
        regionRenderer3D.enable(gl, false);
        regionRenderer2D.enable(gl, true);

        last2DLabelRow = -1;

        for (TextRequest.Source textSource : textSources) {
            for (TextRequest request : textSource.getTextRequests()) {
                // Unlike the 3D pass, 2D requests with empty labels are skipped.
                if (!request.is2D() || request.getLabel().length() == 0) {
                    continue;
                }

                if (depthTestDisabled && !request.isDepthTestDisabled()) {
                    gl.glEnable(GL2ES2.GL_DEPTH_TEST);
                    depthTestDisabled = false;
                } else if (!depthTestDisabled && request.isDepthTestDisabled()) {
                    gl.glDisable(GL2ES2.GL_DEPTH_TEST);
                    depthTestDisabled = true;
                }

                if (request.getScreenLocation() == ScreenLocation.TOP_LEFT) {
                    // Column 1 starts one 'X' width in from the left edge; row −1 means the row
                    // below the previous top-left label; z −10000 sits at the ortho far distance.
                    appendStringTopLeft(drawable, gl, request.getLabel(), request.getRGBA(), 1, -1,
                            -10000);
                } else if (request.getScreenLocation() == ScreenLocation.BOTTOM_RIGHT) {
                    setStringAt(drawable, gl, request.getLabel(), request.getRGBA(),
                            request.getScreenLocation());
                } else if (request.getScreenLocation() == ScreenLocation.COORDS) {
                    setStringAt(drawable, gl, request.getLabel(), request.getRGBA(),
                            request.getScreenX(), request.getScreenY(), request.getTextAnchor(),
                            request.getFontSizeMultiplier());
                }
            }
        }

        regionRenderer2D.enable(gl, false);

        // Leaves depth testing enabled for whatever draws after this listener.
        if (depthTestDisabled) {
            gl.glEnable(GL2ES2.GL_DEPTH_TEST);
        }
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        this.width = width;
        this.height = height;

        // The 2D projection maps one unit to one pixel, with the origin at the bottom left and
        // depth from 0.1 to 10000.
        regionRenderer2D.reshapeOrtho(width, height, 0.1f, 10000f);

        // Forced, because the 3D projection depends on the new size even when the ortho flag is
        // unchanged.
        update3DProjection(true);
    }

    /**
     * Synchronized, so the static font cache is filled once per style. An IOException is logged
     * and rethrown as GLException, which aborts the frame.
     */
    private synchronized void loadFont(boolean bold) throws GLException {
        try {
            if (bold) {
                if (boldFont == null) {
                    boldFont = FontFactory.get(FONT_SET).get(FontSet.FAMILY_REGULAR, FontSet.STYLE_BOLD);
                }
                currentFont = boldFont;
            } else {
                if (regularFont == null) {
                    regularFont = FontFactory.get(FONT_SET).get(FontSet.FAMILY_REGULAR, FontSet.STYLE_NONE);
                }
                currentFont = regularFont;
            }
        } catch (IOException e) {
            logger.error("Failed to load font", e);
            throw new GLException("Failed to load font: " + e.getMessage());
        }
    }

    private void update3DProjection(boolean forced) {
        if (projection3DOrtho == null || projection3DOrtho.booleanValue() != viewSet.isOrtho()
                || forced) {
            projection3DOrtho = viewSet.isOrtho();
            if (projection3DOrtho) {
                regionRenderer3D.reshapeOrtho(width, height, 0.1f, 10000f);
            } else {
                // The perspective uses a 20-degree field of view and the same near and far planes
                // as the ortho.
                regionRenderer3D.reshapePerspective((float) Math.toRadians(20), width, height, 0.1f, 10000f);
            }
        }
    }

    /**
     * Sums each glyph's advance width times pixelSize; a newline resets the sum, so the width of
     * the last line is returned. For example, three glyphs of advance 0.5 at size 24 give 36.
     */
    private static float getMetricWidth(Font font, CharSequence string, float pixelSize) {
        float width = 0;
        final int len = string.length();
        for (int i = 0; i < len; ++i) {
            final char character = string.charAt(i);
            if (character == '\n') {
                width = 0;
            } else {
                final Font.Glyph glyph = font.getGlyph(character);
                width += glyph.getAdvanceWidth() * pixelSize;
            }
        }
        return width;
    }

    /**
     * Pixel width of a 2D label at the given size multiplier, in the font the labels are drawn in
     * (the regular font before the first frame has loaded one).
     */
    static float getWidth2D(String text, float fontSizeMultiplier) {
        try {
            // Without a loaded font, the regular font is fetched but not cached, so its load
            // repeats on each call until display sets currentFont.
            Font font = currentFont != null ? currentFont : FontFactory.get(FONT_SET).get(FontSet.FAMILY_REGULAR, FontSet.STYLE_NONE);
            return getMetricWidth(font, text, FONT_SIZE_2D * fontSizeMultiplier);
        } catch (IOException e) {
            throw new GLException("Failed to load font: " + e.getMessage());
        }
    }

    /**
     * x is column times the width of 'X'; y is the surface height minus this text's box height
     * times (row + 1). With height 600 and a 20-pixel box, row 0 sits at 580 and row 1 at 560, so
     * row spacing follows each label's own height.
     */
    private void appendStringTopLeft(GLDrawable drawable, GL2ES2 gl, String text, float[] rgba,
            int column, int row, float z0) {
        int height = drawable.getSurfaceHeight();

        int dx = 0;
        int dy = height;

        // If row is set to negative, then use last label's row + 1
        if (row < 0) {
            row = last2DLabelRow + 1;
        }

        AABBox textBox = currentFont.getMetricBounds(text);
        textBox.scale(FONT_SIZE_2D);
        dx +=
                (int) (currentFont.getAdvanceWidth(currentFont.getGlyphID('X')) * FONT_SIZE_2D * column);
        dy -= (int) textBox.getHeight() * (row + 1);

        PMVMatrix4f pmv = regionRenderer2D.getMatrix();
        pmv.loadMvIdentity();
        pmv.translateMv(dx, dy, z0);
        pmv.scaleMv(FONT_SIZE_2D, FONT_SIZE_2D, 1);

        textRegionUtil2D.drawString3D(gl, regionRenderer2D, currentFont, text, new Vec4f(rgba));

        // Recorded so the next top-left label with a negative row goes directly below this one.
        last2DLabelRow = row;
    }

    /**
     * screenX and screenY are the anchor in window pixels; only CENTER_BOTTOM, RIGHT_CENTER and
     * LEFT_CENTER move the text, and other anchors draw from the point as given.
     */
    private void setStringAt(GLDrawable drawable, GL2ES2 gl, String text, float[] rgba,
            float screenX, float screenY, TextAnchor textAnchor, float fontSizeMultiplier) {
        // input screenY increases from top of screen down, we need it going from bottom to top.
        // (we say that OpenGL is up vector is positive)
        screenY = drawable.getSurfaceHeight() - screenY;
        AABBox textBox = currentFont.getMetricBounds(text);
        textBox.scale(FONT_SIZE_2D * fontSizeMultiplier);

        if (textAnchor == TextAnchor.CENTER_BOTTOM) {
            screenX -= getMetricWidth(currentFont, text, FONT_SIZE_2D * fontSizeMultiplier) / 2f;
        } else if (textAnchor == TextAnchor.RIGHT_CENTER) {
            screenX -= getMetricWidth(currentFont, text, FONT_SIZE_2D * fontSizeMultiplier);
            // Lowering by a third of the box height roughly centres the text vertically on the
            // anchor; the half 'X' width below keeps a gap between the text and the anchor point.
            screenY -= textBox.getHeight() / 3f;
            screenX -=
                    currentFont.getAdvanceWidth(currentFont.getGlyphID('X')) * FONT_SIZE_2D
                            * fontSizeMultiplier / 2d;
        } else if (textAnchor == TextAnchor.LEFT_CENTER) {
            screenY -= textBox.getHeight() / 3f;
            screenX +=
                    currentFont.getAdvanceWidth(currentFont.getGlyphID('X')) * FONT_SIZE_2D
                            * fontSizeMultiplier / 2d;
        }

        PMVMatrix4f pmv = regionRenderer2D.getMatrix();
        pmv.loadMvIdentity();
        pmv.translateMv(screenX, screenY, -10000);
        pmv.scaleMv(FONT_SIZE_2D * fontSizeMultiplier, FONT_SIZE_2D * fontSizeMultiplier, 1);

        textRegionUtil2D.drawString3D(gl, regionRenderer2D, currentFont, text, new Vec4f(rgba));
    }

    /**
     * Draws only for BOTTOM_RIGHT. x is the surface width minus the text width and one 'X' width,
     * so a width of 800, text of 100 and 'X' of 15 gives 685; y is half the text height above the
     * bottom.
     */
    private void setStringAt(GLDrawable drawable, GL2ES2 gl, String text, float[] rgba,
            ScreenLocation screenLocation) {

        if (screenLocation == ScreenLocation.BOTTOM_RIGHT) {
            int dx = drawable.getSurfaceWidth();
            int dy = 0;

            AABBox textBox = currentFont.getMetricBounds(text);
            textBox.scale(FONT_SIZE_2D);
            dx -= (int) getMetricWidth(currentFont, text, FONT_SIZE_2D);
            dx -=
                    currentFont.getAdvanceWidth(currentFont.getGlyphID('X')) * FONT_SIZE_2D;
            dy += (int) textBox.getHeight() / (2.0);

            PMVMatrix4f pmv = regionRenderer2D.getMatrix();
            pmv.loadMvIdentity();
            pmv.translateMv(dx, dy, -10000);
            pmv.scaleMv(FONT_SIZE_2D, FONT_SIZE_2D, 1);

            textRegionUtil2D.drawString3D(gl, regionRenderer2D, currentFont, text, new Vec4f(rgba));
        }
    }
}
