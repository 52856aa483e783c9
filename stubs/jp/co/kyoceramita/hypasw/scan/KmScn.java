// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

/** Scan calls. No device is reached: Init makes no handle and every call reports a failure. */
public class KmScn {
    static final int FAILED = KMSCN_RESULT.KMSCN_RESULT_INTERNAL_ERROR.value();
    public static KMSCN_HANDLE Init(String url) { return null; }
    public static int KMSCNExit(KMSCN_HANDLE handle) { return FAILED; }
    public static int KMSCNGetScanToPrintCapability(KMSCN_HANDLE handle, KMSCN_GetScanToPrintCapabilityRes res) { return FAILED; }
    public static int GetServiceInfo(KMSCN_HANDLE handle, GetServiceInfoRes_J res) { return FAILED; }
    public static int KMSCNGetScanToPrintDefaultConf(KMSCN_HANDLE handle, KMSCN_StartScanToPrintReq req) { return FAILED; }
    public static int GetAuthMode(KMSCN_HANDLE handle, KMSCNGetAuthModeStruct_J res) { return FAILED; }
    public static int OpenSession(KMSCN_HANDLE handle, OpenSessionReq_J req) { return FAILED; }
    public static int KMSCNInitStartScanToPrintReq(KMSCN_HANDLE handle, KMSCN_StartScanToPrintReq req) { return FAILED; }
    public static int KMSCNStartScanToPrint(KMSCN_HANDLE handle, KMSCN_StartScanToPrintReq req) { return FAILED; }
    public static int KMSCNGetNextActionScanToPrint(KMSCN_HANDLE handle) { return FAILED; }
    public static int KMSCNInitStartNextScanToPrintReq(KMSCN_HANDLE handle, KMSCN_StartNextScanToPrintReq req) { return FAILED; }
    public static int KMSCNStartNextScanToPrint(KMSCN_HANDLE handle, KMSCN_StartNextScanToPrintReq req) { return FAILED; }
    public static int KMSCNGetNextScanToPrintCapability(KMSCN_HANDLE handle, KMSCN_GetNextScanToPrintCapabilityRes res) { return FAILED; }
    public static int KMSCNEndContinuousScanToPrint(KMSCN_HANDLE handle) { return FAILED; }
    public static int CloseSession(KMSCN_HANDLE handle) { return FAILED; }
}
