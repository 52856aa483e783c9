package com.galmerio.kyoprint.editphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.FrameLayout;

/**
 * One photo on the edited page: its bitmap, the file it came from and the matrix that places it
 * in the ViewPort. A new layer is fitted into the middle of the ViewPort when first drawn.
 */
public class Layer {

    public String uri;
    public Bitmap bitmap;
    public boolean isSelected = false;

    private final ViewPort mViewPort;
    private final Matrix mMatrix = new Matrix();
    private float mRotation;
    boolean placed = false;

    public Layer(Context context, ViewPort viewPort, Bitmap bitmap, String uri, FrameLayout parent, float rotation) {
        this.mViewPort = viewPort;
        this.bitmap = bitmap;
        this.uri = uri;
        this.mRotation = rotation;
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    /** Redraws the page after the layer changed. */
    public void onChange() {
        mViewPort.invalidate();
    }

    /** Applies the change to the layer's placement and redraws the page. */
    public void onChange(Matrix change) {
        mMatrix.postConcat(change);
        onChange();
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (bitmap == null || !mMatrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }
}
