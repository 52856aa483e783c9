// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_GetScanToPrintCapabilityRes {
    KMSCN_OriginalConfigurationCapability original_configuration_capability = new KMSCN_OriginalConfigurationCapability();
    public KMSCN_OriginalConfigurationCapability getOriginal_configuration_capability() { return original_configuration_capability; }
    KMSCN_CopySettingCapability copy_setting_capability = new KMSCN_CopySettingCapability();
    public KMSCN_CopySettingCapability getCopy_setting_capability() { return copy_setting_capability; }
}
