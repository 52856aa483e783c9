/*
 * Fills the mobile SDK's print, scan, copy, fax and login settings objects from the app's own
 * settings before a job is sent. Each static method takes an SDK object made by the caller and
 * writes into it in place, so nothing is returned. Source data comes from a Devmode, the app's
 * ScanSettings or ScanToFaxSettings, or login flags. Shared state such as the current file name,
 * credentials, device type and current printer is read from Globals and Common. Integer codes are
 * turned into SDK enums by switch statements, and any code that is not listed falls back to a
 * fixed default.
 */
package com.galmerio.kyoprint.device;

import android.util.Log;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.mobilesdk.AdvancedSettings;
import com.galmerio.mobilesdk.auth.KmSdkAuthMode;
import com.galmerio.mobilesdk.copy.ScanToPrintSettings;
import com.galmerio.mobilesdk.discovery.KmSdkDeviceGroup;
import com.galmerio.mobilesdk.fax.ScanToFaxSettings;
import com.galmerio.mobilesdk.print.KmSdkPrintProtocol;
import com.galmerio.mobilesdk.print.PrintSettings;
import com.galmerio.mobilesdk.scan.ScanSettings;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds no instance state: every method is static and writes straight into the object it is given,
 * so the Serializable marker carries no fields.
 */
public class SdkSettings implements Serializable {

    // Set Print Setting By Applying JpdfLib Devmode
    public static void setPrintSettings(PrintSettings printSettings, Devmode devMode, int printProtocol) {
        // A null target or null Devmode leaves printSettings unchanged, and the caller gets no
        // signal that nothing was applied.
        if (printSettings == null || devMode == null) {
            return;
        }
        // The file name comes from Common rather than the Devmode, so Common must already point at
        // the file being printed; the same name later decides the PDF branch.
        printSettings.setPrintFileName(Common.getPrintFileName());
        printSettings.setPrintNumOfFiles(1);
        printSettings.setCopies(devMode.dmCopies);
        // Only dmColor 2 gives COLOR; every other value, including 0 and 1, prints monochrome.
        printSettings.setColorMode((devMode.dmColor == 2) ? PrintSettings.KmSdkPrintColorSetting.COLOR : PrintSettings.KmSdkPrintColorSetting.MONOCHROME);
        // Duplex is applied only when cDuplexFlag reports true at index 1; otherwise dmDuplex is
        // ignored and duplex is OFF.
        if (devMode.cDuplexFlag.get(1)) {
            // The edge depends on both dmDuplex and orientation. dmDuplex 3 with portrait (1)
            // gives LONG_EDGE and with landscape gives SHORT_EDGE. Any other dmDuplex swaps these,
            // so dmDuplex 2 in portrait gives SHORT_EDGE.
            if (devMode.dmDuplex == 3) {
                if (devMode.dmOrientation == 1) {
                    printSettings.setDuplex(PrintSettings.KmSdkPrintDuplexSetting.LONG_EDGE);
                } else {
                    printSettings.setDuplex(PrintSettings.KmSdkPrintDuplexSetting.SHORT_EDGE);
                }
            } else {
                if (devMode.dmOrientation == 1) {
                    printSettings.setDuplex(PrintSettings.KmSdkPrintDuplexSetting.SHORT_EDGE);
                } else {
                    printSettings.setDuplex(PrintSettings.KmSdkPrintDuplexSetting.LONG_EDGE);
                }
            }
        } else {
            printSettings.setDuplex(PrintSettings.KmSdkPrintDuplexSetting.OFF);
        }
        // Orientation 1 is portrait, and any other value, not only 2, is sent as landscape.
        printSettings.setOrientation((devMode.dmOrientation == 1) ? PrintSettings.KmSdkPrintOrientation.PORTRAIT : PrintSettings.KmSdkPrintOrientation.LANDSCAPE);
        printSettings.setCollate(devMode.dmCollate != 0);
        // Only 2-up and 4-up are mapped, so an nNup of 1, 6, 9 or 0 all print one page per sheet.
        PrintSettings.KmSdkPrintPagesPerSheet printPageNUp = PrintSettings.KmSdkPrintPagesPerSheet.OFF;
        switch (devMode.nNup) {
            case 2:
                printPageNUp = PrintSettings.KmSdkPrintPagesPerSheet.TWO;
                break;
            case 4:
                printPageNUp = PrintSettings.KmSdkPrintPagesPerSheet.FOUR;
                break;
        }
        printSettings.setPagesPerSheet(printPageNUp);
        // The start and end page go through unchanged, so any page-range checks are left to the
        // SDK.
        printSettings.setStartPage(devMode.sStartPage);
        printSettings.setEndPage(devMode.sEndPage);
        printSettings.setPrintMode(devMode.nPrintMode);
        // LETTER is both the default and the target of code 1, so an unknown dmPaperSize such as
        // 10 still prints on LETTER rather than failing.
        PrintSettings.KmSdkPrintPaperSize printPaperSize = PrintSettings.KmSdkPrintPaperSize.LETTER;
        switch (devMode.dmPaperSize) {
            case 1:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.LETTER;
                break;
            case 5:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.LEGAL;
                break;
            case 8:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.A3;
                break;
            case 9:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.A4;
                break;
            case 11:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.A5;
                break;
            case 12:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.B4;
                break;
            case 13:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.B5;
                break;
            case 7:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.EXECUTIVE;
                break;
            case 4:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.LEDGER;
                break;
            case 6:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.STATEMENT;
                break;
            case 43:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.HAGAKI;
                break;
            case 14:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.FOLIO;
                break;
            case 70:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.A6;
                break;
            case 88:
                printPaperSize = PrintSettings.KmSdkPrintPaperSize.B6;
                break;
        }
        printSettings.setPaperSize(printPaperSize);
        // An unlisted dmDefaultSource, for example 7, leaves the source on AUTO. Cassette numbers
        // do not follow the code order: 14 is cassette 1 and 2 is cassette 3.
        PrintSettings.KmSdkPaperSource paperSource = PrintSettings.KmSdkPaperSource.AUTO;
        switch (devMode.dmDefaultSource) {
            case 14:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE1;
                break;
            case 3:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE2;
                break;
            case 2:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE3;
                break;
            case 257:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE4;
                break;
            case 258:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE5;
                break;
            case 259:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE6;
                break;
            case 260:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE7;
                break;
            case 4:
                paperSource = PrintSettings.KmSdkPaperSource.MP_TRAY;
                break;
        }
        printSettings.setPaperSource(paperSource);
        // Codes 257 to 273 run in sequence from BOND to CUSTOM8, so 266 gives CUSTOM1 and 273
        // gives CUSTOM8. Codes outside the listed set keep AUTO.
        PrintSettings.KmSdkMediaType mediaType = PrintSettings.KmSdkMediaType.AUTO;
        switch (devMode.dmMediaType) {
            case 2:
                mediaType = PrintSettings.KmSdkMediaType.TRANSPARENCY;
                break;
            case 1:
                mediaType = PrintSettings.KmSdkMediaType.PLAIN;
                break;
            case 276:
                mediaType = PrintSettings.KmSdkMediaType.LABELS;
                break;
            case 277:
                mediaType = PrintSettings.KmSdkMediaType.PREPRINTED;
                break;
            case 286:
                mediaType = PrintSettings.KmSdkMediaType.COATED;
                break;
            case 288:
                mediaType = PrintSettings.KmSdkMediaType.THICK;
                break;
            case 289:
                mediaType = PrintSettings.KmSdkMediaType.HIGH_QUALITY;
                break;
            case 257:
                mediaType = PrintSettings.KmSdkMediaType.BOND;
                break;
            case 258:
                mediaType = PrintSettings.KmSdkMediaType.RECYCLED;
                break;
            case 259:
                mediaType = PrintSettings.KmSdkMediaType.VELLUM;
                break;
            case 260:
                mediaType = PrintSettings.KmSdkMediaType.ROUGH;
                break;
            case 261:
                mediaType = PrintSettings.KmSdkMediaType.LETTERHEAD;
                break;
            case 262:
                mediaType = PrintSettings.KmSdkMediaType.COLOR_MEDIA;
                break;
            case 263:
                mediaType = PrintSettings.KmSdkMediaType.PREPUNCHED;
                break;
            case 264:
                mediaType = PrintSettings.KmSdkMediaType.ENVELOPE;
                break;
            case 265:
                mediaType = PrintSettings.KmSdkMediaType.CARDSTOCK;
                break;
            case 266:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM1;
                break;
            case 267:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM2;
                break;
            case 268:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM3;
                break;
            case 269:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM4;
                break;
            case 270:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM5;
                break;
            case 271:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM6;
                break;
            case 272:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM7;
                break;
            case 273:
                mediaType = PrintSettings.KmSdkMediaType.CUSTOM8;
                break;
        }
        printSettings.setMediaType(mediaType);
        // The fallback here is DRAFT, not NORMAL: only 3 and 5 lift the quality, so a value of 4
        // or 0 goes out as DRAFT.
        PrintSettings.KmSdkPrintQuality printQuality = PrintSettings.KmSdkPrintQuality.DRAFT;
        switch (devMode.nQuality) {
            case 3:
                printQuality = PrintSettings.KmSdkPrintQuality.NORMAL;
                break;
            case 5:
                printQuality = PrintSettings.KmSdkPrintQuality.HIGH;
                break;
        }
        printSettings.setPrintQuality(printQuality);
        // This Devmode mapping knows only booklet (3), back (10) and front (11). The richer staple
        // table in setCopySettings uses different codes, for instance 18 for BACK there.
        PrintSettings.KmSdkPrintStapleSetting printStaple = PrintSettings.KmSdkPrintStapleSetting.OFF;
        switch (devMode.nStapleMode) {
            case 3:
                printStaple = PrintSettings.KmSdkPrintStapleSetting.BOOKLET;
                break;
            case 10:
                printStaple = PrintSettings.KmSdkPrintStapleSetting.BACK;
                break;
            case 11:
                printStaple = PrintSettings.KmSdkPrintStapleSetting.FRONT;
                break;
        }
        printSettings.setStaple(printStaple);
        // Only punch modes 14 and 15 select a punch unit; any other value turns punching off.
        PrintSettings.KmSdkPrintPunchSetting printPunch = PrintSettings.KmSdkPrintPunchSetting.OFF;
        switch (devMode.nPunchMode) {
            case 14:
                printPunch = PrintSettings.KmSdkPrintPunchSetting.PUNCH_UNIT_1;
                break;
            case 15:
                printPunch = PrintSettings.KmSdkPrintPunchSetting.PUNCH_UNIT_2;
                break;
        }
        printSettings.setPunch(printPunch);
        printSettings.setCollate(devMode.dmCollate != 0);
        // PRINT_RAW is both the default and the mapping for 1, so 0, 4 or any other unknown code
        // prints over RAW.
        KmSdkPrintProtocol protocol = KmSdkPrintProtocol.PRINT_RAW;
        if (printProtocol == 1) {
            protocol = KmSdkPrintProtocol.PRINT_RAW;
        } else if (printProtocol == 2) {
            protocol = KmSdkPrintProtocol.PRINT_IPP;
        } else if (printProtocol == 3) {
            protocol = KmSdkPrintProtocol.PRINT_IPPS;
        }
        printSettings.setPrintProtocol(protocol);
        // When bKMPM is set, the password, queue name and mobile device name are converted into
        // Strings from the Devmode arrays and sent together.
        if (devMode.bKMPM) {
            String pass = new String(devMode.szPassword);
            String queue = new String(devMode.szQueueName);
            String device = new String(devMode.szMobileDeviceName);
            printSettings.setPassword(pass);
            printSettings.setQueueName(queue);
            printSettings.setMobileDeviceName(device);
        }
        // Job retention mode 3 needs the mobile device name even when bKMPM is off. When both
        // apply, the same name is written twice with the same value.
        if (devMode.bJobRetention && devMode.nJobRetentionMode == 3) {
            String device = new String(devMode.szMobileDeviceName);
            printSettings.setMobileDeviceName(device);
        }
        // The PDF test looks only at the file name from Common, not at the file's content.
        if (Common.IsPDFFile(Common.getPrintFileName())) {
            // 1 = portrait, 2 = landscape
            if (Globals.isPdfOrientationPortrait()) {
                printSettings.setPdfOrientation((short) 1);
            } else {
                printSettings.setPdfOrientation((short) 2);
            }
            // Set the encrypted PDF file password.
            if (devMode.szUserPassword != null && !devMode.szUserPassword.isEmpty()) {
                printSettings.setEncryptedPassword(devMode.szUserPassword);
            }
        } else {
            // Non-PDF jobs always get an empty encrypted password set explicitly.
            printSettings.setEncryptedPassword("");
        }
        // Encoding is taken from Common last, after all the Devmode fields, so it does not depend
        // on the branches above.
        printSettings.setEncoding(Common.getFileEncoding());
    }

    // Set Scan Setting By Applying Scan Setting
    public static void setScanSettings(ScanSettings sdkScanSettings, com.galmerio.kyoprint.ScanSettings scanSettings) {
        // A null argument on either side makes this a no-op.
        if (sdkScanSettings == null || scanSettings == null) {
            return;
        }
        sdkScanSettings.setScanFileName(scanSettings.getScanFileName());
        sdkScanSettings.setColorMode(ScanSettings.KmSdkScanColorSetting.getEnum(scanSettings.getColor()));
        sdkScanSettings.setDuplex(ScanSettings.KmSdkScanDuplexSetting.getEnum(scanSettings.getDuplex()));
        sdkScanSettings.setFileType(ScanSettings.KmSdkScanFileType.getEnum(scanSettings.getFileType()));
        sdkScanSettings.setFileSeparation(scanSettings.isFileSeparationOn());
        sdkScanSettings.setPagesPerFile(scanSettings.getPagesPerFile());
        sdkScanSettings.setPaperSize(ScanSettings.KmSdkScanPaperSize.getEnum(scanSettings.getPaperSize()));
        sdkScanSettings.setOrientation(ScanSettings.KmSdkScanOrientation.getEnum(scanSettings.getOrientation()));
        // Portrait-reversed is always false; no field of the app settings can turn it on.
        sdkScanSettings.setPortraitReversed(false);
        sdkScanSettings.setPosition(ScanSettings.KmSdkScanPosition.getEnum(scanSettings.getScanPosition()));
        sdkScanSettings.setResolution(ScanSettings.KmSdkScanResolution.getEnum(scanSettings.getResolution()));
        sdkScanSettings.setScanQuality(ScanSettings.KmSdkScanQuality.getEnum(scanSettings.getQuality()));
        sdkScanSettings.setContinuousScan(scanSettings.isContinuousScan());
    }

    /**
     * Set KmSdk Advanced Setting
     */
    public static void setAdvancedSettings(AdvancedSettings advancedSettings, boolean bUserLogin, boolean bJobAccount, boolean bPrivatePrint, boolean bNetManager, String user, String pass, int printProtocol) {
        // Only the target is null-checked, because the remaining arguments are primitives or
        // Strings that are passed straight through.
        if (advancedSettings == null) {
            return;
        }
        advancedSettings.setUserLoginRequired(bUserLogin);
        // Credentials and auth mode are set only when login is required. With login off, the
        // target keeps whatever name, password and mode it already had.
        if (bUserLogin) {
            advancedSettings.setUserName(Globals.getUserName());
            advancedSettings.setPassword(Globals.getPassword());
            if (Globals.isLocalAuthentication()) {
                advancedSettings.setAuthMode(KmSdkAuthMode.LOCAL);
            } else {
                advancedSettings.setAuthMode(KmSdkAuthMode.NETWORK);
            }
        }
        // Each feature flag is always written, but its ID is set only when the flag is true, so a
        // false flag leaves any earlier ID in place.
        advancedSettings.setJobAccounting(bJobAccount);
        if(bJobAccount){
            advancedSettings.setJobAccountId(Globals.getJobAccountID());
        }
        advancedSettings.setPrivatePrint(bPrivatePrint);
        if(bPrivatePrint){
            advancedSettings.setPrivatePrintId(Globals.getPrivatePrintID());
        }
        // NetManager runs after the login block, so when both flags are true the user and pass
        // arguments overwrite the Globals credentials set above. Moving this block earlier would
        // flip which credentials win.
        advancedSettings.setNetManager(bNetManager);
        if(bNetManager){
            advancedSettings.setUserName(user);
            advancedSettings.setPassword(pass);
        }

        // Globals.getType codes 1, 2 and 3 choose the device group; any other code, including 0,
        // keeps TYPE_KM.
        int nDevType = Globals.getType();
        KmSdkDeviceGroup deviceType = KmSdkDeviceGroup.TYPE_KM;
        switch (nDevType) {
            case 1:
                deviceType = KmSdkDeviceGroup.TYPE_KM;
                break;
            case 2:
                deviceType = KmSdkDeviceGroup.TYPE_UTAX;
                break;
            case 3:
                deviceType = KmSdkDeviceGroup.TYPE_OLIVETTI;
                break;
        }
        advancedSettings.setDeviceGroup(deviceType);

        // Same protocol table as in setPrintSettings: 2 gives IPP, 3 gives IPPS, and everything
        // else, including 1, gives RAW.
        KmSdkPrintProtocol protocol = KmSdkPrintProtocol.PRINT_RAW;
        if (printProtocol == 1) {
            protocol = KmSdkPrintProtocol.PRINT_RAW;
        } else if (printProtocol == 2) {
            protocol = KmSdkPrintProtocol.PRINT_IPP;
        } else if (printProtocol == 3) {
            protocol = KmSdkPrintProtocol.PRINT_IPPS;
        }
        advancedSettings.setPrintProtocol(protocol);
    }

    // Set CopyJob Setting By Applying Scan Setting
    public static void setCopySettings(ScanToPrintSettings sdkCopySettings, com.galmerio.kyoprint.ScanSettings scanSettings) {
        if (sdkCopySettings == null || scanSettings == null) {
            return;
        }
        sdkCopySettings.setCopies(scanSettings.getCopies());
        sdkCopySettings.setQuality(ScanSettings.KmSdkScanQuality.getEnum(scanSettings.getQuality()));
        // Paper codes 1 to 17 and 21 are mapped here; 18 to 20 or any other value falls back to
        // LETTER, the same as code 13.
        ScanSettings.KmSdkScanPaperSize scanPaperSize = ScanSettings.KmSdkScanPaperSize.LETTER;
        switch (scanSettings.getPaperSize()) {
            case 1: // A3
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.A3;
                break;
            case 2: // A4
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.A4;
                break;
            case 3: // A4_R
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.A4_R;
                break;
            case 4: // A5
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.A5;
                break;
            case 5: // A5_R
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.A5_R;
                break;
            case 6: // A6
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.A6;
                break;
            case 7: // B4
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.B4;
                break;
            case 8: // B5
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.B5;
                break;
            case 9: // B5_R
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.B5_R;
                break;
            case 10: // B6
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.B6;
                break;
            case 11: // B6_R
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.B6_R;
                break;
            case 12: // LEDGER
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.LEDGER;
                break;
            case 13: // LETTER
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.LETTER;
                break;
            case 14: // LETTER_R
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.LETTER_R;
                break;
            case 15: // LEGAL
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.LEGAL;
                break;
            case 16: // STATEMENT
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.STATEMENT;
                break;
            case 17: // STATEMENT_R
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.STATEMENT_R;
                break;
            case 21: // FOLIO
                scanPaperSize = ScanSettings.KmSdkScanPaperSize.FOLIO;
                break;
        }
        sdkCopySettings.setPaperSize(scanPaperSize);
        // Orientation is fixed to LANDSCAPE and portrait-reversed to false whatever the app
        // settings hold; only the scan position below comes from the user.
        sdkCopySettings.setPortraitReversed(false);
        sdkCopySettings.setOrientation(ScanSettings.KmSdkScanOrientation.LANDSCAPE);
        Log.d("SdkSettings","setScanPosition: copy scan position = "+scanSettings.getScanPosition());
        sdkCopySettings.setScanPosition(ScanSettings.KmSdkScanPosition.getEnum(scanSettings.getScanPosition()));
        sdkCopySettings.setDensity(scanSettings.getDensity());
        // Same source table as setPrintSettings: 14 is cassette 1, 4 is the MP tray, and unknown
        // codes stay on AUTO.
        PrintSettings.KmSdkPaperSource paperSource = PrintSettings.KmSdkPaperSource.AUTO;
        switch (scanSettings.getPaperSource()) {
            case 14:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE1;
                break;
            case 3:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE2;
                break;
            case 2:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE3;
                break;
            case 257:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE4;
                break;
            case 258:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE5;
                break;
            case 259:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE6;
                break;
            case 260:
                paperSource = PrintSettings.KmSdkPaperSource.CASSETTE7;
                break;
            case 4:
                paperSource = PrintSettings.KmSdkPaperSource.MP_TRAY;
                break;
        }
        sdkCopySettings.setPaperSource(paperSource);
        sdkCopySettings.setEcoPrintOn(scanSettings.isEcoPrint());
        Log.d("SdkSettings","setCopySettings: copy color = "+scanSettings.getColor());
        // The color code is read the other way round from Devmode: here 0 means COLOR and 2 means
        // monochrome, while in setPrintSettings dmColor 2 means COLOR. Any value other than 0
        // copies in monochrome.
        switch (scanSettings.getColor()) {
            case 0:
                sdkCopySettings.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
                break;
            case 2:
                sdkCopySettings.setColor(PrintSettings.KmSdkPrintColorSetting.MONOCHROME);
                break;
            default:
                sdkCopySettings.setColor(PrintSettings.KmSdkPrintColorSetting.MONOCHROME);
                break;
        }
        // The zoom type goes through the SDK enum's getEnum, while the zoom level is passed as a
        // raw value beside it.
        sdkCopySettings.setZoom(ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting.getEnum(scanSettings.getZoom()));
        sdkCopySettings.setZoomLevel(scanSettings.getZoomLevel());
        sdkCopySettings.setCombine(scanSettings.getCombine());
        sdkCopySettings.setContinuousScanOn(scanSettings.isContinuousScan());
        sdkCopySettings.setDuplex(ScanSettings.KmSdkScanDuplexSetting.getEnum(scanSettings.getDuplex()));
        // A printer must already be selected in Globals, because its device capabilities are read
        // directly here to tell the SDK whether A3 is supported.
        sdkCopySettings.setIsA3Device(Globals.getCurrentPrinter().getDevCaps().isA3Device());
        // This staple table covers corner, edge, two-staple, booklet, back and front positions.
        // Unlisted codes, for example 10, which means BACK in setPrintSettings, fall back to OFF
        // here.
        PrintSettings.KmSdkPrintStapleSetting staple = PrintSettings.KmSdkPrintStapleSetting.OFF;
        switch (scanSettings.getStaple()) {
            case 2:
                staple = PrintSettings.KmSdkPrintStapleSetting.UPPER_LEFT;
                break;
            case 4:
                staple = PrintSettings.KmSdkPrintStapleSetting.UPPER_RIGHT;
                break;
            case 9:
                staple = PrintSettings.KmSdkPrintStapleSetting.LOWER_RIGHT;
                break;
            case 8:
                staple = PrintSettings.KmSdkPrintStapleSetting.LOWER_LEFT;
                break;
            case 23:
                staple = PrintSettings.KmSdkPrintStapleSetting.RIGHT;
                break;
            case 3:
                staple = PrintSettings.KmSdkPrintStapleSetting.BOOKLET;
                break;
            case 18:
                staple = PrintSettings.KmSdkPrintStapleSetting.BACK;
                break;
            case 17:
                staple = PrintSettings.KmSdkPrintStapleSetting.TWO;
                break;
            case 21:
                staple = PrintSettings.KmSdkPrintStapleSetting.LEFT;
                break;
            case 22:
                staple = PrintSettings.KmSdkPrintStapleSetting.UPPER;
                break;
            case 29:
                staple = PrintSettings.KmSdkPrintStapleSetting.BOTTOM;
                break;
            case 11:
                staple = PrintSettings.KmSdkPrintStapleSetting.FRONT;
                break;
        }
        sdkCopySettings.setStaple(staple);
        // Punch and punch position pass through without mapping, unlike the punch switch in
        // setPrintSettings.
        sdkCopySettings.setPunch(scanSettings.getPunch());
        sdkCopySettings.setPunchPosition(scanSettings.getPunchPosition());
    }

    // Set FaxJob Setting By Applying Scan Setting
    public static void setFaxSettings(ScanToFaxSettings sdkFaxSettings, com.galmerio.kyoprint.ScanToFaxSettings scanToFaxSettings) {
        if (sdkFaxSettings == null || scanToFaxSettings == null) {
            return;
        }
        sdkFaxSettings.setScanResolution(ScanToFaxSettings.KmSdkScanResolution.getEnum(scanToFaxSettings.getResolution()));
        // The SDK's original orientation is built from the app's scan position value, not from an
        // orientation field.
        sdkFaxSettings.setOrientation(ScanToFaxSettings.KmSdkOriginalOrientation.getEnum(scanToFaxSettings.getScanPosition()));
        sdkFaxSettings.setDensity(scanToFaxSettings.getDensity());
        sdkFaxSettings.setScanDuplex(ScanToFaxSettings.KmSdkScanDuplexSetting.getEnum(scanToFaxSettings.getDuplex()));
        sdkFaxSettings.setScanPaperSize(ScanToFaxSettings.KmSdkScanPaperSize.getEnum(scanToFaxSettings.getPaperSize()));
        sdkFaxSettings.setSendingSize(ScanToFaxSettings.KmSdkSendingSize.getEnum(scanToFaxSettings.getSendSize()));
        sdkFaxSettings.setQuality(ScanToFaxSettings.KmSdkScanQuality.getEnum(scanToFaxSettings.getQuality()));
        sdkFaxSettings.setContinuousScanOn(scanToFaxSettings.isContinuousScan());

        // Destinations are converted one by one in list order; an empty source list produces an
        // empty SDK list rather than leaving the old one.
        ArrayList<com.galmerio.mobilesdk.fax.Destination> faxList = new ArrayList<com.galmerio.mobilesdk.fax.Destination>();
        ArrayList<Destination> destinationList = scanToFaxSettings.getDestinationNameList();
        for (int index = 0; index < destinationList.size(); index++) {
            com.galmerio.mobilesdk.fax.Destination fax = new com.galmerio.mobilesdk.fax.Destination();
            fax.setFaxNumber(destinationList.get(index).getFaxNumber());
            // A sub-address is set only when it is non-empty, so an empty one leaves the new SDK
            // destination's default untouched.
            if(!destinationList.get(index).getFaxSubAddress().isEmpty()) {
                fax.setFaxSubAddress(destinationList.get(index).getFaxSubAddress());
            }
            faxList.add(fax);
        }
        // The new list is set even when empty, so it always replaces any destinations the target
        // held before.
        sdkFaxSettings.setDestinationList(faxList);
    }
}
