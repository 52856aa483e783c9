// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_ZoomSettingEntry {
    private KMSCN_COPY_ZOOM zoom_type = KMSCN_COPY_ZOOM.KMSCN_COPY_ZOOM_AUTO;
    public KMSCN_COPY_ZOOM getZoom_type() { return zoom_type; }
    public void setZoom_type(KMSCN_COPY_ZOOM v) { zoom_type = v; }
    private int x_zoom = 100;
    public void setX_zoom(int v) { x_zoom = v; }
    private int y_zoom = 100;
    public void setY_zoom(int v) { y_zoom = v; }
}
