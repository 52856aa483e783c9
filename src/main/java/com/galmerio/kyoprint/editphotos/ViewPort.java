/*
 * Layers are drawn in list order, and each one is fitted into the view once the view has a size;
 * after that only its matrix moves it. A touch down searches the list from its end for the layer
 * under the finger and gives it to EditPhoto. Each move then shifts that layer by how far the
 * finger went since the previous event, which mLastX and mLastY keep.
 */
package com.galmerio.kyoprint.editphotos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The edited page: draws its photo layers in order (the last on top). A photo touched is made the
 * one being edited and follows the finger. filePath names the page's first photo.
 */
public class ViewPort extends View {

    /**
     * Later entries are drawn over earlier ones and are tested first on touch.
     */
    public List<Layer> layers = new ArrayList<>();
    /**
     * The layer picked on the last touch down, or null when that touch hit none; moves do nothing
     * while it is null.
     */
    private Layer mDragged;
    /**
     * Finger position of the previous event, updated after every event so each move applies only
     * the distance since the last one.
     */
    private float mLastX;
    private float mLastY;

    public ViewPort(Context context, String filePath, FrameLayout parent) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Layer layer : layers) {
            // Missing or recycled bitmaps are skipped, since drawing a recycled bitmap throws.
            if (layer.bitmap == null || layer.bitmap.isRecycled()) {
                continue;
            }
            // The layer is scaled uniformly to fit and then centred, but only once layout has
            // given the view a size. Example: a 2000x1000 bitmap in a 1000x1000 view gets scale
            // min(0.5, 1) = 0.5, size 1000x500 and offset (0, 250). Setting placed keeps later
            // draws from undoing drags.
            if (!layer.placed && getWidth() > 0 && getHeight() > 0) {
                float scale = Math.min((float) getWidth() / layer.bitmap.getWidth(), (float) getHeight() / layer.bitmap.getHeight());
                layer.getMatrix().setScale(scale, scale);
                layer.getMatrix().postTranslate((getWidth() - scale * layer.bitmap.getWidth()) / 2, (getHeight() - scale * layer.bitmap.getHeight()) / 2);
                layer.placed = true;
            }
            canvas.drawBitmap(layer.bitmap, layer.getMatrix(), null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragged = null;
                // Searching from the top layer down and stopping at the first hit picks the photo
                // drawn on top where photos overlap.
                for (int i = layers.size() - 1; i >= 0 && mDragged == null; i--) {
                    if (layers.get(i).contains(event.getX(), event.getY())) {
                        mDragged = layers.get(i);
                    }
                }
                if (mDragged != null) {
                    EditPhoto.setCurrentLayer(mDragged);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragged != null) {
                    Matrix move = new Matrix();
                    // The translation is the movement since the previous event, given to the
                    // layer's onChange.
                    move.setTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    mDragged.onChange(move);
                }
                break;
            default:
                break;
        }
        // These are recorded for every action, including down, so the first move measures from the
        // touch point.
        mLastX = event.getX();
        mLastY = event.getY();
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }
}
