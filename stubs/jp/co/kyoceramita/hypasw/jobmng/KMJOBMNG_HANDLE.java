// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

/** Opaque job-management handle; the stand-in never makes one. */
public class KMJOBMNG_HANDLE {
}
