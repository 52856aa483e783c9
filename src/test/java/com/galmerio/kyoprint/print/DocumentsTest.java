package com.galmerio.kyoprint.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.galmerio.kyoprint.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /** Opens Documents from the print menu and answers its file picker with a file of these bytes. */
    public static PrintMenuActivity pick(String name, byte[] content) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class).putExtra("print-menu", 0);
        PrintMenuActivity activity = Robolectric.buildActivity(PrintMenuActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        File dir = new File(activity.getFilesDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        // FileProvider keeps the roots of its first use, and each test has its own data dir.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPickedFileIsCopiedAndItsPathGoesToThePreview() throws Exception {
        byte[] pdf = "%PDF-1.4 not rendered here".getBytes();
        PrintMenuActivity activity = pick("report.pdf", pdf);
        File copy = new File(activity.getCacheDir(), "report.pdf");
        assertEquals(copy.getAbsolutePath(), Common.getPrintFileName());
        assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aFileOfAnotherTypeIsRefused() throws Exception {
        Common.setPrintFileName(null);
        pick("letter.docx", new byte[]{1, 2, 3});
        assertEquals("This file type is not supported.", ShadowToast.getTextOfLatestToast());
    }
}
