/*
 * Holds one copy job's choices as plain mutable fields that ScanToPrint.startScanToPrint takes
 * with AdvancedSettings. Counts, levels and punch values are ints, print-side choices use
 * PrintSettings enums, scan-side choices use ScanSettings enums, and four booleans start false. No
 * setter checks a range or rejects null, so whatever is set is passed on as it is.
 */
package com.galmerio.mobilesdk.copy;

import com.galmerio.mobilesdk.print.PrintSettings;
import com.galmerio.mobilesdk.scan.ScanSettings;

import java.io.Serializable;

/**
 * The settings of one copy (scan-to-print) job.
 */
public class ScanToPrintSettings implements Serializable {

    // 0 is AUTO, the app default zoom.
    public enum KmSdkScanToPrintZoomTypeSetting {
        /**
         * Codes run 0 to 2 in declaration order, so for these three the code equals the ordinal;
         * getEnum(1) returns _100 and getEnum(7) returns AUTO.
         */
        AUTO(0), _100(1), ZOMM_XY(2);

        private final int mValue;

        KmSdkScanToPrintZoomTypeSetting(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        // A code with no constant gives the first constant.
        public static KmSdkScanToPrintZoomTypeSetting getEnum(int value) {
            // values() builds a new array on each call, and the linear scan stops at the first
            // match, so duplicate codes would resolve to the earlier constant.
            for (KmSdkScanToPrintZoomTypeSetting e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            // values()[0] is whichever constant is declared first, so moving AUTO from the front
            // would change the fallback for unknown codes.
            return values()[0];
        }
    }

    /**
     * Copies and combine start at 1, while density, punch and punch position start at 0 as Java
     * int defaults.
     */
    private int mCopies = 1;
    private int mCombine = 1;
    private KmSdkScanToPrintZoomTypeSetting mZoom = KmSdkScanToPrintZoomTypeSetting.AUTO;
    /**
     * The zoom level starts at 100 and is stored apart from mZoom; nothing here changes one when
     * the other is set.
     */
    private int mZoomLevel = 100;
    private int mDensity;
    private int mPunch;
    private int mPunchPosition;
    /**
     * Print-side defaults are COLOR, AUTO paper source and staple OFF; the scan-side defaults
     * below are TEXT, A4, SHORT_EDGE_LEFT, duplex OFF and PORTRAIT.
     */
    private PrintSettings.KmSdkPrintColorSetting mColor = PrintSettings.KmSdkPrintColorSetting.COLOR;
    private PrintSettings.KmSdkPaperSource mPaperSource = PrintSettings.KmSdkPaperSource.AUTO;
    private PrintSettings.KmSdkPrintStapleSetting mStaple = PrintSettings.KmSdkPrintStapleSetting.OFF;
    private ScanSettings.KmSdkScanQuality mQuality = ScanSettings.KmSdkScanQuality.TEXT;
    private ScanSettings.KmSdkScanPaperSize mPaperSize = ScanSettings.KmSdkScanPaperSize.A4;
    private ScanSettings.KmSdkScanPosition mScanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;
    private ScanSettings.KmSdkScanDuplexSetting mDuplex = ScanSettings.KmSdkScanDuplexSetting.OFF;
    private ScanSettings.KmSdkScanOrientation mOrientation = ScanSettings.KmSdkScanOrientation.PORTRAIT;
    /**
     * These four flags start false and are set one by one; nothing ties mIsA3Device to the paper
     * size chosen.
     */
    private boolean mEcoPrintOn;
    private boolean mPortraitReversed;
    private boolean mIsA3Device;
    private boolean mContinuousScanOn;

    public int getCopies() { return mCopies; }
    /**
     * Any int is accepted here, including zero or negative counts.
     */
    public void setCopies(int copies) { mCopies = copies; }
    public int getCombine() { return mCombine; }
    public void setCombine(int combine) { mCombine = combine; }
    public KmSdkScanToPrintZoomTypeSetting getZoom() { return mZoom; }
    public void setZoom(KmSdkScanToPrintZoomTypeSetting zoom) { mZoom = zoom; }
    public int getZoomLevel() { return mZoomLevel; }
    public void setZoomLevel(int zoomLevel) { mZoomLevel = zoomLevel; }
    public int getDensity() { return mDensity; }
    public void setDensity(int density) { mDensity = density; }
    public int getPunch() { return mPunch; }
    public void setPunch(int punch) { mPunch = punch; }
    public int getPunchPosition() { return mPunchPosition; }
    public void setPunchPosition(int punchPosition) { mPunchPosition = punchPosition; }
    public PrintSettings.KmSdkPrintColorSetting getColor() { return mColor; }
    public void setColor(PrintSettings.KmSdkPrintColorSetting color) { mColor = color; }
    public PrintSettings.KmSdkPaperSource getPaperSource() { return mPaperSource; }
    public void setPaperSource(PrintSettings.KmSdkPaperSource paperSource) { mPaperSource = paperSource; }
    public PrintSettings.KmSdkPrintStapleSetting getStaple() { return mStaple; }
    public void setStaple(PrintSettings.KmSdkPrintStapleSetting staple) { mStaple = staple; }
    public ScanSettings.KmSdkScanQuality getQuality() { return mQuality; }
    public void setQuality(ScanSettings.KmSdkScanQuality quality) { mQuality = quality; }
    public ScanSettings.KmSdkScanPaperSize getPaperSize() { return mPaperSize; }
    public void setPaperSize(ScanSettings.KmSdkScanPaperSize paperSize) { mPaperSize = paperSize; }
    public ScanSettings.KmSdkScanPosition getScanPosition() { return mScanPosition; }
    public void setScanPosition(ScanSettings.KmSdkScanPosition scanPosition) { mScanPosition = scanPosition; }
    public ScanSettings.KmSdkScanDuplexSetting getDuplex() { return mDuplex; }
    public void setDuplex(ScanSettings.KmSdkScanDuplexSetting duplex) { mDuplex = duplex; }
    public ScanSettings.KmSdkScanOrientation getOrientation() { return mOrientation; }
    public void setOrientation(ScanSettings.KmSdkScanOrientation orientation) { mOrientation = orientation; }
    public boolean isEcoPrintOn() { return mEcoPrintOn; }
    public void setEcoPrintOn(boolean ecoPrintOn) { mEcoPrintOn = ecoPrintOn; }
    public boolean isPortraitReversed() { return mPortraitReversed; }
    public void setPortraitReversed(boolean portraitReversed) { mPortraitReversed = portraitReversed; }
    public boolean isA3Device() { return mIsA3Device; }
    public void setIsA3Device(boolean isA3Device) { mIsA3Device = isA3Device; }
    public boolean isContinuousScanOn() { return mContinuousScanOn; }
    public void setContinuousScanOn(boolean continuousScanOn) { mContinuousScanOn = continuousScanOn; }
}
