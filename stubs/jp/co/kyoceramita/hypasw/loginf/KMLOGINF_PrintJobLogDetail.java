// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.loginf;

public class KMLOGINF_PrintJobLogDetail {
    int complete_pages;
    public int getComplete_pages() { return complete_pages; }
}
