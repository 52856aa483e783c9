// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_COMBINE_LAYOUT_TYPE { KMSCN_COMBINE_LAYOUT_TYPE_2_IN_1_LEFT_RIGHT, KMSCN_COMBINE_LAYOUT_TYPE_4_IN_1_LEFT_RIGHT_BOTTOM }
