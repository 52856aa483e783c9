// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.devinf;

public class KMDEVINF_GetDeviceIdentInfoReq {
}
