// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_DUPLEX_MODE { KMSCN_DUPLEX_MODE_SIMPLEX, KMSCN_DUPLEX_MODE_DUPLEX }
