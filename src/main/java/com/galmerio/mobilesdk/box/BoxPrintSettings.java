package com.galmerio.mobilesdk.box;

import java.io.Serializable;

/**
 * Settings for printing from a document box of the device. A printer keeps one (it is saved with
 * the printer); no setting is read yet.
 */
public class BoxPrintSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public BoxPrintSettings() {
    }
}
