// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_PaperSourceEntry {
    private KMSCN_AUTO_MANUAL_TYPE feeder_selection = KMSCN_AUTO_MANUAL_TYPE.KMSCN_AUTO_MANUAL_TYPE_AUTO;
    public void setFeeder_selection(KMSCN_AUTO_MANUAL_TYPE v) { feeder_selection = v; }
    private KMSCN_FEEDER_TYPE feeder = KMSCN_FEEDER_TYPE.KMSCN_FEEDER_TYPE_NO_SETUP;
    public KMSCN_FEEDER_TYPE getFeeder() { return feeder; }
    public void setFeeder(KMSCN_FEEDER_TYPE v) { feeder = v; }
    private KMSCN_PAPER_DIRECTION paper_direction;
    public void setPaper_direction(KMSCN_PAPER_DIRECTION v) { paper_direction = v; }
}
