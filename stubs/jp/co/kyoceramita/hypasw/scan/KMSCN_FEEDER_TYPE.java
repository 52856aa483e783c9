// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_FEEDER_TYPE {
    KMSCN_FEEDER_TYPE_NO_SETUP(0), KMSCN_FEEDER_TYPE_MP_TRAY(1), KMSCN_FEEDER_TYPE_CASSETTE_1(2), KMSCN_FEEDER_TYPE_CASSETTE_2(3), KMSCN_FEEDER_TYPE_CASSETTE_3(4), KMSCN_FEEDER_TYPE_CASSETTE_4(5), KMSCN_FEEDER_TYPE_CASSETTE_5(6), KMSCN_FEEDER_TYPE_CASSETTE_6(7), KMSCN_FEEDER_TYPE_CASSETTE_7(8);
    private final int v;
    KMSCN_FEEDER_TYPE(int v) { this.v = v; }
    public int value() { return v; }
}
