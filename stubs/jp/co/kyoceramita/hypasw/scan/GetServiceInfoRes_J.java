// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class GetServiceInfoRes_J {
    String version = "";
    public String getVersion() { return version; }
}
