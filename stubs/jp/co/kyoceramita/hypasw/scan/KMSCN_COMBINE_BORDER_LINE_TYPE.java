// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_COMBINE_BORDER_LINE_TYPE { KMSCN_COMBINE_BORDER_LINE_TYPE_NONE }
