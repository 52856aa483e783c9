// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_OUTPUT_BIN { KMSCN_OUTPUT_BIN_FINISHER_TRAY_LEFT, KMSCN_OUTPUT_BIN_INNER_FINISHER, KMSCN_OUTPUT_BIN_FINISHER_TRAY_A, KMSCN_OUTPUT_BIN_FINISHER_TRAY }
