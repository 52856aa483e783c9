/*
 * Collects one scan-to-fax job as mutable fields: six enum-typed choices, an int density, a
 * continuous-scan flag and a list of Destination objects. Since unknown codes fall back to the
 * first constant, a bad code quietly becomes NORMAL, TOP_EDGE_LEFT, OFF, A3, SAME_AS_ORIGINAL or
 * TEXT instead of failing.
 */
package com.galmerio.mobilesdk.fax;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The settings of one scan-to-fax job and its destinations. Each nested enum carries the app's
 * integer code as its value; getEnum turns such a code into the constant.
 */
public class ScanToFaxSettings implements Serializable {

    public enum KmSdkScanResolution {
        NORMAL(0), FINE(1), SUPER_FINE(2), ULTRA_FINE(3);

        private final int mValue;

        KmSdkScanResolution(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanResolution getEnum(int value) {
            // Linear scan over a fresh values() array; with codes 0 to 3 in order, getEnum(2)
            // returns SUPER_FINE on the third pass.
            for (KmSdkScanResolution e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            return values()[0];
        }
    }

    // Equal to the app scan position codes: 1 top edge left, 2 top edge top.
    public enum KmSdkOriginalOrientation {
        /**
         * Codes start at 1, so getEnum(0) finds nothing and returns TOP_EDGE_LEFT, while a new
         * settings object defaults to TOP_EDGE_TOP.
         */
        TOP_EDGE_LEFT(1), TOP_EDGE_TOP(2);

        private final int mValue;

        KmSdkOriginalOrientation(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkOriginalOrientation getEnum(int value) {
            for (KmSdkOriginalOrientation e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            return values()[0];
        }
    }

    public enum KmSdkScanDuplexSetting {
        /**
         * getEnum(2) returns LONG_EDGE; getEnum(-1) or getEnum(3) returns OFF.
         */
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
            return values()[0];
        }
    }

    public enum KmSdkScanPaperSize {
        /**
         * Codes 18 to 20 have no constant, so getEnum(19) returns A3 like any other unknown code;
         * FOLIO answers only to 21.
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
            return values()[0];
        }
    }

    public enum KmSdkSendingSize {
        /**
         * Each size shares its code with the same-named KmSdkScanPaperSize constant, so
         * B4.getValue() is 7 in both; SAME_AS_ORIGINAL's 0 has no paper-size match, and
         * KmSdkScanPaperSize.getEnum(0) gives A3.
         */
        SAME_AS_ORIGINAL(0), A3(1), A4(2), B4(7), LEDGER(12), LETTER(13);

        private final int mValue;

        KmSdkSendingSize(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkSendingSize getEnum(int value) {
            for (KmSdkSendingSize e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // The fallback here is SAME_AS_ORIGINAL, the same constant the field defaults to.
            return values()[0];
        }
    }

    public enum KmSdkScanQuality {
        /**
         * getEnum(1) returns TEXT_PHOTO; any code above 2 returns TEXT.
         */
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
            return values()[0];
        }
    }

    /**
     * Field defaults are NORMAL, TOP_EDGE_TOP, density 0, duplex OFF, A4 scan size,
     * SAME_AS_ORIGINAL sending size and TEXT quality.
     */
    private KmSdkScanResolution mScanResolution = KmSdkScanResolution.NORMAL;
    private KmSdkOriginalOrientation mOrientation = KmSdkOriginalOrientation.TOP_EDGE_TOP;
    private int mDensity;
    private KmSdkScanDuplexSetting mScanDuplex = KmSdkScanDuplexSetting.OFF;
    private KmSdkScanPaperSize mScanPaperSize = KmSdkScanPaperSize.A4;
    private KmSdkSendingSize mSendingSize = KmSdkSendingSize.SAME_AS_ORIGINAL;
    private KmSdkScanQuality mQuality = KmSdkScanQuality.TEXT;
    private boolean mContinuousScanOn;
    /**
     * getDestinationList hands out this list itself, so adding to the returned list changes these
     * settings; setDestinationList keeps the caller's list by reference and stores null as well.
     */
    private ArrayList<Destination> mDestinationList = new ArrayList<Destination>();

    public KmSdkScanResolution getScanResolution() { return mScanResolution; }
    public void setScanResolution(KmSdkScanResolution scanResolution) { mScanResolution = scanResolution; }
    public KmSdkOriginalOrientation getOrientation() { return mOrientation; }
    public void setOrientation(KmSdkOriginalOrientation orientation) { mOrientation = orientation; }
    public int getDensity() { return mDensity; }
    /**
     * Density takes any int; nothing here bounds it.
     */
    public void setDensity(int density) { mDensity = density; }
    public KmSdkScanDuplexSetting getScanDuplex() { return mScanDuplex; }
    public void setScanDuplex(KmSdkScanDuplexSetting scanDuplex) { mScanDuplex = scanDuplex; }
    public KmSdkScanPaperSize getScanPaperSize() { return mScanPaperSize; }
    public void setScanPaperSize(KmSdkScanPaperSize scanPaperSize) { mScanPaperSize = scanPaperSize; }
    public KmSdkSendingSize getSendingSize() { return mSendingSize; }
    public void setSendingSize(KmSdkSendingSize sendingSize) { mSendingSize = sendingSize; }
    public KmSdkScanQuality getQuality() { return mQuality; }
    public void setQuality(KmSdkScanQuality quality) { mQuality = quality; }
    public boolean isContinuousScanOn() { return mContinuousScanOn; }
    public void setContinuousScanOn(boolean continuousScanOn) { mContinuousScanOn = continuousScanOn; }
    public ArrayList<Destination> getDestinationList() { return mDestinationList; }
    public void setDestinationList(ArrayList<Destination> destinationList) { mDestinationList = destinationList; }
}
