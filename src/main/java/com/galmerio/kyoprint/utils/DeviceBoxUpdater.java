/*
 * Fills the device box views of the given activity (name, IP and NFC icon) from the currently
 * selected printer or queue and two shared preferences. One of three layouts is chosen. The queue
 * name is shown when the net-manager switch is on and the updater was built for the print dialog.
 * A two-line cloud-print label is shown when the cloud-print switch is on. Otherwise the printer
 * name and IP are shown. enableNFCIcon decides the icon's visibility for the queue and printer
 * layouts.
 */
package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Globals;

public class DeviceBoxUpdater {

	/**
	 * Static, so the value passed to the most recent constructor call applies to every later
	 * updateDeviceBox call, whichever instance made it.
	 */
	static boolean isInPrintDialog = false;
	Resources res = null;
	
	public DeviceBoxUpdater(boolean inPrintDialog){
		isInPrintDialog = inPrintDialog;
	}
	
	public static void updateDeviceBox(Activity activity) {
		if(activity == null){
			return;
		}

		TextView tv = (TextView)activity.findViewById(R.id.deviceName);
		TextView ipView = (TextView)activity.findViewById(R.id.deviceIP);
		ImageView mNFCIndicatorView = (ImageView)activity.findViewById(R.id.nfcIcon);

		if (tv == null || ipView == null) {
			return;
		}
		 
		// With no printer selected the name and IP views are left as they were and only the icon
		// is hidden.
		if(Globals.getCurrentPrinter() == null){
			mNFCIndicatorView.setVisibility(View.INVISIBLE);
			return;
		}
		String ip = Globals.getCurrentPrinter().getIP();
		boolean hasNetManager = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("netManagerSwitch",false);
		boolean hasCloudPrint = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("galmerioCloudPrintSwitch",false);
		

		if(hasNetManager && isInPrintDialog){
			ipView.setVisibility(View.GONE);
			// A dummy queue is handled like no queue: the label asks the user to pick one.
			if(Globals.getCurrentQueue() != null && !Globals.getCurrentQueue().isDummy()){
				ipView.setVisibility(View.GONE);
				if(Globals.getCurrentQueue().getQueueName() == null){
					tv.setText(activity.getString(R.string.select_queue));
				}
				else{
					tv.setText(Globals.getCurrentQueue().getQueueName());
				}
				
				// Update NFC indicator
				enableNFCIcon(activity, Globals.getCurrentQueue().getIP());
				
			}
			else{
				if(Globals.getCurrentQueue() != null)
					enableNFCIcon(activity, Globals.getCurrentQueue().getIP());
				else
					enableNFCIcon(activity, null);
				tv.setText(activity.getResources().getString(R.string.select_queue));
			}
		}
		else if(hasCloudPrint){
			ipView.setVisibility(View.GONE);
			String label = activity.getString(R.string.galmerio_cloud_print_scan);

			String str = activity.getString(R.string.galmerio_cloud_print_scan);
			String delims = " ";
			// Break the label onto a second line at the fifth space
			if(str.replaceAll("[^" + delims + "]", "").length() > 4){
				char[] s = str.toCharArray();
				int spaceCount = 0;
				for(int i=0; i < str.length(); ++i){
					if(s[i] == ' ')
						++spaceCount;
					if(spaceCount == 5){
						if(s[i] == ' '){
							s[i] = '\n';
						}
					}
				}

				label = String.valueOf(s);
			}

			tv.setLines(2);
			tv.setEllipsize(null);
			tv.setText(label);
			tv.setVisibility(View.VISIBLE);
			mNFCIndicatorView.setVisibility(View.INVISIBLE);

		}
		else {
			if (Globals.getCurrentPrinter().isDummy()) {
				enableNFCIcon(activity, ip);
				tv.setText(activity.getResources().getString(R.string.select_device));
				ipView.setVisibility(View.GONE);
			} else {
				tv.setText(Globals.getCurrentPrinter().getName());
				ipView.setVisibility(View.VISIBLE);
				ipView.setText(ip);
				if (ip != null) {
					// Addresses longer than 24 characters drop to a 12sp text size, but only on
					// handheld layouts.
					if (ip.length() > 24) {
						if (activity.getResources().getBoolean(R.bool.isHandheld)) {
							ipView.setTextSize(12);
						}
					}
				}
				enableNFCIcon(activity, ip);
			}
		}
	}

	public static void enableNFCIcon(Activity activity, String ip){
		ImageView mNFCIndicatorView = (ImageView)activity.findViewById(R.id.nfcIcon);
		// Past this check the icon follows the current printer's NFC compatibility, not the ip
		// argument, which only decides whether the check is made at all.
		if(ip == null || ip.isEmpty()){
			mNFCIndicatorView.setVisibility(View.INVISIBLE);
			return;
		}

		// Update NFC indicator
		if (ConnectionUtility.checkNFCCompatibility(activity, Globals.getCurrentPrinter())) {
			mNFCIndicatorView.setVisibility(View.VISIBLE);
		} else {
			mNFCIndicatorView.setVisibility(View.INVISIBLE);
		}
	}

}
