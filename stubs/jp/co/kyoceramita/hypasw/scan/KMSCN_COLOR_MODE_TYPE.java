// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_COLOR_MODE_TYPE {
    KMSCN_COLOR_MODE_TYPE_FULL_COLOR(0), KMSCN_COLOR_MODE_TYPE_BLACK_AND_WHITE(1);
    private final int v;
    KMSCN_COLOR_MODE_TYPE(int v) { this.v = v; }
    public int value() { return v; }
}
