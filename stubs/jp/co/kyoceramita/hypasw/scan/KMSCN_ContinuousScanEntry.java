// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_ContinuousScanEntry {
    private KMSCN_CONTINUOUS_SCAN_MODE_TYPE mode = KMSCN_CONTINUOUS_SCAN_MODE_TYPE.KMSCN_CONTINUOUS_SCAN_MODE_TYPE_OFF;
    public void setMode(KMSCN_CONTINUOUS_SCAN_MODE_TYPE v) { mode = v; }
}
