// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.devinf;

/** Opaque device-information handle; the stand-in never makes one. */
public class KMDEVINF_HANDLE {
}
