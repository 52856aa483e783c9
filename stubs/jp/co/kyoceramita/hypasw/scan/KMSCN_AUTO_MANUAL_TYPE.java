// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_AUTO_MANUAL_TYPE { KMSCN_AUTO_MANUAL_TYPE_AUTO, KMSCN_AUTO_MANUAL_TYPE_MANUAL }
