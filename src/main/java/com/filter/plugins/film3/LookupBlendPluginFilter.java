/*
 * Runs each camera frame through a lookup texture laid out as an 8x8 grid of tiles, then
 * screen-blends a bundled overlay bitmap over the result and fades it against the original by an
 * intensity uniform. The constructor decodes both bitmaps, and onInit uploads each one once as a
 * texture. updateTextureCoord runs on camera-size and rotation changes and rebuilds the
 * coordinates that crop the overlay to the frame's aspect. On each draw, onDrawArraysPre binds the
 * lookup to texture unit 3 and the overlay to unit 4 and feeds the overlay coordinates, and onDraw
 * then disables that attribute.
 */
package com.filter.plugins.film3;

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
     * Blue scaled to 0..63 names two neighbouring tiles, floor and ceil, each tile being 0.125 of
     * the texture; the row is index/8 and the column index%8. Red and green place the sample
     * inside each tile, inset half a texel of a 512-wide texture so it stays off the tile edges.
     * For blue 0.5, blueColor is 31.5: tile 31 is row 3, column 7, tile 32 is row 4, column 0, and
     * the two samples mix half and half. The looked-up colour, not the raw frame, is then
     * screen-blended with the overlay.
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
	/**
	 * Both the lookup and blend drawables are resolved under this package.
	 */
	private static final String PACKAGE_NAME = "com.filter.plugins.film1";

    private Resources mResources;
    private int mIntensityLocation;
    /**
     * GL names of the lookup and overlay textures; each stays NO_TEXTURE until onInit uploads it,
     * and again after onDestroy, so each is uploaded at most once per GL lifetime.
     */
    private int mLookUpTexture2 = OpenGlUtils.NO_TEXTURE;
    private int mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    private Bitmap mBlendBitmap;
    private Bitmap mLookupBitmap;
    private float mIntensity = 0.8f;

    private int mBlendAttribute;
    /**
     * Set only by updateTextureCoord but read on every draw, so a camera-size or rotation change
     * must come first.
     */
    private FloatBuffer mBlendCoordinatesBuffer;
    private int mBlendTextureUniform3;
    private int mLookupTextureUniform2;
    private int mBitmapWidth;
    private int mBitmapHeight;

    public LookupBlendPluginFilter(Context applicationContext, Resources resources) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        mResources = resources;
        loadLookUpBitmap();
        loadBlendBitmap();
    }

    private void loadLookUpBitmap() {
        // Unlike the overlay, its size is never read: the shader addresses it in fixed tile
        // fractions.
        mLookupBitmap = BitmapFactory.decodeResource(mResources, mResources.getIdentifier("lookup", "drawable", PACKAGE_NAME));
    }

    private void loadBlendBitmap() {
        mBlendBitmap = BitmapFactory.decodeResource(mResources, mResources.getIdentifier("blend", "drawable", PACKAGE_NAME));
        // A null decode leaves the sizes at 0, which updateTextureCoord replaces with the camera
        // size.
        mBitmapWidth = mBlendBitmap == null ? 0 : mBlendBitmap.getWidth();
        mBitmapHeight = mBlendBitmap == null ? 0 : mBlendBitmap.getHeight();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onCameraSizeChanged(int width, int height) {
        super.onCameraSizeChanged(width, height);
        // Camera size drives the aspect crop, so the coordinates are rebuilt.
        updateTextureCoord();
    }

    @Override
    public void onInit() {
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mBlendAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        mLookupTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        mBlendTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        // The lookup is handled first. Its early return when that bitmap is missing or recycled
        // also skips the overlay upload below, leaving both textures at NO_TEXTURE.
        if (mLookUpTexture2 == OpenGlUtils.NO_TEXTURE) {
            if (mLookupBitmap == null || mLookupBitmap.isRecycled()) {
                return;
            }
            // Unit 3 is active during upload, the same unit onDrawArraysPre binds the lookup to;
            // the overlay uses unit 4.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mLookUpTexture2 = OpenGlUtils.loadTexture(mLookupBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        if (mBlendTexture2 == OpenGlUtils.NO_TEXTURE) {
            if (mBlendBitmap == null || mBlendBitmap.isRecycled()) {
                return;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            mBlendTexture2 = OpenGlUtils.loadTexture(mBlendBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // Pairs with the enable in onDrawArraysPre, so the overlay attribute does not stay enabled
        // after this filter's draw.
        GLES20.glDisableVertexAttribArray(mBlendAttribute);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each name is reset so that a later onInit uploads that bitmap again.
        GLES20.glDeleteTextures(1, new int[] {mLookUpTexture2}, 0);
        mLookUpTexture2 = OpenGlUtils.NO_TEXTURE;
        GLES20.glDeleteTextures(1, new int[] {mBlendTexture2}, 0);
        mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    }

    /**
     * Binds the lookup to unit 3 and the overlay to unit 4; each sampler uniform receives the unit
     * number, not the texture name. It then rewinds the overlay coordinates and attaches them.
     */
    protected void onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookUpTexture2);
        GLES20.glUniform1i(mLookupTextureUniform2, 3);

        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBlendTexture2);
        GLES20.glUniform1i(mBlendTextureUniform3, 4);
        mBlendCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mBlendAttribute, 2, GLES20.GL_FLOAT, false, 0, mBlendCoordinatesBuffer);
    }

    @Override
    public void onRotationChanged() {
        super.onRotationChanged();
        // Rotation is baked into the overlay coordinates.
        updateTextureCoord();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The intensity location exists only after onInit, so the stored value, 0.8 unless
        // changed, is applied now.
        setIntensity(mIntensity);
    }

    public void setIntensity(float intensity) {
        this.mIntensity = intensity;
        setFloat(mIntensityLocation, intensity);
    }

    public float getIntensity() {
        return mIntensity;
    }

    public boolean isSupportIntensity() {
        return true;
    }

    // Maps the blend texture so it covers the camera frame, centred, honouring flip and rotation.
    private void updateTextureCoord() {
        int imageWidth = mCameraWidth;
        int imageHeight = mCameraHeight;
        float bitmapWidth = mBitmapWidth;
        float bitmapHeight = mBitmapHeight;
        // With no overlay size the ratios match, and the crop is the full frame.
        bitmapWidth = bitmapWidth == 0 ? imageWidth : bitmapWidth;
        bitmapHeight = bitmapHeight == 0 ? imageHeight : bitmapHeight;

        float bitmapRatio = bitmapWidth / bitmapHeight;
        float cameraRatio = imageWidth / (imageHeight * 1.0f);
        float previewWidth;
        float previewHeight;
        // Covers the frame and overflows on one axis. For a 500x1000 frame and a 200x100 overlay,
        // 2 exceeds 0.5, so previewHeight is 1000 and previewWidth 2000.
        if (bitmapRatio > cameraRatio) {
            previewHeight = imageHeight;
            previewWidth = previewHeight * bitmapWidth / bitmapHeight;
        } else {
            previewWidth = imageWidth;
            previewHeight = previewWidth / bitmapWidth * bitmapHeight;
        }
        // Edges are stored far edge first, then near edge. The example gives left 1250, top 1000,
        // right -750, bottom 0, normalised to 2.5, 1, -1.5, 0, so width() is -4 and height() is
        // -1.
        RectF drawRect = new RectF(
                imageWidth - (imageWidth - previewWidth) / 2.0f,
                imageHeight - (imageHeight - previewHeight) / 2.0f,
                (imageWidth - previewWidth) / 2.0f,
                (imageHeight - previewHeight) / 2.0f
        );

        RectF standardDrawRect = new RectF(
                drawRect.left / imageWidth,
                drawRect.top / imageHeight,
                drawRect.right / imageWidth,
                drawRect.bottom / imageHeight
        );


        float[] textureCords = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };

        // Flips are applied before rotation, all about the centre, so the crop step sees corners
        // that are already oriented.
        Matrix matrix = new Matrix();
        if (mFlipHorizontal) {
            matrix.postScale(-1f, 1f, 0.5f, 0.5f);
        }
        if (mFlipVertical) {
            matrix.postScale(1f, -1f, 0.5f, 0.5f);
        }

        if (mRotation.asInt() != 0) {
            matrix.postRotate(mRotation.asInt(), 0.5f, 0.5f);
        }

        // x gains 1.5 and is then divided by 4, so corner u 0 becomes 0.375 and 1 becomes 0.625.
        // The middle quarter of the wide overlay fills the narrow frame, while v is unchanged.
        matrix.postTranslate(-standardDrawRect.right, -standardDrawRect.bottom);
        final float wRatio = 1.0f / Math.abs(standardDrawRect.width());
        final float hRatio = 1.0f / Math.abs(standardDrawRect.height());
        matrix.postScale(wRatio, hRatio, 0, 0);
        matrix.mapPoints(textureCords, textureCords);

        // Eight floats, one u,v pair per corner, in the direct native-order memory that
        // glVertexAttribPointer needs; flip makes them readable from position 0.
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(textureCords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(textureCords);
        floatBuffer.flip();
        mBlendCoordinatesBuffer = floatBuffer;
    }
}
