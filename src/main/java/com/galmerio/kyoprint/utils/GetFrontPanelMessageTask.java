package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.snmpv1.KxSnmpDiscover;
import com.galmerio.snmpv1.KxSnmpResult;

/**
 * One poll of the current printer's front panel while a job prints: reads the first line of the
 * console display (Printer MIB prtConsoleDisplayBufferText) by SNMP and shows it, unless empty or
 * the text shown last.
 */
public class GetFrontPanelMessageTask extends AsyncTask<Void, Void, String> {

    private static final String OID_FRONT_PANEL = ".1.3.6.1.2.1.43.16.5.1.2.1.1";
    private static final int TIMEOUT_MS = 1500;

    // The text shown last: the polls repeat it unchanged, and it is shown again only after another.
    private static String sShown;

    private final Activity mActivity;

    public GetFrontPanelMessageTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        Printer printer = Globals.getCurrentPrinter();
        if (printer == null || printer.isDummy()) {
            return null;
        }
        try {
            WifiManager wifiMgr = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            KxSnmpResult result = new KxSnmpDiscover(wifiMgr).SnmpGetRequest(
                    ConnectionUtility.resolveLinkLocalAddress(printer.getIP()), OID_FRONT_PANEL, "public", TIMEOUT_MS);
            return result.GetResultString();
        } catch (Exception e) {
            Log.d(Print.TAG, "front panel not read: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String message) {
        if (message != null && !message.trim().isEmpty() && !isCancelled() && !message.trim().equals(sShown)) {
            sShown = message.trim();
            Toast.makeText(mActivity, message.trim(), Toast.LENGTH_SHORT).show();
        }
    }
}
