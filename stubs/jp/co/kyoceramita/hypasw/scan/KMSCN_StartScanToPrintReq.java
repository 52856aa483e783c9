// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_StartScanToPrintReq {
    private KMSCN_CopySettingConfiguration copy_setting_configuration = new KMSCN_CopySettingConfiguration();
    public KMSCN_CopySettingConfiguration getCopy_setting_configuration() { return copy_setting_configuration; }
    private KMSCN_OriginalConfiguration original_configuration = new KMSCN_OriginalConfiguration();
    public KMSCN_OriginalConfiguration getOriginal_configuration() { return original_configuration; }
}
