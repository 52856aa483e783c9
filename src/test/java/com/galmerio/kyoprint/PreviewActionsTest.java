package com.galmerio.kyoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galmerio.kyoprint.print.DocumentsTest;
import com.galmerio.kyoprint.print.PrintMenuActivity;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.utils.Common;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kyoprint.editphotos.Layer;
import com.theartofdev.edmodo.cropper.CropImage;

import java.time.Duration;

import androidx.core.content.FileProvider;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.utils.Print;
import com.galmerio.snmpv1.KxSnmpDiscover;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.printer.StandinPrinter;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActionsTest {

    private static byte[] jpg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File file(Activity activity, String name, byte[] content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbars(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText() + ";";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(snackbars(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Answers the preview's gallery pick with these files (several as ClipData). */
    private static void pickPhotos(PrintMenuActivity activity, Uri... photos) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Intent data = new Intent();
        if (photos.length == 1) {
            data.setData(photos[0]);
        } else {
            ClipData clip = ClipData.newRawUri("", photos[0]);
            for (int i = 1; i < photos.length; i++) {
                clip.addItem(new ClipData.Item(photos[i]));
            }
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final StandinPrinter device = new StandinPrinter("PRN-1", "", null);

    @Before
    public void setUp() throws Exception {
        device.start(0, 0);
        Print.sRawPort = device.rawPort();
        KxSnmpDiscover.sPort = device.snmpPort();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        Print.sRawPort = 9100;
        KxSnmpDiscover.sPort = 161;
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        EditPhoto.isEditMode = false;
        EditPhoto.setViewPortImages(null);
    }

    @Test
    public void photosAreEditedOnThePageThatIsPrinted() throws Exception {
        PrintMenuActivity activity = DocumentsTest.pick("photo.jpg", jpg(60, 40));
        String original = Common.getPrintFileName();
        Globals.setCurrentPrinter(new Printer("Model", "127.0.0.1", "PRN-1", true, false));
        ImageView page = activity.findViewById(R.id.page);
        await(() -> page.getDrawable() != null);
        click(activity, R.id.editImage);
        ViewPort viewPort = EditPhoto.getViewPortImages();
        assertEquals(1, viewPort.layers.size());

        // Crop: the cropper gets the photo; its frame's corner dragged to the middle halves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within 0.5 s of the clock's start are ignored
        click(activity, R.id.crop);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup cropScreen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        View frame = cropScreen.getChildAt(0);
        float scale = Math.min(frame.getWidth() / 60f, frame.getHeight() / 40f);
        float right = (frame.getWidth() + 60 * scale) / 2, bottom = (frame.getHeight() + 40 * scale) / 2;
        frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(frame, MotionEvent.ACTION_DOWN, right - 1, bottom - 1);
        touch(frame, MotionEvent.ACTION_MOVE, right - 1 - 30 * scale, bottom - 1 - 20 * scale);
        ((ViewGroup) cropScreen.getChildAt(1)).getChildAt(1).performClick();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(1, viewPort.layers.size());
        assertEquals(30, EditPhoto.getCurrentLayer().bitmap.getWidth());
        assertEquals(20, EditPhoto.getCurrentLayer().bitmap.getHeight());

        // Rotate turns the photo by 90 degrees.
        click(activity, R.id.rotate);
        assertEquals(90f, EditPhoto.getCurrentLayer().getRotation(), 0f);
        assertEquals(20, EditPhoto.getCurrentLayer().bitmap.getWidth());
        assertEquals(30, EditPhoto.getCurrentLayer().bitmap.getHeight());

        // Add: a second photo from the gallery, then the page fills up to 8.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri second = Uri.fromFile(file(activity, "second.jpg", jpg(50, 50)));
        click(activity, R.id.add_photo);
        pickPhotos(activity, second);
        assertEquals(2, viewPort.layers.size());
        // A TIFF among other photos is refused.
        Uri tiff = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file(activity, "scan.tif", new byte[]{'I', 'I', 42, 0}));
        click(activity, R.id.add_photo);
        pickPhotos(activity, second, tiff);
        assertEquals(2, viewPort.layers.size());
        assertTrue(snackbars(activity.getWindow().getDecorView()).contains(activity.getString(R.string.error_tiff_mixed_with_other_img_types)));
        click(activity, R.id.add_photo);
        pickPhotos(activity, second, second, second, second, second, second, second);
        assertEquals(8, viewPort.layers.size());
        assertTrue(snackbars(activity.getWindow().getDecorView()).contains(activity.getString(R.string.photo_limit_error)));

        // Delete removes the selected photo.
        Layer selected = EditPhoto.getCurrentLayer();
        click(activity, R.id.delete_photo);
        assertEquals(7, viewPort.layers.size());
        assertTrue(!viewPort.layers.contains(selected));

        // Done renders the page into the print file, which the print button sends.
        click(activity, R.id.action);
        File rendered = new File(Common.getPrintFileName());
        Bitmap pageImage = BitmapFactory.decodeFile(rendered.getPath());
        assertEquals(activity.findViewById(R.id.frameLayoutImages).getWidth(), pageImage.getWidth());
        click(activity, R.id.action);
        await(() -> !device.jobs().isEmpty());
        assertEquals(1, device.jobs().size());

        // Reset brings back the original photo.
        click(activity, R.id.reset);
        assertEquals(original, Common.getPrintFileName());
        await(() -> page.getDrawable() != null && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 60);
        assertEquals(60, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }
}
