// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_PaperEjectEntry {
    private KMSCN_OUTPUT_BIN output_bin;
    public void setOutput_bin(KMSCN_OUTPUT_BIN v) { output_bin = v; }
}
