// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_CopySettingConfiguration {
    private int copies = 1;
    public int getCopies() { return copies; }
    public void setCopies(int v) { copies = v; }
    private KMSCN_CombineSettingEntry combine_setting = new KMSCN_CombineSettingEntry();
    public KMSCN_CombineSettingEntry getCombine_setting() { return combine_setting; }
    public void setCombine_setting(KMSCN_CombineSettingEntry v) { combine_setting = v; }
    private KMSCN_ZoomSettingEntry zoom = new KMSCN_ZoomSettingEntry();
    public KMSCN_ZoomSettingEntry getZoom() { return zoom; }
    public void setZoom(KMSCN_ZoomSettingEntry v) { zoom = v; }
    private KMSCN_COLOR_MODE_TYPE color_mode = KMSCN_COLOR_MODE_TYPE.KMSCN_COLOR_MODE_TYPE_FULL_COLOR;
    public KMSCN_COLOR_MODE_TYPE getColor_mode() { return color_mode; }
    public void setColor_mode(KMSCN_COLOR_MODE_TYPE v) { color_mode = v; }
    private KMSCN_EcoPrintEntry ecoprint = new KMSCN_EcoPrintEntry();
    public KMSCN_EcoPrintEntry getEcoprint() { return ecoprint; }
    public void setEcoprint(KMSCN_EcoPrintEntry v) { ecoprint = v; }
    private KMSCN_PaperSourceEntry paper_source = new KMSCN_PaperSourceEntry();
    public KMSCN_PaperSourceEntry getPaper_source() { return paper_source; }
    public void setPaper_source(KMSCN_PaperSourceEntry v) { paper_source = v; }
    private KMSCN_EXPOSURE_LEVEL exposure_level = KMSCN_EXPOSURE_LEVEL.KMSCN_EXPOSURE_LEVEL_NEUTRAL_0;
    public KMSCN_EXPOSURE_LEVEL getExposure_level() { return exposure_level; }
    public void setExposure_level(KMSCN_EXPOSURE_LEVEL v) { exposure_level = v; }
    private KMSCN_ContinuousScanEntry continuous_scan_mode = new KMSCN_ContinuousScanEntry();
    public void setContinuous_scan_mode(KMSCN_ContinuousScanEntry v) { continuous_scan_mode = v; }
    private KMSCN_FinishingProcessEntry finishing_process_setting = new KMSCN_FinishingProcessEntry();
    public KMSCN_FinishingProcessEntry getFinishing_process_setting() { return finishing_process_setting; }
    public void setFinishing_process_setting(KMSCN_FinishingProcessEntry v) { finishing_process_setting = v; }
    private KMSCN_PaperEjectEntry paper_eject = new KMSCN_PaperEjectEntry();
    public KMSCN_PaperEjectEntry getPaper_eject() { return paper_eject; }
    private KMSCN_DUPLEX_MODE duplex = KMSCN_DUPLEX_MODE.KMSCN_DUPLEX_MODE_SIMPLEX;
    public KMSCN_DUPLEX_MODE getDuplex() { return duplex; }
    public void setDuplex(KMSCN_DUPLEX_MODE v) { duplex = v; }
    private KMSCN_PrintDuplexSettingEntry print_duplex_setting = new KMSCN_PrintDuplexSettingEntry();
    public void setPrint_duplex_setting(KMSCN_PrintDuplexSettingEntry v) { print_duplex_setting = v; }
}
