// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_BINDING { KMSCN_BINDING_NO_SETUP, KMSCN_BINDING_TOP }
