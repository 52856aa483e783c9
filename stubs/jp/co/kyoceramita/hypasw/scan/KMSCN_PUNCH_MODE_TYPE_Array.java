// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_PUNCH_MODE_TYPE_Array {
    private final KMSCN_PUNCH_MODE_TYPE[] items;
    private KMSCN_PUNCH_MODE_TYPE_Array(KMSCN_PUNCH_MODE_TYPE[] items) { this.items = items; }
    public static KMSCN_PUNCH_MODE_TYPE_Array frompointer(KMSCN_PUNCH_MODE_TYPE_Pointer p) { return new KMSCN_PUNCH_MODE_TYPE_Array(p.items); }
    public KMSCN_PUNCH_MODE_TYPE getitem(int i) { return items[i]; }
}
