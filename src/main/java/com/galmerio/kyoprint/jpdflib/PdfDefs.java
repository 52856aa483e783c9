package com.galmerio.kyoprint.jpdflib;

import java.io.Serializable;

/**
 * Page definitions of the print path.
 */
public class PdfDefs {

    /**
     * The printable area of a paper size, in 1/600 inch.
     */
    public static class MediaSize implements Serializable {
        private final float printableX;
        private final float printableY;

        public MediaSize(float printableX, float printableY) {
            this.printableX = printableX;
            this.printableY = printableY;
        }

        public float getPrintableX() {
            return printableX;
        }

        public float getPrintableY() {
            return printableY;
        }
    }
}
