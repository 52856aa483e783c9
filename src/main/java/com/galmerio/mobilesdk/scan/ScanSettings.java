/*
 * Holds the options of one scan job in mutable fields with defaults, each behind a getter and
 * setter that store the argument unchanged. Every nested enum follows one pattern: the constructor
 * stores a code, getValue returns it, and a static getEnum scans values() in declaration order for
 * the constant with that code. Unknown codes never throw or give null; they fall back to the first
 * declared constant, which is not always the field's default. As a Serializable class, an instance
 * persists or travels with its enum fields written by constant name.
 */
package com.galmerio.mobilesdk.scan;

import java.io.Serializable;

/**
 * The settings of one scan job. Each nested enum carries the app's (and the device's) integer
 * code as its value; getEnum turns such a code into the constant.
 */
public class ScanSettings implements Serializable {

    /**
     * Here the codes equal the ordinals, so getValue and ordinal() agree; that does not hold for
     * KmSdkScanPaperSize or KmSdkScanPosition.
     */
    public enum KmSdkScanColorSetting {
        FULL_COLOR(0), GRAYSCALE(1), BLACK_AND_WHITE(2);

        private final int mValue;

        KmSdkScanColorSetting(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanColorSetting getEnum(int value) {
            // A linear scan over a fresh copy of the constants that values() returns on each call,
            // at most three comparisons here.
            for (KmSdkScanColorSetting e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // Example: getEnum(5) matches nothing and returns FULL_COLOR, which is also the field
            // default.
            return values()[0];
        }
    }

    public enum KmSdkScanDuplexSetting {
        OFF(0), SHORT_EDGE(1), LONG_EDGE(2);

        private final int mValue;

        KmSdkScanDuplexSetting(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanDuplexSetting getEnum(int value) {
            for (KmSdkScanDuplexSetting e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // Example: getEnum(-1) returns OFF, so an unrecognised duplex code turns duplex
            // scanning off.
            return values()[0];
        }
    }

    public enum KmSdkScanFileType {
        PDF(0), TIFF(1), JPEG(2);

        private final int mValue;

        KmSdkScanFileType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanFileType getEnum(int value) {
            for (KmSdkScanFileType e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // Example: getEnum(7) returns PDF, the field default.
            return values()[0];
        }
    }

    // Equal to the device original-size codes and the app paper codes.
    public enum KmSdkScanPaperSize {
        /**
         * Codes 18 to 20 are skipped and FOLIO is 21, so code and ordinal differ throughout: A3
         * has ordinal 0 but code 1, and FOLIO ordinal 17 but code 21.
         */
        A3(1), A4(2), A4_R(3), A5(4), A5_R(5), A6(6), B4(7), B5(8), B5_R(9), B6(10), B6_R(11),
        LEDGER(12), LETTER(13), LETTER_R(14), LEGAL(15), STATEMENT(16), STATEMENT_R(17), FOLIO(21);

        private final int mValue;

        KmSdkScanPaperSize(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanPaperSize getEnum(int value) {
            for (KmSdkScanPaperSize e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // Example: getEnum(18) or getEnum(0) returns A3, not the field default A4, so an
            // unknown size reads as A3.
            return values()[0];
        }
    }

    public enum KmSdkScanOrientation {
        PORTRAIT(0), LANDSCAPE(1);

        private final int mValue;

        KmSdkScanOrientation(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanOrientation getEnum(int value) {
            for (KmSdkScanOrientation e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // Example: getEnum(2) returns PORTRAIT.
            return values()[0];
        }
    }

    // Equal to the device original-orientation codes: 1 top edge left, 2 top edge top.
    public enum KmSdkScanPosition {
        /**
         * There is no code 0: getEnum(0) falls back to SHORT_EDGE_LEFT, while getEnum(2) gives
         * LONG_EDGE_LEFT.
         */
        SHORT_EDGE_LEFT(1), LONG_EDGE_LEFT(2);

        private final int mValue;

        KmSdkScanPosition(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanPosition getEnum(int value) {
            for (KmSdkScanPosition e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            return values()[0];
        }
    }

    public enum KmSdkScanResolution {
        /**
         * The codes are indices, not dots per inch: DPI_600 has the value 3, and getEnum(300)
         * returns DPI_200.
         */
        DPI_200(0), DPI_300(1), DPI_400(2), DPI_600(3);

        private final int mValue;

        KmSdkScanResolution(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanResolution getEnum(int value) {
            for (KmSdkScanResolution e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // The fallback DPI_200 is lower than the field default DPI_300, so an unknown code
            // decodes to a lower resolution than a fresh object has.
            return values()[0];
        }
    }

    public enum KmSdkScanQuality {
        TEXT(0), TEXT_PHOTO(1), PHOTO(2);

        private final int mValue;

        KmSdkScanQuality(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanQuality getEnum(int value) {
            for (KmSdkScanQuality e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // Example: getEnum(3) returns TEXT, which is also the field default.
            return values()[0];
        }
    }

    /**
     * Null until set; nothing derives a file name from the other settings.
     */
    private String mScanFileName;
    private KmSdkScanColorSetting mColorMode = KmSdkScanColorSetting.FULL_COLOR;
    private KmSdkScanDuplexSetting mDuplex = KmSdkScanDuplexSetting.OFF;
    private KmSdkScanFileType mFileType = KmSdkScanFileType.PDF;
    /**
     * These start as false and 0. setPagesPerFile takes any int unchecked, and nothing ties it to
     * mFileSeparation.
     */
    private boolean mFileSeparation;
    private int mPagesPerFile;
    private KmSdkScanPaperSize mPaperSize = KmSdkScanPaperSize.A4;
    private KmSdkScanOrientation mOrientation = KmSdkScanOrientation.PORTRAIT;
    /**
     * Stored on its own; it changes neither mOrientation nor mPosition.
     */
    private boolean mPortraitReversed;
    private KmSdkScanPosition mPosition = KmSdkScanPosition.SHORT_EDGE_LEFT;
    private KmSdkScanResolution mResolution = KmSdkScanResolution.DPI_300;
    private KmSdkScanQuality mScanQuality = KmSdkScanQuality.TEXT;
    private boolean mContinuousScan;

    /**
     * Getters return the stored value as is, including a null that a caller set.
     */
    public String getScanFileName() { return mScanFileName; }
    public void setScanFileName(String scanFileName) { mScanFileName = scanFileName; }
    public KmSdkScanColorSetting getColorMode() { return mColorMode; }
    public void setColorMode(KmSdkScanColorSetting colorMode) { mColorMode = colorMode; }
    public KmSdkScanDuplexSetting getDuplex() { return mDuplex; }
    public void setDuplex(KmSdkScanDuplexSetting duplex) { mDuplex = duplex; }
    public KmSdkScanFileType getFileType() { return mFileType; }
    public void setFileType(KmSdkScanFileType fileType) { mFileType = fileType; }
    public boolean isFileSeparation() { return mFileSeparation; }
    public void setFileSeparation(boolean fileSeparation) { mFileSeparation = fileSeparation; }
    public int getPagesPerFile() { return mPagesPerFile; }
    public void setPagesPerFile(int pagesPerFile) { mPagesPerFile = pagesPerFile; }
    public KmSdkScanPaperSize getPaperSize() { return mPaperSize; }
    public void setPaperSize(KmSdkScanPaperSize paperSize) { mPaperSize = paperSize; }
    public KmSdkScanOrientation getOrientation() { return mOrientation; }
    public void setOrientation(KmSdkScanOrientation orientation) { mOrientation = orientation; }
    public boolean isPortraitReversed() { return mPortraitReversed; }
    public void setPortraitReversed(boolean portraitReversed) { mPortraitReversed = portraitReversed; }
    public KmSdkScanPosition getPosition() { return mPosition; }
    public void setPosition(KmSdkScanPosition position) { mPosition = position; }
    public KmSdkScanResolution getResolution() { return mResolution; }
    public void setResolution(KmSdkScanResolution resolution) { mResolution = resolution; }
    public KmSdkScanQuality getScanQuality() { return mScanQuality; }
    public void setScanQuality(KmSdkScanQuality scanQuality) { mScanQuality = scanQuality; }
    public boolean isContinuousScan() { return mContinuousScan; }
    public void setContinuousScan(boolean continuousScan) { mContinuousScan = continuousScan; }
}
