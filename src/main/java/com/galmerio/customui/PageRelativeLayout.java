package com.galmerio.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.utils.Common;

import java.util.ArrayList;

/**
 * The page of the preview: the largest rectangle in the shape of the current printer's paper, in
 * its orientation, that fits the space given. Without a devmode it takes the whole space.
 */
public class PageRelativeLayout extends RelativeLayout {

    public PageRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the shape of the paper chosen now. */
    public void updatePageSizeAndOrientation() {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Devmode devmode = Globals.getCurrentPrinter().getDevMode();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (devmode != null && width > 0 && height > 0) {
            ArrayList<Integer> paper = Common.getPaperSize(devmode, devmode.dmOrientation == 2);
            if ((long) width * paper.get(1) > (long) height * paper.get(0)) {
                width = height * paper.get(0) / paper.get(1);
            } else {
                height = width * paper.get(1) / paper.get(0);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
