package com.selvilio.lce;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A GPUImage filter that maps each color channel through a LUT indexed by
 * the channel value and the local contrast tonemap value.
 */
public class LutFilter extends GPUImageFilter {
    /**
     * Bitmaps wait here until onDrawArraysPre() uploads them. A second call before that replaces the pending
     * bitmap, so only the latest one is uploaded.
     */
    private Bitmap pendingTonemap = null;
    private boolean recycleTonemap = false;
    /**
     * -1 means no texture exists yet. The previous id is passed back to loadTexture on each
     * upload.
     */
    private int tonemapTexture = -1, tonemapWidth = 0, tonemapHeight = 0;
    private int tonemapLocation;

    public synchronized void setTonemap(Bitmap tonemap, boolean recycle) {
        pendingTonemap = tonemap;
        recycleTonemap = recycle;
    }

    private Bitmap pendingLut = null;
    private boolean recycleLut = false;
    private int lutTexture = -1, lutWidth = 0, lutHeight = 0;
    private int lutLocation;

    /**
     * The same replace-until-upload rule as setTonemap applies here.
     */
    public synchronized void setLut(Bitmap lut, boolean recycle) {
        pendingLut = lut;
        recycleLut = recycle;
    }

    // Mapping between texture coordinates for the input image to coordinates
    // for the LUT so that texel centers are aligned
    private int lutOffsetLocation;
    private int lutMultiplierLocation;

    public LutFilter() {
        // Both helper textures are read through their alpha channel. Each output channel looks up
        // the LUT at x = the input channel value and y = the tonemap value.
        super(
           "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}",

            // Apply RGB -> color LUTs
            "precision mediump float;\n"
                    + "varying mediump vec2 textureCoordinate;\n"
                    + "uniform sampler2D inputImageTexture, "
                    + "inputTonemapTexture, inputLUTTexture;\n"
                    + "uniform vec2 lutCoordOffset;\n"
                    + "uniform vec2 lutCoordMultiplier;\n"
                    + "\n"
                    + "vec2 lutCoordinateTransform(vec2 coord)\n"
                    + "{\n"
                    + "    return lutCoordOffset + lutCoordMultiplier * coord;\n"
                    + "}\n"
                    + "\n"
                    + "void main()\n"
                    + "{\n"
                    + "    vec4 src = texture2D(inputImageTexture, "
                    + "textureCoordinate);\n"
                    // The tonemap value is read from the tonemap's alpha channel
                    + "    float l = texture2D(inputTonemapTexture, textureCoordinate).a;\n"
                    // Each channel is looked up in the LUT at (channel value, tonemap value)
                    + "    gl_FragColor.r = texture2D(inputLUTTexture, lutCoordinateTransform(vec2(src.r, l))).a;\n"
                    + "    gl_FragColor.g = texture2D(inputLUTTexture, lutCoordinateTransform(vec2(src.g, l))).a;\n"
                    + "    gl_FragColor.b = texture2D(inputLUTTexture, lutCoordinateTransform(vec2(src.b, l))).a;\n"
                    + "    gl_FragColor.a = src.a;\n"
                    + "}\n");
    }

    /**
     * These names must match the uniform declarations in the fragment shader. A name that is not
     * found yields location -1.
     */
    @Override
    public void onInit() {
        super.onInit();
        tonemapLocation = GLES20.glGetUniformLocation(
                getProgram(), "inputTonemapTexture");
        lutLocation = GLES20.glGetUniformLocation(
                getProgram(), "inputLUTTexture");
        lutOffsetLocation = GLES20.glGetUniformLocation(
                getProgram(), "lutCoordOffset");
        lutMultiplierLocation = GLES20.glGetUniformLocation(
                getProgram(), "lutCoordMultiplier");
    }

    /**
     * Uploads any pending bitmaps, binds the tonemap to unit 3 and the LUT to unit 4, then sets
     * the coordinate uniforms.
     */
    @Override
    protected synchronized void onDrawArraysPre() {
        Bitmap tonemap = pendingTonemap;
        // The field is cleared before the upload so each pending bitmap is uploaded once.
        pendingTonemap = null;
        if (tonemap != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            // Sizes are read before the upload, because the upload may recycle the bitmap.
            tonemapWidth = tonemap.getWidth();
            tonemapHeight = tonemap.getHeight();
            tonemapTexture = OpenGlUtils.loadTexture(tonemap, tonemapTexture, recycleTonemap);
        }

        Bitmap lut = pendingLut;
        pendingLut = null;
        if (lut != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            lutWidth = lut.getWidth();
            lutHeight = lut.getHeight();
            lutTexture = OpenGlUtils.loadTexture(lut, lutTexture, recycleLut);
        }

        // Once a texture is uploaded, it is bound again on later calls even when no new bitmap is
        // pending.
        if (tonemapTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tonemapTexture);
            // Note: tonemapLocation corresponds to GL_TEXTURE3, which is
            //       why there's a 3 in next line
            GLES20.glUniform1i(tonemapLocation, 3);
        }

        if (lutTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
            // Note: lutLocation corresponds to GL_TEXTURE4, which is
            //       why there's a 4 in next line
            GLES20.glUniform1i(lutLocation, 4);
        }

        // Maintains 1:1 mapping between LUT bitmap coordinates and input image
        // coordinates
        GLES20.glUniform2f(lutOffsetLocation, 0.5f / lutWidth, 0.5f / lutHeight);
        // Maps [0,1] onto texel centers. For a 256-wide LUT the offset is 0.5/256 = 0.00195 and
        // the multiplier is 255/256 = 0.99609. So 0 samples the center of texel 0, and 1 samples
        // 255.5/256, the center of the last texel.
        GLES20.glUniform2f(lutMultiplierLocation, 1.0f - 1.0f / lutWidth, 1.0f - 1.0f / lutHeight);
    }
}
