// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

/** A device-side list of KMSCN_ORIGINAL_SIZE values. */
public class KMSCN_ORIGINAL_SIZE_Pointer {
    final KMSCN_ORIGINAL_SIZE[] items;
    KMSCN_ORIGINAL_SIZE_Pointer(KMSCN_ORIGINAL_SIZE[] items) { this.items = items; }
}
