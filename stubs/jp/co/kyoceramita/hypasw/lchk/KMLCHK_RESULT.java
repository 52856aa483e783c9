// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.lchk;

public enum KMLCHK_RESULT { KMLCHK_RESULT_OK, KMLCHK_RESULT_NG }
