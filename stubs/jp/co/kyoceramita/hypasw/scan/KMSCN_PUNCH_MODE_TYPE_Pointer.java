// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

/** A device-side list of KMSCN_PUNCH_MODE_TYPE values. */
public class KMSCN_PUNCH_MODE_TYPE_Pointer {
    final KMSCN_PUNCH_MODE_TYPE[] items;
    KMSCN_PUNCH_MODE_TYPE_Pointer(KMSCN_PUNCH_MODE_TYPE[] items) { this.items = items; }
}
