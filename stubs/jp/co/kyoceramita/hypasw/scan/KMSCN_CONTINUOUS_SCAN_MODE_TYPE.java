// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_CONTINUOUS_SCAN_MODE_TYPE { KMSCN_CONTINUOUS_SCAN_MODE_TYPE_OFF, KMSCN_CONTINUOUS_SCAN_MODE_TYPE_ON }
