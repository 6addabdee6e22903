/*
 * Stand-in for the camera app's filter framework (not in this repository): the base class of its
 * filters. It builds the program from the two shaders, keeps the camera size, rotation and flips
 * that the app hands in, and draws the camera frame as a strip of two triangles.
 */
package com.miritix.camera.android.filter.core;

import android.opengl.GLES20;

import com.miritix.camera.android.filter.utils.OpenGlUtils;
import com.miritix.camera.android.filter.utils.Rotation;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class GPUImageFilter {
    private final String mVertexShader;
    private final String mFragmentShader;
    private final Queue<Runnable> mRunOnDraw = new ArrayDeque<>();
    private int mProgram;
    private int mAttribPosition;
    private int mAttribTextureCoordinate;
    private int mUniformTexture;
    private boolean mIsInitialized;

    protected int mCameraWidth;
    protected int mCameraHeight;
    protected Rotation mRotation = Rotation.NORMAL;
    protected boolean mFlipHorizontal;
    protected boolean mFlipVertical;

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public void init() {
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    public void onInit() {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, mVertexShader));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader));
        GLES20.glLinkProgram(mProgram);
        mAttribPosition = GLES20.glGetAttribLocation(mProgram, "position");
        mAttribTextureCoordinate = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mUniformTexture = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void onInitialized() {
    }

    public void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mProgram);
        onDestroy();
    }

    public void onDestroy() {
    }

    /** The size of the surface drawn to; these filters draw to whatever is bound. */
    public void onOutputSizeChanged(int width, int height) {
    }

    public void onCameraSizeChanged(int width, int height) {
        mCameraWidth = width;
        mCameraHeight = height;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        mRotation = rotation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
        onRotationChanged();
    }

    public void onRotationChanged() {
    }

    public int getProgram() {
        return mProgram;
    }

    /** Draws the camera frame in textureId through this filter's program. */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mProgram);
        while (!mRunOnDraw.isEmpty()) {
            mRunOnDraw.poll().run();
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mAttribTextureCoordinate);
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mUniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mAttribPosition);
        GLES20.glDisableVertexAttribArray(mAttribTextureCoordinate);
    }

    protected void onDrawArraysPre() {
    }

    /**
     * Sets a float uniform at the next draw, once the program is in use. Before init there is no
     * program, so the call is dropped: the filter applies its value when init completes.
     */
    protected void setFloat(int location, float value) {
        if (mIsInitialized) {
            mRunOnDraw.add(() -> GLES20.glUniform1f(location, value));
        }
    }
}
