// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_RESULT {
    KMSCN_RESULT_OK(0), KMSCN_RESULT_INTERNAL_ERROR(1), KMSCN_RESULT_JOB_CANCELED_ERROR(2), KMSCN_RESULT_PREPARING_NOW(3), KMSCN_RESULT_CALL_CLOSE_SESSION(4), KMSCN_RESULT_SET_NEXT_ORIGINAL(5), KMSCN_RESULT_CALL_START_NEXT_SCAN(6);
    private final int v;
    KMSCN_RESULT(int v) { this.v = v; }
    public int value() { return v; }
    public static KMSCN_RESULT valueToEnum(int v) {
        for (KMSCN_RESULT e : values()) if (e.v == v) return e;
        return KMSCN_RESULT_INTERNAL_ERROR;
    }
}
