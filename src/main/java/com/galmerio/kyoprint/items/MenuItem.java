package com.galmerio.kyoprint.items;

import com.galmerio.kyoprint.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of a menu: a title, its icon and a short description. The icon identifies the entry
 * (MenuBaseActivity.switchToMenu maps icons to screens).
 */
public class MenuItem {

    // The home cards by their ID, in screen order. MenuItemDetailFragment reads its "itemIDs"
    // argument as a key of this map.
    public static final Map<String, MenuItem> MENU_MAP;

    static {
        Map<String, MenuItem> map = new LinkedHashMap<>();
        map.put("print", new MenuItem("print", R.drawable.ico_base_printer_01, "print"));
        map.put("scan", new MenuItem("scan", R.drawable.ico_base_scanner_01, "scan"));
        map.put("copy", new MenuItem("copy", R.drawable.ico_base_copy_01, "copy"));
        map.put("fax", new MenuItem("fax", R.drawable.ico_base_fax_01, "fax"));
        MENU_MAP = Collections.unmodifiableMap(map);
    }

    private final String mTitle;
    private final int mIcon;
    private final String mDescription;

    public MenuItem(String title, int icon, String description) {
        mTitle = title;
        mIcon = icon;
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    public String getDescription() {
        return mDescription;
    }
}
