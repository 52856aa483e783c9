// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.jobmng;

/** Opaque job-list enumeration. */
public class KMJOBMNG_ENUMERATION {
}
