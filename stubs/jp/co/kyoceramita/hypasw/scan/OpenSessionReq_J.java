// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class OpenSessionReq_J {
    private String data = "";
    public void setData(String v) { data = v; }
    private KMSCN_HOST_INFORMATION hostInformation;
    public void setHostInformation(KMSCN_HOST_INFORMATION v) { hostInformation = v; }
    private KMSCN_AUTHENTICATION authenticationMethod;
    public void setAuthenticationMethod(KMSCN_AUTHENTICATION v) { authenticationMethod = v; }
    private String userId = "";
    public void setUserId(String v) { userId = v; }
    private String password = "";
    public void setPassword(String v) { password = v; }
}
