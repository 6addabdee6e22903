/*
 * Screen-blends a bundled overlay bitmap over each camera frame on the GPU, then fades the result
 * against the original by an intensity uniform. The constructor decodes the overlay, and onInit
 * uploads it once as a texture. updateTextureCoord runs on camera-size and rotation changes and
 * rebuilds the coordinates that crop the overlay to the frame's aspect. On each draw,
 * onDrawArraysPre binds the overlay to texture unit 3 and feeds those coordinates, and onDraw
 * disables that attribute afterwards.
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

public class BlendPluginFilter extends GPUImageFilter {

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
     * Screen blend: each channel becomes 1-(1-frame)(1-overlay), so 0.5 over 0.5 gives 0.75, and
     * the frame is never darkened. The frame's alpha is kept, and intensity mixes from the
     * unchanged frame at 0 to the full blend at 1.
     */
    public static final String FRAGMENT_SHADER = "" +
            "    precision mediump float;\n" +
            "    varying highp vec2 textureCoordinate;\n" +
            "    varying highp vec2 textureCoordinate3; // blend textureCoordinate\n" +
            "\n" +
            "    uniform sampler2D inputImageTexture;\n" +
            "    uniform sampler2D inputImageTexture3; // blend texture\n" +
            "    uniform mediump float intensity;\n" +
            "    void main()\n" +
            "    {\n" +
            "        mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "        mediump vec4 textureColor3 = texture2D(inputImageTexture3, textureCoordinate3); // blend color\n" +
            "        mediump vec4 whiteColor = vec4(1.0);\n" +
            "        mediump vec4 blendcolor = whiteColor - ((whiteColor - textureColor) *(whiteColor - textureColor3));\n" +
            "        gl_FragColor = mix(textureColor ,vec4(blendcolor.rgb, textureColor.a), intensity);\n" +
            "    }";

	private static final String PACKAGE_NAME = "com.filter.plugins.galaxy5";

    private Resources mResources;
    private int mIntensityLocation;
    /**
     * Stays NO_TEXTURE until onInit uploads the overlay, and again after onDestroy, which is how
     * onInit knows to upload at most once per GL lifetime.
     */
    private int mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    private Bitmap mBlendBitmap;
    private float mIntensity = 0.8f;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mBlendAttribute;
    /**
     * Assigned only by updateTextureCoord but read on every draw, so onCameraSizeChanged or
     * onRotationChanged must run before the first draw.
     */
    private FloatBuffer mBlendCoordinatesBuffer;
    private int mBlendTextureUniform3;


    public BlendPluginFilter(Context applicationContext, Resources resources) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        mResources = resources;
        loadBlendBitmap();
    }

    private void loadBlendBitmap() {
        // A null decode leaves both sizes at 0, and updateTextureCoord then uses the camera size
        // instead.
        mBlendBitmap = BitmapFactory.decodeResource(mResources, mResources.getIdentifier("blend", "drawable", PACKAGE_NAME));
        mBitmapWidth = mBlendBitmap == null ? 0 : mBlendBitmap.getWidth();
        mBitmapHeight = mBlendBitmap == null ? 0 : mBlendBitmap.getHeight();
    }

    @Override
    public void onCameraSizeChanged(int width, int height) {
        super.onCameraSizeChanged(width, height);
        updateTextureCoord();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onInit() {
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mBlendAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        mBlendTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        // With no usable bitmap it returns early, and the texture stays NO_TEXTURE.
        if (mBlendTexture2 == OpenGlUtils.NO_TEXTURE) {
            if (mBlendBitmap == null || mBlendBitmap.isRecycled()) {
                return;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mBlendTexture2 = OpenGlUtils.loadTexture(mBlendBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // onDrawArraysPre enables this array on each draw; disabling it here keeps it from staying
        // enabled once this filter has drawn.
        GLES20.glDisableVertexAttribArray(mBlendAttribute);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[] {mBlendTexture2}, 0);
        mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    }

    /**
     * Called before the draw: binds the overlay to unit 3, gives the sampler that unit number, and
     * rewinds the coordinates, since GL reads from the buffer's current position.
     */
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBlendTexture2);
        GLES20.glUniform1i(mBlendTextureUniform3, 3);
        mBlendCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mBlendAttribute, 2, GLES20.GL_FLOAT, false, 0, mBlendCoordinatesBuffer);
    }

    @Override
    public void onRotationChanged() {
        super.onRotationChanged();
        updateTextureCoord();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The intensity location is only known after onInit, so the stored value is pushed to the
        // program here.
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
        // A missing bitmap falls back to the frame size, so the two ratios match and the crop is
        // the whole frame; only flip and rotation then change the coordinates.
        bitmapWidth = bitmapWidth == 0 ? imageWidth : bitmapWidth;
        bitmapHeight = bitmapHeight == 0 ? imageHeight : bitmapHeight;

        float bitmapRatio = bitmapWidth / bitmapHeight;
        float cameraRatio = imageWidth / (imageHeight * 1.0f);
        float previewWidth;
        float previewHeight;
        // Scales the overlay to cover the frame, overflowing on one axis. For a 1000x500 frame and
        // a 100x100 overlay the ratios are 1 and 2, so the else branch gives a 1000x1000 preview.
        if (bitmapRatio > cameraRatio) {
            previewHeight = imageHeight;
            previewWidth = previewHeight * bitmapWidth / bitmapHeight;
        } else {
            previewWidth = imageWidth;
            previewHeight = previewWidth / bitmapWidth * bitmapHeight;
        }
        // Left and right, and top and bottom, are swapped: left is (W+previewWidth)/2 and right is
        // (W-previewWidth)/2. In the example this gives left 1000, top 750, right 0, bottom -250,
        // which the next step normalises to 1, 1.5, 0, -0.5.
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

        // Flips and rotation turn about the centre 0.5,0.5, so the corners stay in the unit
        // square.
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

        // Shifts by the near edge, then divides by the normalised size; width() and height() are
        // negative, hence Math.abs. In the example, y gains 0.5 and is then halved, so corner y 0
        // becomes 0.25 and 1 becomes 0.75, sampling the middle half of the square overlay.
        matrix.postTranslate(-standardDrawRect.right, -standardDrawRect.bottom);
        final float wRatio = 1.0f / Math.abs(standardDrawRect.width());
        final float hRatio = 1.0f / Math.abs(standardDrawRect.height());
        matrix.postScale(wRatio, hRatio, 0, 0);
        matrix.mapPoints(textureCords, textureCords);

        // Direct native-order memory for glVertexAttribPointer; flip makes the 8 written floats
        // readable from position 0.
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(textureCords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(textureCords);
        floatBuffer.flip();
        mBlendCoordinatesBuffer = floatBuffer;
    }
}
