/*
 * Runs scan-to-print jobs on a networked multifunction device through a native scan library
 * handle. The code checks a license, opens an authenticated session, reads the device's
 * capabilities and defaults, turns SDK settings into a device request and back, and starts and
 * polls the job. A normal job goes openSession, then mapScanConfiguration with its set* helpers,
 * then KMSCNStartScanToPrint, then a one-second poll of KMSCNGetNextActionScanToPrint. Continuous
 * jobs go on through startContinuousScanToPrint and end with stopScanToPrint. The static
 * mScanHandle is shared by every instance, and the volatile cancel flag lets another thread stop
 * the polling loops. The capability getters and getDefaultConfiguration open and close their own
 * session, but a started job leaves its session open until closeSession or cancelScanToPrint.
 */
package com.galmerio.mobilesdk;

import android.content.Context;
import android.util.Log;

import com.galmerio.mobilesdk.auth.KmSdkAuthMode;
import com.galmerio.mobilesdk.copy.ScanToPrintSettings;
import com.galmerio.mobilesdk.exceptions.ControllerException;
import com.galmerio.mobilesdk.exceptions.ControllerExitException;
import com.galmerio.mobilesdk.exceptions.ControllerInitializationException;
import com.galmerio.mobilesdk.exceptions.InvalidLicenseException;
import com.galmerio.mobilesdk.print.PrintSettings;
import com.galmerio.mobilesdk.scan.KmSdkScanStatus;
import com.galmerio.mobilesdk.scan.ScanControllerListener;
import com.galmerio.mobilesdk.scan.ScanSettings;
import com.galmerio.mobilesdk.utils.KmSdkPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.kyoceramita.hypasw.devinf.KMDEVINF_GetDeviceIdentInfoReq;
import jp.co.kyoceramita.hypasw.devinf.KMDEVINF_GetDeviceIdentInfoRes;
import jp.co.kyoceramita.hypasw.devinf.KMDEVINF_GetServiceInfoReq;
import jp.co.kyoceramita.hypasw.devinf.KMDEVINF_GetServiceInfoRes;
import jp.co.kyoceramita.hypasw.devinf.KMDEVINF_HANDLE;
import jp.co.kyoceramita.hypasw.devinf.KmDevInf;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_CreatePrintJobStatusEnumReq;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_CreatePrintJobStatusEnumRes;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_DestroyPrintJobStatusEnumReq;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_DestroyPrintJobStatusEnumRes;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_GetPrintJobStatusCountReq;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_GetPrintJobStatusCountRes;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_GetPrintJobStatusListReq;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_GetPrintJobStatusListRes;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_HANDLE;
import jp.co.kyoceramita.hypasw.jobmng.KMJOBMNG_PrintJobStatusEntry;
import jp.co.kyoceramita.hypasw.jobmng.KmJobMng;
import jp.co.kyoceramita.hypasw.lchk.KMLCHK_RESULT;
import jp.co.kyoceramita.hypasw.lchk.KmLchk;
import jp.co.kyoceramita.hypasw.loginf.KMLOGINF_HANDLE;
import jp.co.kyoceramita.hypasw.loginf.KMLOGINF_PrintJobLogEntry;
import jp.co.kyoceramita.hypasw.loginf.KmLogInf;
import jp.co.kyoceramita.hypasw.scan.GetServiceInfoRes_J;
import jp.co.kyoceramita.hypasw.scan.KMSCNGetAuthModeStruct_J;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ADJUST_LEVEL;
import jp.co.kyoceramita.hypasw.scan.KMSCN_AUTHENTICATION;
import jp.co.kyoceramita.hypasw.scan.KMSCN_AUTO_MANUAL_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_BINDING;
import jp.co.kyoceramita.hypasw.scan.KMSCN_COLOR_MODE_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_COMBINE_BORDER_LINE_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_COMBINE_LAYOUT_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_COMBINE_MODE_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_CONTINUOUS_SCAN_MODE_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_COPY_ZOOM;
import jp.co.kyoceramita.hypasw.scan.KMSCN_CombineSettingEntry;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ContinuousScanEntry;
import jp.co.kyoceramita.hypasw.scan.KMSCN_DUPLEX_MODE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_EXPOSURE_LEVEL;
import jp.co.kyoceramita.hypasw.scan.KMSCN_EcoPrintEntry;
import jp.co.kyoceramita.hypasw.scan.KMSCN_FEEDER_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_FinishingProcessEntry;
import jp.co.kyoceramita.hypasw.scan.KMSCN_GetNextScanToPrintCapabilityRes;
import jp.co.kyoceramita.hypasw.scan.KMSCN_GetScanToPrintCapabilityRes;
import jp.co.kyoceramita.hypasw.scan.KMSCN_HANDLE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_HOST_INFORMATION;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ON_OFF;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ORIGINAL_IMAGE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ORIGINAL_ORIENTATION;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ORIGINAL_SIZE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ORIGINAL_SIZE_Array;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ORIGINAL_SIZE_Pointer;
import jp.co.kyoceramita.hypasw.scan.KMSCN_OUTPUT_BIN;
import jp.co.kyoceramita.hypasw.scan.KMSCN_OUTPUT_BIN_Array;
import jp.co.kyoceramita.hypasw.scan.KMSCN_OUTPUT_BIN_Pointer;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PAPER_DIRECTION;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PUNCH_MODE_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PUNCH_MODE_TYPE_Array;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PUNCH_MODE_TYPE_Pointer;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PUNCH_POSITION_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PUNCH_POSITION_TYPE_Array;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PUNCH_POSITION_TYPE_Pointer;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PaperSourceEntry;
import jp.co.kyoceramita.hypasw.scan.KMSCN_PrintDuplexSettingEntry;
import jp.co.kyoceramita.hypasw.scan.KMSCN_RESULT;
import jp.co.kyoceramita.hypasw.scan.KMSCN_STAPLE_POSITION_TYPE;
import jp.co.kyoceramita.hypasw.scan.KMSCN_STAPLE_POSITION_TYPE_Array;
import jp.co.kyoceramita.hypasw.scan.KMSCN_STAPLE_POSITION_TYPE_Pointer;
import jp.co.kyoceramita.hypasw.scan.KMSCN_StartNextScanToPrintReq;
import jp.co.kyoceramita.hypasw.scan.KMSCN_StartScanToPrintReq;
import jp.co.kyoceramita.hypasw.scan.KMSCN_ZoomSettingEntry;
import jp.co.kyoceramita.hypasw.scan.KmScn;
import jp.co.kyoceramita.hypasw.scan.OpenSessionReq_J;

/*
 * The ScanToPrintController class is responsible for all the scan print operations.
 */
class ScanToPrintController extends KmSdkController implements
		ScanControllerListener {

	/**
	 * Log tag for most messages; several capability methods log under their own literal tags
	 * instead.
	 */
	private static final String TAG = "ScanToPrintController";
	/**
	 * Static, so one handle serves every instance: init on any instance replaces it and exit on
	 * any instance clears it for all of them.
	 */
	private static KMSCN_HANDLE mScanHandle;
	/**
	 * The request last built by mapScanConfiguration. startContinuousScanToPrint reads its
	 * original and copy settings to fill the next-scan request.
	 */
	KMSCN_StartScanToPrintReq mDefaultConfig;
	/**
	 * Set by setContinuousScan from the settings being mapped and reset to false by closeSession.
	 */
	private boolean mIsContinuousScanSessionOn = false;
	/**
	 * Written by cancelScanOperation, possibly from another thread, and read on each pass of the
	 * polling loops. volatile makes the new value visible to the polling thread without locking.
	 */
	private volatile boolean mIsCancelScanOperation;
	/**
	 * Job number of the print job found by getPrintJobStatusInfo after a scan starts.
	 * getScanToPrintCompletedPages uses it as its log search key, and it stays 0 until a job has
	 * been found.
	 */
	private long mJobID = 0;
	/**
	 * Reads the stored license key that init passes to the license check.
	 */
	private KmSdkPreferences preferences;
	/**
	 * Chooses http over https for the device-info handles created later. It mirrors the scheme
	 * init used for the scan handle.
	 */
	private boolean bAllowUnsecure;
	private AdvancedSettings mAdvancedSettings;

	/**
	 * Constructor.
	 *
	 * @param context            the application context
	 * @param hostname           hostname or ip address of MFP
	 * @param bAllowUnsecure	 true to allow unsecure connection (default is secure connection)
	 *
	 * @throws ControllerInitializationException   if there is any error occured
	 *                                             while initializing the underline SDK resources
	 *
	 * @throws InvalidLicenseException             if there is unlicensed access
	 *                                             to the library
	 */
	public ScanToPrintController(Context context, String hostname, boolean bAllowUnsecure)
			throws NullPointerException, ControllerInitializationException,
			InvalidLicenseException {
		super(context, hostname, bAllowUnsecure);
	}

	/**
	 * The no-argument form delegates with false, so the scan handle is built with an https URL.
	 */
	@Override
	protected void init()
			throws ControllerInitializationException, InvalidLicenseException {
		this.init(false);
	}

	@Override
	protected void init(boolean bAllowUnsecure)
			throws ControllerInitializationException, InvalidLicenseException {

		// Built first because the license key is read from these preferences.
		preferences = new KmSdkPreferences(getContext());
		Log.i(TAG, "HCL License: " + (preferences.getLicenseKey() != null ? "set" : "not set"));
		// The license check runs before any handle is created. On failure the method throws
		// InvalidLicenseException and leaves mScanHandle as it was.
		KMLCHK_RESULT hclres = KmLchk.KMLCHK_Run(preferences.getLicenseKey(), this.getContext());
		if (hclres != KMLCHK_RESULT.KMLCHK_RESULT_OK) {
			Log.d(TAG, "HCL license check failed!!! = " + hclres);
			throw new InvalidLicenseException(
					KmSdkStatus.INVALID_LICENSE.getValue(),
					KmSdkStatus.INVALID_LICENSE.name());
		} else {
			Log.d(TAG, "HCL license check OK");
		}

		if (!bAllowUnsecure) {
			mScanHandle = KmScn.Init("https://" + super.getHostname());
		}

		else
			mScanHandle = KmScn.Init("http://" + super.getHostname());

		// Stored so that isContinuousScanCapable and setFinisherOutputBin build device-info URLs
		// with the same scheme.
		this.bAllowUnsecure = bAllowUnsecure;

		// A null handle from Init means the controller cannot work, so it is reported as an
		// initialization failure. The static field is left null in that case.
		if (mScanHandle == null)
			throw new ControllerInitializationException();

	}


	@Override
	public void exit() throws ControllerExitException {

		// Exiting without a live handle, for example a second exit, is reported as an exit failure
		// rather than ignored.
		if (mScanHandle == null)
			throw new ControllerExitException();

		KmScn.KMSCNExit(mScanHandle);
		// Cleared so that later calls on any instance see no handle. The capability getters then
		// throw ControllerInitializationException and the start methods fail on their native
		// calls.
		mScanHandle = null;

	}

	/**
	 * Converts a device default request into SDK settings, the reverse of mapScanConfiguration. It
	 * reads the numeric value of each device enum and falls back to a fixed SDK value for anything
	 * unlisted.
	 */
	private ScanToPrintSettings mapScanToPrintConfiguration(
			KMSCN_StartScanToPrintReq defaultScanPrintConfig) {

		ScanToPrintSettings defaultScanToPrintSettings = null;

		// A null request gives null, not an empty settings object, so getDefaultConfiguration can
		// return null.
		if (defaultScanPrintConfig == null) {
			return defaultScanToPrintSettings;
		}

		defaultScanToPrintSettings = new ScanToPrintSettings();

		// The copy count is copied as it is, with no range check.
		defaultScanToPrintSettings.setCopies(defaultScanPrintConfig
				.getCopy_setting_configuration().getCopies());

		// Device combine values 1, 2 and 3 keep their numbers, and any other value becomes 1.
		// setCombine reads 1 as no combine.
		switch (defaultScanPrintConfig.getCopy_setting_configuration()
				.getCombine_setting().getMode().value()) {
			case 1:
				defaultScanToPrintSettings.setCombine(1);
				break;
			case 2:
				defaultScanToPrintSettings.setCombine(2);
				break;
			case 3:
				defaultScanToPrintSettings.setCombine(3);
				break;
			default:
				defaultScanToPrintSettings.setCombine(1);
				break;
		}

		// Zoom values 1, 2 and 3 map to AUTO, _100 and ZOMM_XY, and anything else maps to AUTO.
		// The device's X and Y zoom levels are not read here.
		switch (defaultScanPrintConfig.getCopy_setting_configuration().getZoom()
				.getZoom_type().value()) {
			case 1:
				defaultScanToPrintSettings
						.setZoom(ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting.AUTO);
				break;
			case 2:
				defaultScanToPrintSettings
						.setZoom(ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting._100);
				break;
			case 3:
				defaultScanToPrintSettings
						.setZoom(ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting.ZOMM_XY);
				break;
			default:
				defaultScanToPrintSettings
						.setZoom(ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting.AUTO);
				break;
		}

		// Only device color values 1 and 2 become MONOCHROME. Values 0 and 3 to 9, and any
		// unlisted value, become COLOR.
		switch (defaultScanPrintConfig.getCopy_setting_configuration()
				.getColor_mode().value()) {
			case 0:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			case 1:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.MONOCHROME);
				break;
			case 2:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.MONOCHROME);
				break;
			case 3:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			case 4:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			case 5:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			case 6:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			case 7:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			case 8:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			case 9:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
			default:
				defaultScanToPrintSettings
						.setColor(PrintSettings.KmSdkPrintColorSetting.COLOR);
				break;
		}

		// Eco print is on only when the device mode equals ON exactly. The device's eco print
		// level is dropped.
		defaultScanToPrintSettings.setEcoPrintOn(
				(defaultScanPrintConfig.getCopy_setting_configuration().getEcoprint().getMode() ==
						KMSCN_ON_OFF.KMSCN_ON_OFF_ON));

		// Feeder value 0 and unlisted values give AUTO, 1 gives the MP tray, and 2 to 8 give
		// cassettes 1 to 7 in order. For example, 4 gives CASSETTE3.
		switch (defaultScanPrintConfig.getCopy_setting_configuration()
				.getPaper_source().getFeeder().value()) {
			case 0:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.AUTO);
				break;
			case 1:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.MP_TRAY);
				break;
			case 2:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE1);
				break;
			case 3:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE2);
				break;
			case 4:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE3);
				break;
			case 5:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE4);
				break;
			case 6:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE5);
				break;
			case 7:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE6);
				break;
			case 8:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.CASSETTE7);
				break;
			default:
				defaultScanToPrintSettings
						.setPaperSource(PrintSettings.KmSdkPaperSource.AUTO);
				break;
		}

		// Device exposure values are folded into densities -4 to 4. Pairs of values share a
		// density: 22 and 23 give 3, 18 and 19 give 1, and 9 and 10 give -3. Any unlisted value
		// gives 0.
		switch (defaultScanPrintConfig.getCopy_setting_configuration()
				.getExposure_level().value()) {
			case 18:
				defaultScanToPrintSettings.setDensity(1);
				break;
			case 20:
				defaultScanToPrintSettings.setDensity(2);
				break;
			case 22:
				defaultScanToPrintSettings.setDensity(3);
				break;
			case 24:
				defaultScanToPrintSettings.setDensity(4);
				break;
			case 13:
				defaultScanToPrintSettings.setDensity(-1);
				break;
			case 11:
				defaultScanToPrintSettings.setDensity(-2);
				break;
			case 9:
				defaultScanToPrintSettings.setDensity(-3);
				break;
			case 7:
				defaultScanToPrintSettings.setDensity(-4);
				break;
			case 19:
				defaultScanToPrintSettings.setDensity(1);
				break;
			case 21:
				defaultScanToPrintSettings.setDensity(2);
				break;
			case 23:
				defaultScanToPrintSettings.setDensity(3);
				break;
			case 25:
				defaultScanToPrintSettings.setDensity(4);
				break;
			case 12:
				defaultScanToPrintSettings.setDensity(-2);
				break;
			case 14:
				defaultScanToPrintSettings.setDensity(-1);
				break;
			case 8:
				defaultScanToPrintSettings.setDensity(-4);
				break;
			case 10:
				defaultScanToPrintSettings.setDensity(-3);
				break;
			default:
				defaultScanToPrintSettings.setDensity(0);
				break;
		}

		// getScanPaper also writes the scan position and portrait-reversed flag into the same
		// settings object, so those two fields come from the device size as well.
		defaultScanToPrintSettings.setPaperSize(getScanPaper(defaultScanPrintConfig, defaultScanToPrintSettings));

		// Original image values 2 and 3 give TEXT_PHOTO and PHOTO. Values 0, 1 and 4, and any
		// unlisted value, give TEXT.
		switch (defaultScanPrintConfig.getOriginal_configuration()
				.getOriginal_image().value()) {
			case 0:
				defaultScanToPrintSettings
						.setQuality(ScanSettings.KmSdkScanQuality.TEXT);
				break;
			case 1:
				defaultScanToPrintSettings
						.setQuality(ScanSettings.KmSdkScanQuality.TEXT);
				break;
			case 2:
				defaultScanToPrintSettings
						.setQuality(ScanSettings.KmSdkScanQuality.TEXT_PHOTO);
				break;
			case 3:
				defaultScanToPrintSettings
						.setQuality(ScanSettings.KmSdkScanQuality.PHOTO);
				break;
			case 4:
				defaultScanToPrintSettings
						.setQuality(ScanSettings.KmSdkScanQuality.TEXT);
				break;
			default:
				defaultScanToPrintSettings
						.setQuality(ScanSettings.KmSdkScanQuality.TEXT);
				break;
		}

		return defaultScanToPrintSettings;
	}

	/**
	 * Splits a device original size into an SDK paper size plus a scan position and reversed flag,
	 * and writes the last two into the settings it is given. A null request returns A4 without
	 * touching the settings.
	 */
	private ScanSettings.KmSdkScanPaperSize getScanPaper(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings defaultScanToPrintSettings) {
		if (defaultScanConfiguration == null) return ScanSettings.KmSdkScanPaperSize.A4;
		ScanSettings.KmSdkScanPaperSize paperSize = ScanSettings.KmSdkScanPaperSize.A4;
		boolean isReverse = false;
		// These defaults stand for sizes no branch matches, such as A3 or EXECUTIVE. Such a size
		// is reported as A4 at SHORT_EDGE_LEFT, not reversed.
		ScanSettings.KmSdkScanPosition scanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;

		// "_R" sizes are reported as short edge left with a reversed portrait
		KMSCN_ORIGINAL_SIZE origPaperSize = defaultScanConfiguration.getOriginal_configuration().getOriginal_size();
		// A plain size gives LONG_EDGE_LEFT with no reversal. For example, LETTER gives LETTER at
		// LONG_EDGE_LEFT.
		if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER) {
			paperSize = ScanSettings.KmSdkScanPaperSize.LETTER;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER_R) {
			paperSize = ScanSettings.KmSdkScanPaperSize.LETTER;
			scanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;
			isReverse = true;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEDGER) {
			paperSize = ScanSettings.KmSdkScanPaperSize.LEDGER;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEDGER) {
			paperSize = ScanSettings.KmSdkScanPaperSize.LEDGER;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEGAL) {
			paperSize = ScanSettings.KmSdkScanPaperSize.LEGAL;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT) {
			paperSize = ScanSettings.KmSdkScanPaperSize.STATEMENT;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT_R) {
			paperSize = ScanSettings.KmSdkScanPaperSize.STATEMENT;
			scanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;
			isReverse = true;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4) {
			paperSize = ScanSettings.KmSdkScanPaperSize.A4;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4_R) {
			// A4_R is reported as A4 at SHORT_EDGE_LEFT with the reversed flag set.
			// setOriginalPaper turns A4 back into A4_R on a non-A3 device.
			paperSize = ScanSettings.KmSdkScanPaperSize.A4;
			scanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;
			isReverse = true;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5) {
			paperSize = ScanSettings.KmSdkScanPaperSize.A5;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5_R) {
			paperSize = ScanSettings.KmSdkScanPaperSize.A5;
			scanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;
			isReverse = true;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A6) {
			paperSize = ScanSettings.KmSdkScanPaperSize.A6;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_FOLIO) {
			paperSize = ScanSettings.KmSdkScanPaperSize.FOLIO;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B4) {
			paperSize = ScanSettings.KmSdkScanPaperSize.B4;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5) {
			paperSize = ScanSettings.KmSdkScanPaperSize.B5;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5_R) {
			paperSize = ScanSettings.KmSdkScanPaperSize.B5;
			scanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;
			isReverse = true;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6) {
			paperSize = ScanSettings.KmSdkScanPaperSize.B6;
			scanPosition = ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6_R) {
			paperSize = ScanSettings.KmSdkScanPaperSize.B6;
			scanPosition = ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT;
			isReverse = true;
		}

		// Both side effects are written before the size is returned, so callers must pass a
		// non-null settings object whenever the request is non-null.
		defaultScanToPrintSettings.setPortraitReversed(isReverse);
		defaultScanToPrintSettings.setScanPosition(scanPosition);
		return paperSize;
	}

	/**
	 * Resolves the device original-size value for the settings' paper and scan position, and sets
	 * the settings' portrait-reversed flag as a side effect. It opens and closes its own session
	 * through getSupportedPaperSizes, and throws ControllerException when advancedOptions is
	 * null.
	 */
	private KMSCN_ORIGINAL_SIZE getScanPaper(ScanToPrintSettings scanSettings, AdvancedSettings advancedOptions) throws
		                                                                                                                  ControllerException {
		// The SDK paper value is used directly as a device original-size value, so the two
		// numbering schemes must match for valueToEnum to give the intended size.
		KMSCN_ORIGINAL_SIZE paperEnum = KMSCN_ORIGINAL_SIZE.valueToEnum(scanSettings.getPaperSize().getValue());
		KMSCN_ORIGINAL_SIZE resultPaper = paperEnum;
		int supportedSize = 0;
		// This call opens and closes a session of its own. A null list, when the device reports no
		// sizes, skips the matching loop and goes straight to the fallback.
		ArrayList<KMSCN_ORIGINAL_SIZE> supportedArraySize = getSupportedPaperSizes(advancedOptions);
		if (supportedArraySize != null) supportedSize = supportedArraySize.size();
		boolean isReverse;
		KMSCN_ORIGINAL_SIZE supportedPaper;
		ScanSettings.KmSdkScanPosition scanPosition = scanSettings.getScanPosition();
		String paperString = paperEnum.toString();

		// "_R" is added on an A3 device for any position other than SHORT_EDGE_LEFT, and on a
		// non-A3 device only for SHORT_EDGE_LEFT. For example, A4 at SHORT_EDGE_LEFT on a non-A3
		// device looks for the A4_R entry.
		if ((scanPosition != ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT &&  scanSettings.isA3Device()) ||
				(scanPosition == ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT && !scanSettings.isA3Device())) {
			paperString += "_R";
		}

		//check the paper size is supported by entered paparsize and shortedge.
		for (int ii = 0; ii < supportedSize; ii++) {

			// Supported sizes are compared by enum name, ignoring case, so the first listed size
			// whose name equals the built name wins.
			supportedPaper = supportedArraySize.get(ii);
			supportedPaper = KMSCN_ORIGINAL_SIZE.valueToEnum(supportedPaper.value());
			if (supportedPaper.toString().equalsIgnoreCase(paperString)) {
				// On a match the reversed flag is true for any position but LONG_EDGE_LEFT. The
				// matched device size is returned in place of the requested one.
				isReverse = (scanPosition != ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT);
				scanSettings.setPortraitReversed(isReverse);
				return KMSCN_ORIGINAL_SIZE.valueToEnum(supportedPaper.value());
			}

		}

		// With no match the flag is forced to true. Only LONG_EDGE_LEFT swaps to the rotated size;
		// for example, A4 becomes A4_R and other positions keep A4.
		isReverse = true;
		scanSettings.setPortraitReversed(isReverse);
		if (scanPosition == ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT) {
			resultPaper = getReversePaper(paperEnum);    //"A4" -> "A4_R"
		}

		return resultPaper;
	}

	/**
	 * Maps a base size to its rotated "_R" size for LETTER, A4, A5, B5, B6, STATEMENT and 16K.
	 */
	private KMSCN_ORIGINAL_SIZE getReversePaper(KMSCN_ORIGINAL_SIZE origPaperSize) {
		KMSCN_ORIGINAL_SIZE paperEnum = origPaperSize;
		if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER) {
			paperEnum = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER_R;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4) {
			paperEnum = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4_R;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5) {
			paperEnum = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5_R;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5) {
			paperEnum = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5_R;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6) {
			paperEnum = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6_R;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT) {
			paperEnum = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT_R;
		}

		else if (origPaperSize == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE__16K) {
			paperEnum = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE__16K_R;
		}

		// Any other size is returned unchanged, for example A3 or LEGAL, and so is an "_R" size
		// passed in.
		return paperEnum;
	}

	public Boolean isKcpsActiveOnDevice() {
		KMSCN_GetScanToPrintCapabilityRes scanPrintCapabilities = new KMSCN_GetScanToPrintCapabilityRes();
		int result = KmScn.KMSCNGetScanToPrintCapability(mScanHandle, scanPrintCapabilities);
		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()) return true;
		return false;
	}

	/*
* Calls open session and immediately closes it.
*/
	public int isJobAccountingAuthenticated(AdvancedSettings advancedOptions) {
		// The result is the raw status from openSessionJobAccounting, where OK means the device
		// accepted the session request.
		int result = openSessionJobAccounting(advancedOptions);

		// The session is closed whether or not the open succeeded, and the close result is
		// dropped, so only the open status reaches the caller.
		closeSession();

		return result;
	}

	/**
	 * Opens a session, reads the device's supported original sizes from its scan-to-print
	 * capabilities, then closes the session. A null options object throws a CONNECTION_ERROR
	 * ControllerException before any session is opened.
	 */
	public ArrayList<KMSCN_ORIGINAL_SIZE> getSupportedPaperSizes(AdvancedSettings advancedOptions) throws ControllerException {
		ArrayList<KMSCN_ORIGINAL_SIZE> paperList = null;

		if (advancedOptions == null) {
			Log.d("PAPER SIZE", "getSupportedPaperSizes connection error");
			throw new ControllerException(KmSdkScanStatus.CONNECTION_ERROR.
					getValue(), KmSdkScanStatus.CONNECTION_ERROR.name());
		}

		// open session
		int result = openSession(advancedOptions);

		// A failed open throws at once with the device status as the error code. No session was
		// opened, so none is closed.
		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			throw new ControllerException(result, KmSdkScanStatus.getEnum
					(result).name());
		}

		KMSCN_GetScanToPrintCapabilityRes devCaps = new KMSCN_GetScanToPrintCapabilityRes();
		// The capability query runs on the shared handle under the session just opened.
		result = KmScn.KMSCNGetScanToPrintCapability(mScanHandle,
		                                        devCaps);

		if (result == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			KMSCN_ORIGINAL_SIZE_Pointer originalSizePointer =
					devCaps.getOriginal_configuration_capability().
							getOriginalSize();

			// When the query fails or the device gives no size array, the list stays null. The
			// session is still closed before returning.
			if (originalSizePointer != null) {

				KMSCN_ORIGINAL_SIZE_Array originalSizeArr = KMSCN_ORIGINAL_SIZE_Array.
						frompointer(originalSizePointer);

				// The count comes from the capability struct, not from the array, so the loop
				// reads exactly that many items. A count of 0 gives an empty list, not null.
				int paperSize = devCaps.getOriginal_configuration_capability().
						getNum_originalSize();

				paperList = new ArrayList<>();

				for (int i = 0; i < paperSize; i++) {

					Log.d(" S/P Paper Size ",
							originalSizeArr.getitem(i).toString());
					paperList.add(originalSizeArr.getitem(i));
				}

			}
		}
		// close session
		closeSession();

		// Callers must tell apart null, for no capability data, from an empty list, for a device
		// that reports zero sizes.
		return paperList;
	}

	/**
	 * Reads the device's output bins without opening or closing a session, so it relies on
	 * whatever session is open on the shared handle. setFinisherOutputBin calls it while a scan
	 * request is being built.
	 */
	private ArrayList<KMSCN_OUTPUT_BIN> getSupportedOutputBin() {
		ArrayList<KMSCN_OUTPUT_BIN> outputBinList = null;
		KMSCN_GetScanToPrintCapabilityRes devCaps = new KMSCN_GetScanToPrintCapabilityRes();
		int res = KmScn.KMSCNGetScanToPrintCapability(
				mScanHandle, devCaps);
		Log.d("OutputBin", "getSupportedOutputBin res: " + res + " (devCaps != null): " + (devCaps != null));
		// A failed query or a missing bin array gives null, and setFinisherOutputBin then leaves
		// the output bin as it was.
		if (res == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			KMSCN_OUTPUT_BIN_Pointer outputBinPointer = devCaps.getCopy_setting_capability().getPaper_eject().getOutput_bin();
			if (outputBinPointer != null) {
				KMSCN_OUTPUT_BIN_Array outputBinArr = KMSCN_OUTPUT_BIN_Array.frompointer(outputBinPointer);
				int numOutputBin = devCaps.getCopy_setting_capability().getPaper_eject().getNum_output_bin();

				outputBinList = new ArrayList<KMSCN_OUTPUT_BIN>();

				for (int i = 0; i < numOutputBin; i++) {
					Log.d(" S/P Outputbin ",
							outputBinArr.getitem(i).toString());
					outputBinList.add(outputBinArr.getitem(i));

				}
			}
		}

		return outputBinList;
	}

	/**
	 * Opens a session, lists the staple positions the device's finishing options support, then
	 * closes the session. A missing handle throws ControllerInitializationException before options
	 * are checked.
	 */
	public ArrayList<KMSCN_STAPLE_POSITION_TYPE> getSupportedStaplePositions(AdvancedSettings advancedOptions) throws ControllerException {
		Log.d("STAPLE", "getSupportedStaplePositions START");
		ArrayList<KMSCN_STAPLE_POSITION_TYPE> staplePosList = null;
		if (mScanHandle == null) {
			Log.d("STAPLE", "mScanHandle is null");
			throw new ControllerInitializationException();
		}

		// A null options object is reported as a connection error, as in the other capability
		// getters.
		if (advancedOptions == null) {
			Log.d("STAPLE", "getSupportedStaplePositions connection error");
			throw new ControllerException(KmSdkScanStatus.CONNECTION_ERROR.
					getValue(), KmSdkScanStatus.CONNECTION_ERROR.name());
		}
		// open session
		int result = openSession(advancedOptions);

		// A failed open throws with the device status and does not close a session.
		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			throw new ControllerException(result, KmSdkScanStatus.getEnum
					(result).name());
		}

		KMSCN_GetScanToPrintCapabilityRes devCaps = new KMSCN_GetScanToPrintCapabilityRes();
		int res = KmScn.KMSCNGetScanToPrintCapability(mScanHandle, devCaps);
		Log.d("STAPLE", "getSupportedStaplePositions res: " + res + " (devCaps != null): " + (devCaps != null));
		// Staple data sits under the finishing-process capability. A failed query or null array
		// gives a null list, returned after the close.
		if (res == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			KMSCN_STAPLE_POSITION_TYPE_Pointer staplePointer = devCaps.getCopy_setting_capability().getFinishing_process_setting().getStaple();
			if (staplePointer != null) {
				KMSCN_STAPLE_POSITION_TYPE_Array stapleArr = KMSCN_STAPLE_POSITION_TYPE_Array.frompointer(staplePointer);
				int numStaple = devCaps.getCopy_setting_capability().getFinishing_process_setting().getNum_staple();

				staplePosList = new ArrayList<KMSCN_STAPLE_POSITION_TYPE>();

				for (int i = 0; i < numStaple; i++) {
					Log.d(" S/P Staple ",
							stapleArr.getitem(i).toString());
					staplePosList.add(stapleArr.getitem(i));
				}
			}
		}
		// close session
		closeSession();
		return staplePosList;
	}

	/**
	 * Lists punch modes as raw device enum values rather than enum objects. Handle and options
	 * checks and session handling follow getSupportedStaplePositions.
	 */
	public ArrayList<Integer> getSupportedPunchModes(AdvancedSettings advancedSettings) throws ControllerException {
		ArrayList<Integer> punchList = null;
		if (mScanHandle == null) {
			Log.d("STAPLE", "mScanHandle is null");
			throw new ControllerInitializationException();
		}

		if (advancedSettings == null) {
			Log.d("STAPLE", "getSupportedPunchModes connection error");
			throw new ControllerException(KmSdkScanStatus.CONNECTION_ERROR.
					getValue(), KmSdkScanStatus.CONNECTION_ERROR.name());
		}

		// open session
		int result = openSession(advancedSettings);
		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			throw new ControllerException(result, KmSdkScanStatus.getEnum
					(result).name());
		}

		KMSCN_GetScanToPrintCapabilityRes devCaps = new KMSCN_GetScanToPrintCapabilityRes();
		int res = KmScn.KMSCNGetScanToPrintCapability(mScanHandle, devCaps);
		if (res == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			KMSCN_PUNCH_MODE_TYPE_Pointer punchPointer = devCaps.getCopy_setting_capability().getFinishing_process_setting().getPunch();

			if (punchPointer != null) {
				KMSCN_PUNCH_MODE_TYPE_Array punchArr = KMSCN_PUNCH_MODE_TYPE_Array.frompointer(punchPointer);
				int numPunch = devCaps.getCopy_setting_capability().getFinishing_process_setting().getNum_punch();

				punchList = new ArrayList<Integer>();
				for (int i = 0; i < numPunch; i++) {
					Log.d(" S/P Punch Mode value ",
							punchArr.getitem(i).value() + "");
					// value() stores the device's numeric code. setPunch expects SDK values that
					// are one lower, since it adds 1 before sending.
					punchList.add(punchArr.getitem(i).value());
				}
			}
		}
		// close session
		closeSession();
		return punchList;
	}

	/**
	 * Lists punch positions as raw device enum values under a session this method opens and
	 * closes. Null-handle and null-options handling match the other getters.
	 */
	public ArrayList<Integer> getSupportedPunchPositions(AdvancedSettings advancedSettings) throws ControllerException {
		ArrayList<Integer> punchList = null;
		if (mScanHandle == null) {
			Log.d("STAPLE", "mScanHandle is null");
			throw new ControllerInitializationException();
		}

		if (advancedSettings == null) {
			Log.d("STAPLE", "getSupportedPunchPositions connection error");
			throw new ControllerException(KmSdkScanStatus.CONNECTION_ERROR.
					getValue(), KmSdkScanStatus.CONNECTION_ERROR.name());
		}
		// open session
		int result = openSession(advancedSettings);
		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			throw new ControllerException(result, KmSdkScanStatus.getEnum
					(result).name());
		}

		KMSCN_GetScanToPrintCapabilityRes devCaps = new KMSCN_GetScanToPrintCapabilityRes();
		int res = KmScn.KMSCNGetScanToPrintCapability(mScanHandle, devCaps);
		if (res == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			KMSCN_PUNCH_POSITION_TYPE_Pointer punchPositionPointer = devCaps.getCopy_setting_capability().getFinishing_process_setting().getPunch_position();
			if (punchPositionPointer != null) {
				KMSCN_PUNCH_POSITION_TYPE_Array punchArr = KMSCN_PUNCH_POSITION_TYPE_Array.frompointer(punchPositionPointer);
				int numPunchPosition = devCaps.getCopy_setting_capability().getFinishing_process_setting().getNum_punch_position();

				punchList = new ArrayList<Integer>();
				for (int i = 0; i < numPunchPosition; i++) {
					Log.d(" S/P Punch Position",
							punchArr.getitem(i).toString());
					// Raw device values are stored. setPunch adds 2 to the SDK position, so a
					// device value of 2 matches SDK position 0.
					punchList.add(punchArr.getitem(i).value());
				}
			}
		}
		// close session
		closeSession();
		return punchList;
	}

	/**
	 * Decides whether continuous scanning is offered. It prefers the scan service version and
	 * falls back to the device model name. Without a handle, or when the service info query fails,
	 * the answer is false.
	 */
	public boolean isContinuousScanCapable() {
		boolean isContinuousCapable = false;

		if (mScanHandle != null) {
			boolean isVersionGreaterThanOrEqualTo128 = false;
			GetServiceInfoRes_J scnGetServiceInfo = new GetServiceInfoRes_J();
			// The service info query is sent without opening a session.
			int result = KmScn.GetServiceInfo(mScanHandle, scnGetServiceInfo);
			if (result == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
				String version = scnGetServiceInfo.getVersion();
				if (!version.isEmpty()) {
					String[] versionChunk = version.split("\\.");
					String buildNum = versionChunk[versionChunk.length - 2];
					int buildNumVersion = Integer.parseInt(buildNum);
					isVersionGreaterThanOrEqualTo128 = buildNumVersion >= 128;
				} else {
					// no version available: decide by the device model name
					String location = "http://";
					// The fallback reaches the device-info service at the same host, with the
					// scheme bAllowUnsecure selects.
					KMDEVINF_HANDLE deviceInfoHandle;

					if (bAllowUnsecure)
						location += super.getHostname();
					else location = "https://" + super.getHostname();

					deviceInfoHandle = KmDevInf.KMDEVINF_Init(location);
					if (deviceInfoHandle != null) {
						KMDEVINF_GetServiceInfoReq deviceInfoReq = new KMDEVINF_GetServiceInfoReq();
						KMDEVINF_GetServiceInfoRes deviceInfoRes = new KMDEVINF_GetServiceInfoRes();
						// The call's return code is not checked. An empty model name leaves the
						// result false.
						KmDevInf.KMDEVINF_GetServiceInfo(deviceInfoHandle, deviceInfoReq, deviceInfoRes);
						String modelName = deviceInfoRes.getModel_name();
						if (!modelName.isEmpty()) {
							ArrayList<String> oldModels = getOldModels();
							// A model is capable only when its exact name, case-sensitive, is
							// absent from the old-model list.
							isVersionGreaterThanOrEqualTo128 = !oldModels.contains(modelName);
						}
					}
				}
			}

			isContinuousCapable = isVersionGreaterThanOrEqualTo128;
		}

		return isContinuousCapable;
	}

	/**
	 * Model names that the fallback in isContinuousScanCapable treats as lacking continuous scan.
	 * Each call returns a new modifiable list.
	 */
	private ArrayList<String> getOldModels() {
		String[] oldCapabilities = { "TASKalfa 250ci", "TASKalfa 300ci", "TASKalfa" +
				                                                                  " 400ci",
									"TASKalfa" +
									" 500ci", "CS 250ci", "CS 300ci", "CS " +
									                                  "400ci", "CS 500ci", "FS-1028MFP", "FS-1128MFP", "KM-2810", "KM-2820", "LS" +
									                                                                                                    "-1028MFP", "LS-1128MFP", "TASKalfa 420i", "TASKalfa " +
									                                                                                                                                                                               "520i", "CS 420i", "CS 520i", "TASKalfa 420i(J)", "TASKalfa 520i(J)",
									"TASKalfa " +
									"300i", "CS 300i", "TASKalfa 300i(J)", "TASKalfa 552ci", "CS 552ci",
									"FS-3040MFP",
									"FS-3140MFP", "LS-3140MFP", "CDC 1725_DCC 2725", "CDC 1730_DCC 2730",
									"CDC 1740_DCC 2740", "CDC 1840_DCC 2840", "CD 1028_DC 2028", "CD 1128_DC 2128", "DC 2228", "DC 2328", "CD 1242_DC 2242", "CD 1252_DC 2252", "CD 1430_DC 2430", "CDC 1850_DCC 2850", "CD 1340_DC 2340", "CD 1440_DC 2440",
									"d-Copia 283MF", "d-Copia 284MF", "d-Copia 4200MF", "d-Copia 5200MF", "d-Copia 3001MF", "d-Copia 403MF", "d-Copia 404MF"};

		return new ArrayList<String>(Arrays.asList(oldCapabilities));
	}

	/**
	 * Returns punch positions as enum objects, with no session handling and no handle check. It
	 * relies on a session the caller already has open.
	 */
	private ArrayList<KMSCN_PUNCH_POSITION_TYPE> getSupportedPunchPositions() {
		ArrayList<KMSCN_PUNCH_POSITION_TYPE> punchList = null;
		KMSCN_GetScanToPrintCapabilityRes devCaps = new KMSCN_GetScanToPrintCapabilityRes();
		int res = KmScn.KMSCNGetScanToPrintCapability(mScanHandle, devCaps);
		if (res == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			KMSCN_PUNCH_POSITION_TYPE_Pointer punchPositionPointer = devCaps.getCopy_setting_capability().getFinishing_process_setting().getPunch_position();
			if (punchPositionPointer != null) {
				KMSCN_PUNCH_POSITION_TYPE_Array punchArr = KMSCN_PUNCH_POSITION_TYPE_Array.frompointer(punchPositionPointer);
				int numPunchPosition = devCaps.getCopy_setting_capability().getFinishing_process_setting().getNum_punch_position();

				punchList = new ArrayList<KMSCN_PUNCH_POSITION_TYPE>();
				for (int i = 0; i < numPunchPosition; i++) {
					Log.d(" S/P Punch Position",
							punchArr.getitem(i).toString());
					punchList.add(punchArr.getitem(i));
				}
			}
		}
		return punchList;
	}

	private void setEcoPrint(KMSCN_StartScanToPrintReq defaultPrintConfiguration, ScanToPrintSettings scanSettings) {

		Log.d(TAG, "setEcoPrint() ecoPrintOn = " + scanSettings.isEcoPrintOn());

		// A fresh entry replaces the device default entry as a whole. With eco print off, only the
		// mode is set and the level is left unset.
		KMSCN_EcoPrintEntry ecoPrint = new KMSCN_EcoPrintEntry();
		if (scanSettings.isEcoPrintOn()) {
			ecoPrint.setMode(KMSCN_ON_OFF.KMSCN_ON_OFF_ON);
			// Turning eco print on always sends adjust level +1, whatever level the device default
			// had.
			ecoPrint.setLevel(KMSCN_ADJUST_LEVEL.KMSCN_ADJUST_LEVEL_POSITIVE_1);
		} else {
			ecoPrint.setMode(KMSCN_ON_OFF.KMSCN_ON_OFF_OFF);
		}
		defaultPrintConfiguration.getCopy_setting_configuration().
				setEcoprint(ecoPrint);
	}

	/**
	 * Besides filling the request, this records in mIsContinuousScanSessionOn whether the job
	 * being built is continuous.
	 */
	private void setContinuousScan(KMSCN_StartScanToPrintReq defaultPrintConfiguration, ScanToPrintSettings scanSettings) {
		Log.d(TAG, "setContinuousScan() isContinuousScan = " + scanSettings.isContinuousScanOn());
		mIsContinuousScanSessionOn = scanSettings.isContinuousScanOn();
		KMSCN_ContinuousScanEntry continuousScan = new KMSCN_ContinuousScanEntry();
		continuousScan.setMode(scanSettings.isContinuousScanOn() ? KMSCN_CONTINUOUS_SCAN_MODE_TYPE.KMSCN_CONTINUOUS_SCAN_MODE_TYPE_ON : KMSCN_CONTINUOUS_SCAN_MODE_TYPE.KMSCN_CONTINUOUS_SCAN_MODE_TYPE_OFF);
		defaultPrintConfiguration.getCopy_setting_configuration().setContinuous_scan_mode(continuousScan);
	}

	private void setCombine(KMSCN_StartScanToPrintReq defaultConfiguration, ScanToPrintSettings scanSettings) {

		Log.d(TAG, "setCombine() combine = " + scanSettings.getCombine());

		KMSCN_CombineSettingEntry combine = new KMSCN_CombineSettingEntry();
		// The border line is always none. A fresh entry replaces the device default combine entry,
		// so any default layout is dropped.
		combine.setBorder_line(KMSCN_COMBINE_BORDER_LINE_TYPE.KMSCN_COMBINE_BORDER_LINE_TYPE_NONE);

		switch (scanSettings.getCombine()) {
			case 1:
				combine.setMode(KMSCN_COMBINE_MODE_TYPE.KMSCN_COMBINE_MODE_TYPE_NONE);
				break;
			case 2:
				combine.setMode(KMSCN_COMBINE_MODE_TYPE.KMSCN_COMBINE_MODE_TYPE__2_IN_1);
				combine.setLayout(KMSCN_COMBINE_LAYOUT_TYPE.KMSCN_COMBINE_LAYOUT_TYPE_2_IN_1_LEFT_RIGHT);
				break;
			case 3:
				combine.setMode(KMSCN_COMBINE_MODE_TYPE.KMSCN_COMBINE_MODE_TYPE__4_IN_1);
				combine.setLayout(KMSCN_COMBINE_LAYOUT_TYPE.KMSCN_COMBINE_LAYOUT_TYPE_4_IN_1_LEFT_RIGHT_BOTTOM);
				break;
			// Any combine value other than 2 or 3 sends no combine and no layout, the same as 1.
			default:
				combine.setMode(KMSCN_COMBINE_MODE_TYPE.KMSCN_COMBINE_MODE_TYPE_NONE);
				Log.d("ScanToPrint", "default");
		}
		defaultConfiguration.getCopy_setting_configuration().setCombine_setting(combine);
	}

	/**
	 * Turns the SDK paper size into the device original size, rotating sizes to their "_R" form on
	 * non-A3 devices. The SDK value is compared directly with device enum values.
	 */
	private void setOriginalPaper(KMSCN_StartScanToPrintReq defaultConfiguration, ScanToPrintSettings scanSettings) {

		int paper = scanSettings.getPaperSize().getValue();
		// LETTER, STATEMENT, A4, A5, B5 and B6 become their "_R" sizes only when the device is not
		// A3. For example, A4 on a non-A3 device is sent as A4_R.
		if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER.value()) {
			if (!scanSettings.isA3Device()) {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER_R.value();
			} else {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER.value();
			}
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER_R.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LETTER_R.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEGAL.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEGAL.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEDGER.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_LEDGER.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_EXECUTIVE.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_EXECUTIVE.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT.value()) {
			if (!scanSettings.isA3Device()) {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT_R.value();
			} else {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT.value();
			}
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT_R.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_STATEMENT_R.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A3.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A3.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4.value()) {
			if (!scanSettings.isA3Device()) {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4_R.value();
			} else {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4.value();
			}
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4_R.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4_R.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5.value()) {
			if (!scanSettings.isA3Device()) {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5_R.value();
			} else {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5.value();
			}
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5_R.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A5_R.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5.value()) {
			if (!scanSettings.isA3Device()) {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5_R.value();
			} else {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5.value();
			}
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5_R.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B5_R.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6.value()) {
			if (!scanSettings.isA3Device()) {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6_R.value();
			} else {
				paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6.value();
			}
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6_R.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_B6_R.value();
		} else if (paper == KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_FOLIO.value()) {
			paper = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_FOLIO.value();
		}

		Log.d(TAG, "setOriginalPaper() = " + KMSCN_ORIGINAL_SIZE.valueToEnum(paper));
		// Values no branch matches, for example A3, EXECUTIVE or A6, reach here unchanged and are
		// converted as they stand.
		defaultConfiguration.getOriginal_configuration().setOriginal_size(KMSCN_ORIGINAL_SIZE.valueToEnum(paper));
	}

	/**
	 * Builds a new paper-source entry that replaces the device default: automatic feeder selection
	 * for AUTO, manual selection for a named tray, plus a paper direction on A3 devices.
	 */
	private void setPaperSource(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {

		Log.d(TAG, "setPaperSource() paperSource = " + scanSettings.getPaperSource());
		KMSCN_PaperSourceEntry paperSource = new KMSCN_PaperSourceEntry();

		// For AUTO the feeder itself is NO_SETUP, so the device picks the tray.
		if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.AUTO.getValue()) {
			paperSource.setFeeder_selection(KMSCN_AUTO_MANUAL_TYPE.KMSCN_AUTO_MANUAL_TYPE_AUTO);
			paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_NO_SETUP);
		} else {
			// Manual selection with a source no branch matches leaves the feeder unset on the new
			// entry.
			paperSource.setFeeder_selection(KMSCN_AUTO_MANUAL_TYPE.KMSCN_AUTO_MANUAL_TYPE_MANUAL);
			if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.CASSETTE1.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_1);
			} else if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.CASSETTE2.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_2);
			} else if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.CASSETTE3.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_3);
			} else if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.CASSETTE4.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_4);
			} else if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.CASSETTE5.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_5);
			} else if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.CASSETTE6.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_6);
			} else if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.CASSETTE7.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_CASSETTE_7);
			} else if (scanSettings.getPaperSource().getValue() == PrintSettings.KmSdkPaperSource.MP_TRAY.getValue()) {
				paperSource.setFeeder(KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_MP_TRAY);
			}
		}

		// Paper direction is set only on A3 devices: SHORT_EDGE_LEFT sends R and any other
		// position sends E. On other devices it is left unset.
		if (scanSettings.isA3Device()) {
			if (scanSettings.getScanPosition() == ScanSettings.KmSdkScanPosition.SHORT_EDGE_LEFT) {
				paperSource.setPaper_direction(KMSCN_PAPER_DIRECTION.KMSCN_PAPER_DIRECTION_R);
			} else {
				paperSource.setPaper_direction(KMSCN_PAPER_DIRECTION.KMSCN_PAPER_DIRECTION_E);
			}
		}

		defaultScanConfiguration.getCopy_setting_configuration().setPaper_source(paperSource);
	}

	/**
	 * Maps the SDK density range -4 to 4 onto exposure levels. For example, 3 gives POSITIVE_3,
	 * which mapScanToPrintConfiguration reads back as 3.
	 */
	private void setDensity(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {

		Log.d(TAG, "setDensity() density = " + scanSettings.getDensity());
		switch (scanSettings.getDensity()) {
			case (-4):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_NEGATIVE_4);
				break;
			case (-3):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_NEGATIVE_3);
				break;
			case (-2):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_NEGATIVE_2);
				break;
			case (-1):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_NEGATIVE_1);
				break;
			case (1):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_POSITIVE_1);
				break;
			case (2):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_POSITIVE_2);
				break;
			case (3):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_POSITIVE_3);
				break;
			case (4):
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_POSITIVE_4);
				break;
			// Zero and any value outside -4 to 4 both send NEUTRAL_0.
			default:
				defaultScanConfiguration.getCopy_setting_configuration()
						.setExposure_level(KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_NEUTRAL_0);
				break;
		}
	}

	/**
	 * Builds a new zoom entry. AUTO and _100 send those modes with no level, and any other zoom
	 * setting sends an XY zoom.
	 */
	private void setZoom(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {

		KMSCN_ZoomSettingEntry zoom = new KMSCN_ZoomSettingEntry();

		Log.d(TAG, "setZoom() zoom = " + scanSettings.getZoom().getValue());
		if (scanSettings.getZoom().getValue() == ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting.AUTO.getValue()) {
			zoom.setZoom_type(KMSCN_COPY_ZOOM.KMSCN_COPY_ZOOM_AUTO);
		} else if (scanSettings.getZoom().getValue() == ScanToPrintSettings.KmSdkScanToPrintZoomTypeSetting._100.getValue()) {
			zoom.setZoom_type(KMSCN_COPY_ZOOM.KMSCN_COPY_ZOOM_100);
		} else {
			// One zoom level is applied to both axes, so XY zoom through this path is always
			// uniform.
			zoom.setZoom_type(KMSCN_COPY_ZOOM.KMSCN_COPY_ZOOM_XY_ZOOM);
			zoom.setX_zoom(scanSettings.getZoomLevel());
			zoom.setY_zoom(scanSettings.getZoomLevel());
		}
		defaultScanConfiguration.getCopy_setting_configuration().setZoom(zoom);
	}

	private void setOriginalOrientation(KMSCN_StartScanToPrintReq defaultConfiguration, ScanToPrintSettings scanSettings) {
		Log.d(TAG, "setOriginalOrientation() origOrientation = " + scanSettings.getScanPosition().toString());
		// The orientation depends on the portrait-reversed flag already held in the settings. That
		// flag comes from getScanPaper or from the caller; mapScanConfiguration does not set it.
		defaultConfiguration.getOriginal_configuration().setOriginal_orientation(getScanPosition(scanSettings));
	}

	private void setCopies(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {
		Log.d(TAG, "setCopies() copies = " + scanSettings.getCopies());
		// The copy count is passed through without range checking.
		defaultScanConfiguration.getCopy_setting_configuration().setCopies(scanSettings.getCopies());
	}

	/**
	 * Maps the SDK staple setting to a device staple position. A non-OFF staple is written into
	 * the default finishing entry and also routes output to a finisher tray.
	 */
	private void setStaple(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {
		KMSCN_STAPLE_POSITION_TYPE stapleType;
		Log.d(TAG, "settingScan" + " " + "3rd " + scanSettings.getStaple());

		if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.FRONT) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_FRONT;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.BACK) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_BACK;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.TWO) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_TWO;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.UPPER_LEFT) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_UPPER_LEFT;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.UPPER_RIGHT) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_UPPER_RIGHT;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.LEFT) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_LEFT;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.UPPER) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_UPPER;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.RIGHT) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_RIGHT;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.BOOKLET) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_BOOKLET;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.LOWER_LEFT) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_LOWER_LEFT;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.LOWER_RIGHT) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_LOWER_RIGHT;
		} else if (scanSettings.getStaple() == PrintSettings.KmSdkPrintStapleSetting.BOTTOM) {
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_BOTTOM;
		} else {
			// An unlisted or null staple setting counts as OFF.
			stapleType = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_OFF;
		}

		KMSCN_FinishingProcessEntry finishingProcess = defaultScanConfiguration.getCopy_setting_configuration().getFinishing_process_setting();

		// For OFF the finishing entry's existing staple value is left as the device default had
		// it, rather than cleared.
		if (finishingProcess != null) {
			if(stapleType != KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_OFF) finishingProcess.setStaple(stapleType);
		}

		// The same entry object is written back, including when it is null.
		defaultScanConfiguration.getCopy_setting_configuration().setFinishing_process_setting(finishingProcess);

		if (finishingProcess != null) {
			// stapled output goes to a finisher tray
			if(stapleType != KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_OFF) setFinisherOutputBin(defaultScanConfiguration);
		}
	}

	/**
	 * A punch of 0, or a null finishing entry, leaves the finishing entry as it is. Otherwise the
	 * SDK values are shifted into device values: mode is punch + 1 and position is position + 2.
	 * For example, punch 1 at position 0 sends mode 2 and position 2.
	 */
	private void setPunch(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {
		// These logs show the shifted device values before the punch check, so they are logged
		// even when punch is 0.
		Log.d(TAG, "Punch mode = " + KMSCN_PUNCH_MODE_TYPE.valueToEnum(scanSettings.getPunch() + 1));
		Log.d(TAG, "Punch position = " + KMSCN_PUNCH_POSITION_TYPE.valueToEnum(scanSettings.getPunchPosition() + 2));

		KMSCN_FinishingProcessEntry finishingProcess = defaultScanConfiguration.getCopy_setting_configuration().getFinishing_process_setting();
		// The entry is written back before the check, so the request holds the same object whether
		// or not punch is applied.
		defaultScanConfiguration.getCopy_setting_configuration().setFinishing_process_setting(finishingProcess);

		// Both the shifted mode and the shifted position are sent together. Output is routed to a
		// finisher tray only when punching is applied.
		if ((scanSettings.getPunch() != 0) && (finishingProcess != null)) {
			finishingProcess.setPunch(KMSCN_PUNCH_MODE_TYPE.valueToEnum(scanSettings.getPunch() + 1));
			finishingProcess.setPunch_position(KMSCN_PUNCH_POSITION_TYPE.valueToEnum(scanSettings.getPunchPosition() + 2));

			defaultScanConfiguration.getCopy_setting_configuration().setFinishing_process_setting(finishingProcess);

			// punched output goes to a finisher tray
			setFinisherOutputBin(defaultScanConfiguration);
		}
	}

	/**
	 * Chooses a finisher tray from the output bins the device reports under the currently open
	 * session. If no device-info handle can be created, or the device reports no output bins, the
	 * output bin is left unchanged.
	 */
	private void setFinisherOutputBin(KMSCN_StartScanToPrintReq defaultScanConfiguration) {
		// The device-info URL uses http or https according to bAllowUnsecure, the same rule as in
		// isContinuousScanCapable.
		String location = "http://";
		KMDEVINF_HANDLE deviceInfoHandle;

		if (bAllowUnsecure)
			location += super.getHostname();
		else location = "https://" + super.getHostname();

		deviceInfoHandle = KmDevInf.KMDEVINF_Init(location);
		if (deviceInfoHandle != null) {
			// Reads output bins from the open session. A null result skips all four checks below.
			ArrayList<KMSCN_OUTPUT_BIN> outputBins = getSupportedOutputBin();

			KMDEVINF_GetDeviceIdentInfoReq deviceInfoReq = new KMDEVINF_GetDeviceIdentInfoReq();
			KMDEVINF_GetDeviceIdentInfoRes deviceInfoRes = new KMDEVINF_GetDeviceIdentInfoRes();
			KmDevInf.KMDEVINF_GetDeviceIdentInfo(deviceInfoHandle, deviceInfoReq, deviceInfoRes);

			// the last supported tray in this order is the one that is used
			if ((outputBins != null) && outputBins.contains(KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_FINISHER_TRAY_LEFT)) {
				defaultScanConfiguration.getCopy_setting_configuration().getPaper_eject().setOutput_bin(KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_FINISHER_TRAY_LEFT);
			}

			if ((outputBins != null) && outputBins.contains(KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_INNER_FINISHER)) {
				defaultScanConfiguration.getCopy_setting_configuration().getPaper_eject().setOutput_bin(
						KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_INNER_FINISHER);
			}

			if ((outputBins != null) && outputBins.contains(KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_FINISHER_TRAY_A)) {
				defaultScanConfiguration.getCopy_setting_configuration().getPaper_eject().setOutput_bin(
						KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_FINISHER_TRAY_A);
			}

			// For example, a device reporting INNER_FINISHER and FINISHER_TRAY ends with
			// FINISHER_TRAY, because that check runs last.
			if ((outputBins != null) && outputBins.contains(KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_FINISHER_TRAY)) {
				defaultScanConfiguration.getCopy_setting_configuration().getPaper_eject().setOutput_bin(
						KMSCN_OUTPUT_BIN.KMSCN_OUTPUT_BIN_FINISHER_TRAY);
			}
		}
	}

	/**
	 * PHOTO and TEXT_PHOTO have their own device values, and any other quality, including null, is
	 * sent as TEXT.
	 */
	private void setOriginalImage(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {
		Log.d(TAG, "setOriginalImage() origImage = " + scanSettings.getQuality());

		if (scanSettings.getQuality() == ScanSettings.KmSdkScanQuality.PHOTO) {
			defaultScanConfiguration.getOriginal_configuration().setOriginal_image(KMSCN_ORIGINAL_IMAGE.KMSCN_ORIGINAL_IMAGE_PHOTO);
		} else if (scanSettings.getQuality() == ScanSettings.KmSdkScanQuality.TEXT_PHOTO) {
			defaultScanConfiguration.getOriginal_configuration().setOriginal_image(KMSCN_ORIGINAL_IMAGE.KMSCN_ORIGINAL_IMAGE_TEXT_AND_PHOTO);
		} else {
			defaultScanConfiguration.getOriginal_configuration().setOriginal_image(KMSCN_ORIGINAL_IMAGE.KMSCN_ORIGINAL_IMAGE_TEXT);
		}
	}

	/**
	 * Only COLOR gives full color. MONOCHROME or any other value is sent as black and white.
	 */
	private void setColor(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {
		Log.d(TAG, "setColor() color = " + scanSettings.getColor());
		if (scanSettings.getColor() == PrintSettings.KmSdkPrintColorSetting.COLOR) {
			defaultScanConfiguration.getCopy_setting_configuration().setColor_mode(KMSCN_COLOR_MODE_TYPE.KMSCN_COLOR_MODE_TYPE_FULL_COLOR);
		} else {
			defaultScanConfiguration.getCopy_setting_configuration().setColor_mode(KMSCN_COLOR_MODE_TYPE.KMSCN_COLOR_MODE_TYPE_BLACK_AND_WHITE);
		}
	}

	/**
	 * Sets both the copy duplex mode and a new print-duplex entry. That entry starts with
	 * book-original finishing off and binding NO_SETUP before the duplex setting is applied.
	 */
	private void setDuplex(KMSCN_StartScanToPrintReq defaultScanConfiguration, ScanToPrintSettings scanSettings) {
		KMSCN_PrintDuplexSettingEntry duplex = new KMSCN_PrintDuplexSettingEntry();
		duplex.setBook_original_copy_finishing(KMSCN_ON_OFF.KMSCN_ON_OFF_OFF);
		duplex.setFinishing_binding(KMSCN_BINDING.KMSCN_BINDING_NO_SETUP);
		ScanSettings.KmSdkScanDuplexSetting duplexSetting = scanSettings.getDuplex();

		// OFF sends simplex. Any other duplex setting, including null, sends duplex.
		if (duplexSetting == ScanSettings.KmSdkScanDuplexSetting.OFF) {
			duplex.setMode(KMSCN_ON_OFF.KMSCN_ON_OFF_OFF);
			defaultScanConfiguration.getCopy_setting_configuration().setDuplex(KMSCN_DUPLEX_MODE.KMSCN_DUPLEX_MODE_SIMPLEX);
		} else {
			duplex.setMode(KMSCN_ON_OFF.KMSCN_ON_OFF_ON);
			defaultScanConfiguration.getCopy_setting_configuration().setDuplex(KMSCN_DUPLEX_MODE.KMSCN_DUPLEX_MODE_DUPLEX);
			// Top binding is chosen when the duplex edge and the scan position differ in
			// orientation; otherwise binding stays NO_SETUP.
			boolean isLongEdge = scanSettings.getScanPosition() == ScanSettings.KmSdkScanPosition.LONG_EDGE_LEFT;

			// For example, SHORT_EDGE duplex with LONG_EDGE_LEFT position gives TOP, while
			// LONG_EDGE duplex with LONG_EDGE_LEFT gives NO_SETUP.
			if ((duplexSetting == ScanSettings.KmSdkScanDuplexSetting.SHORT_EDGE) && (isLongEdge)) {
				duplex.setFinishing_binding(KMSCN_BINDING.KMSCN_BINDING_TOP);
			} else if ((duplexSetting == ScanSettings.KmSdkScanDuplexSetting.LONG_EDGE) && (!isLongEdge))
				duplex.setFinishing_binding(KMSCN_BINDING.KMSCN_BINDING_TOP);
			else {
				duplex.setFinishing_binding(KMSCN_BINDING.KMSCN_BINDING_NO_SETUP);
			}
		}
		defaultScanConfiguration.getCopy_setting_configuration().setPrint_duplex_setting(duplex);
	}

	/**
	 * Builds a start request from the device defaults and then overwrites them with the SDK
	 * settings through the set* helpers. The helpers write into this request and some also change
	 * controller fields.
	 */
	private KMSCN_StartScanToPrintReq mapScanConfiguration(ScanToPrintSettings scanSettings) {

		KMSCN_StartScanToPrintReq defaultScanConfiguration = null;

		// Null settings give a null request. The start methods then fail inside their try block
		// and return their error status.
		if (scanSettings == null) {
			return defaultScanConfiguration;
		}

		defaultScanConfiguration = new KMSCN_StartScanToPrintReq();

		// Defaults are fetched under the caller's open session. If the fetch fails, the request is
		// returned with no SDK settings applied.
		int result = KmScn.KMSCNGetScanToPrintDefaultConf(mScanHandle,
		                                                  defaultScanConfiguration);

		if (result == KMSCN_RESULT.KMSCN_RESULT_OK.value()) {

			// Each helper replaces or edits its own part of the request. Staple and punch run last
			// because they edit the default finishing entry and may then choose a finisher output
			// bin.
			setCopies(defaultScanConfiguration, scanSettings);
			setPaperSource(defaultScanConfiguration, scanSettings);
			setZoom(defaultScanConfiguration, scanSettings);
			setDensity(defaultScanConfiguration, scanSettings);
			setCombine(defaultScanConfiguration, scanSettings);
			setDuplex(defaultScanConfiguration, scanSettings);
			setEcoPrint(defaultScanConfiguration, scanSettings);

			// The original size is chosen from the paper size and the A3 flag alone. getScanPaper
			// is not consulted here.
			setOriginalPaper(defaultScanConfiguration, scanSettings);

			setColor(defaultScanConfiguration, scanSettings);
			setOriginalImage(defaultScanConfiguration, scanSettings);

			setOriginalOrientation(defaultScanConfiguration, scanSettings);
			// This also sets mIsContinuousScanSessionOn as a side effect.
			setContinuousScan(defaultScanConfiguration, scanSettings);

			setStaple(defaultScanConfiguration,scanSettings);
			setPunch(defaultScanConfiguration,scanSettings);

		}

		return defaultScanConfiguration;
	}

	/**
	 * Picks the device original orientation from the SDK orientation and the portrait-reversed
	 * flag. NO_SETUP is only the starting value and is always replaced.
	 */
	private KMSCN_ORIGINAL_ORIENTATION getScanPosition(ScanToPrintSettings scanSettings) {
		KMSCN_ORIGINAL_ORIENTATION result = KMSCN_ORIGINAL_ORIENTATION.
				KMSCN_ORIGINAL_ORIENTATION_NO_SETUP;

		// Portrait gives TOP_EDGE_LEFT when reversed and TOP_EDGE_TOP otherwise.
		if (scanSettings.getOrientation() == ScanSettings.KmSdkScanOrientation.PORTRAIT) {
			if (scanSettings.isPortraitReversed()) {
				result = KMSCN_ORIGINAL_ORIENTATION.KMSCN_ORIGINAL_ORIENTATION_TOP_EDGE_LEFT;
			} else {
				result = KMSCN_ORIGINAL_ORIENTATION.KMSCN_ORIGINAL_ORIENTATION_TOP_EDGE_TOP;
			}
		} else {
			// Any non-portrait orientation passes the scan position's value straight to the device
			// enum, so the SDK and device numbering must match.
			result = KMSCN_ORIGINAL_ORIENTATION.valueToEnum(scanSettings.getScanPosition().getValue());
		}
		return result;
	}

	/**
	 * Opens a device session. It asks the device for its authentication mode, builds a request
	 * with account code and credentials from the options, and returns the raw OpenSession status.
	 * It does not throw; a native exception becomes INTERNAL_ERROR.
	 */
	private int openSession(AdvancedSettings advancedOptions) {
		Log.d(TAG, "openSession START - advancedOptions == null: "
				+ (advancedOptions == null));

		// detect authentication mode of the device
		int result;
		KMSCNGetAuthModeStruct_J scnGetAuthMode = new KMSCNGetAuthModeStruct_J();
		// The device's authentication mode decides several branches below. A failed query is only
		// logged and the struct is used as it stands.
		result = KmScn.GetAuthMode(mScanHandle, scnGetAuthMode);

		// retry once when the device answers 307
		if (result == 307) {
			// A 307 result gets exactly one retry with the same struct.
			result = KmScn.GetAuthMode(mScanHandle, scnGetAuthMode);
		}

		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()){
			Log.d(TAG, "KmScn.GetAuthMode: " + result);
		}

		// A job account code is attached whenever accounting is on and an ID is given,
		// independently of the authentication chosen below.
		OpenSessionReq_J openSessionReq = new OpenSessionReq_J();

		// If job accounting code is enabled, provide data
		if ((advancedOptions != null) && (advancedOptions.isJobAccountingOn())
				&& (advancedOptions.getJobAccountID() != null)) {
			openSessionReq.setData(advancedOptions.getJobAccountID());
			openSessionReq.setHostInformation(KMSCN_HOST_INFORMATION.KMSCN_HOST_INFORMATION_ACCOUNT_CODE);
		}

		// If user login is not enabled or authentication is not enabled
		// authentication method is off
		if (!((advancedOptions == null) || (advancedOptions.isUserLoginOn()))
				|| scnGetAuthMode.getAuthenticationMode() ==
				KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF) {
			// OFF is chosen when options exist with user login off, or when the device reports
			// authentication off. With null options and authentication on, the device's own mode
			// is followed below with no user ID.
			openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF);
		}

		// If local authentication is selected
		else if ((advancedOptions != null) &&
				advancedOptions.getAuthMode() == KmSdkAuthMode.LOCAL) {
			// authentication method is local
			openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_LOCAL);

			// Provide user name and password
			openSessionReq.setUserId(advancedOptions.getUserName());

			// A local login sends the user name always and the password only when it is non-empty.
			if (advancedOptions.getPassword().length() != 0)
				openSessionReq.setPassword(advancedOptions.getPassword());
		}
		// otherwise follow the authentication mode of the device
		else {
			// authentication is off
			if (scnGetAuthMode.getAuthenticationMode() == KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF) {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF);
			}

			// login mode is local
			else if (scnGetAuthMode.getAuthenticationMode() == KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_LOCAL) {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_LOCAL);
			}

			// login mode is network
			else if (scnGetAuthMode.getAuthenticationMode() == KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_NETWORK) {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_NETWORK);
			}

			// provide user id, when options are given
			if (advancedOptions != null)
				openSessionReq.setUserId(advancedOptions.getUserName());

			// provide password
			if ((advancedOptions != null) && (advancedOptions.getPassword().length() != 0))
				openSessionReq.setPassword(advancedOptions.getPassword());
		}

		// The net-manager flag overrides the method chosen above. It sends NETWORK with
		// credentials unless the device reports authentication off. For example, a local auth mode
		// on a network-auth device ends as NETWORK.
		if ((advancedOptions != null) && (advancedOptions.isNetManager())) {

			// Network authentication is off
			if (scnGetAuthMode.getAuthenticationMode() == KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF) {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF);
			}

			// login authentication method is network
			else {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_NETWORK);
				openSessionReq.setUserId(advancedOptions.getUserName());

				if ((advancedOptions.getPassword() != null)
						&& (advancedOptions.getPassword().length() != 0)) {
					openSessionReq.setPassword(advancedOptions.getPassword());
				}
			}
		}

		// Open the session
		int sessionResult = 0;
		// If OpenSession throws, the exception is logged and an internal error is returned.
		try {
			// The native call is guarded because an exception here would otherwise escape to
			// callers that expect a status code.
			sessionResult = KmScn.OpenSession(mScanHandle, openSessionReq);

			// log result of open session
			if (KMSCN_RESULT.valueToEnum(sessionResult).equals(KMSCN_RESULT.KMSCN_RESULT_OK))
				Log.d(TAG, "KmScn.OpenSession() succeed : " + KMSCN_RESULT.KMSCN_RESULT_OK.toString());
			else
				Log.e(TAG, "KmScn.OpenSession() failed : " + KMSCN_RESULT.valueToEnum(sessionResult).toString());
		} catch (Exception e) {
			Log.e(TAG, "KmScn.OpenSession() exception has occurred");
			e.printStackTrace();
			// An exception is reported as INTERNAL_ERROR, which callers treat like any other
			// failed open.
			sessionResult = KmSdkScanStatus.INTERNAL_ERROR.getValue();
		}

		return sessionResult;

	}

	/**
	 * Runs one scan-to-print job: it opens a session, maps the settings, starts the job, waits for
	 * the print job to appear, then polls every second while the device reports PREPARING_NOW. The
	 * session is not closed here, so the caller ends it with closeSession, cancelScanToPrint or
	 * stopScanToPrint.
	 */
	public KmSdkScanStatus startScanToPrint(ScanToPrintSettings scanSettings, AdvancedSettings advancedOptions) {
		KmSdkScanStatus result = KmSdkScanStatus.INTERNAL_ERROR;
		KMSCN_RESULT scanResult = KMSCN_RESULT.KMSCN_RESULT_OK;

		// reset cancel flag
		mIsCancelScanOperation = false;

		// Null settings return INTERNAL_ERROR without opening a session.
		if (scanSettings != null) {
			// open session
			int connectionResult = openSession(advancedOptions);

			// A failed open returns the device status mapped to an SDK status, so the caller sees
			// the real session error.
			if (connectionResult != KmSdkScanStatus.OK.getValue()) {
				return KmSdkScanStatus.getEnum(connectionResult);
			}

			// The request is initialized and filled with defaults here, and then replaced by the
			// new request mapScanConfiguration builds from its own default fetch.
			mDefaultConfig = new KMSCN_StartScanToPrintReq();

			// initialize parameters
			KmScn.KMSCNInitStartScanToPrintReq(mScanHandle, mDefaultConfig);
			KmScn.KMSCNGetScanToPrintDefaultConf(mScanHandle, mDefaultConfig);

			// set the settings of scan operation
			try {
				mDefaultConfig = mapScanConfiguration(scanSettings);
				// A cancel requested while settings were being mapped stops the job before it
				// starts and returns a job-cancelled status.
				if (mIsCancelScanOperation) {
					return KmSdkScanStatus.getEnum(KMSCN_RESULT.
							KMSCN_RESULT_JOB_CANCELED_ERROR.value());
				}
				// start scan operation
				scanResult = KMSCN_RESULT.valueToEnum(KmScn.KMSCNStartScanToPrint(mScanHandle, mDefaultConfig));

				// Only a successful start goes on to job tracking and polling. Otherwise the start
				// status is returned.
				if (scanResult == KMSCN_RESULT.KMSCN_RESULT_OK) {

					// This blocks until the device lists a print job or a cancel is requested, so
					// mJobID is set before polling starts.
					getPrintJobStatusInfo();

					// Each pass checks the volatile cancel flag, so cancelScanOperation from
					// another thread ends the loop within about one second.
					while (!mIsCancelScanOperation) {
						scanResult = KMSCN_RESULT.valueToEnum(KmScn.KMSCNGetNextActionScanToPrint(mScanHandle));
						result = KmSdkScanStatus.getEnum(scanResult.value());

						// Need to sleep while a original is read
						if (KMSCN_RESULT.KMSCN_RESULT_PREPARING_NOW == scanResult) {
							// Make thread sleep for some time
							Log.d(TAG, "KMSCNGetNextActionScanToPrint(normal scan) PREPARING_NOW : " + scanResult
									.toString());
							// An InterruptedException here is caught by the outer catch, which
							// logs it and returns the last status seen.
							Thread.sleep(1000);
						} else if (KMSCN_RESULT.KMSCN_RESULT_CALL_CLOSE_SESSION == scanResult) {
							Log.d(TAG, "KMSCNGetNextActionScanToPrint() CALL_CLOSE_SESSION : " + scanResult
									.toString());
							// CALL_CLOSE_SESSION is returned as the job's final status, and the
							// caller is left to close the session.
							return result;
						} else {
							Log.e(TAG, "KMSCNGetNextActionScanToPrint(normal scan) failed : " + scanResult
									.toString());
							// Any other status ends polling and is returned as it stands. For a
							// continuous job it tells the caller what to do next.
							return result;
						}
					}

					// the loop only ends when cancel is required
					result = KmSdkScanStatus.getEnum(KMSCN_RESULT.
							KMSCN_RESULT_JOB_CANCELED_ERROR.value());

				} else {
					Log.d(TAG, " KmScn.StartScan() failed : " + scanResult
							.toString());
					result = KmSdkScanStatus.getEnum(scanResult.value());
				}


			} catch (Exception e) {
				// Any exception, including a null request from null settings, is logged. The
				// method then returns the last status assigned, INTERNAL_ERROR if none was set.
				Log.e(TAG, "startScanToPrint() exception has occurred");
				e.printStackTrace();
			}

		}

		return result;
	}

	/**
	 * Starts the next original of a continuous job on the session a previous start left open; no
	 * session is opened here. It copies the original and copy settings the next-scan request
	 * accepts from a freshly mapped request, then polls like startScanToPrint.
	 */
	public KmSdkScanStatus startContinuousScanToPrint(ScanToPrintSettings scanSettings) {

		KmSdkScanStatus result = KmSdkScanStatus.INTERNAL_ERROR;
		KMSCN_RESULT scanResult = KMSCN_RESULT.KMSCN_RESULT_OK;

		// The cancel flag is cleared so that only a cancel requested during this call is acted on.
		mIsCancelScanOperation = false;

		try {
			KMSCN_StartNextScanToPrintReq defaultNextConfig = new KMSCN_StartNextScanToPrintReq();
			KmScn.KMSCNInitStartNextScanToPrintReq(mScanHandle, defaultNextConfig);

			// The full request is mapped again only as a source of values. Copies, combine, staple
			// and punch are not carried into the next-scan request.
			mDefaultConfig = mapScanConfiguration(scanSettings);

			// Only orientation, size, image, exposure, color, paper source, duplex and zoom are
			// copied. A null mapped request throws here and ends in the catch with INTERNAL_ERROR.
			defaultNextConfig.getNext_scan_config().setOriginalOrientation(
					mDefaultConfig.getOriginal_configuration().getOriginal_orientation());

			defaultNextConfig.getNext_scan_config().setOriginalSize(
					mDefaultConfig.getOriginal_configuration().getOriginal_size());

			defaultNextConfig.getNext_scan_config().setOriginalImage(
					mDefaultConfig.getOriginal_configuration().getOriginal_image());

			defaultNextConfig.getNext_scan_config().setExposureLevel(
					mDefaultConfig.getCopy_setting_configuration().getExposure_level());

			defaultNextConfig.getNext_scan_config().setColorMode(
					mDefaultConfig.getCopy_setting_configuration().getColor_mode());

			defaultNextConfig.getNext_scan_config().setPaperSource(
					mDefaultConfig.getCopy_setting_configuration().getPaper_source());

			defaultNextConfig.getNext_scan_config().setDuplex(
					mDefaultConfig.getCopy_setting_configuration().getDuplex());

			defaultNextConfig.getNext_scan_config().setZoom(
					mDefaultConfig.getCopy_setting_configuration().getZoom());

			// A cancel during mapping returns a job-cancelled status before the next scan is sent.
			if (mIsCancelScanOperation) {
				return KmSdkScanStatus.getEnum(KMSCN_RESULT.
						KMSCN_RESULT_JOB_CANCELED_ERROR.value());
			}

			scanResult = KMSCN_RESULT.valueToEnum(KmScn.KMSCNStartNextScanToPrint(mScanHandle, defaultNextConfig));

			// start scan operation
			if (scanResult == KMSCN_RESULT.KMSCN_RESULT_OK) {
				Log.d(TAG, "KMSCNGetNextActionScanToPrint() succeed : " + scanResult
						.toString());
				// Polls once a second while the device reports PREPARING_NOW, and checks the
				// cancel flag on each pass.
				while (!mIsCancelScanOperation) {
					scanResult = KMSCN_RESULT.valueToEnum(KmScn.KMSCNGetNextActionScanToPrint(mScanHandle));
					result = KmSdkScanStatus.getEnum(scanResult.value());

					// Need to sleep while a original is read
					if (KMSCN_RESULT.KMSCN_RESULT_PREPARING_NOW == scanResult) {
						Log.d(TAG, "KmScn.KMSCNGetNextActionScanToPrint() PREPARING_NOW : " + scanResult
								.toString());
						// Make thread sleep for some time
						Thread.sleep(1000);
					} else if (KMSCN_RESULT.KMSCN_RESULT_CALL_CLOSE_SESSION == scanResult) {
						Log.d(TAG, "KmScn.KMSCNGetNextActionScanToPrint() CALL_CLOSE_SESSION : " + scanResult
								.toString());
						return result;
					} else if (KMSCN_RESULT.KMSCN_RESULT_SET_NEXT_ORIGINAL == scanResult ||
							KMSCN_RESULT.KMSCN_RESULT_CALL_START_NEXT_SCAN ==
									scanResult) {
						if (KMSCN_RESULT.KMSCN_RESULT_SET_NEXT_ORIGINAL == scanResult) {
							Log.d(TAG, "KmScn.KMSCNGetNextActionScanToPrint() KMSCN_RESULT_SET_NEXT_ORIGINAL : " + scanResult
									.toString());
						} else {
							Log.d(TAG, "KmScn.KMSCNGetNextActionScanToPrint() KMSCN_RESULT_CALL_START_NEXT_SCAN : " + scanResult
									.toString());
						}
						// When the device asks for the next original, its next-scan capabilities
						// are queried and the result is dropped. The status is returned so the
						// caller can decide whether to scan again or stop.
						KMSCN_GetNextScanToPrintCapabilityRes nextCaps = new
								KMSCN_GetNextScanToPrintCapabilityRes();
						KmScn.KMSCNGetNextScanToPrintCapability(mScanHandle, nextCaps);
						return result;
					} else {
						Log.e(TAG, "KmScn.KMSCNGetNextActionScanToPrint(cont scan loop) failed : " + scanResult
								.toString());
						return result;
					}
				}

				// the loop only ends when cancel is required
				result = KmSdkScanStatus.getEnum(KMSCN_RESULT.
						KMSCN_RESULT_JOB_CANCELED_ERROR.value());

			} else {
				Log.e(TAG, "KmScn.KMSCNGetNextActionScanToPrint(cont scan) failed : " + scanResult
						.toString());
				result = KmSdkScanStatus.getEnum(scanResult.value());
			}
		} catch (Exception e) {
			// Exceptions, including an interrupted sleep, are logged and the last status assigned
			// is returned.
			Log.e(TAG, "KMSCNGetNextActionScanToPrint() exception has occurred");
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Ends a continuous job. It asks the device to finish, then polls every second while it
	 * reports PREPARING_NOW, and returns the last status seen. The session is closed here only
	 * when the end request fails.
	 */
	public KmSdkScanStatus stopScanToPrint() {

		KmSdkScanStatus result =
				KmSdkScanStatus.getEnum(KmSdkScanStatus.INTERNAL_ERROR.getValue());

		mIsCancelScanOperation = false;
		KMSCN_RESULT endContinuousScanResult = KMSCN_RESULT.KMSCN_RESULT_OK;

		// Without a handle it returns INTERNAL_ERROR without contacting the device.
		if (mScanHandle == null) {
			return result;
		}

		if (mIsCancelScanOperation) {
			return KmSdkScanStatus.getEnum(KMSCN_RESULT.
					KMSCN_RESULT_JOB_CANCELED_ERROR.value());
		}

		// The end request's status is returned as is when it fails.
		endContinuousScanResult =
				KMSCN_RESULT.valueToEnum(KmScn.KMSCNEndContinuousScanToPrint(mScanHandle));
		result = KmSdkScanStatus.getEnum(endContinuousScanResult.value());

		Log.d(TAG, "endContinuousScan()");

		if (endContinuousScanResult == KMSCN_RESULT.KMSCN_RESULT_OK) {

			KMSCN_RESULT getNextActionResult =
					KMSCN_RESULT.valueToEnum(KmScn.KMSCNGetNextActionScanToPrint(mScanHandle));
			// After a successful end request, the first next-action status is read at once.
			// Polling continues only while it is PREPARING_NOW.
			result = KmSdkScanStatus.getEnum(getNextActionResult.value());

			// A cancel requested during this loop returns a job-cancelled status and leaves the
			// session open.
			while (getNextActionResult == KMSCN_RESULT.KMSCN_RESULT_PREPARING_NOW) {

				if (mIsCancelScanOperation) {

					// If cancel is required
					return KmSdkScanStatus.getEnum(KMSCN_RESULT.
							KMSCN_RESULT_JOB_CANCELED_ERROR.value());
				}
				try {
					// An interrupted sleep is only logged and the loop goes on polling.
					Thread.sleep(1000);
					Log.d(TAG,
							"KMSCNGetNextActionScanToPrint() result : " +
									getNextActionResult.toString());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getNextActionResult =
						KMSCN_RESULT.valueToEnum(KmScn.KMSCNGetNextActionScanToPrint(mScanHandle));
				result = KmSdkScanStatus.getEnum(getNextActionResult.value());
			}

			if (getNextActionResult == KMSCN_RESULT.KMSCN_RESULT_CALL_CLOSE_SESSION) {
				Log.d(TAG, "KmScn.KMSCNEndContinuousScanToPrint() CALL_CLOSE_SESSION : " + getNextActionResult
						.toString());
			}

			Log.d(TAG, "KMSCNGetNextActionScanToPrint() endContinuousScan : " + getNextActionResult
					.toString());
		} else {
			Log.d(TAG, "KMSCNEndContinuousScanToPrint() failed : " + endContinuousScanResult.toString());
			// The session is closed on failure so the device is not left with an open session.
			closeSession();
		}

		return result;
	}

	/**
	 * Closes the current session and reports the job as cancelled, whatever the close returned.
	 * Without a handle it returns INTERNAL_ERROR without contacting the device.
	 */
	public KmSdkScanStatus cancelScanToPrint() {

		KmSdkScanStatus result = KmSdkScanStatus.INTERNAL_ERROR;

		if (mScanHandle == null) {
			return result;
		}

		closeSession();

		result = KmSdkScanStatus.getEnum(KMSCN_RESULT.
				KMSCN_RESULT_JOB_CANCELED_ERROR.value());

		return result;

	}

	/**
	 * Closes the session on the shared handle and clears both controller flags. The capability
	 * getters and cancelScanToPrint call it, and so may an app after a job ends.
	 */
	public int closeSession() {

		// CloseSession is called even when no session is open, and its raw status is returned.
		int result = KmScn.CloseSession(mScanHandle);
		Log.d(TAG, "Close Session Result: " + result);
		// Resetting the cancel flag here means a cancel requested just before closing does not
		// carry over to the next job.
		mIsContinuousScanSessionOn = false;
		mIsCancelScanOperation = false;
		return result;
	}

	/**
	 * Only raises the volatile flag that the polling loops and getPrintJobStatusInfo check. A loop
	 * notices it on its next pass, and no device call is made here.
	 */
	@Override
	public void cancelScanOperation() {
		mIsCancelScanOperation = true;
	}

	/**
	 * Opens a session, fetches the device's scan-to-print defaults, converts them to SDK settings
	 * and closes the session. Every failure becomes an exception.
	 */
	public ScanToPrintSettings getDefaultConfiguration(AdvancedSettings advancedOptions)
			throws ControllerException {

		// A missing handle is reported as an initialization failure before the options are
		// checked.
		if (mScanHandle == null) {
			throw new ControllerInitializationException();

		}

		// Unlike the capability getters, null options are reported as INVALID_PARAMETER rather
		// than a connection error.
		if (advancedOptions == null) {
			throw new ControllerException(KmSdkScanStatus.INVALID_PARAMETER
					.getValue(), KmSdkScanStatus.INVALID_PARAMETER.name());
		}

		ScanToPrintSettings defaultScanConfiguration = new ScanToPrintSettings();

		// A failed open throws with the device status and does not close a session.
		int result = openSession(advancedOptions);

		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()) {
			throw new ControllerException(result, KmSdkScanStatus.getEnum
					(result).name());
		}

		KMSCN_StartScanToPrintReq defaultJobConfig = new KMSCN_StartScanToPrintReq();

		result = KmScn.KMSCNGetScanToPrintDefaultConf(mScanHandle,
		                                              defaultJobConfig);

		// A failed defaults fetch closes the session before throwing, so the device is not left
		// with an open session.
		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()) {

			Log.d(TAG, "GetDefaultConfiguration - Result: " +
					result);
			closeSession();
			throw new ControllerException(result, KmSdkScanStatus.getEnum
					(result).name());
		}

		// The object created above is replaced by the mapped result. It comes back non-null here
		// because the request passed in is non-null.
		defaultScanConfiguration = mapScanToPrintConfiguration(defaultJobConfig);

		Log.d(TAG, "GetDefaultConfiguration - Result: OK");

		// close session
		closeSession();

		return defaultScanConfiguration;
	}

	/**
	 * Finds the print job the scan started and saves its job number in mJobID. The job-management
	 * handle is created from the bare hostname, with no scheme prefix, and exited at the end.
	 */
	private void getPrintJobStatusInfo() {
		KMJOBMNG_HANDLE jobMngHandle = KmJobMng.KMJOBMNG_Init(super.getHostname());
		KMJOBMNG_GetPrintJobStatusCountReq countReq = new KMJOBMNG_GetPrintJobStatusCountReq();
		KMJOBMNG_GetPrintJobStatusCountRes countRes = new KMJOBMNG_GetPrintJobStatusCountRes();

		Log.d(TAG, "==> getPrintJobStatusInfo() -- KMJOBMNG_GetSendJobStatusCount()");

		// Checks the print job count every 500 ms until at least one job exists or a cancel is
		// requested. The sleep also runs after the first check, so this waits at least 500 ms.
		do {
			int res = KmJobMng.KMJOBMNG_GetPrintJobStatusCount(jobMngHandle, countReq, countRes);
			Log.d(TAG, "==> KMJOBMNG_GetPrintJobStatusCount ret: " + res + " countRes.getCount() = " + countRes.getCount());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (countRes.getCount() <= 0 && !mIsCancelScanOperation);

		// When the wait was ended by a cancel with no job present, nothing is enumerated and only
		// the handle is exited.
		if (countRes.getCount() > 0) {
			Log.d(TAG, "==> countRes.getCount() = " + countRes.getCount());
			KMJOBMNG_CreatePrintJobStatusEnumReq enumReq = new KMJOBMNG_CreatePrintJobStatusEnumReq();
			KMJOBMNG_CreatePrintJobStatusEnumRes enumRes = new KMJOBMNG_CreatePrintJobStatusEnumRes();
			// The enumeration is limited to one job, so mJobID comes from the first entry the
			// device returns.
			enumReq.setNumber(1); //get only one job
			KmJobMng.KMJOBMNG_CreatePrintJobStatusEnum(jobMngHandle, enumReq, enumRes);

			KMJOBMNG_GetPrintJobStatusListReq jobListReq = new KMJOBMNG_GetPrintJobStatusListReq();
			KMJOBMNG_GetPrintJobStatusListRes jobListRes = new KMJOBMNG_GetPrintJobStatusListRes();
			jobListReq.setEnumeration(enumRes.getEnumeration());
			// The status list is fetched repeatedly until the device reports ALL_GET_COMPLETE, a
			// cancel is requested, or one of the listed error strings comes back.
			do {
				KmJobMng.KMJOBMNG_GetPrintJobStatusList(jobMngHandle, jobListReq, jobListRes);
				Log.d(TAG, "==> getPrintJobStatusInfo() -- Getting print job status list... " + jobListRes.getResult());
				if (jobListRes.getResult().equals("INTERNAL_ERROR") || jobListRes.getResult().equals("NOT_EXIST_ERROR") || jobListRes.getResult().equals("NOT_SUPPORTED_ERROR")) {
					Log.e(TAG, "==> getPrintJobStatusInfo() -- ERROR getting print job status list... " + jobListRes.getResult());
					break;
				}

			} while (!jobListRes.getResult().equals("ALL_GET_COMPLETE") && !mIsCancelScanOperation);
			KMJOBMNG_PrintJobStatusEntry statusEntry = new KMJOBMNG_PrintJobStatusEntry();
			int ret = KmJobMng.KMJOBMNG_RESULT_OK;
			// Entries are read until one succeeds. The first success sets mJobID and ends the
			// loop; a cancel also ends it.
			do {
				Log.d(TAG, "==> getPrintJobStatusInfo() -- Getting print job status information... result = " + ret);
				ret = KmJobMng.KMJOBMNG_NextPrintJobStatusEntry(jobMngHandle, statusEntry);
				if (ret == KmJobMng.KMJOBMNG_RESULT_OK) {
					mJobID = statusEntry.getCommon().getJob_number();
					Log.d(TAG, "getPrintJobStatusInfo - mJobID: " + mJobID);
				}
			} while (ret != KmJobMng.KMJOBMNG_RESULT_OK && !mIsCancelScanOperation);
			// The enumeration is destroyed before the handle is exited, so the device does not
			// keep it.
			KMJOBMNG_DestroyPrintJobStatusEnumReq destroyReq = new KMJOBMNG_DestroyPrintJobStatusEnumReq();
			KMJOBMNG_DestroyPrintJobStatusEnumRes destroyRes = new KMJOBMNG_DestroyPrintJobStatusEnumRes();
			destroyReq.setEnumeration(enumRes.getEnumeration());
			KmJobMng.KMJOBMNG_DestroyPrintJobStatusEnum(jobMngHandle, destroyReq, destroyRes);
		}

		KmJobMng.KMJOBMNG_Exit(jobMngHandle);
	}

	/**
	 * Looks up the print job log entry for mJobID and returns its completed page count. It returns
	 * 0 when no handle can be created, the search does not return 0, or no job was recorded.
	 */
	public int getScanToPrintCompletedPages() {
		KMLOGINF_HANDLE handle = KmLogInf.KMLOGINF_Init(super.getHostname());
		int completedPages = 0;

		if (handle != null) {
			KMLOGINF_PrintJobLogEntry entry = new KMLOGINF_PrintJobLogEntry();
			// The long job number is cast to int for the log search.
			int res = KmLogInf.KMLOGINF_SearchPrintJobLogByJobNumber(handle, (int) mJobID, entry);
			if (res == 0) {
				completedPages = entry.getDetail().getComplete_pages();
			}
		}
		KmLogInf.KMLOGINF_Exit(handle);
		Log.d(TAG, "getScanToPrintCompletedPages() - completedPages: " + completedPages);
		return completedPages;
	}

	/**
	 * Opens a session with the same steps and branches as openSession: it queries the auth mode,
	 * retries once on 307, attaches the account code, chooses the authentication method and
	 * applies the net-manager override. isJobAccountingAuthenticated uses its status alone.
	 */
	private int openSessionJobAccounting(AdvancedSettings advancedOptions) {
		Log.d(TAG, "openSession START - advancedOptions == null: "
				+ (advancedOptions == null));

		// detect authentication mode of the device
		int result;
		KMSCNGetAuthModeStruct_J scnGetAuthMode = new KMSCNGetAuthModeStruct_J();
		// A failed auth-mode query is only logged, and the branches below read the struct as it
		// stands.
		result = KmScn.GetAuthMode(mScanHandle, scnGetAuthMode);

		// retry once when the device answers 307
		if (result == 307) {
			result = KmScn.GetAuthMode(mScanHandle, scnGetAuthMode);
		}

		if (result != KMSCN_RESULT.KMSCN_RESULT_OK.value()){
			Log.d(TAG, "KmScn.GetAuthMode: " + result);
		}

		OpenSessionReq_J openSessionReq = new OpenSessionReq_J();

		// If job accounting code is enabled, provide data
		if ((advancedOptions != null) && (advancedOptions.isJobAccountingOn())
				&& (advancedOptions.getJobAccountID() != null)) {
			openSessionReq.setData(advancedOptions.getJobAccountID());
			openSessionReq.setHostInformation(KMSCN_HOST_INFORMATION.KMSCN_HOST_INFORMATION_ACCOUNT_CODE);
		}

		// If user login is not enabled or authentication is not enabled
		// authentication method is off
		if (!((advancedOptions == null) || (advancedOptions.isUserLoginOn()))
				|| scnGetAuthMode.getAuthenticationMode() ==
				KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF) {
			// With user login off in the options, or authentication off on the device, no
			// credentials are sent and the account code alone decides the result.
			openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF);
		}

		// If local authentication is selected
		else if ((advancedOptions != null) &&
				advancedOptions.getAuthMode() == KmSdkAuthMode.LOCAL) {
			// authentication method is local
			openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_LOCAL);

			// Provide user name and password
			openSessionReq.setUserId(advancedOptions.getUserName());

			if (advancedOptions.getPassword().length() != 0)
				openSessionReq.setPassword(advancedOptions.getPassword());
		}
		// otherwise follow the authentication mode of the device
		else {
			// authentication is off
			if (scnGetAuthMode.getAuthenticationMode() == KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF) {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF);
			}

			// login mode is local
			else if (scnGetAuthMode.getAuthenticationMode() == KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_LOCAL) {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_LOCAL);
			}

			// login mode is network
			else if (scnGetAuthMode.getAuthenticationMode() == KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_NETWORK) {
				openSessionReq.setAuthenticationMethod(KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_NETWORK);
			}

			// provide user id, when options are given
			if (advancedOptions != null)
				openSessionReq.setUserId(advancedOptions.getUserName());

			// provide password
			if ((advancedOptions != null) && (advancedOptions.getPassword().length() != 0))
				openSessionReq.setPassword(advancedOptions.getPassword());
		}

		// Open the session
		int sessionResult = 0;
		try {
			// The native call is guarded, so an exception becomes INTERNAL_ERROR instead of
			// escaping to isJobAccountingAuthenticated.
			sessionResult = KmScn.OpenSession(mScanHandle, openSessionReq);

			// log result of open session
			if (KMSCN_RESULT.valueToEnum(sessionResult).equals(KMSCN_RESULT.KMSCN_RESULT_OK))
				Log.d(TAG, "KmScn.OpenSession() succeed : " + KMSCN_RESULT.KMSCN_RESULT_OK.toString());
			else
				Log.e(TAG, "KmScn.OpenSession() failed : " + KMSCN_RESULT.valueToEnum(sessionResult).toString());
		} catch (Exception e) {
			Log.e(TAG, "KmScn.OpenSession() exception has occurred");
			e.printStackTrace();
			sessionResult = KmSdkScanStatus.INTERNAL_ERROR.getValue();
		}

		// The raw status is returned. The caller closes the session itself, whatever the result.
		return sessionResult;
	}
}
