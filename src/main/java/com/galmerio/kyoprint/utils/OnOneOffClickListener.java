package com.galmerio.kyoprint.utils;

import android.view.View;

/**
 * A click listener that acts on the first click only, until reset() lets it act again; so a
 * double tap does not start the same job twice.
 */
public abstract class OnOneOffClickListener implements View.OnClickListener {

    private boolean mClickable = true;

    public abstract void onOneClick(View view);

    @Override
    public final void onClick(View view) {
        if (mClickable) {
            mClickable = false;
            onOneClick(view);
        }
    }

    public void reset() {
        mClickable = true;
    }

    public boolean isClickable() {
        return mClickable;
    }
}
