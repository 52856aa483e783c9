// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_COMBINE_MODE_TYPE {
    KMSCN_COMBINE_MODE_TYPE_NONE(1), KMSCN_COMBINE_MODE_TYPE__2_IN_1(2), KMSCN_COMBINE_MODE_TYPE__4_IN_1(3);
    private final int v;
    KMSCN_COMBINE_MODE_TYPE(int v) { this.v = v; }
    public int value() { return v; }
}
