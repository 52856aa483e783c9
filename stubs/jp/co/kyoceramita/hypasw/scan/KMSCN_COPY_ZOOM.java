// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_COPY_ZOOM {
    KMSCN_COPY_ZOOM_AUTO(1), KMSCN_COPY_ZOOM_100(2), KMSCN_COPY_ZOOM_XY_ZOOM(3);
    private final int v;
    KMSCN_COPY_ZOOM(int v) { this.v = v; }
    public int value() { return v; }
}
