// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_CopySettingCapability {
    KMSCN_PaperEjectCapability paper_eject = new KMSCN_PaperEjectCapability();
    public KMSCN_PaperEjectCapability getPaper_eject() { return paper_eject; }
    KMSCN_FinishingProcessCapability finishing_process_setting = new KMSCN_FinishingProcessCapability();
    public KMSCN_FinishingProcessCapability getFinishing_process_setting() { return finishing_process_setting; }
}
