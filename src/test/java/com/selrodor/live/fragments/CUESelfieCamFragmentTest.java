/*
 * Robolectric tests of CUESelfieCamFragment inside the full CUEActivity, started with an API key
 * against a stub server. setUp grants all permissions, registers a front camera turned 270
 * degrees, fixes the photo folder and clears the view-model factory static; tearDown takes any
 * live activity down to destroyed. openSelfieCam starts the activity, waits until the main screen
 * reports its data ready, sends the selfie tone through CUEToneViewModel and waits until the
 * screen under "cue-main" is the selfie cam. takeSelfie then gives the preview a surface and waits
 * for the filter carousel. Each test then saves, shares or inspects the result, polling through
 * await, which advances the looper clock 100 ms at a time.
 */
package com.selrodor.live.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEFragment;
import com.selrodor.live.CUEStartTest;
import com.selrodor.live.IdRes;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The selfie cam as the app shows it: CUEActivity on the sample event of the stub server, the
 * selfie cam tone 2.2.1 handed on by CUEFragmentManager (selfie cam 302: 2 s delay, 8 s, the one
 * filter "Hearts", no "no filter" item; 2.1.1 is the event's demo trigger), the front camera of
 * Robolectric's camera shadow giving a 400x300 JPEG (ShadowSelfieCamera), the video board of the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CUESelfieCamFragmentTest {

    /**
     * Static, because startServer fills it once for the whole class, so posts from earlier tests
     * stay on the server.
     */
    private static StubServer server;
    private ActivityController<CUEActivity> controller;
    private CUESelfieCamFragment fragment;
    /**
     * The folder where the fragment writes its photos; it is null-safe to read before it exists
     * (see photoNames).
     */
    private File photoDir;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CUEStartTest.ALL_PERMISSIONS);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A 270-degree front camera, so the saved photo has to be turned; the filter test checks
        // the result by where the green quadrant lands.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        photoDir = new File(app.getFilesDir(), "CUELive");
        // lifecycle 2.2's AndroidViewModelFactory keeps the first Application it is given in a
        // static; each test has an Application of its own
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    @After
    public void tearDown() {
        // controller is null when a test has already destroyed the activity itself, as the
        // countdown test does.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void aSelfieToneSavesAPhotoAfterTheCountdown() throws Exception {
        takeSelfie();

        File[] photos = photoDir.listFiles();
        // Exactly one photo, named "cue-", then digits and dashes, then ".jpg".
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("cue-[0-9-]+\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // The saved photo keeps the shadow camera's width and height.
        assertEquals(ShadowSelfieCamera.WIDTH, photo.getWidth());
        assertEquals(ShadowSelfieCamera.HEIGHT, photo.getHeight());
        TextView title = fragment.requireView().findViewById(IdRes.selfie_cam_title_view);
        assertEquals("Kiss cam selfie", title.getText().toString());
    }

    @Test
    public void theChosenFilterIsDrawnOverTheSavedPhoto() throws Exception {
        takeSelfie();
        // Waits until the filter overlay is visible, so the save that follows includes it.
        await("the filter", () -> fragment.requireView().findViewById(IdRes.selfie_cam_filters_image).getVisibility() == View.VISIBLE);

        // In-use bytes are read before the save; an equal value afterwards shows that the save
        // handed back the filter bitmap it fetched.
        int imagesInUse = ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseSizeInBytes();
        Bitmap saved = BitmapFactory.decodeFile(save().getPath());

        // the upright photo has the camera's green quadrant at its top right; "Hearts" lays a
        // translucent pink disc over the middle of it and leaves the corners alone
        assertTrue(distance(Color.GREEN, saved.getPixel(225, 80)) > 200);
        assertTrue(distance(Color.rgb(164, 96, 70), saved.getPixel(225, 80)) < 90);
        assertTrue(distance(Color.GREEN, saved.getPixel(295, 45)) < 90);
        // the filter fetched for the save is handed back to the pipeline
        assertEquals(imagesInUse, ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseSizeInBytes());
    }

    @Test
    public void saveInsertsThePhotoIntoTheGalleryAndOffersToOpenIt() throws Exception {
        takeSelfie();
        save();
        // Waits for at least two image statements, the insert and its update.
        await("the gallery", () -> galleryStatements().size() >= 2);

        // MediaStore.insertImage: the row, then (once the bytes are written) its publication
        List<ShadowContentResolver.Statement> gallery = galleryStatements();
        // The first statement is the insert, into the external images table, with the JPEG mime
        // type.
        ShadowContentResolver.InsertStatement insert = (ShadowContentResolver.InsertStatement) gallery.get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        ShadowContentResolver.UpdateStatement published = (ShadowContentResolver.UpdateStatement) gallery.get(1);
        // IS_PENDING set to 0 marks the inserted row as published.
        assertEquals(0, (int) published.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        await("the snackbar", () -> controller.get().findViewById(com.google.android.material.R.id.snackbar_action) != null);
        controller.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action opens a view intent on the published row's URI.
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(published.getUri(), view.getData());
    }

    @Test
    public void theVideoBoardUploadReachesTheServer() throws Exception {
        takeSelfie();
        // Photo names before the share, so the file the share writes can be picked out afterwards.
        Set<String> before = photoNames();
        // Counting earlier posts matters because the static server keeps posts from other tests in
        // this class.
        int postsBefore = server.posts("/videoboard").size();
        fragment.requireView().findViewById(IdRes.selfie_cam_filters_share_button).performClick();
        await("the share options", () -> fragment.getChildFragmentManager().findFragmentByTag("tag:share_options") != null);
        DialogFragment options = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("tag:share_options");
        ListView list = ((AlertDialog) options.requireDialog()).getListView();
        // Clicks option 0 of the share dialog's list, which starts the video board upload this
        // test checks.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        await("the video board upload", () -> server.posts("/videoboard").size() > postsBefore);

        List<String> posts = server.posts("/videoboard");
        // The newest post is the last one in the list.
        JsonObject body = JsonParser.parseString(posts.get(posts.size() - 1)).getAsJsonObject();
        assertEquals("302", body.get("service-id").getAsString());
        assertEquals("jpg", body.get("photo-type").getAsString());
        // The device id is 15 characters long.
        assertEquals(15, body.get("device-id").getAsString().length());
        // The photo arrives as Base64 text and is decoded back to image bytes.
        byte[] bytes = Base64.decode(body.get("photo-bytes").getAsString(), Base64.DEFAULT);
        Bitmap uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Set<String> shared = photoNames();
        shared.removeAll(before);
        Bitmap sharedPhoto = BitmapFactory.decodeFile(new File(photoDir, shared.iterator().next()).getPath());
        assertEquals(sharedPhoto.getWidth(), uploaded.getWidth());
        assertEquals(sharedPhoto.getHeight(), uploaded.getHeight());
        // The upload must match the shared file in size, and one sample pixel must lie within 60
        // in summed channel difference, a tolerance rather than exact equality.
        assertTrue(distance(sharedPhoto.getPixel(75, 80), uploaded.getPixel(75, 80)) < 60);
    }

    @Test
    public void theNoFilterItemFollowsTheSelfieCam() throws Exception {
        takeSelfie();

        // Only "Hearts": filterNames stops at the first repeated name, and no "no filter" item
        // comes before or after it.
        assertEquals(Arrays.asList("Hearts"), filterNames());
    }

    @Test
    public void leavingTheScreenBeforeTheCountdownStartsCancelsIt() throws Exception {
        openSelfieCam();
        View countDown = fragment.requireView().findViewById(IdRes.selfie_cam_count_down_view);
        // The countdown view turning visible marks the selfie cam's start.
        await("the selfie cam's start", () -> countDown.getVisibility() == View.VISIBLE);
        // left within the 2 s delay
        controller.pause().stop();
        // Moving 3 s past the 2 s delay would have run the countdown, had it not been cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, countDown.getVisibility());
        controller.destroy();
        // Set to null so tearDown does not try to stop or destroy the activity a second time.
        controller = null;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Starts the app, sends the tone, gives the camera its surface and runs the count down until
     * the photo is shown in edit mode.
     */
    private void takeSelfie() throws Exception {
        openSelfieCam();
        TextureView preview = fragment.requireView().findViewById(IdRes.cue_texture_view);
        // Calls the listener directly, which opens the camera with a 480x600 surface.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 600);

        await("the photo in edit mode", () -> fragment.requireView().findViewById(IdRes.selfie_cam_filters_recycler_view) != null);
    }

    /** Starts the app and sends the selfie cam tone. */
    private void openSelfieCam() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CUEActivity.class)
                .putExtra(CUEActivity.EXTRA_CUE_API_KEY, "sample-event-key");
        controller = Robolectric.buildActivity(CUEActivity.class, intent).setup();
        // The tone is sent only once the main screen holds its data, so it has something to act
        // on.
        await("the event data", () -> mainScreen() instanceof BaseCueDataFragment
                && ((BaseCueDataFragment) mainScreen()).isDataReady());

        // 2.2.1 is the selfie cam tone, not the demo trigger 2.1.1.
        ViewModelProviders.of(controller.get()).get(CUEToneViewModel.class).processTone("2.2.1");
        await("the selfie cam", () -> mainScreen() instanceof CUESelfieCamFragment
                && mainScreen().getView() != null);
        fragment = (CUESelfieCamFragment) mainScreen();
    }

    private Fragment mainScreen() {
        // CUEFragment sits at cue_fragment, and the main screen is its child under "cue-main";
        // this gives null until a screen is added.
        CUEFragment cueFragment = (CUEFragment) controller.get().getSupportFragmentManager().findFragmentById(IdRes.cue_fragment);
        return cueFragment.getChildFragmentManager().findFragmentByTag("cue-main");
    }

    /** Taps save and returns the photo file that the save wrote (cropped, turned, filtered). */
    private File save() throws Exception {
        Set<String> before = photoNames();
        fragment.requireView().findViewById(IdRes.selfie_cam_filters_save_icon).performClick();
        // A new name appearing shows the save has started writing a file.
        await("the saved photo", () -> photoNames().size() > before.size());
        Set<String> names = photoNames();
        names.removeAll(before);
        File saved = new File(photoDir, names.iterator().next());
        // The file can appear before its bytes are complete, so the test waits until it decodes as
        // an image.
        await("the photo written", () -> BitmapFactory.decodeFile(saved.getPath()) != null);
        return saved;
    }

    private List<ShadowContentResolver.Statement> galleryStatements() {
        List<ShadowContentResolver.Statement> gallery = new ArrayList<>();
        for (ShadowContentResolver.Statement statement : shadowOf(controller.get().getContentResolver()).getStatements()) {
            // Matching by prefix keeps both the insert on the table URI and the update on the
            // row's URI, which extends it.
            if (statement.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                gallery.add(statement);
            }
        }
        return gallery;
    }

    private Set<String> photoNames() {
        // list() gives null while the folder does not exist yet; that becomes an empty set.
        String[] names = photoDir.list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    /** The carousel's names, one round of it. */
    private List<String> filterNames() {
        RecyclerView list = fragment.requireView().findViewById(IdRes.selfie_cam_filters_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // Binds positions 0 to 9 with fresh view holders and stops at the first repeated name,
        // since the carousel repeats its items; at most ten names come back.
        for (int position = 0; position < 10; position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, position);
            String name = ((TextView) holder.itemView).getText().toString();
            if (names.contains(name)) break;
            names.add(name);
        }
        return names;
    }

    private static int distance(int a, int b) {
        // Sum of the absolute red, green and blue differences, from 0 to 765; for example, pure
        // green against black gives 255.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** Runs the main looper (its clock too) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 90 s real-time limit. Each round moves the looper clock 100 ms but sleeps only 10 ms, so
        // the looper clock runs well ahead of real time.
        long end = System.nanoTime() + 90_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }
}
