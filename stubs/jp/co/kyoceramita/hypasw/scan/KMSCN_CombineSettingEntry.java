// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_CombineSettingEntry {
    private KMSCN_COMBINE_BORDER_LINE_TYPE border_line;
    public void setBorder_line(KMSCN_COMBINE_BORDER_LINE_TYPE v) { border_line = v; }
    private KMSCN_COMBINE_MODE_TYPE mode = KMSCN_COMBINE_MODE_TYPE.KMSCN_COMBINE_MODE_TYPE_NONE;
    public KMSCN_COMBINE_MODE_TYPE getMode() { return mode; }
    public void setMode(KMSCN_COMBINE_MODE_TYPE v) { mode = v; }
    private KMSCN_COMBINE_LAYOUT_TYPE layout;
    public void setLayout(KMSCN_COMBINE_LAYOUT_TYPE v) { layout = v; }
}
