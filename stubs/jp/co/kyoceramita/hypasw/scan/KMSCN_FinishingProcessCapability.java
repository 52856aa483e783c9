// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_FinishingProcessCapability {
    KMSCN_STAPLE_POSITION_TYPE_Pointer staple;
    public KMSCN_STAPLE_POSITION_TYPE_Pointer getStaple() { return staple; }
    int num_staple;
    public int getNum_staple() { return num_staple; }
    KMSCN_PUNCH_MODE_TYPE_Pointer punch;
    public KMSCN_PUNCH_MODE_TYPE_Pointer getPunch() { return punch; }
    int num_punch;
    public int getNum_punch() { return num_punch; }
    KMSCN_PUNCH_POSITION_TYPE_Pointer punch_position;
    public KMSCN_PUNCH_POSITION_TYPE_Pointer getPunch_position() { return punch_position; }
    int num_punch_position;
    public int getNum_punch_position() { return num_punch_position; }
}
