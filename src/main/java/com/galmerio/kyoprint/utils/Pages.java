/*
 * Splits rendered WebView content into page-sized JPEG files for printing and returns how many
 * pages were written. The content is drawn into one large bitmap: from the WebView itself when no
 * listener is given, otherwise from a captured Picture. That bitmap is cut vertically into slices
 * whose height comes from the current printer's paper size. Each slice is saved to a private file,
 * and its path is added to Common's print file list. The optional listener hears of start, error
 * and completion through runOnUiThread. The bitmap and page count are static, so every call shares
 * them.
 */
package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.jpdflib.PdfDefs;

import java.io.FileOutputStream;

public class Pages {
    static Bitmap bitmap;
    public static final String TAG = "Pages";
    static int numPages;

    /**
     * Passes no activity or listener, so the branch below draws the WebView directly. Returns 1
     * when there is no WebView, while the full form returns 0.
     */
    public static int getWebPages(WebView webView) {
        if(webView == null) {
            return 1;
        }
        Picture picture = webView.capturePicture();
        return getWebPages(null, webView, picture, null);
    }

    public static int getWebPages(final Activity activity, WebView webView, Picture picture, final GetWebPagesListener getWebPagesListener){
        if(webView == null){
            return 0;
        }
        // When picture is null nothing is reset, and the numPages left by the previous call is
        // returned.
        if(picture != null) {
            numPages = 0;
            int height;
            int width;
            int lines = 0;

            // Below this API level no pages are produced: the print page count is set to 0 and a
            // null entry is added to the file list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                Common.setNumPrintPages(0);
                Common.addPrintFileNameToList(null);
                return 0;
            }

            // Callbacks need both activity and listener, since they are posted to the activity's
            // UI thread.
            if (getWebPagesListener != null && activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        getWebPagesListener.onGetWebPagesStarted();
                    }
                });
            }

            float pictureWidth = picture.getWidth();
            float pictureHeight = picture.getHeight();

            // Cannot work with pictures whose width or height is zero
            if ((pictureWidth <= 0) || (pictureHeight <= 0)) {
                getWebPagesCompleted(activity, getWebPagesListener);
                return 0;
            }

            // Caps the height at 5120 while keeping the aspect ratio, e.g. 1000 x 10240 becomes
            // 500 x 5120.
            if (pictureHeight > 5120) {
                // Limit the picture height, keeping its aspect ratio
                pictureWidth = ((pictureWidth / pictureHeight) * 5120);
                pictureHeight = 5120;
            }

            int contentWidthInPixels;
            int contentHeightInPixels;

            // If there isn't a listener, then draw the WebView itself
            if (getWebPagesListener == null) {

                //convert the content Size Dips to pixel
                float webViewScale = webView.getScale();
                int contentWidthDpi = webView.getWidth();
                int contentHeightDpi = webView.getContentHeight();
                contentWidthInPixels = contentWidthDpi;
                contentHeightInPixels = (int) ((contentHeightDpi * webViewScale) + 0.5); //+ 0.5 is to handle any possible round down, so cut off won't occur at the bottom of the image

                // The size is the WebView's current width times its scaled content height; RGB_565
                // uses two bytes per pixel against four for ARGB_8888.
                bitmap = Bitmap.createBitmap(contentWidthInPixels, contentHeightInPixels, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);

                short paperSizeId = Globals.getCurrentPrinter().getDevMode().dmPaperSize;
                PdfDefs.MediaSize ms = Mappings.paperSizeIdToDimensions.get(paperSizeId);

                // Page height in pixels for the printable height of the paper
                switch ((int) ms.getPrintableY()) {
                    // Only the listed printable heights get a page height here; any other value
                    // leaves lines at 0.
                    case 3333:
                        lines = 1551;
                        break;
                    case 3341:
                        lines = 1497;
                        break;
                    case 4133:
                        lines = 1487;
                        break;
                    case 4791:
                        lines = 1476;
                        break;
                    case 4900:
                        lines = 1611;
                        break;
                    case 5870:
                        lines = 1515;
                        break;
                    case 6466:
                        lines = 1345;
                        break;
                    case 6850: case 8433:
                        lines = 1467;
                        break;
                    case 7591:
                        lines = 1627;
                        break;
                    case 8266:
                        lines = 1720;
                        break;
                    case 9758:
                        lines = 1460;
                        break;
                    case 10066:
                        lines = 1603;
                        break;
                }

                height = lines;
                width = contentWidthInPixels;
            } else {
                width = (int) pictureWidth;
                contentHeightInPixels = (int) pictureHeight;

                bitmap = Bitmap.createBitmap(width, contentHeightInPixels, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                Rect rc = new Rect();
                rc.top = 0;
                rc.left = 0;
                rc.right = width;
                rc.bottom = contentHeightInPixels;
                // The picture is drawn scaled to fit the bitmap, which may be the capped size.
                c.drawPicture(picture, rc);

                short paperSizeId = Globals.getCurrentPrinter().getDevMode().dmPaperSize;
                PdfDefs.MediaSize ms = Mappings.paperSizeIdToDimensions.get(paperSizeId);
                int paperWidthInPixels = (int) ms.getPrintableX();

                //Scale image to paper width
                int scaledWidth = (int) (paperWidthInPixels/(pictureWidth/pictureHeight));

                // Since scaledWidth is printableX * pictureHeight / pictureWidth, this reduces to
                // printableY * pictureWidth / printableX, a slice with the printable area's aspect
                // ratio. E.g. a 1000 x 2000 picture on a 4000 x 6000 printable area gives
                // scaledWidth 8000 and a slice height of 1500.
                height = (int) (ms.getPrintableY() * pictureHeight / scaledWidth);
            }
            // bottom is the slice height passed to createBitmap, not an end row. top is the
            // running total of rows already cut.
            int top = 0;
            int bottom = height;

            int currentNumPages = 1;

            int totalLines = 0;
            // Cut the content into page-sized images
            while (contentHeightInPixels > 0) {
                // The last slice takes only the remaining rows, e.g. 4000 rows with a slice height
                // of 1500 give slices of 1500, 1500 and 1000, saved as 1webview.jpg to
                // 3webview.jpg.
                if (contentHeightInPixels < height) {
                    bottom = contentHeightInPixels;
                }
                totalLines += bottom;

                Bitmap img = Bitmap.createBitmap(bitmap, 0, top, width, bottom);

                FileOutputStream imageOS;

                try {
                    // Page numbers start at 1, and an existing file with the same name is
                    // overwritten.
                    imageOS = webView.getContext().openFileOutput(currentNumPages + "webview.jpg",
                            Context.MODE_PRIVATE);
                    if (imageOS != null && img != null) {
                        img.compress(Bitmap.CompressFormat.JPEG, 100, imageOS);
                        imageOS.close();
                        Common.addPrintFileNameToList(
                                Defines.DATA_FILES_DIR + currentNumPages + "webview.jpg");
                        contentHeightInPixels -= bottom;
                        numPages++;
                        currentNumPages++;
                        Memory.recycleBitmap(img);
                    }
                } catch (Exception e) {
                    // Any failure ends the loop and reports zero pages; the completion callback
                    // below still follows the error callback.
                    numPages = 0;
                    contentHeightInPixels = 0;
                    getWebPagesError(activity, getWebPagesListener);
                }
                top = totalLines;
            }

            getWebPagesCompleted(activity, getWebPagesListener);
            // The static full-content bitmap is released only here, after all slices are written.
            Memory.recycleBitmap(bitmap);
        }
        Log.d("KYOPRINT", "numPages = " + numPages);
        return numPages;
    }

    private static void getWebPagesError(final Activity activity, final GetWebPagesListener getWebPagesListener) {
        if (getWebPagesListener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getWebPagesListener.onGetWebPagesError();
                }
            });
        }
    }

    private static void getWebPagesCompleted(final Activity activity, final GetWebPagesListener getWebPagesListener) {
        if (getWebPagesListener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getWebPagesListener.onGetWebPagesCompleted();
                }
            });
        }
    }

    public interface GetWebPagesListener {
        void onGetWebPagesStarted();
        void onGetWebPagesCompleted();
        void onGetWebPagesError();
    }
}
