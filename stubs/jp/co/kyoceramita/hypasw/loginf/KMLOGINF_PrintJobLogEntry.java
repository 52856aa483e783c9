// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.loginf;

public class KMLOGINF_PrintJobLogEntry {
    KMLOGINF_PrintJobLogDetail detail = new KMLOGINF_PrintJobLogDetail();
    public KMLOGINF_PrintJobLogDetail getDetail() { return detail; }
}
