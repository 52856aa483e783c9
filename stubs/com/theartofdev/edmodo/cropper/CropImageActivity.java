/*
 * Stand-in for the Android Image Cropper library's crop screen (not served by any registry): the
 * image of the intent's Uri, turned by the "rotation" extra, under a frame that is moved by
 * dragging and resized by dragging a corner. OK writes the framed part as a JPEG into
 * the cache and answers RESULT_OK with its Uri (CropImage.getActivityResult); Cancel, Back or an
 * unreadable image answer RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int MAX_SIDE = 2048;
    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBitmap = load(getIntent().getData(), getIntent().getIntExtra(CropImage.EXTRA_ROTATION, 0));
        if (mBitmap == null) {
            // An unreadable image answers RESULT_CANCELED here, whereas the library's crop
            // activity answers its own error result code, 204, carrying the exception in the
            // result.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCropView = new CropView(this, mBitmap);
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> crop());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mCropView, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private Bitmap load(Uri uri, int rotation) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null || rotation % 360 == 0) {
                return bitmap;
            }
            Matrix m = new Matrix();
            m.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (IOException | RuntimeException e) {
            Log.w("CropImageActivity", "Can't read " + uri, e);
            return null;
        }
    }

    private void crop() {
        Rect r = mCropView.getCropRect();
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (IOException e) {
            Log.w("CropImageActivity", "Can't write " + file, e);
            // A failed write likewise gives RESULT_CANCELED rather than the library's error result
            // code.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The image fitted to the view, with a movable and resizable frame (in bitmap pixels). */
    static class CropView extends View {
        private static final float MIN_SIDE = 16;
        private final Bitmap mBitmap;
        private final RectF mFrame;
        private final Matrix mToView = new Matrix();
        private final Paint mPaint = new Paint();
        private int mCorner = -1;
        private float mLastX, mLastY;

        /**
         * Tracks one finger and offers no zoom or fixed aspect ratio, unlike the library's
         * CropImageView, which can zoom into the image and lock the frame's aspect ratio.
         */
        CropView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            // The frame starts as the whole image, whereas the library's crop window starts inset
            // by a padding ratio of 10% by default.
            mFrame = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            mPaint.setStrokeWidth(4);
        }

        Rect getCropRect() {
            Rect r = new Rect();
            mFrame.round(r);
            r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            return r;
        }

        private float scale() {
            return Math.min(getWidth() / (float) mBitmap.getWidth(),
                    getHeight() / (float) mBitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale();
            mToView.setScale(s, s);
            mToView.postTranslate((getWidth() - mBitmap.getWidth() * s) / 2,
                    (getHeight() - mBitmap.getHeight() * s) / 2);
            canvas.drawBitmap(mBitmap, mToView, null);
            RectF frame = new RectF();
            mToView.mapRect(frame, mFrame);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x88000000);
            canvas.drawRect(0, 0, getWidth(), frame.top, mPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xFFFFFFFF);
            canvas.drawRect(frame, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float s = scale();
            if (s <= 0) {
                return false;
            }
            float[] p = {event.getX(), event.getY()};
            Matrix toBitmap = new Matrix();
            mToView.invert(toBitmap);
            toBitmap.mapPoints(p);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mCorner = nearestCorner(p[0], p[1], 48 / s);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float dx = p[0] - mLastX, dy = p[1] - mLastY;
                if (mCorner < 0) {
                    dx = Math.max(-mFrame.left, Math.min(dx, mBitmap.getWidth() - mFrame.right));
                    dy = Math.max(-mFrame.top, Math.min(dy, mBitmap.getHeight() - mFrame.bottom));
                    mFrame.offset(dx, dy);
                } else {
                    if (mCorner % 2 == 0) {
                        mFrame.left = Math.max(0, Math.min(mFrame.left + dx, mFrame.right - MIN_SIDE));
                    } else {
                        mFrame.right = Math.min(mBitmap.getWidth(), Math.max(mFrame.right + dx, mFrame.left + MIN_SIDE));
                    }
                    if (mCorner < 2) {
                        mFrame.top = Math.max(0, Math.min(mFrame.top + dy, mFrame.bottom - MIN_SIDE));
                    } else {
                        mFrame.bottom = Math.min(mBitmap.getHeight(), Math.max(mFrame.bottom + dy, mFrame.top + MIN_SIDE));
                    }
                }
                invalidate();
            }
            mLastX = p[0];
            mLastY = p[1];
            return true;
        }

        // 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1 when none is within reach.
        private int nearestCorner(float x, float y, float reach) {
            float[][] corners = {{mFrame.left, mFrame.top}, {mFrame.right, mFrame.top},
                    {mFrame.left, mFrame.bottom}, {mFrame.right, mFrame.bottom}};
            for (int i = 0; i < 4; i++) {
                if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) {
                    return i;
                }
            }
            return -1;
        }
    }
}
