// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_OriginalConfiguration {
    private KMSCN_ORIGINAL_IMAGE original_image = KMSCN_ORIGINAL_IMAGE.KMSCN_ORIGINAL_IMAGE_TEXT;
    public KMSCN_ORIGINAL_IMAGE getOriginal_image() { return original_image; }
    public void setOriginal_image(KMSCN_ORIGINAL_IMAGE v) { original_image = v; }
    private KMSCN_ORIGINAL_SIZE original_size = KMSCN_ORIGINAL_SIZE.KMSCN_ORIGINAL_SIZE_A4;
    public KMSCN_ORIGINAL_SIZE getOriginal_size() { return original_size; }
    public void setOriginal_size(KMSCN_ORIGINAL_SIZE v) { original_size = v; }
    private KMSCN_ORIGINAL_ORIENTATION original_orientation = KMSCN_ORIGINAL_ORIENTATION.KMSCN_ORIGINAL_ORIENTATION_NO_SETUP;
    public KMSCN_ORIGINAL_ORIENTATION getOriginal_orientation() { return original_orientation; }
    public void setOriginal_orientation(KMSCN_ORIGINAL_ORIENTATION v) { original_orientation = v; }
}
