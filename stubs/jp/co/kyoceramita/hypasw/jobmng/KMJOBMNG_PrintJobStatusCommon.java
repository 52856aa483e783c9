// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

public class KMJOBMNG_PrintJobStatusCommon {
    long job_number;
    public long getJob_number() { return job_number; }
}
