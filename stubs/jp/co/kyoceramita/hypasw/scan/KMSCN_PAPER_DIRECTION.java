// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_PAPER_DIRECTION { KMSCN_PAPER_DIRECTION_R, KMSCN_PAPER_DIRECTION_E }
