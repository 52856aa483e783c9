// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_ORIGINAL_ORIENTATION {
    KMSCN_ORIGINAL_ORIENTATION_NO_SETUP(0), KMSCN_ORIGINAL_ORIENTATION_TOP_EDGE_LEFT(1), KMSCN_ORIGINAL_ORIENTATION_TOP_EDGE_TOP(2);
    private final int v;
    KMSCN_ORIGINAL_ORIENTATION(int v) { this.v = v; }
    public int value() { return v; }
    public static KMSCN_ORIGINAL_ORIENTATION valueToEnum(int v) {
        for (KMSCN_ORIGINAL_ORIENTATION e : values()) if (e.v == v) return e;
        return null;
    }
}
