// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_PaperEjectCapability {
    KMSCN_OUTPUT_BIN_Pointer output_bin;
    public KMSCN_OUTPUT_BIN_Pointer getOutput_bin() { return output_bin; }
    int num_output_bin;
    public int getNum_output_bin() { return num_output_bin; }
}
