// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_OUTPUT_BIN_Array {
    private final KMSCN_OUTPUT_BIN[] items;
    private KMSCN_OUTPUT_BIN_Array(KMSCN_OUTPUT_BIN[] items) { this.items = items; }
    public static KMSCN_OUTPUT_BIN_Array frompointer(KMSCN_OUTPUT_BIN_Pointer p) { return new KMSCN_OUTPUT_BIN_Array(p.items); }
    public KMSCN_OUTPUT_BIN getitem(int i) { return items[i]; }
}
