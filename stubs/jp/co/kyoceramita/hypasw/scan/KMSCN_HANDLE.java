// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

/** Opaque scan handle; the stand-in never makes one. */
public class KMSCN_HANDLE {
}
