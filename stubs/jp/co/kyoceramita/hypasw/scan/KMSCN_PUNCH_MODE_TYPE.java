// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_PUNCH_MODE_TYPE {
    KMSCN_PUNCH_MODE_TYPE_OFF(1), KMSCN_PUNCH_MODE_TYPE_UNIT_1(2), KMSCN_PUNCH_MODE_TYPE_UNIT_2(3);
    private final int v;
    KMSCN_PUNCH_MODE_TYPE(int v) { this.v = v; }
    public int value() { return v; }
    public static KMSCN_PUNCH_MODE_TYPE valueToEnum(int v) {
        for (KMSCN_PUNCH_MODE_TYPE e : values()) if (e.v == v) return e;
        return null;
    }
}
