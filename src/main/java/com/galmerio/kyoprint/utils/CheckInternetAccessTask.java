/*
 * Checks on a background thread whether the device can actually reach the internet, not just
 * whether it has a network. doInBackground calls hasInternetAccess, which first asks
 * ConnectivityManager for a connected or connecting network and only then sends an HTTP request to
 * a public endpoint that answers 204 with an empty body. The listener's onPreExecute and
 * onPostExecute run on the UI thread around that work, the latter with the result. Any failure or
 * cancellation yields false.
 */
package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckInternetAccessTask extends AsyncTask<Void, Void, Boolean> {
	private final String TAG = "CheckInternetAccessTask";

	ProgressDialog mDialog = null;
	Activity m_Activity;
	CheckInternetAccessTaskListener m_cb;

	public interface CheckInternetAccessTaskListener {
		void onPreExecute();
		void onPostExecute(boolean haveInternetConnection);
	}

	public CheckInternetAccessTask(Activity activity, CheckInternetAccessTaskListener listener) {
		super();
		m_Activity = activity;
		m_cb = listener;
	}

	@Override
	protected Boolean doInBackground(Void... nothig) {
		Log.d(TAG, "doInBackground");
		// Cancelling before the background step starts skips both the network lookup and the HTTP
		// request.
		if(isCancelled()){
			// got canceled before even initiated
			return false;
		}
		return hasInternetAccess(m_Activity);
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		super.onPreExecute();
		if(m_cb != null) {
			m_cb.onPreExecute();
		}
	}

	@Override
	protected void onPostExecute(Boolean haveInternetConnection) {
		Log.d(TAG, "onPostExecute");
		super.onPostExecute(haveInternetConnection);
		if(m_cb != null) {
			m_cb.onPostExecute(haveInternetConnection);
		}
	}

	/**
	 * The activity is used only as a Context to reach the connectivity system service.
	 */
	public boolean isNetworkAvailable(Activity activity) {
		Log.d(TAG, "isNetworkAvailable");
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	public boolean hasInternetAccess(Activity activity) {
		Log.d(TAG, "hasInternetAccess: " + "isCancelled(): " + isCancelled());
		if (isNetworkAvailable(activity) && !(isCancelled())) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204")
						.openConnection());
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setRequestProperty("Connection", "close");
				// Only the connect step is bounded to one second; no read timeout is set here.
				urlc.setConnectTimeout(1000);
				urlc.connect();
				// A response with any other status or a body, such as a login page served in place
				// of the empty 204, makes this false.
				return (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
			} catch (IOException e) {
				Log.e("ConnectionUtility", "Error checking internet connection", e);
			}
		} else {
			Log.d("ConnectionUtility", "No network available!");
		}
		return false;
	}
}
