// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_ON_OFF { KMSCN_ON_OFF_OFF, KMSCN_ON_OFF_ON }
