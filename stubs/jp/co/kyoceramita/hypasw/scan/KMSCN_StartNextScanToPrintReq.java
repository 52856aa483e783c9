// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_StartNextScanToPrintReq {
    private KMSCN_NextScanConfiguration next_scan_config = new KMSCN_NextScanConfiguration();
    public KMSCN_NextScanConfiguration getNext_scan_config() { return next_scan_config; }
}
