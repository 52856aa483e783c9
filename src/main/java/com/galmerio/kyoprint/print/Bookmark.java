package com.galmerio.kyoprint.print;

import java.io.Serializable;

/** A kept web page: the title the bookmark list shows and the address it loads. */
public class Bookmark implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String url;

    public Bookmark(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public String toString() {
        return title == null || title.isEmpty() ? url : title;
    }
}
