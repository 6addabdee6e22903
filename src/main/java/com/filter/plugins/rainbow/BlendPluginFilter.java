/*
 * Overlays a bitmap named "blend" from drawable resources onto the input image on the GPU,
 * screening it over the image and mixing the result back with the original by an adjustable
 * intensity. The constructor decodes the bitmap on the CPU. onInit resolves the shader locations
 * and uploads the bitmap as a texture, and onDestroy deletes that texture so a later onInit
 * uploads it again. Whenever the camera size or rotation changes, updateTextureCoord rebuilds a
 * four-vertex coordinate buffer that center-crops the bitmap to the camera aspect ratio. Before
 * every draw, onDrawArraysPre binds that buffer and the texture on unit 3.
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
     * Screen blend: each channel becomes 1 - (1 - base) * (1 - overlay), so the result is never
     * darker than either input; base 0.5 with overlay 0.5 gives 0.75. Only the blended RGB is used
     * and the base alpha is kept, and intensity mixes linearly from the untouched image at 0.0 to
     * the full screen result at 1.0.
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


    /**
     * Package whose resources getIdentifier searches for the "blend" drawable.
     */
    private final static String PACKAGE_NAME = "com.filter.plugins.galaxy5";

    private Resources mResources;
    private Bitmap mBlendBitmap;
    /**
     * NO_TEXTURE marks "no GL texture yet"; onInit uploads only while it holds NO_TEXTURE and
     * onDestroy resets it so a later init uploads again.
     */
    private int mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    /**
     * Shader locations, meaningful only after onInit has queried them from the linked program.
     */
    private int mBlendAttribute;
    private int mBlendTextureUniform3;
    private int mIntensityLocation;
    /**
     * Starting intensity; onInitialized pushes whatever value this holds into the shader.
     */
    private float mIntensity = 0.8f;

    //blend texture size
    private int mBitmapWidth;
    private int mBitmapHeight;

    //blend texture coordinate
    private FloatBuffer mBlendCoordinatesBuffer;

    public BlendPluginFilter(Context context,
                             Resources res) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        mResources = res;
        // Decoding happens here, with no GL context needed; the GPU upload waits for onInit.
        loadBlendBitmap();
    }

    private void loadBlendBitmap() {
        // getIdentifier returns 0 when the resource is not found under PACKAGE_NAME; with no bitmap
        // decoded the size stays 0, which updateTextureCoord treats as the display size.
        mBlendBitmap = BitmapFactory.decodeResource(mResources, mResources.getIdentifier("blend", "drawable", PACKAGE_NAME));
        mBitmapWidth = mBlendBitmap == null ? 0 : mBlendBitmap.getWidth();
        mBitmapHeight = mBlendBitmap == null ? 0 : mBlendBitmap.getHeight();
    }

    @Override
    public void onCameraSizeChanged(int width, int height) {
        super.onCameraSizeChanged(width, height);
        // The crop depends on the camera aspect ratio, so the coordinates are rebuilt whenever it
        // changes.
        updateTextureCoord();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onInit() {
        // super.onInit must run first because the locations below are queried from getProgram().
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mBlendAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        mBlendTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        // Uploads at most once per init, and only from a decoded, unrecycled bitmap; otherwise the
        // id stays NO_TEXTURE and that id is what onDrawArraysPre binds.
        if (mBlendTexture2 == OpenGlUtils.NO_TEXTURE) {
            if (mBlendBitmap != null && !mBlendBitmap.isRecycled()) {
                // Unit 3 is active during the upload, the same unit onDrawArraysPre binds and the
                // sampler uniform names.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                mBlendTexture2 = OpenGlUtils.loadTexture(mBlendBitmap, OpenGlUtils.NO_TEXTURE, false);
            }
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // The blend attribute is switched off after each draw, which is why onDrawArraysPre
        // enables it again every frame.
        GLES20.glDisableVertexAttribArray(mBlendAttribute);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mBlendTexture2}, 0);
        mBlendTexture2 = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        // Re-enabled on every frame because onDraw disabled it after the previous draw.
        GLES20.glEnableVertexAttribArray(mBlendAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBlendTexture2);
        // Sampler value 3 refers to GL_TEXTURE3, the unit selected just before the bind.
        GLES20.glUniform1i(mBlendTextureUniform3, 3);
        // Rewinds the buffer so GL reads the eight floats from the start.
        mBlendCoordinatesBuffer.position(0);
        // Two floats per vertex, tightly packed, in the same corner order as textureData in
        // updateTextureCoord.
        GLES20.glVertexAttribPointer(mBlendAttribute, 2, GLES20.GL_FLOAT, false, 0,
                mBlendCoordinatesBuffer);
    }
    @Override
    public void onRotationChanged() {
        super.onRotationChanged();
        // Flip and rotation are built into the coordinates, so a rotation change needs a rebuild.
        updateTextureCoord();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Reapplies the stored value once the program exists, so the default or any earlier
        // setting reaches the uniform.
        setIntensity(mIntensity);
    }

    /**
     * Stores the value for getIntensity and onInitialized and passes it to setFloat for the
     * intensity uniform; 0 leaves the image unchanged and 1 gives the full screen blend.
     */
    public void setIntensity(final float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, intensity);
    }

    public float getIntensity() {
        return mIntensity;
    }

    public boolean isSupportIntensity() {
        return true;
    }

    /**
     * Builds blend coordinates that fill the camera frame with the bitmap, keeping its aspect
     * ratio and trimming the overflow equally from both sides. Example: a 1280x720 camera and a
     * 1000x1000 bitmap take the else branch and scale to 1280x1280. baseRect becomes (1, 1.389, 0,
     * -0.389). The translate adds 0.389 to v and the scale multiplies it by 1/1.778 = 0.5625, so v
     * runs from 0.219 to 0.781 while u stays 0 to 1, the middle 56% of the bitmap's height. With
     * no bitmap the sizes match the camera and the coordinates stay the unit square.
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
        // A bitmap relatively wider than the display is fitted to the height and overflows in
        // width; otherwise the width is fitted and the height overflows.
        if (imageWidth / imageHeight > displayWidth / (float) displayHeight) {
            scaledHeight = displayHeight;
            scaledWidth = displayHeight * imageWidth / imageHeight;
        } else {
            scaledWidth = displayWidth;
            scaledHeight = scaledWidth / imageWidth * imageHeight;
        }

        // Here left exceeds right and top exceeds bottom, so the rect's width and height come out
        // negative and are taken with Math.abs below.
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

        // post calls apply in call order: the flips and the rotation turn the unit square about
        // its center (0.5, 0.5) first, then the translate and scale map the cropped range onto 0
        // to 1.
        if (mFlipHorizontal) mirrorMatrix.postScale(-1, 1, 0.5f, 0.5f);
        if (mFlipVertical) mirrorMatrix.postScale(1, -1, 0.5f, 0.5f);
        if (mRotation.asInt() != 0)
            mirrorMatrix.postRotate(mRotation.asInt(), 0.5f, 0.5f);
        mirrorMatrix.postTranslate(-baseRect.right, -baseRect.bottom);

        float x = 1f / Math.abs(baseRect.width());
        float y = 1f / Math.abs(baseRect.height());
        mirrorMatrix.postScale(x, y, 0, 0);

        mirrorMatrix.mapPoints(textureData, textureData);

        // GLES20 attribute pointers need a direct buffer in native byte order; flip leaves
        // position 0 and limit 8.
        FloatBuffer bBuffer = ByteBuffer.allocateDirect(textureData.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        bBuffer.put(textureData);
        bBuffer.flip();
        mBlendCoordinatesBuffer = bBuffer;

    }
}
