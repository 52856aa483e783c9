// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_STAPLE_POSITION_TYPE_Array {
    private final KMSCN_STAPLE_POSITION_TYPE[] items;
    private KMSCN_STAPLE_POSITION_TYPE_Array(KMSCN_STAPLE_POSITION_TYPE[] items) { this.items = items; }
    public static KMSCN_STAPLE_POSITION_TYPE_Array frompointer(KMSCN_STAPLE_POSITION_TYPE_Pointer p) { return new KMSCN_STAPLE_POSITION_TYPE_Array(p.items); }
    public KMSCN_STAPLE_POSITION_TYPE getitem(int i) { return items[i]; }
}
