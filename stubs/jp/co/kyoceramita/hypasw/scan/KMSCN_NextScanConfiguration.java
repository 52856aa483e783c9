// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_NextScanConfiguration {
    private KMSCN_ORIGINAL_ORIENTATION originalOrientation;
    public void setOriginalOrientation(KMSCN_ORIGINAL_ORIENTATION v) { originalOrientation = v; }
    private KMSCN_ORIGINAL_SIZE originalSize;
    public void setOriginalSize(KMSCN_ORIGINAL_SIZE v) { originalSize = v; }
    private KMSCN_ORIGINAL_IMAGE originalImage;
    public void setOriginalImage(KMSCN_ORIGINAL_IMAGE v) { originalImage = v; }
    private KMSCN_EXPOSURE_LEVEL exposureLevel;
    public void setExposureLevel(KMSCN_EXPOSURE_LEVEL v) { exposureLevel = v; }
    private KMSCN_COLOR_MODE_TYPE colorMode;
    public void setColorMode(KMSCN_COLOR_MODE_TYPE v) { colorMode = v; }
    private KMSCN_PaperSourceEntry paperSource;
    public void setPaperSource(KMSCN_PaperSourceEntry v) { paperSource = v; }
    private KMSCN_DUPLEX_MODE duplex;
    public void setDuplex(KMSCN_DUPLEX_MODE v) { duplex = v; }
    private KMSCN_ZoomSettingEntry zoom;
    public void setZoom(KMSCN_ZoomSettingEntry v) { zoom = v; }
}
