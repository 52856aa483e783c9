/*
 * Stand-in for the Qoppa PDF viewer's DocumentListener (not served by any registry): what
 * QPDFViewerView tells about its document.
 */
package com.qoppa.viewer.listeners;

public interface DocumentListener {
    /** A document was loaded; QPDFViewerView.getDocument() returns it. */
    void documentOpened();

    /** The document was saved under the given path. */
    void documentSaved(String path);

    /** The zoom changed to the given scale (1 = page width fits the view). */
    void zoomChanged(float scale);
}
