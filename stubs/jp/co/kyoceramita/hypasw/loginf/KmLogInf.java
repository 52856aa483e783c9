// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.loginf;

/** Job log calls. No device is reached: Init makes no handle and every call fails. */
public class KmLogInf {
    static final int FAILED = 1;
    public static KMLOGINF_HANDLE KMLOGINF_Init(String host) { return null; }
    public static int KMLOGINF_SearchPrintJobLogByJobNumber(KMLOGINF_HANDLE handle, int jobNumber, KMLOGINF_PrintJobLogEntry entry) { return FAILED; }
    public static int KMLOGINF_Exit(KMLOGINF_HANDLE handle) { return FAILED; }
}
