package com.galmerio.kyoprint.sharedfolder;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galmerio.kyoprint.utils.ConnectionUtility;

/**
 * Retained, headless fragment that runs one SMB mount attempt and reports the numeric result to
 * the hosting activity through TaskCallbacks.
 */
public class SmbLoginFragment extends Fragment {

    public static String TAG = "SmbLoginFragment";
	String mHost;
	String mPath;
	String mDomain;
	String mUserName;
	String mPassword;
	Smb m_SMB = null;

	interface TaskCallbacks {
		void onPreExecute();
		void onProgressUpdate(int percent);
		void onCancelled();
		void onPostExecute(int result);
	}

	private TaskCallbacks mCallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement TaskCallbacks, or this cast throws
		// ClassCastException.
		mCallbacks = (TaskCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);

		// Create and execute the background task.
		if (getArguments() != null) {
			mHost = getArguments().getString("host");
			mPath = getArguments().getString("path");
			mDomain = getArguments().getString("domain");
			mUserName = getArguments().getString("userName");
			mPassword = getArguments().getString("password");
		}
		// Because the instance is retained, onCreate does not run again on a configuration change,
		// so no second login is started.
		new SmbLoginTask().execute();
	}

	/**
	 * Set the callback to null so we don't accidentally leak the
	 * Activity instance.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	private class SmbLoginTask extends AsyncTask<Void, Void, Integer> {

        Context mContext = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mCallbacks != null) {
				mCallbacks.onPreExecute();
			}

			// Before make the connect do the cleanup
			// just in case the previous AsyncTask got
			// cancelled without the InitAndMountNQ call
			// terminating and removing mount point
			if (m_SMB != null) {
				m_SMB.TerminateAndRemoveMountNQ();
			}
			m_SMB = null;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int nRet = -1;
			m_SMB = new Smb(mHost, mPath, mUserName, mPassword, mDomain);

			String rootPath = mPath;
			// Only the first path segment, the share name, is mounted; for example "docs\scans"
			// gives "docs".
			if(mPath.indexOf("\\") != -1)
				rootPath = mPath.substring(0, mPath.indexOf("\\"));

	        rootPath = "\\\\" + ConnectionUtility.getIPv4fromHost(mHost) + "\\" + rootPath;


			// Try to mount the path
			if (m_SMB != null) {
					nRet = m_SMB.InitAndMountNQ(rootPath);
			}

			return nRet;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mCallbacks != null) {
				mCallbacks.onPostExecute(result);
			}

			// Terminate and remove the mount point after the login attempt
			if (m_SMB != null) {
				// The mount only tests the credentials, so it is removed once the result has been
				// delivered.
				m_SMB.TerminateAndRemoveMountNQ();
			}
		}
	}
}
