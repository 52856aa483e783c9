// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public class KMSCN_PrintDuplexSettingEntry {
    private KMSCN_ON_OFF book_original_copy_finishing;
    public void setBook_original_copy_finishing(KMSCN_ON_OFF v) { book_original_copy_finishing = v; }
    private KMSCN_BINDING finishing_binding;
    public void setFinishing_binding(KMSCN_BINDING v) { finishing_binding = v; }
    private KMSCN_ON_OFF mode;
    public void setMode(KMSCN_ON_OFF v) { mode = v; }
}
