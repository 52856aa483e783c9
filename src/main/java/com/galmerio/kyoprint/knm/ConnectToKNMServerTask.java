package com.galmerio.kyoprint.knm;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Fetches the user's netManager print policies in the background and reports the status to the
 * listener. The server address, port, user name and password come from the preferences
 * netManagerAddress, netManagerPort, netManagerUserName and netManagerPassword.
 */
public class ConnectToKNMServerTask extends AsyncTask<Void, Void, Integer> {

    public interface ConnectToKNMServerTaskListener {
        void onPreExecute();

        void onPostExecute(Integer status);
    }

    private final ConnectToKNMServerTaskListener mListener;
    private final SharedPreferences mPrefs;

    public ConnectToKNMServerTask(ConnectToKNMServerTaskListener listener, SharedPreferences prefs) {
        this.mListener = listener;
        this.mPrefs = prefs;
    }

    @Override
    protected void onPreExecute() {
        mListener.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            return KNManager.getPolicies(mPrefs.getString("netManagerAddress", ""),
                    mPrefs.getString("netManagerPort", ""),
                    mPrefs.getString("netManagerUserName", ""),
                    mPrefs.getString("netManagerPassword", ""));
        } catch (Exception e) {
            Log.e(KNManager.TAG, "netManager policies not fetched", e);
            return KNManager.KNM_STATUS_CONNECTION_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        mListener.onPostExecute(status);
    }
}
