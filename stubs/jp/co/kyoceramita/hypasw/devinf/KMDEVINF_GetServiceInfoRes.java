// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.devinf;

public class KMDEVINF_GetServiceInfoRes {
    String model_name = "";
    public String getModel_name() { return model_name; }
}
