/*
 * Checks the camera entry of PrintMenuActivity, opened with print-menu extra 4 and the CAMERA
 * permission granted. One test plays the camera app: it takes the image-capture intent started for
 * request code 3 and writes a small JPEG to its EXTRA_OUTPUT URI. It then returns RESULT_OK and
 * expects the preview fragment to get the photo's path in the app's external Pictures folder. The
 * other test makes activity resolution strict so that no camera app is found, then waits for the
 * snackbar that says so.
 */
package com.galmerio.kyoprint.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.galmerio.kyoprint.PreviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps the roots of its first use, and each test has its own data dir.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * setup drives the activity to resumed, and idle runs whatever it posted to the main looper.
     */
    private static PrintMenuActivity openCamera() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class).putExtra("print-menu", 4);
        PrintMenuActivity activity = Robolectric.buildActivity(PrintMenuActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPhotoTakenOpensInThePreview() throws Exception {
        PrintMenuActivity activity = openCamera();
        // Takes the next intent started for a result; it is null, and the test fails, if the
        // activity launched none.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(3, camera.requestCode);
        // The camera app writes its photo into the URI it was given.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream stream = activity.getContentResolver().openOutputStream(out)) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", stream);
        }
        // The result data is null because the photo comes through the output URI, not through the
        // result intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment preview = activity.getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        String path = preview.getArguments().getString("file-fullPath");
        // Only the file name is taken from the argument, so the check is that the photo sits in
        // external Pictures, whatever its name.
        File photo = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), new File(path).getName());
        assertEquals(photo.getAbsolutePath(), path);
        assertTrue(photo.length() > 0);
    }

    @Test
    public void withNoCameraAppASnackbarSaysSo() {
        // With strict checking, starting an intent that no activity resolves throws
        // ActivityNotFoundException, and none is registered here for image capture.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PrintMenuActivity activity = openCamera();
        ArrayList<View> found = new ArrayList<>();
        // The snackbar shows once the looper has run the one shown before it out; wait up to 5 s.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            // Each pass advances the looper clock 50 ms, so 100 passes give the 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            activity.getWindow().getDecorView().findViewsWithText(found, "No camera app is available.", View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(1, found.size());
    }
}
