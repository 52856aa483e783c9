// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_ORIGINAL_IMAGE {
    KMSCN_ORIGINAL_IMAGE_TEXT(1), KMSCN_ORIGINAL_IMAGE_TEXT_AND_PHOTO(2), KMSCN_ORIGINAL_IMAGE_PHOTO(3);
    private final int v;
    KMSCN_ORIGINAL_IMAGE(int v) { this.v = v; }
    public int value() { return v; }
}
