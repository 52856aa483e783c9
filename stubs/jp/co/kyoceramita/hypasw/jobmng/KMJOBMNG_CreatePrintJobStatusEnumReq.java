// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

public class KMJOBMNG_CreatePrintJobStatusEnumReq {
    private int number;
    public void setNumber(int v) { number = v; }
}
