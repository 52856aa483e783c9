package com.galmerio.kyoprint.editphotos;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The state of the photo editor: whether it is on, the photos on the page and the one being
 * edited (with its bitmap from before the selection border was drawn round it).
 */
public class EditPhoto {

    public static boolean isEditMode = false;
    public static boolean isBlueBorderPresent = false;

    private static ImageView sCurrentPhotoSelected;
    private static Bitmap sCurrentBitmapSelected;
    private static Layer sCurrentLayer;
    private static ViewPort sViewPortImages;
    private static Bitmap sOriginalBitmap;

    public static ImageView getCurrentPhotoSelected() {
        return sCurrentPhotoSelected;
    }

    public static void setCurrentPhotoSelected(ImageView photo) {
        sCurrentPhotoSelected = photo;
    }

    public static Bitmap getCurrentBitmapSelected() {
        return sCurrentBitmapSelected;
    }

    public static void setCurrentBitmapSelected(Bitmap bitmap) {
        sCurrentBitmapSelected = bitmap;
    }

    public static Layer getCurrentLayer() {
        return sCurrentLayer;
    }

    public static void setCurrentLayer(Layer layer) {
        sCurrentLayer = layer;
    }

    public static ViewPort getViewPortImages() {
        return sViewPortImages;
    }

    public static void setViewPortImages(ViewPort viewPort) {
        sViewPortImages = viewPort;
    }

    public static Bitmap getOriginalBitmap() {
        return sOriginalBitmap;
    }

    public static void setOriginalBitmap(Bitmap bitmap) {
        sOriginalBitmap = bitmap;
    }
}
