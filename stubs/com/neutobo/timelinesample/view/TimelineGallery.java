/*
 * Stand-in for the timeline sample's TimelineGallery view (not served by any registry): a plain
 * horizontal strip of the adapter's pages, the selected one in the middle. setAdapter and
 * setSelection are Gallery's own.
 */
package com.neutobo.timelinesample.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class TimelineGallery extends Gallery {

    public TimelineGallery(Context context) {
        super(context);
    }

    public TimelineGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
