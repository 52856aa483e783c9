/*
 * Stand-in for the Qoppa PDF viewer view (not served by any registry), done with pdfbox-android: a
 * scrolling column of the document's pages rendered with PDFRenderer, under an (empty) toolbar.
 * Scale 1 fits the widest page to the view's width. Only the pages on and near the screen hold a
 * rendered bitmap. A file that needs a password asks for it in a dialog over the activity that
 * setActivity gave; a file that can't be opened leaves the viewer empty (getDocument() is null).
 */
package com.qoppa.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.PDFDocument;
import com.qoppa.viewer.listeners.DocumentListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QPDFViewerView extends LinearLayout {
    private static final String TAG = "QPDFViewerView";
    // Bitmaps wider than this are drawn stretched, to bound their memory.
    private static final int MAX_BITMAP_WIDTH = 2048;
    private static final int PAGE_GAP = 8;

    private final LinearLayout mToolbar;
    private final LinearLayout mPages;
    private final List<DocumentListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private PDFDocument mDocument;
    private PDFRenderer mRenderer;
    private float mScale = 1f;
    // Top, bottom and width of each page in the column, and the points-to-pixels factor.
    private int[] mTops = new int[0];
    private int[] mBottoms = new int[0];
    private int[] mWidths = new int[0];
    private float mPxPerPt;

    public QPDFViewerView(Context context) {
        this(context, null);
    }

    public QPDFViewerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PDFBoxResourceLoader.init(context.getApplicationContext());
        setOrientation(VERTICAL);
        mToolbar = new LinearLayout(context);
        addView(mToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView vertical = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                renderVisiblePages(t);
            }
        };
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        mPages = new LinearLayout(context);
        mPages.setOrientation(VERTICAL);
        horizontal.addView(mPages);
        vertical.addView(horizontal);
        addView(vertical, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** The activity that password dialogs are shown over. */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public ViewGroup getToolbar() {
        return mToolbar;
    }

    public void addDocumentListener(DocumentListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public PDFDocument getDocument() {
        return mDocument;
    }

    /** Shows the PDF at path, replacing the current document. */
    public void loadDocument(String path) {
        open(path, null);
    }

    private void open(String path, String password) {
        releaseDocument();
        try {
            mDocument = new PDFDocument(path, password);
        } catch (PDFException e) {
            if (e.getCause() instanceof InvalidPasswordException && mActivity != null) {
                askPassword(path, password != null);
            } else {
                Log.w(TAG, "Can't open " + path, e);
            }
            return;
        } catch (IOException e) {
            Log.w(TAG, "Can't open " + path, e);
            return;
        }
        mRenderer = new PDFRenderer(mDocument.getPDDocument());
        for (DocumentListener listener : new ArrayList<>(mListeners)) {
            listener.documentOpened();
        }
        showPages();
    }

    private void askPassword(final String path, boolean retry) {
        final EditText box = new EditText(mActivity);
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(mActivity)
                .setTitle(retry ? "Wrong password, try again" : "This PDF needs a password")
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> open(path, box.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Closes the document and clears the pages. */
    public void releaseDocument() {
        mHandler.removeCallbacksAndMessages(null);
        mPages.removeAllViews();
        mTops = new int[0];
        mBottoms = new int[0];
        if (mDocument != null) {
            try {
                mDocument.getPDDocument().close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
        }
        mDocument = null;
        mRenderer = null;
    }

    /** Zooms: 1 fits the widest page to the view's width. */
    public void setScale(float scale) {
        mScale = scale;
        for (DocumentListener listener : new ArrayList<>(mListeners)) {
            listener.zoomChanged(scale);
        }
        if (mDocument != null) {
            showPages();
        }
    }

    private void showPages() {
        mHandler.removeCallbacksAndMessages(null);
        mPages.removeAllViews();
        int count = mDocument.getPageCount();
        float[][] sizes = new float[count][];
        float widest = 1f;
        for (int i = 0; i < count; i++) {
            PDPage page = mDocument.getPDDocument().getPage(i);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            sizes[i] = turned ? new float[] {box.getHeight(), box.getWidth()}
                    : new float[] {box.getWidth(), box.getHeight()};
            widest = Math.max(widest, sizes[i][0]);
        }
        int fit = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        mPxPerPt = fit * mScale / widest;
        mTops = new int[count];
        mBottoms = new int[count];
        mWidths = new int[count];
        int y = 0;
        for (int i = 0; i < count; i++) {
            int w = Math.max(1, Math.round(sizes[i][0] * mPxPerPt));
            int h = Math.max(1, Math.round(sizes[i][1] * mPxPerPt));
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setBackgroundColor(0xFFFFFFFF);
            LayoutParams lp = new LayoutParams(w, h);
            lp.bottomMargin = PAGE_GAP;
            mPages.addView(view, lp);
            mTops[i] = y;
            mBottoms[i] = y + h;
            mWidths[i] = w;
            y += h + PAGE_GAP;
        }
        renderVisiblePages(0);
    }

    // Renders the pages within a screen of the visible part and drops the bitmaps of the others.
    private void renderVisiblePages(int scrollY) {
        int screen = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < mTops.length && i < mPages.getChildCount(); i++) {
            final ImageView view = (ImageView) mPages.getChildAt(i);
            boolean near = mBottoms[i] > scrollY - screen && mTops[i] < scrollY + 2 * screen;
            if (near && view.getTag() == null) {
                view.setTag(Boolean.TRUE);
                final int index = i;
                final float scale = mPxPerPt * Math.min(1f, MAX_BITMAP_WIDTH / (float) mWidths[i]);
                mHandler.post(() -> renderPage(view, index, scale));
            } else if (!near && view.getTag() != null) {
                view.setTag(null);
                view.setImageDrawable(null);
            }
        }
    }

    private void renderPage(ImageView view, int index, float scale) {
        if (mRenderer == null || view.getTag() == null) {
            return;
        }
        try {
            Bitmap bitmap = mRenderer.renderImage(index, scale);
            view.setImageBitmap(bitmap);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't render page " + index, e);
        }
    }
}
