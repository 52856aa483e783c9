/*
 * Launches the KyoPrint activity under Robolectric with native graphics, lays its window out at a
 * fixed 1080×1920, prints each visible non-empty text in the view tree and draws the window into a
 * PNG. Measuring and laying out the decor view must come before both the text walk and the draw,
 * because the drawn bitmap is the size of the laid-out tree.
 */
package com.galmerio.kyoprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (KyoPrint) under Robolectric, prints the texts on its screen and saves a PNG of
 * the screen as target/screen.png. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        KyoPrint activity = Robolectric.buildActivity(KyoPrint.class).setup().visible().get();
        // Runs the work posted to the main looper during setup, such as fragment transactions, so
        // the tree holds the finished screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with opaque white first, so areas the views leave transparent come out
        // white in the PNG.
        bitmap.eraseColor(0xFFFFFFFF);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if no target folder exists
        // there, the FileOutputStream constructor throws and no PNG is written.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with all of its
     * descendants, so texts of hidden panels are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
