// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_ORIGINAL_SIZE_Array {
    private final KMSCN_ORIGINAL_SIZE[] items;
    private KMSCN_ORIGINAL_SIZE_Array(KMSCN_ORIGINAL_SIZE[] items) { this.items = items; }
    public static KMSCN_ORIGINAL_SIZE_Array frompointer(KMSCN_ORIGINAL_SIZE_Pointer p) { return new KMSCN_ORIGINAL_SIZE_Array(p.items); }
    public KMSCN_ORIGINAL_SIZE getitem(int i) { return items[i]; }
}
