// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

public class KMJOBMNG_GetPrintJobStatusListRes {
    String result = "";
    public String getResult() { return result; }
}
