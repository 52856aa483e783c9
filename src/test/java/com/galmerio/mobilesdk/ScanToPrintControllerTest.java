package com.galmerio.mobilesdk;

import static org.junit.Assert.assertEquals;

import com.galmerio.mobilesdk.copy.ScanToPrintSettings;
import com.galmerio.mobilesdk.print.PrintSettings;
import com.galmerio.mobilesdk.scan.ScanSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;

import jp.co.kyoceramita.hypasw.scan.KMSCN_FEEDER_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ORIGINAL_SIZE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_StartScanToPrintReq;

/**
 * The copy request mappings. The device SDK's stand-in refuses every licence, so no controller
 * can be constructed here; the mappings use no state of the controller, so they run on an
 * instance made without its constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanToPrintControllerTest {

    private static ScanToPrintController controller() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        return (ScanToPrintController) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, ScanToPrintController.class);
    }

    @Test
    public void ledgerDeviceDefaultReadsBackAsLedger() throws Exception {
        KMSCN_StartScanToPrintReq deviceDefault = new KMSCN_StartScanToPrintReq();
        deviceDefault.getOriginal_configuration().setOriginal_size(KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEDGER);
        ScanToPrintSettings settings = ReflectionHelpers.callInstanceMethod(controller(), "mapScanToPrintConfiguration",
                ClassParameter.from(KMSCN_StartScanToPrintReq.class, deviceDefault));
        assertEquals(ScanSettings.KmSdkScanPaperSize.LEDGER, settings.getPaperSize());
    }

    @Test
    public void cassetteFiveIsSentAsItsFeeder() throws Exception {
        ScanToPrintSettings settings = new ScanToPrintSettings();
        settings.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE5);
        KMSCN_StartScanToPrintReq request = new KMSCN_StartScanToPrintReq();
        ReflectionHelpers.callInstanceMethod(controller(), "setPaperSource",
                ClassParameter.from(KMSCN_StartScanToPrintReq.class, request),
                ClassParameter.from(ScanToPrintSettings.class, settings));
        assertEquals(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_5,
                request.getCopy_setting_configuration().getPaper_source().getFeeder());
    }
}
