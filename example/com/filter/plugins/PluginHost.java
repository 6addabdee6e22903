/*
 * Drives each of the four plug-in filters through the calls a host camera app makes, under
 * Robolectric with GLES20 replaced by GlRecorder, and prints what was recorded. For each entry in
 * FILTERS, run resets the recorder, load installs the pack and builds the filter reflectively with
 * the pack's Resources, and the filter is then initialised, sized, rotated and drawn once. The
 * printed sampler units, intensity and blend coordinates come from GlRecorder's static maps, which
 * is why every reset must come before the calls whose effects are printed.
 */
package com.filter.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.opengl.GLES20;

import com.filter.plugins.gpu.GlRecorder;
import com.miritix.camera.android.filter.core.GPUImageFilter;
import com.miritix.camera.android.filter.utils.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Plays the camera app's part for the four filters: loads each with its pack's Resources, draws
 * one frame, destroys it and draws again, and prints what the filter handed to GL. Run with
 * mvn -q test -Dtest=PluginHost [-Dcamera=WIDTHxHEIGHT] [-Drotation=0|90|180|270]
 * [-DflipHorizontal=true] [-DflipVertical=true] [-Dintensity=V]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    /** Each filter class, with the pack whose resources it reads. */
    static final String[][] FILTERS = {
            {"com.filter.plugins.film3.BlendPluginFilter", "com.filter.plugins.galaxy5"},
            {"com.filter.plugins.film3.LookupBlendPluginFilter", "com.filter.plugins.film1"},
            {"com.filter.plugins.rainbow.BlendPluginFilter", "com.filter.plugins.galaxy5"},
            {"com.filter.plugins.rainbow.LookupBlendPluginFilter", "com.filter.plugins.film1"},
    };
    /**
     * A full-screen quad ordered bottom-left, bottom-right, top-left, top-right so a four-vertex
     * triangle strip covers it; TEXTURE gives the bottom-left corner (0, 1), so y runs flipped
     * against clip space.
     */
    static final FloatBuffer CUBE = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    static final FloatBuffer TEXTURE = floats(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f);

    static FloatBuffer floats(float... values) {
        // The GLES20 pointer calls take a direct buffer in native order; at 4 bytes a float, the
        // eight values need 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // flip sets the limit to the eight values put and the position back to 0, so the
        // recorder's duplicate().remaining() reads exactly these floats.
        buffer.put(values).flip();
        return buffer;
    }

    /** Installs the pack and loads the filter by class name with the pack's Resources. */
    static GPUImageFilter load(String filterClass, String pack) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        // The APK is looked for as the pack name plus .apk under the packs.dir property, e.g.
        // com.filter.plugins.film1.apk.
        info.applicationInfo.sourceDir = new File(System.getProperty("packs.dir"), pack + ".apk").getPath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        // Registers the pack with Robolectric's package manager, which createPackageContext needs
        // before it can resolve the pack by name.
        shadowOf(context.getPackageManager()).installPackage(info);
        Resources resources = context.createPackageContext(pack, 0).getResources();
        // The filter class needs a public (Context, Resources) constructor, or getConstructor
        // throws NoSuchMethodException.
        return (GPUImageFilter) Class.forName(filterClass).getConstructor(Context.class, Resources.class)
                .newInstance(context, resources);
    }

    /** Calls a filter method that the base class lacks, by name, with float arguments. */
    static Object call(GPUImageFilter filter, String method, Object... floats) throws Exception {
        // Every argument is matched as primitive float, so setIntensity(float) is found and a
        // Float passed in is unboxed by invoke; with no arguments the array is empty and a
        // no-argument method such as isSupportIntensity is found.
        Class<?>[] types = new Class<?>[floats.length];
        Arrays.fill(types, float.class);
        return filter.getClass().getMethod(method, types).invoke(filter, floats);
    }

    private static void printSamplers() {
        // ints is a TreeMap, so samplers print in name order; a texture with no recorded bitmap
        // upload, such as the camera texture from run, is labelled as the camera frame.
        GlRecorder.ints.forEach((sampler, unit) -> {
            int texture = GlRecorder.bound.get(unit);
            System.out.printf("  %s: unit %d, texture %d, %s%n", sampler, unit, texture,
                    GlRecorder.sizes.getOrDefault(texture, "the camera frame"));
        });
    }

    @Test
    public void run() throws Exception {
        // With the default 720x1280, the split gives width 720 and height 1280.
        String[] camera = System.getProperty("camera", "720x1280").split("x");
        int width = Integer.parseInt(camera[0]);
        int height = Integer.parseInt(camera[1]);
        // Degrees over 90 index the enum: 270 / 90 = 3 gives ROTATION_270, and integer division
        // makes 100 give ROTATION_90.
        Rotation rotation = Rotation.values()[Integer.getInteger("rotation", 0) / 90];
        String intensity = System.getProperty("intensity");
        int[] cameraTexture = new int[1];
        // This id never gets a bitmap upload, so sizes has no entry for it and printSamplers
        // labels it as the camera frame.
        GLES20.glGenTextures(1, cameraTexture, 0);
        for (String[] plugin : FILTERS) {
            // Clears the previous filter's records, so uniform and attribute locations are
            // numbered afresh from 1 for this filter.
            GlRecorder.reset();
            GPUImageFilter filter = load(plugin[0], plugin[1]);
            // GPUImageFilter.setFloat drops uniform writes before init, so a value set here
            // reaches GL only if the filter applies it itself during init.
            if (intensity != null && (Boolean) call(filter, "isSupportIntensity")) {
                call(filter, "setIntensity", Float.parseFloat(intensity));
            }
            filter.init();
            filter.onOutputSizeChanged(width, height);
            // Output and camera sizes are the same; the base class keeps only the camera size.
            filter.onCameraSizeChanged(width, height);
            filter.setRotation(rotation, Boolean.getBoolean("flipHorizontal"), Boolean.getBoolean("flipVertical"));
            // onDraw runs queued uniform writes after glUseProgram and before glDrawArrays, so the
            // intensity printed below is the one in effect for this frame.
            filter.onDraw(cameraTexture[0], CUBE, TEXTURE);
            System.out.println(plugin[0] + " with pack " + plugin[1] + ", camera " + width + "x" + height
                    + ", rotation " + rotation.asInt());
            printSamplers();
            // Prints null when no glUniform1f reached a uniform named intensity.
            System.out.println("  intensity: " + GlRecorder.floats.get("intensity"));
            System.out.println("  inputTextureCoordinate3: "
                    + Arrays.toString(GlRecorder.pointers.get("inputTextureCoordinate3")));
            // destroy comes before the next reset, so deleted still holds the textures it deleted.
            filter.destroy();
            System.out.println("  destroy deleted textures " + GlRecorder.deleted);
            // The names list restarts here, which works because init asks for every location
            // again.
            GlRecorder.reset();
            // No size or rotation is handed in again: destroy leaves the base class's camera size,
            // rotation and flip fields as they were.
            filter.init();
            filter.onDraw(cameraTexture[0], CUBE, TEXTURE);
            System.out.println("  init again, then draw:");
            printSamplers();
        }
    }
}
