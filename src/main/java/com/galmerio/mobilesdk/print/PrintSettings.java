/*
 * Holds the options of one print job as mutable fields whose initializers are the defaults, each
 * behind a getter and setter pair that stores the argument unchanged, with no range, null or
 * cross-field checks. Nested enums name the choices. Only the paper source carries an explicit
 * device number; the other enums are identified by constant name or position. Being Serializable,
 * an instance can be written out and read back whole, enum fields included.
 */
package com.galmerio.mobilesdk.print;

import java.io.Serializable;

/**
 * The settings of one print job: the file, copies, layout, paper, finishing, the protocol and the
 * netManager / private print and PDF values. The transport reads them through the getters.
 */
public class PrintSettings implements Serializable {

    public enum KmSdkPrintColorSetting { COLOR, MONOCHROME }

    // The values follow the device's feeder numbering: 0 no setup (auto), 1 MP tray,
    // cassette n = n + 1.
    public enum KmSdkPaperSource {
        /**
         * Example: CASSETTE3 maps to 4, cassette 3 plus 1. getValue returns the number given here
         * rather than the ordinal, though for this list the two happen to coincide.
         */
        AUTO(0), MP_TRAY(1), CASSETTE1(2), CASSETTE2(3), CASSETTE3(4), CASSETTE4(5), CASSETTE5(6),
        CASSETTE6(7), CASSETTE7(8);

        private final int mValue;

        KmSdkPaperSource(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * These enums carry no codes of their own, so ordinal() follows declaration order and
     * inserting a constant in the middle shifts every later ordinal. Java serialization writes
     * enum fields by constant name, so renaming a constant stops older serialized objects from
     * reading back.
     */
    public enum KmSdkPrintStapleSetting {
        OFF, FRONT, BACK, TWO, UPPER_LEFT, UPPER_RIGHT, LEFT, UPPER, RIGHT, BOOKLET, LOWER_LEFT,
        LOWER_RIGHT, BOTTOM
    }

    public enum KmSdkPrintDuplexSetting { OFF, LONG_EDGE, SHORT_EDGE }

    public enum KmSdkPrintOrientation { PORTRAIT, LANDSCAPE }

    public enum KmSdkPrintPagesPerSheet { OFF, TWO, FOUR }

    public enum KmSdkPrintPaperSize {
        LETTER, LEGAL, A3, A4, A5, B4, B5, EXECUTIVE, LEDGER, STATEMENT, HAGAKI, FOLIO, A6, B6
    }

    public enum KmSdkMediaType {
        AUTO, TRANSPARENCY, PLAIN, LABELS, PREPRINTED, COATED, THICK, HIGH_QUALITY, BOND, RECYCLED,
        VELLUM, ROUGH, LETTERHEAD, COLOR_MEDIA, PREPUNCHED, ENVELOPE, CARDSTOCK, CUSTOM1, CUSTOM2,
        CUSTOM3, CUSTOM4, CUSTOM5, CUSTOM6, CUSTOM7, CUSTOM8
    }

    public enum KmSdkPrintQuality { DRAFT, NORMAL, HIGH }

    public enum KmSdkPrintPunchSetting { OFF, PUNCH_UNIT_1, PUNCH_UNIT_2 }

    /**
     * Null until set; there is no default file.
     */
    private String mPrintFileName;
    /**
     * Both counts start at 1 and the setters accept any int, so 0 or a negative value is stored as
     * given.
     */
    private int mPrintNumOfFiles = 1;
    private int mCopies = 1;
    /**
     * Defaults apply only to a freshly constructed object; any enum setter can replace them with
     * null, which the getter then returns.
     */
    private KmSdkPrintColorSetting mColorMode = KmSdkPrintColorSetting.COLOR;
    private KmSdkPrintDuplexSetting mDuplex = KmSdkPrintDuplexSetting.OFF;
    private KmSdkPrintOrientation mOrientation = KmSdkPrintOrientation.PORTRAIT;
    private boolean mCollate;
    private KmSdkPrintPagesPerSheet mPagesPerSheet = KmSdkPrintPagesPerSheet.OFF;
    /**
     * Both page bounds start at 0 and are stored independently; nothing keeps the start at or
     * below the end.
     */
    private int mStartPage;
    private int mEndPage;
    /**
     * A bare int with no enum behind it; it defaults to 0.
     */
    private int mPrintMode;
    private KmSdkPrintPaperSize mPaperSize = KmSdkPrintPaperSize.A4;
    private KmSdkPaperSource mPaperSource = KmSdkPaperSource.AUTO;
    private KmSdkMediaType mMediaType = KmSdkMediaType.AUTO;
    private KmSdkPrintQuality mPrintQuality = KmSdkPrintQuality.NORMAL;
    private KmSdkPrintStapleSetting mStaple = KmSdkPrintStapleSetting.OFF;
    private KmSdkPrintPunchSetting mPunch = KmSdkPrintPunchSetting.OFF;
    /**
     * RAW applies whenever a caller never sets a protocol.
     */
    private KmSdkPrintProtocol mPrintProtocol = KmSdkPrintProtocol.PRINT_RAW;
    /**
     * The plain and encrypted passwords are separate fields: setting one leaves the other
     * untouched, so a caller must fill whichever one the transport reads.
     */
    private String mPassword;
    private String mQueueName;
    private String mMobileDeviceName;
    /**
     * A short rather than a KmSdkPrintOrientation, defaulting to 0 and kept apart from
     * mOrientation; setting one never changes the other.
     */
    private short mPdfOrientation;
    private String mEncryptedPassword;
    private String mEncoding;

    /**
     * Each getter hands back the stored value or reference itself.
     */
    public String getPrintFileName() { return mPrintFileName; }
    public void setPrintFileName(String printFileName) { mPrintFileName = printFileName; }
    public int getPrintNumOfFiles() { return mPrintNumOfFiles; }
    public void setPrintNumOfFiles(int printNumOfFiles) { mPrintNumOfFiles = printNumOfFiles; }
    public int getCopies() { return mCopies; }
    public void setCopies(int copies) { mCopies = copies; }
    public KmSdkPrintColorSetting getColorMode() { return mColorMode; }
    public void setColorMode(KmSdkPrintColorSetting colorMode) { mColorMode = colorMode; }
    public KmSdkPrintDuplexSetting getDuplex() { return mDuplex; }
    public void setDuplex(KmSdkPrintDuplexSetting duplex) { mDuplex = duplex; }
    public KmSdkPrintOrientation getOrientation() { return mOrientation; }
    public void setOrientation(KmSdkPrintOrientation orientation) { mOrientation = orientation; }
    public boolean isCollate() { return mCollate; }
    public void setCollate(boolean collate) { mCollate = collate; }
    public KmSdkPrintPagesPerSheet getPagesPerSheet() { return mPagesPerSheet; }
    public void setPagesPerSheet(KmSdkPrintPagesPerSheet pagesPerSheet) { mPagesPerSheet = pagesPerSheet; }
    public int getStartPage() { return mStartPage; }
    public void setStartPage(int startPage) { mStartPage = startPage; }
    public int getEndPage() { return mEndPage; }
    public void setEndPage(int endPage) { mEndPage = endPage; }
    public int getPrintMode() { return mPrintMode; }
    public void setPrintMode(int printMode) { mPrintMode = printMode; }
    public KmSdkPrintPaperSize getPaperSize() { return mPaperSize; }
    public void setPaperSize(KmSdkPrintPaperSize paperSize) { mPaperSize = paperSize; }
    public KmSdkPaperSource getPaperSource() { return mPaperSource; }
    public void setPaperSource(KmSdkPaperSource paperSource) { mPaperSource = paperSource; }
    public KmSdkMediaType getMediaType() { return mMediaType; }
    public void setMediaType(KmSdkMediaType mediaType) { mMediaType = mediaType; }
    public KmSdkPrintQuality getPrintQuality() { return mPrintQuality; }
    public void setPrintQuality(KmSdkPrintQuality printQuality) { mPrintQuality = printQuality; }
    public KmSdkPrintStapleSetting getStaple() { return mStaple; }
    public void setStaple(KmSdkPrintStapleSetting staple) { mStaple = staple; }
    public KmSdkPrintPunchSetting getPunch() { return mPunch; }
    public void setPunch(KmSdkPrintPunchSetting punch) { mPunch = punch; }
    public KmSdkPrintProtocol getPrintProtocol() { return mPrintProtocol; }
    public void setPrintProtocol(KmSdkPrintProtocol printProtocol) { mPrintProtocol = printProtocol; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    public String getQueueName() { return mQueueName; }
    public void setQueueName(String queueName) { mQueueName = queueName; }
    public String getMobileDeviceName() { return mMobileDeviceName; }
    public void setMobileDeviceName(String mobileDeviceName) { mMobileDeviceName = mobileDeviceName; }
    public short getPdfOrientation() { return mPdfOrientation; }
    public void setPdfOrientation(short pdfOrientation) { mPdfOrientation = pdfOrientation; }
    public String getEncryptedPassword() { return mEncryptedPassword; }
    public void setEncryptedPassword(String encryptedPassword) { mEncryptedPassword = encryptedPassword; }
    public String getEncoding() { return mEncoding; }
    public void setEncoding(String encoding) { mEncoding = encoding; }
}
