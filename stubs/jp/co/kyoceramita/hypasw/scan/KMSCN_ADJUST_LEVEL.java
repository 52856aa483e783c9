// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_ADJUST_LEVEL { KMSCN_ADJUST_LEVEL_POSITIVE_1 }
