// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_AUTHENTICATION { KMSCN_AUTHENTICATION_OFF, KMSCN_AUTHENTICATION_LOCAL, KMSCN_AUTHENTICATION_NETWORK }
