// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

public class KMJOBMNG_PrintJobStatusEntry {
    KMJOBMNG_PrintJobStatusCommon common = new KMJOBMNG_PrintJobStatusCommon();
    public KMJOBMNG_PrintJobStatusCommon getCommon() { return common; }
}
