// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.devinf;

/** Device information calls. No device is reached: Init makes no handle and every call fails. */
public class KmDevInf {
    static final int FAILED = 1;
    public static KMDEVINF_HANDLE KMDEVINF_Init(String url) { return null; }
    public static int KMDEVINF_GetServiceInfo(KMDEVINF_HANDLE handle, KMDEVINF_GetServiceInfoReq req, KMDEVINF_GetServiceInfoRes res) { return FAILED; }
    public static int KMDEVINF_GetDeviceIdentInfo(KMDEVINF_HANDLE handle, KMDEVINF_GetDeviceIdentInfoReq req, KMDEVINF_GetDeviceIdentInfoRes res) { return FAILED; }
}
