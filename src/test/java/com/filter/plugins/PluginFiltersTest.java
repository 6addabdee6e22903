/*
 * Runs the same checks on each filter and pack pair from PluginHost.FILTERS, under Robolectric
 * with GL calls recorded by GlRecorder. Each pair comes with the sampler lines its pack's images
 * should produce and two camera sizes: wideCamera, against which the blend image is twice too
 * wide, and tallCamera, against which it is twice too tall, so the centre crop keeps half of it
 * either way. Before each test the recorder is reset and the filter loaded; tests then init, draw
 * through drawOn and read GlRecorder's static maps for bound images, intensity, blend coordinates
 * and deleted textures.
 */
package com.filter.plugins;

import static com.filter.plugins.PluginHost.CUBE;
import static com.filter.plugins.PluginHost.FILTERS;
import static com.filter.plugins.PluginHost.TEXTURE;
import static com.filter.plugins.PluginHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.filter.plugins.gpu.GlRecorder;
import com.miritix.camera.android.filter.core.GPUImageFilter;
import com.miritix.camera.android.filter.utils.Rotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Each of the four filters, loaded with its pack as the example loads it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PluginFiltersTest {
    /**
     * An id that never gets a bitmap upload, so sizes holds only the pack images' textures.
     */
    private static final int CAMERA_TEXTURE = 100;
    // The blend image cropped to the middle half of its width, or of its height.
    private static final float[] WIDE = {0.25f, 1f, 0.75f, 1f, 0.25f, 0f, 0.75f, 0f};
    /**
     * A 2:1 blend on a square frame keeps 1/2 of its width, from 0.25 to 0.75; on a 4:1 frame it
     * keeps 2/4 = 0.5 of its height, and with y flipped as in TEXTURE the bottom corners read
     * 0.75.
     */
    private static final float[] TALL = {0f, 0.75f, 1f, 0.75f, 0f, 0.25f, 1f, 0.25f};
    // WIDE with its corners turned a quarter about the centre: (x, y) to (1 - y, x) before the crop.
    private static final float[] WIDE_ROTATED_90 = {0.25f, 0f, 0.25f, 1f, 0.75f, 0f, 0.75f, 1f};
    /**
     * WIDE mirrored about x = 0.5: 0.25 and 0.75 swap in each row.
     */
    private static final float[] WIDE_FLIPPED_HORIZONTALLY = {0.75f, 1f, 0.25f, 1f, 0.75f, 0f, 0.25f, 0f};

    private final String filterClass;
    private final String pack;
    private final List<String> samplers;
    /**
     * Each camera size is {width, height}.
     */
    private final int[] wideCamera;
    private final int[] tallCamera;
    /**
     * Loaded afresh before each test; one test replaces it with a filter built on the app's own
     * Resources.
     */
    private GPUImageFilter filter;

    /**
     * galaxy5's blend is 64x32: twice as wide as a square camera frame, half as wide as a 4:1 one.
     * film1's blend is 32x64: the same against 1:4 and square frames.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> filters() {
        // Lines as boundImages writes them, in the sampler-name order of GlRecorder's TreeMap, so
        // inputImageTexture2 comes before inputImageTexture3.
        List<String> blend = List.of("inputImageTexture3 on 3: 64x32");
        List<String> lookupBlend = List.of("inputImageTexture2 on 3: 512x512", "inputImageTexture3 on 4: 32x64");
        int[] square = {100, 100};
        // Each row follows the constructor's order: class, pack, samplers, wideCamera, tallCamera.
        return List.of(
                new Object[] {FILTERS[0][0], FILTERS[0][1], blend, square, new int[] {400, 100}},
                new Object[] {FILTERS[1][0], FILTERS[1][1], lookupBlend, new int[] {100, 400}, square},
                new Object[] {FILTERS[2][0], FILTERS[2][1], blend, square, new int[] {400, 100}},
                new Object[] {FILTERS[3][0], FILTERS[3][1], lookupBlend, new int[] {100, 400}, square});
    }

    public PluginFiltersTest(String filterClass, String pack, List<String> samplers, int[] wideCamera,
            int[] tallCamera) {
        this.filterClass = filterClass;
        this.pack = pack;
        this.samplers = samplers;
        this.wideCamera = wideCamera;
        this.tallCamera = tallCamera;
    }

    @Before
    public void load() throws Exception {
        // The reset comes before loading, so what the previous test recorded cannot leak into this
        // one.
        GlRecorder.reset();
        filter = PluginHost.load(filterClass, pack);
    }

    /**
     * Leaves rotation as it stands, NORMAL in the base class unless a test has changed it.
     */
    private void drawOn(int[] camera) {
        filter.onOutputSizeChanged(camera[0], camera[1]);
        filter.onCameraSizeChanged(camera[0], camera[1]);
        filter.onDraw(CAMERA_TEXTURE, CUBE, TEXTURE);
    }

    @Test
    public void resourcesWithoutThePackImagesGiveAFilterThatDrawsWithoutThem() throws Exception {
        // The application's own Resources take the place of the pack's; an empty sizes means no
        // bitmap was uploaded, yet init and draw still complete.
        Context app = RuntimeEnvironment.getApplication();
        filter = (GPUImageFilter) Class.forName(filterClass).getConstructor(Context.class, Resources.class)
                .newInstance(app, app.getResources());
        filter.init();
        drawOn(wideCamera);
        assertTrue(GlRecorder.sizes.isEmpty());
    }

    /** Each sampler but the camera frame's, with its unit and the size of the texture bound there. */
    private static List<String> boundImages() {
        // Skips the camera sampler inputImageTexture, so only pack images are listed, each like
        // "inputImageTexture3 on 3: 64x32".
        List<String> seen = new ArrayList<>();
        GlRecorder.ints.forEach((sampler, unit) -> {
            if (!sampler.equals("inputImageTexture")) {
                seen.add(sampler + " on " + unit + ": " + GlRecorder.sizes.get(GlRecorder.bound.get(unit)));
            }
        });
        return seen;
    }

    @Test
    public void drawsThePackImagesOnTheirUnitsAtDefaultIntensity() {
        filter.init();
        drawOn(wideCamera);
        assertEquals(samplers, boundImages());
        // 0.8 is the intensity drawn when none was set; the zero tolerance asks for the exact
        // value.
        assertEquals(0.8f, GlRecorder.floats.get("intensity"), 0f);
    }

    @Test
    public void intensitySetBeforeInitIsAppliedAtInitAndALaterOneReplacesIt() throws Exception {
        assertTrue((Boolean) call(filter, "isSupportIntensity"));
        // Set before init, when GPUImageFilter.setFloat drops uniform writes, so the 0.3 seen at
        // the draw must come from the filter applying it during init.
        call(filter, "setIntensity", 0.3f);
        filter.init();
        drawOn(wideCamera);
        assertEquals(0.3f, GlRecorder.floats.get("intensity"), 0f);

        // After init, setFloat queues the write and the next onDraw runs it, so 0.6 replaces 0.3
        // in the recorded uniform.
        call(filter, "setIntensity", 0.6f);
        filter.onDraw(CAMERA_TEXTURE, CUBE, TEXTURE);
        assertEquals(0.6f, GlRecorder.floats.get("intensity"), 0f);
        assertEquals(0.6f, (Float) call(filter, "getIntensity"), 0f);
    }

    private void assertBlendCoordinates(float[] expected) {
        // The 1e-6 tolerance absorbs float rounding in the crop arithmetic.
        assertArrayEquals(expected, GlRecorder.pointers.get("inputTextureCoordinate3"), 1e-6f);
    }

    @Test
    public void blendImageIsCentreCroppedOverTheCameraFrameThenRotatedOrFlipped() {
        filter.init();
        drawOn(wideCamera);
        assertBlendCoordinates(WIDE);
        // Changing only the camera size switches the crop from width to height.
        drawOn(tallCamera);
        assertBlendCoordinates(TALL);

        // Back on the wide frame first, so the turned and flipped coordinates derive from WIDE.
        drawOn(wideCamera);
        filter.setRotation(Rotation.ROTATION_90, false, false);
        filter.onDraw(CAMERA_TEXTURE, CUBE, TEXTURE);
        assertBlendCoordinates(WIDE_ROTATED_90);
        // setRotation sets rotation and both flips together, so this flip replaces the quarter
        // turn instead of adding to it.
        filter.setRotation(Rotation.NORMAL, true, false);
        filter.onDraw(CAMERA_TEXTURE, CUBE, TEXTURE);
        assertBlendCoordinates(WIDE_FLIPPED_HORIZONTALLY);
    }

    @Test
    public void destroyDeletesTheTexturesAndALaterInitUploadsThemAgain() {
        filter.init();
        drawOn(wideCamera);
        // The ids of every texture that got a bitmap upload; containsAll with equal sizes shows
        // destroy deleted these and no others.
        List<Integer> uploaded = new ArrayList<>(GlRecorder.sizes.keySet());
        filter.destroy();
        assertTrue(GlRecorder.deleted.containsAll(uploaded));
        assertEquals(uploaded.size(), GlRecorder.deleted.size());

        // Reset so boundImages shows only what the second init and draw bound: the same sampler
        // lines must reappear with freshly recorded uploads.
        GlRecorder.reset();
        filter.init();
        filter.onDraw(CAMERA_TEXTURE, CUBE, TEXTURE);
        assertEquals(samplers, boundImages());
    }
}
