// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

public class KMJOBMNG_CreatePrintJobStatusEnumRes {
    KMJOBMNG_ENUMERATION enumeration = new KMJOBMNG_ENUMERATION();
    public KMJOBMNG_ENUMERATION getEnumeration() { return enumeration; }
}
