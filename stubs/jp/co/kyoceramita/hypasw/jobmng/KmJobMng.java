// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

/** Job management calls. No device is reached: Init makes no handle and every call fails. */
public class KmJobMng {
    public static final int KMJOBMNG_RESULT_OK = 0;
    static final int FAILED = 1;
    public static KMJOBMNG_HANDLE KMJOBMNG_Init(String host) { return null; }
    public static int KMJOBMNG_GetPrintJobStatusCount(KMJOBMNG_HANDLE handle, KMJOBMNG_GetPrintJobStatusCountReq req, KMJOBMNG_GetPrintJobStatusCountRes res) { return FAILED; }
    public static int KMJOBMNG_CreatePrintJobStatusEnum(KMJOBMNG_HANDLE handle, KMJOBMNG_CreatePrintJobStatusEnumReq req, KMJOBMNG_CreatePrintJobStatusEnumRes res) { return FAILED; }
    public static int KMJOBMNG_GetPrintJobStatusList(KMJOBMNG_HANDLE handle, KMJOBMNG_GetPrintJobStatusListReq req, KMJOBMNG_GetPrintJobStatusListRes res) {
        res.result = "NOT_SUPPORTED_ERROR";
        return FAILED;
    }
    public static int KMJOBMNG_NextPrintJobStatusEntry(KMJOBMNG_HANDLE handle, KMJOBMNG_PrintJobStatusEntry entry) { return FAILED; }
    public static int KMJOBMNG_DestroyPrintJobStatusEnum(KMJOBMNG_HANDLE handle, KMJOBMNG_DestroyPrintJobStatusEnumReq req, KMJOBMNG_DestroyPrintJobStatusEnumRes res) { return FAILED; }
    public static int KMJOBMNG_Exit(KMJOBMNG_HANDLE handle) { return FAILED; }
}
