// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

public class KMJOBMNG_DestroyPrintJobStatusEnumReq {
    private KMJOBMNG_ENUMERATION enumeration;
    public void setEnumeration(KMJOBMNG_ENUMERATION v) { enumeration = v; }
}
