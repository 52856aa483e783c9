package com.galmerio.customui;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * A small pop-up window shown next to a control.
 */
public class QuickPopupWindow extends PopupWindow {

    public QuickPopupWindow(Context context) {
        super(context);
    }
}
