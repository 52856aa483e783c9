// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_OriginalConfigurationCapability {
    KMSCN_ORIGINAL_SIZE_Pointer originalSize;
    public KMSCN_ORIGINAL_SIZE_Pointer getOriginalSize() { return originalSize; }
    int num_originalSize;
    public int getNum_originalSize() { return num_originalSize; }
}
