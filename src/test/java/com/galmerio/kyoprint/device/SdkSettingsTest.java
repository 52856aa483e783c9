/*
 * Checks SdkSettings, which copies the app's print, login, copy, scan and fax settings into the
 * SDK's settings objects. Each test fills the app side with chosen codes and reads back the SDK
 * enums and strings. The results also depend on static state in Globals and Common: the print file
 * name, the PDF orientation flag, the login, the device type and the current printer. The @After
 * method resets each of these so one test cannot leak into another.
 */
package com.galmerio.kyoprint.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galmerio.kyoprint.Printer;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {

    @After
    public void reset() {
        // Without this reset, a later test would see a leftover file name, the PDF orientation
        // flag set false, device type 3, the alice login or this test's printer.
        Common.setPrintFileName(null);
        Globals.setPdfOrientation(true);
        ReflectionHelpers.setStaticField(Globals.class, "sType", 1);
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        Globals.setUserLogin("", "", true);
    }

    @Test
    public void printSettingsFollowTheDevmode() {
        // The printer's own Devmode is changed in place and handed straight to setPrintSettings.
        Devmode dm = new Printer("M", "127.0.0.1", "H", true, true).getDevMode();
        dm.dmCopies = 3;
        // Both the cDuplexFlag flag and dmDuplex are set. With dmDuplex 3 and the default
        // orientation, the test expects LONG_EDGE.
        dm.cDuplexFlag.set(1);
        dm.dmDuplex = 3;
        dm.nStapleMode = 10;
        dm.nPunchMode = 15;
        dm.bKMPM = true;
        dm.szPassword = "tok".toCharArray();
        dm.szQueueName = "q1".toCharArray();
        dm.szMobileDeviceName = "phone".toCharArray();
        // On this run the user password passes through as the encrypted password. On the second
        // run, with a .jpg name and third argument 3, the same field comes back empty.
        dm.szUserPassword = "secret";
        // A .PDF name in capitals, setPdfOrientation(false) and third argument 7 give PRINT_RAW
        // and PDF orientation 2. Below, a .jpg name with argument 3 gives PRINT_IPPS and PDF
        // orientation 0.
        Common.setPrintFileName("/tmp/a.PDF");
        Globals.setPdfOrientation(false);
        PrintSettings ps = new PrintSettings();
        SdkSettings.setPrintSettings(ps, dm, 7);
        assertEquals(3, ps.getCopies());
        assertEquals(PrintSettings.KmSdkPrintColorSetting.COLOR, ps.getColorMode());
        assertEquals(PrintSettings.KmSdkPrintDuplexSetting.LONG_EDGE, ps.getDuplex());
        assertEquals(PrintSettings.KmSdkPrintStapleSetting.BACK, ps.getStaple());
        assertEquals(PrintSettings.KmSdkPrintPunchSetting.PUNCH_UNIT_2, ps.getPunch());
        assertEquals(KmSdkPrintProtocol.PRINT_RAW, ps.getPrintProtocol());
        assertEquals("tok", ps.getPassword());
        assertEquals("q1", ps.getQueueName());
        assertEquals("phone", ps.getMobileDeviceName());
        assertEquals(2, ps.getPdfOrientation());
        assertEquals("secret", ps.getEncryptedPassword());

        // Mono, the other duplex binding swapped by orientation, and a non-PDF file.
        dm.dmColor = 1;
        // dmDuplex 2 with dmOrientation 2 still maps to LONG_EDGE, the same result dmDuplex 3 gave
        // with the default orientation.
        dm.dmDuplex = 2;
        dm.dmOrientation = 2;
        // Staple mode 11 gives FRONT, where 10 gave BACK in the first run.
        dm.nStapleMode = 11;
        Common.setPrintFileName("/tmp/a.jpg");
        ps = new PrintSettings();
        SdkSettings.setPrintSettings(ps, dm, 3);
        assertEquals(PrintSettings.KmSdkPrintColorSetting.MONOCHROME, ps.getColorMode());
        assertEquals(PrintSettings.KmSdkPrintDuplexSetting.LONG_EDGE, ps.getDuplex());
        assertEquals(PrintSettings.KmSdkPrintOrientation.LANDSCAPE, ps.getOrientation());
        assertEquals(PrintSettings.KmSdkPrintStapleSetting.FRONT, ps.getStaple());
        assertEquals(KmSdkPrintProtocol.PRINT_IPPS, ps.getPrintProtocol());
        assertEquals("", ps.getEncryptedPassword());
        assertEquals(0, ps.getPdfOrientation());
    }

    @Test
    public void advancedSettingsTakeLoginThenNetManagerCredentials() {
        Globals.setUserLogin("alice", "pw", false);
        Globals.setJobAccountID("77");
        ReflectionHelpers.setStaticField(Globals.class, "sType", 3);
        AdvancedSettings as = new AdvancedSettings();
        // Flags true, true, false, false with protocol code 2 take the user name from the Globals
        // login (alice) and the job account from setJobAccountID. They also give NETWORK auth and
        // PRINT_IPP, and the device group follows sType 3.
        SdkSettings.setAdvancedSettings(as, true, true, false, false, "nm", "tok", 2);
        assertEquals("alice", as.getUserName());
        assertEquals(KmSdkAuthMode.NETWORK, as.getAuthMode());
        assertEquals("77", as.getJobAccountID());
        assertEquals(KmSdkDeviceGroup.TYPE_OLIVETTI, as.getDeviceGroup());
        assertEquals(KmSdkPrintProtocol.PRINT_IPP, as.getPrintProtocol());

        // This second call reuses the same object. With the second flag false and the fourth true,
        // the user name and password switch to the "nm"/"tok" pair, and code 0 gives PRINT_RAW.
        SdkSettings.setAdvancedSettings(as, true, false, false, true, "nm", "tok", 0);
        assertEquals("nm", as.getUserName());
        assertEquals("tok", as.getPassword());
        assertEquals(KmSdkPrintProtocol.PRINT_RAW, as.getPrintProtocol());
    }

    @Test
    public void scanCopyAndFaxSettingsMapTheAppCodes() {
        Printer printer = new Printer("M", "127.0.0.1", "H", true, false);
        // Set by reflection, so no app context or saved state is needed to have a current printer.
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", printer);
        com.galmerio.kyoprint.ScanSettings app = printer.getCopySettings();
        // The test expects these mappings: staple 18 to BACK, source 14 to CASSETTE1, size 19 to
        // LETTER and color 2 to MONOCHROME. Zoom, orientation and scan position are left at the
        // copy settings' defaults and come back as AUTO, LANDSCAPE and SHORT_EDGE_LEFT.
        app.setStaple(18);
        app.setPaperSource(14);
        app.setPaperSize(19);
        app.setColor(2);
        ScanToPrintSettings copy = new ScanToPrintSettings();
        SdkSettings.setCopySettings(copy, app);
        assertEquals(PrintSettings.KmSdkPrintStapleSetting.BACK, copy.getStaple());
        assertEquals(PrintSettings.KmSdkPaperSource.CASSETTE1, copy.getPaperSource());
        assertEquals(ScanSettings.KmSdkScanPaperSize.LETTER, copy.getPaperSize());
        assertEquals(PrintSettings.KmSdkPrintColorSetting.MONOCHROME, copy.getColor());
        assertEquals(ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting.AUTO, copy.getZoom());
        assertEquals(ScanSettings.KmSdkScanOrientation.LANDSCAPE, copy.getOrientation());
        assertEquals(ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT, copy.getScanPosition());

        ScanSettings scan = new ScanSettings();
        SdkSettings.setScanSettings(scan, printer.getScanSettings());
        assertEquals(ScanSettings.KmSdkScanColorSetting.FULL_COLOR, scan.getColorMode());
        // The expected paper size comes from the SDK's own getEnum applied to the app value, so
        // the test does not fix any particular size.
        assertEquals(ScanSettings.KmSdkScanPaperSize.getEnum(printer.getScanSettings().getPaperSize()), scan.getPaperSize());
        assertEquals(ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT, scan.getPosition());

        com.galmerio.kyoprint.ScanToFaxSettings appFax = printer.getFaxSettings();
        // One destination has a sub-address and one has none. Both must reach the SDK list in
        // order, with the sub-address kept on the first.
        Destination withSub = new Destination();
        withSub.setFaxNumber("0123");
        withSub.setFaxSubAddress("9");
        Destination plain = new Destination();
        plain.setFaxNumber("0456");
        appFax.getDestinationNameList().add(withSub);
        appFax.getDestinationNameList().add(plain);
        ScanToFaxSettings fax = new ScanToFaxSettings();
        SdkSettings.setFaxSettings(fax, appFax);
        assertEquals(ScanToFaxSettings.KmSdkOriginalOrientation.TOP_EDGE_LEFT, fax.getOrientation());
        assertEquals(ScanToFaxSettings.KmSdkScanDuplexSetting.OFF, fax.getScanDuplex());
        assertEquals(2, fax.getDestinationList().size());
        assertEquals("9", fax.getDestinationList().get(0).getFaxSubAddress());
        assertEquals("0456", fax.getDestinationList().get(1).getFaxNumber());
    }
}
