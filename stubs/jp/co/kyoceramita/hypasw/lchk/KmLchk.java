// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.lchk;

import android.content.Context;

/** The SDK's licence check. The stand-in has no licence to grant: it always refuses. */
public class KmLchk {
    public static KMLCHK_RESULT KMLCHK_Run(String licenseKey, Context context) {
        return KMLCHK_RESULT.KMLCHK_RESULT_NG;
    }
}
