/*
 * Checks the Documents entry of PrintMenuActivity, opened with print-menu extra 0. Content picked
 * through ACTION_GET_CONTENT is copied into the cache folder, and its path becomes Common's print
 * file name; a nameless or unsupported pick goes no further. With SDK_INT forced to 29, it also
 * checks the saved-folder list, whose order comes from the saved sort index and changes through
 * the sort dialog. Under that level it also checks a file handed straight to
 * DocumentsFragment.newInstance. Common's print file name is static, so tests that expect it to
 * stay null clear it first, and restoreSdk sets SDK_INT back to 35 after each test.
 */
package com.galmerio.kyoprint.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galmerio.kyoprint.PreviewFragment;
import com.galmerio.kyoprint.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galmerio.kyoprint.utils.Common;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /** Opens Documents from the print menu and answers its file picker with a file of these bytes. */
    public static PrintMenuActivity pick(String name, byte[] content) throws Exception {
        // Extra 0 selects Documents, which has started the file picker by the time setup and idle
        // return.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class).putExtra("print-menu", 0);
        PrintMenuActivity activity = Robolectric.buildActivity(PrintMenuActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots, so the file is written under the app's files folder.
        File dir = new File(activity.getFilesDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        // FileProvider keeps the roots of its first use, and each test has its own data dir.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The authority is the package name plus ".provider", and the URI is handed back as the
        // picker's result data.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPickedFileIsCopiedAndItsPathGoesToThePreview() throws Exception {
        byte[] pdf = "%PDF-1.4 not rendered here".getBytes();
        PrintMenuActivity activity = pick("report.pdf", pdf);
        // The copy keeps the picked file's name, lands in the cache folder and must hold identical
        // bytes.
        File copy = new File(activity.getCacheDir(), "report.pdf");
        assertEquals(copy.getAbsolutePath(), Common.getPrintFileName());
        assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
    }

    @After
    public void restoreSdk() {
        // Runs after every test, including those that never changed the level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void belowAndroid11TheFolderIsListedInTheSavedOrder() throws Exception {
        // Forces the code path for levels below Android 11.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(app.getFilesDir(), "docs");
        // Neither this folder named like a PDF nor d.docx appears in either expected list.
        new File(dir, "folder.pdf").mkdirs();
        String[] names = {"b.pdf", "A.txt", "c.jpg", "d.docx"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            Files.write(file.toPath(), new byte[]{1});
            // Times are 1,000,000 ms times i+1: b.pdf 1,000,000, A.txt 2,000,000, c.jpg 3,000,000,
            // d.docx 4,000,000.
            file.setLastModified(1_000_000L * (i + 1));
        }
        // Index 3 yields c.jpg, b.pdf, A.txt, the names in descending order, unlike the
        // newest-first order c.jpg, A.txt, b.pdf checked after resorting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fileLocation", dir.getPath()).putInt("docsSortIndex", 3).commit();

        Intent start = new Intent(app, PrintMenuActivity.class).putExtra("print-menu", 0);
        PrintMenuActivity activity = Robolectric.buildActivity(PrintMenuActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DocumentsFragment documents = (DocumentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(Arrays.asList("c.jpg", "b.pdf", "A.txt"), names(documents));

        // The sort icon opens a second fragment, reached as index 1 of the fragment list, and its
        // newest-first option re-sorts the list.
        documents.m_sortIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.sortDateNewest)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c.jpg", "A.txt", "b.pdf"), names(documents));
        assertEquals("Date", documents.m_sortText.getText().toString());

        RecyclerView list = documents.getView().findViewById(R.id.fileRecycleView);
        // Measuring and laying out the list at 1080 by 1920 makes the RecyclerView bind holders
        // for its rows; without that, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Position 2 in newest-first order is b.pdf, the oldest file.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(dir, "b.pdf").getAbsolutePath(), Common.getPrintFileName());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG));
    }

    @Test
    public void belowAndroid11AFileFromAnotherAppIsPreviewedOnce() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(app.getFilesDir(), "shared.pdf");
        Files.write(file.toPath(), "%PDF-1.4 not rendered here".getBytes());
        Intent start = new Intent(app, PrintMenuActivity.class).putExtra("print-menu", 0);
        PrintMenuActivity activity = Robolectric.buildActivity(PrintMenuActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> previews = new ArrayList<>();
        // The callback sees every PreviewFragment created in this manager, so a preview opened
        // twice makes the count 2; false leaves child managers out.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof PreviewFragment) {
                    previews.add(f);
                }
            }
        }, false);

        // The file goes straight to newInstance, without the picker or the folder list.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, DocumentsFragment.newInstance(true, null, file)).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored name is the path as given, not a copy in the cache folder.
        assertEquals(file.toString(), Common.getPrintFileName());
        assertEquals(1, previews.size());
    }

    /**
     * File names in the fragment's current list order.
     */
    private static List<String> names(DocumentsFragment documents) {
        List<String> names = new ArrayList<>();
        for (File file : documents.m_docsList) {
            names.add(file.getName());
        }
        return names;
    }

    /** Serves content whose query gives no row, so it has no display name. */
    public static class NamelessProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Has the DISPLAY_NAME column but no row, so the name lookup finds nothing.
            return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Still serves readable bytes, so a missing name is the only thing wrong with this
            // content.
            File file = new File(getContext().getFilesDir(), "content.pdf");
            try {
                Files.write(file.toPath(), "%PDF-1.4".getBytes());
            } catch (java.io.IOException e) {
                // openFile may only throw FileNotFoundException, so a write error is rethrown as
                // one.
                throw new java.io.FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContentWithoutADisplayNameStaysOnThisScreen() throws Exception {
        // Registers the provider under the authority used in the URI below.
        Robolectric.setupContentProvider(NamelessProvider.class, "nameless");
        // The static name may hold a value from an earlier test; clearing it lets the null checks
        // at the end show that this pick set nothing.
        Common.setPrintFileName(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class).putExtra("print-menu", 0);
        PrintMenuActivity activity = Robolectric.buildActivity(PrintMenuActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nameless/doc")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Common.getPrintFileName());
        // No preview opened either, so the screen stays on Documents.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG));
    }

    @Test
    public void aFileOfAnotherTypeIsRefused() throws Exception {
        Common.setPrintFileName(null);
        pick("letter.docx", new byte[]{1, 2, 3});
        // Only the refusal toast is checked, so a .docx pick must end in that message.
        assertEquals("This file type is not supported.", ShadowToast.getTextOfLatestToast());
    }
}
