/*
 * Applies a color lookup table to the input image, then screens a "blend" bitmap over the graded
 * result and mixes it back with the original by an adjustable intensity. The constructor decodes
 * both bitmaps from drawable resources. onInit resolves the shader locations and uploads the
 * lookup texture to unit 3 and the blend texture to unit 4, and onDestroy deletes both so a later
 * onInit uploads them again. Camera size and rotation changes rebuild the center-crop coordinate
 * buffer for the blend bitmap, and onDrawArraysPre binds both textures and that buffer before each
 * draw.
 */
package com.filter.plugins.rainbow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.miritix.camera.android.filter.core.GPUImageFilter;
import com.miritix.camera.android.filter.utils.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class LookupBlendPluginFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate3;// blend textureCoordinate\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "}";

    /**
     * Blue scaled to 0..63 selects tiles in an 8x8 grid, each tile 0.125 of the texture. Red and
     * green index within the tile, inset by half a texel of a 512-texel image so that 0 and 1 land
     * on the centers of the tile's edge texels. The tiles for the floor and the ceiling of blue
     * are both sampled and mixed by its fractional part. Example: blue 0.5 gives 31.5, so tile 31
     * (column 7, row 3) and tile 32 (column 0, row 4) are weighted equally. The looked-up color
     * then serves as the base of the screen blend and intensity mix.
     */
    public static final String FRAGMENT_SHADER = "" +
            "    precision mediump float;\n" +
            "    varying highp vec2 textureCoordinate;\n" +
            "    varying highp vec2 textureCoordinate3; // blend textureCoordinate\n" +
            "\n" +
            "    uniform sampler2D inputImageTexture;\n" +
            "    uniform sampler2D inputImageTexture2; // lookup texture\n" +
            "    uniform sampler2D inputImageTexture3; // blend texture\n" +
            "    uniform mediump float intensity;\n" +
            "    void main()\n" +
            "    {\n" +
            "        mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "\n" +
            "        mediump float blueColor = textureColor.b * 63.0;\n" +
            "\n" +
            "        mediump vec2 quad1;\n" +
            "        quad1.y = floor(floor(blueColor) / 8.0);\n" +
            "        quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
            "\n" +
            "        mediump vec2 quad2;\n" +
            "        quad2.y = floor(ceil(blueColor) / 8.0);\n" +
            "        quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
            "        quad1 = clamp(quad1, vec2(0.0), vec2(7.0));\n" +
            "        quad2 = clamp(quad2, vec2(0.0), vec2(7.0));\n" +
            "\n" +
            "        highp vec2 texPos1;\n" +
            "        texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "        texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "\n" +
            "        highp vec2 texPos2;\n" +
            "        texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "        texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "\n" +
            "        mediump vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n" +
            "        mediump vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n" +
            "\n" +
            "        mediump vec4 lookup_color = mix(newColor1, newColor2, fract(blueColor));\n" +
            "        mediump vec4 textureColor3 = texture2D(inputImageTexture3, textureCoordinate3); // blend color\n" +
            "        mediump vec4 whiteColor = vec4(1.0);\n" +
            "        mediump vec4 blendcolor = whiteColor - ((whiteColor - lookup_color) *(whiteColor - textureColor3));\n" +
            "        gl_FragColor = mix(textureColor ,vec4(blendcolor.rgb, textureColor.a), intensity);\n" +
            "    }";


    private Resources mResources;

    private Bitmap mLookupBitmap;
    /**
     * NO_TEXTURE means "not uploaded"; both texture ids are reset in onDestroy so that the next
     * onInit uploads again.
     */
    private int mLookUpTexture2 = OpenGlUtils.NO_TEXTURE;
    /**
     * Location of the lookup sampler, set in onInit.
     */
    private int mLookupTextureUniform2;

    private Bitmap mBlendBitmap;
    private int mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    private int mBlendAttribute;
    private int mBlendTextureUniform3;
    private int mIntensityLocation;
    /**
     * Starting intensity, pushed into the shader by onInitialized.
     */
    private float mIntensity = 0.8f;
    /**
     * Package searched for both the "lookup" and the "blend" drawables.
     */
    private final static String PACKAGE_NAME = "com.filter.plugins.film1";
    //blend texture size
    private int mBitmapWidth;
    /**
     * Stays 0 when no blend bitmap was decoded, and updateTextureCoord then substitutes the camera
     * size.
     */
    private int mBitmapHeight;

    //blend texture coordinate
    private FloatBuffer mBlendCoordinatesBuffer;

    public LookupBlendPluginFilter(Context context,
                                   Resources res) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        mResources = res;
        // Both bitmaps are decoded here, with no GL context needed; the uploads wait for onInit.
        loadLookUpBitmap();
        loadBlendBitmap();
    }

    private void loadLookUpBitmap() {
        // A drawable missing from PACKAGE_NAME leaves this null, and onInit then returns before
        // uploading either texture.
        mLookupBitmap = BitmapFactory.decodeResource(mResources, mResources.getIdentifier("lookup", "drawable", PACKAGE_NAME));
    }

    private void loadBlendBitmap() {
        mBlendBitmap = BitmapFactory.decodeResource(mResources, mResources.getIdentifier("blend", "drawable", PACKAGE_NAME));
        mBitmapWidth = mBlendBitmap == null ? 0 : mBlendBitmap.getWidth();
        mBitmapHeight = mBlendBitmap == null ? 0 : mBlendBitmap.getHeight();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onCameraSizeChanged(int width, int height) {
        super.onCameraSizeChanged(width, height);
        // The crop follows the camera aspect ratio, so the coordinates are recomputed on every
        // size change.
        updateTextureCoord();
    }

    @Override
    public void onInit() {
        // Runs first because the program that the locations come from is obtained through
        // getProgram().
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mBlendAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        mLookupTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        mBlendTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        if (mLookUpTexture2 == OpenGlUtils.NO_TEXTURE) {
            // A missing or recycled lookup bitmap returns from onInit here, so the blend upload
            // below is skipped as well and its id stays NO_TEXTURE.
            if (mLookupBitmap == null || mLookupBitmap.isRecycled()) {
                return;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mLookUpTexture2 = OpenGlUtils.loadTexture(mLookupBitmap, OpenGlUtils.NO_TEXTURE, false);
        }

        if (mBlendTexture2 == OpenGlUtils.NO_TEXTURE) {
            if (mBlendBitmap != null && !mBlendBitmap.isRecycled()) {
                // The blend texture goes to unit 4 so that it does not share unit 3 with the
                // lookup texture; both are bound at once during drawing.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                mBlendTexture2 = OpenGlUtils.loadTexture(mBlendBitmap, OpenGlUtils.NO_TEXTURE, false);
            }
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // Turned off after each draw, so onDrawArraysPre has to turn it on again.
        GLES20.glDisableVertexAttribArray(mBlendAttribute);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mLookUpTexture2}, 0);
        mLookUpTexture2 = OpenGlUtils.NO_TEXTURE;
        GLES20.glDeleteTextures(1, new int[]{mBlendTexture2}, 0);
        mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        // Each sampler value must match the unit activated just before its bind: 3 for the lookup
        // texture and 4 for the blend texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookUpTexture2);
        GLES20.glUniform1i(mLookupTextureUniform2, 3);
        // Needed on every frame because onDraw disables this attribute after drawing.
        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBlendTexture2);
        GLES20.glUniform1i(mBlendTextureUniform3, 4);
        // Resets the read position so all eight coordinates are sent from the start.
        mBlendCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mBlendAttribute, 2, GLES20.GL_FLOAT, false, 0,
                mBlendCoordinatesBuffer);
    }

    @Override
    public void onRotationChanged() {
        super.onRotationChanged();
        // Rotation and flips are built into the blend coordinates, so they are recomputed here.
        updateTextureCoord();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends the stored intensity once the program is ready, whether it is the default or a
        // value set earlier.
        setIntensity(mIntensity);
    }

    public void setIntensity(final float intensity) {
        mIntensity = intensity;
        // Records the value for getIntensity and later reinits, and forwards it to the intensity
        // uniform through setFloat.
        setFloat(mIntensityLocation, intensity);
    }

    public float getIntensity() {
        return mIntensity;
    }

    public boolean isSupportIntensity() {
        return true;
    }

    /**
     * Maps the blend bitmap over the frame as an aspect-preserving center crop. Example: a
     * 720x1280 camera and a 1000x500 bitmap have ratio 2 > 0.5625, so the first branch scales to
     * 2560x1280. baseRect becomes (2.278, 1, -1.278, 0), the translate adds 1.278 to u, and the
     * scale multiplies it by 1/3.556 = 0.28125. u then spans 0.359 to 0.641, the central 28% of
     * the bitmap's width, while v stays 0 to 1.
     */
    private void updateTextureCoord() {
        int displayWidth = mCameraWidth;
        int displayHeight = mCameraHeight;
        float imageWidth = mBitmapWidth;
        float imageHeight = mBitmapHeight;
        imageWidth = imageWidth == 0 ? displayWidth : imageWidth;
        imageHeight = imageHeight == 0 ? displayHeight : imageHeight;

        float scaledWidth;
        float scaledHeight;
        // Comparing aspect ratios decides which side is fitted exactly; the other side overflows
        // and is cropped.
        if (imageWidth / imageHeight > displayWidth / (float) displayHeight) {
            scaledHeight = displayHeight;
            scaledWidth = displayHeight * imageWidth / imageHeight;
        } else {
            scaledWidth = displayWidth;
            scaledHeight = scaledWidth / imageWidth * imageHeight;
        }

        // Built with left > right and top > bottom, so the width and height are negative and are
        // used only through Math.abs.
        RectF cropRect = new RectF(displayWidth - (displayWidth - scaledWidth) / 2f,
                displayHeight - (displayHeight - scaledHeight) / 2f,
                (displayWidth - scaledWidth) / 2f,
                (displayHeight - scaledHeight) / 2f);
        RectF baseRect = new RectF(
                cropRect.left / displayWidth,
                cropRect.top / displayHeight,
                cropRect.right / displayWidth,
                cropRect.bottom / displayHeight);
        float[] textureData = new float[]{
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f};
        Matrix mirrorMatrix = new Matrix();

        // The orientation steps act about the center of texture space before the crop translate
        // and scale, because each post call is applied after the ones before it.
        if (mFlipHorizontal) mirrorMatrix.postScale(-1, 1, 0.5f, 0.5f);
        if (mFlipVertical) mirrorMatrix.postScale(1, -1, 0.5f, 0.5f);
        if (mRotation.asInt() != 0)
            mirrorMatrix.postRotate(mRotation.asInt(), 0.5f, 0.5f);
        mirrorMatrix.postTranslate(-baseRect.right, -baseRect.bottom);

        float x = 1f / Math.abs(baseRect.width());
        float y = 1f / Math.abs(baseRect.height());
        mirrorMatrix.postScale(x, y, 0, 0);

        mirrorMatrix.mapPoints(textureData, textureData);

        // Direct, native-order storage as GLES20 vertex pointers require; after flip the buffer
        // holds the eight floats from position 0.
        FloatBuffer bBuffer = ByteBuffer.allocateDirect(textureData.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        bBuffer.put(textureData);
        bBuffer.flip();
        mBlendCoordinatesBuffer = bBuffer;

    }
}
