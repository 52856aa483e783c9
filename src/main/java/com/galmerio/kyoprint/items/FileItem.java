package com.galmerio.kyoprint.items;

/**
 * A file of a list the user picks from, and whether it is picked.
 */
public class FileItem {

    private final String mName;
    private boolean mSelected;

    public FileItem(String name, boolean selected) {
        mName = name;
        mSelected = selected;
    }

    public String getName() {
        return mName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
