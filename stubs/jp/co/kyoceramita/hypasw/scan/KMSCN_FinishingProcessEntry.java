// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_FinishingProcessEntry {
    private KMSCN_STAPLE_POSITION_TYPE staple = KMSCN_STAPLE_POSITION_TYPE.KMSCN_STAPLE_POSITION_TYPE_OFF;
    public void setStaple(KMSCN_STAPLE_POSITION_TYPE v) { staple = v; }
    private KMSCN_PUNCH_MODE_TYPE punch = KMSCN_PUNCH_MODE_TYPE.KMSCN_PUNCH_MODE_TYPE_OFF;
    public void setPunch(KMSCN_PUNCH_MODE_TYPE v) { punch = v; }
    private KMSCN_PUNCH_POSITION_TYPE punch_position;
    public void setPunch_position(KMSCN_PUNCH_POSITION_TYPE v) { punch_position = v; }
}
