// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.loginf;

/** Opaque job-log handle; the stand-in never makes one. */
public class KMLOGINF_HANDLE {
}
