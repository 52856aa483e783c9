// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_PUNCH_POSITION_TYPE {
    KMSCN_PUNCH_POSITION_TYPE_POSITION_0(2), KMSCN_PUNCH_POSITION_TYPE_POSITION_1(3), KMSCN_PUNCH_POSITION_TYPE_POSITION_2(4), KMSCN_PUNCH_POSITION_TYPE_POSITION_3(5);
    private final int v;
    KMSCN_PUNCH_POSITION_TYPE(int v) { this.v = v; }
    public int value() { return v; }
    public static KMSCN_PUNCH_POSITION_TYPE valueToEnum(int v) {
        for (KMSCN_PUNCH_POSITION_TYPE e : values()) if (e.v == v) return e;
        return null;
    }
}
