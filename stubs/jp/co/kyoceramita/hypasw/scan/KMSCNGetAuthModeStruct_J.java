// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCNGetAuthModeStruct_J {
    KMSCN_AUTHENTICATION authenticationMode = KMSCN_AUTHENTICATION.KMSCN_AUTHENTICATION_OFF;
    public KMSCN_AUTHENTICATION getAuthenticationMode() { return authenticationMode; }
}
