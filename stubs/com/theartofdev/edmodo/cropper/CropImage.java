/*
 * Stand-in for the Android Image Cropper library's CropImage (not served by any registry):
 * CropImage.activity(uri)...start(activity) opens CropImageActivity, a plain crop screen, for
 * request code 203. It answers RESULT_OK with the cropped image (a JPEG in the app's cache) or
 * RESULT_CANCELED; getActivityResult(data).getUri() reads the cropped image's Uri.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_ROTATION = "rotation";
    static final String EXTRA_RESULT = "result";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getParcelableExtra(EXTRA_RESULT));
    }

    /** The crop screen's answer. */
    public static final class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }

    /** What the crop screen shows. */
    public static final class ActivityBuilder {
        private final Uri mUri;
        private int mRotation;

        ActivityBuilder(Uri uri) {
            mUri = uri;
        }

        /** Turns the image clockwise by degrees before cropping. */
        public ActivityBuilder setInitialRotation(int degrees) {
            mRotation = degrees;
            return this;
        }

        /** The plain crop screen has no flip control, so this changes nothing. */
        public ActivityBuilder setAllowFlipping(boolean allow) {
            return this;
        }

        /** The plain crop screen has no rotate control, so this changes nothing. */
        public ActivityBuilder setAllowRotation(boolean allow) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .setData(mUri).putExtra(EXTRA_ROTATION, mRotation);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
