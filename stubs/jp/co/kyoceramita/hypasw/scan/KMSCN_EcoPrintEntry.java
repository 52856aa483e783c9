// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_EcoPrintEntry {
    private KMSCN_ON_OFF mode = KMSCN_ON_OFF.KMSCN_ON_OFF_OFF;
    public KMSCN_ON_OFF getMode() { return mode; }
    public void setMode(KMSCN_ON_OFF v) { mode = v; }
    private KMSCN_ADJUST_LEVEL level;
    public void setLevel(KMSCN_ADJUST_LEVEL v) { level = v; }
}
