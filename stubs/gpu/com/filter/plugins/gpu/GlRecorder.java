/*
 * Stand-in for the GPU: a Robolectric shadow of GLES20 that renders nothing and only notes what
 * the filters hand to GL. Robolectric's own ShadowGLES20 still hands out texture, shader and
 * program ids. Named in robolectric.properties, with Uploads for GLUtils.
 */
package com.filter.plugins.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {
    /** Uniform and attribute names in the order asked for; a name's location is its index + 1. */
    private static final List<String> names = new ArrayList<>();
    private static int activeUnit;
    /** Values given to glUniform1f, by uniform name. */
    public static final Map<String, Float> floats = new TreeMap<>();
    /** Values given to glUniform1i, by uniform name. */
    public static final Map<String, Integer> ints = new TreeMap<>();
    /** The texture bound on each unit. */
    public static final Map<Integer, Integer> bound = new HashMap<>();
    /** Each uploaded texture's bitmap size, as WIDTHxHEIGHT. */
    public static final Map<Integer, String> sizes = new HashMap<>();
    /** The floats given to glVertexAttribPointer, by attribute name. */
    public static final Map<String, float[]> pointers = new HashMap<>();
    /** The textures deleted, in order. */
    public static final List<Integer> deleted = new ArrayList<>();

    /** Forgets all that was noted. */
    public static void reset() {
        names.clear();
        activeUnit = 0;
        for (Map<?, ?> map : List.of(floats, ints, bound, sizes, pointers)) {
            map.clear();
        }
        deleted.clear();
    }

    /**
     * Real GL gives each linked program its own locations and -1 for a name the program lacks;
     * here every name gets a location from 1 in order of first request, shared by all programs
     * until reset.
     */
    private static int location(String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name) + 1;
    }

    private static String name(int location) {
        return location > 0 && location <= names.size() ? names.get(location - 1) : "location " + location;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        floats.put(name(location), x);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        ints.put(name(location), x);
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        activeUnit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        bound.put(activeUnit, texture);
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride,
            Buffer ptr) {
        FloatBuffer floatBuffer = ((FloatBuffer) ptr).duplicate();
        float[] values = new float[floatBuffer.remaining()];
        floatBuffer.get(values);
        pointers.put(name(indx), values);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            deleted.add(textures[offset + i]);
        }
    }

    /** Notes the size of each bitmap uploaded, for the texture bound on the active unit. */
    @Implements(GLUtils.class)
    public static class Uploads {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            sizes.put(bound.get(activeUnit), bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
