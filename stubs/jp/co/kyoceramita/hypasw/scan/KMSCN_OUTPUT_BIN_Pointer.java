// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

/** A device-side list of KMSCN_OUTPUT_BIN values. */
public class KMSCN_OUTPUT_BIN_Pointer {
    final KMSCN_OUTPUT_BIN[] items;
    KMSCN_OUTPUT_BIN_Pointer(KMSCN_OUTPUT_BIN[] items) { this.items = items; }
}
