/*
 * Holds one printer's identity (name, IP, host name), its capability flags and the default print,
 * copy, scan and fax settings that the main constructor derives from the color flag, the A3 flag
 * and the default locale's country. Callers can replace the settings objects through setters.
 * getPolicySettings, createDevCaps and getBoxPrintSettings create their object when it is null.
 * Static helpers read the host name from the device over SNMP while holding a Wi-Fi multicast
 * lock, and reduce an FQDN to its first label. Another helper keeps the shared recent-printer list
 * in Globals with the current printer first and no more than ten entries. Equality uses IP, name
 * and host name together.
 */
package com.galmerio.kyoprint;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.utils.ConnectionUtility;
import com.galmerio.kyoprint.utils.Print;
import com.galmerio.mobilesdk.box.BoxPrintSettings;
import com.galmerio.snmpv1.KxSnmpDiscover;
import com.galmerio.snmpv1.KxSnmpResult;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

// Printer model that has all the properties a printer needs
public class Printer implements Serializable {
	/**
	 * Fixed stream identifier for Java serialization; changing it stops previously serialized
	 * Printer objects from deserializing into this class.
	 */
	private static final long serialVersionUID = -6344156192057398771L;
	private String name;
	private String originalPrinterName;
	private String ip;
	private String hostName;
	private String sysLocation;
	private boolean bColor;
	/**
	 * Stores the inverse of the constructor's isA3Device argument, and isA3Device() negates it
	 * again, so both names describe this one bit.
	 */
	private boolean mA4Device = false;
	private Devmode devmode;
	private boolean bDeviceConfigured = false;
	private boolean bDevCapsConfigured = false;
	private DeviceCapabilities devCaps;
	private ScanSettings scanSettings;
	private ScanSettings copySettings;
	private ScanToFaxSettings faxSettings;
	/**
	 * Only setIPv6 changes this flag, and nothing here derives it from ip. getIPv6Formatted
	 * decides on its own by looking for a colon.
	 */
	boolean bIsIPv6 = false;
	private boolean isNFCcapable = false;
	private boolean canContinuousScan = false;
	/**
	 * Created empty by the constructor; setPaperSizes appends to it, so duplicates are kept in
	 * insertion order.
	 */
	private ArrayList<Integer> paperSizes;
	boolean bMarkForDelete = false;

	/**
	 * The media type string and index are set separately, and nothing in this class keeps them in
	 * step.
	 */
	private String mediaTypeString = "Auto";
	private int mediaTypeIndex = 0;
	private int paperSourceIndex = 0;
	
	private boolean isFileSeparationOnCapable = false;
	private boolean isPictorDevice = false;
	
	private PolicySettings policySettings;
	/**
	 * SNMP object identifier that both getDeviceHostName overloads request with the community
	 * string "public".
	 */
	private static final String OID_HOSTNAME = ".1.3.6.1.4.1.1347.40.10.1.1.5.1";
	private String serialNumber;
	
	private BoxPrintSettings boxPrintSettings;
	
	/**
	 * Starts empty for each new object; addReadNotifications appends to it without checking for
	 * duplicates.
	 */
	private ArrayList<String> readNotifications = new ArrayList<String>();
	
	public String getOriginalPrinterName() {
		return originalPrinterName;
	}

	public void setOriginalPrinterName(String originalPrinterName) {
		this.originalPrinterName = originalPrinterName;
	}
	
	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	
	public boolean isIPv6() {
		return bIsIPv6;
	}

	public void setIPv6(boolean bIsIPv6) {
		this.bIsIPv6 = bIsIPv6;
	}
	
	// Constructor
	public Printer(String name, String ip, String hostName, boolean color, boolean isA3Device) {
		System.out.println("NEW printer Model = " + name + " IP = " + ip + " Color = "
				+ color);
		this.name = name;
		this.ip = ip;
		this.hostName = hostName;
		this.bColor = color;
		// Only the A3 flag is stored, as its inverse. Example: isA3Device false gives mA4Device
		// true, which selects the TOP_EDGE_LEFT scan position and the rotated copy paper codes
		// below.
		mA4Device = !isA3Device;
		Log.d(Print.TAG, "123Printer: " + mA4Device + "||" + isA3Device);

		this.paperSizes = new ArrayList<Integer>();
		// Baseline print job: one copy, one page per sheet, page range 1 to 1, print mode 1,
		// orientation 1.
		this.devmode = new Devmode(); 		// set default dev mode

		devmode.dmCopies = 1;
		devmode.nNup = 1;
		devmode.sStartPage = 1;
		devmode.sEndPage = 1;
		devmode.nPrintMode = 1;
		devmode.dmOrientation = 1;

		// Only a default locale whose country equals the US country gets paper size code 1. Every
		// other country, including an empty one, gets 9.
		if(Locale.getDefault().getCountry().equals(Locale.US.getCountry()))
			devmode.dmPaperSize = 1;
		else
			devmode.dmPaperSize = 9;
		
		// Clears duplex flag bits 1 and 5 so a new printer starts without duplex set.
		devmode.cDuplexFlag.set(1, false); 
		devmode.cDuplexFlag.set(5, false);

		// Mono printers force dmColor to 1 and use quality 5. Color printers leave dmColor at the
		// Devmode default and use quality 3.
		if (color == false) // b/w printers always use mono
		{
			devmode.dmColor = 1;
			System.out.println("DEVMODE.dmColor = " + devmode.dmColor);
			devmode.nQuality = 5;
		} else {
			devmode.nQuality = 3; 
		}

		// Copy defaults: one copy, combine 1, zoom 0 with zoom level 25, full color, paper source
		// 0, with eco print, continuous scan, staple and punch off.
		copySettings = new ScanSettings();
		copySettings.setCopies(1);
		copySettings.setCombine(1);
		copySettings.setZoom(0);
		Log.d("Printer", "copySettings.getZoom(): "+copySettings.getZoom());
		copySettings.setZoomLevel(25);
		// A4 devices put the top edge on the left and A3 devices put it on top. The scan and fax
		// settings below use the same mapping.
		if (mA4Device) {
			copySettings
					.setScanPosition(ScanSettings.SCAN_ORIENTATION_TOP_EDGE_LEFT);
		} else {
			copySettings
					.setScanPosition(ScanSettings.SCAN_ORIENTATION_TOP_EDGE_TOP);
		}

		copySettings.setEcoPrint(false);
		copySettings.setDensity(0);
		copySettings.setDuplex(1);
		copySettings.setContinousScan(false);
		copySettings.setStaple(0);
		copySettings.setPunch(0);
		copySettings.setQuality(0);
		copySettings.setColor(ScanSettings.SCAN_COLOR_FULL_COLOR);
		copySettings.setPaperSource(0);

		// Copy paper size depends on both country and device size. A4 devices get the raw codes 14
		// (US) or 3 (elsewhere), while A3 devices get the named LETTER or A4 constants.
		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry()))
		{
			if (mA4Device) {
				Log.d(Print.TAG, "123Printer: A4 SIZE LETTER_R");
				copySettings.setPaperSize(14);
			} else {
				Log.d(Print.TAG, "123Printer: A3 SIZE LETTER");
				copySettings.setPaperSize(ScanSettings.SCAN_PAPERSIZE_LETTER);
			}
		}
		else
		{
			if (mA4Device) {
				Log.d(Print.TAG, "123Printer: A4 SIZE A4_R");
				copySettings.setPaperSize(3);
			} else {
				Log.d(Print.TAG, "123Printer: A3 SIZE A4");
				copySettings.setPaperSize(ScanSettings.SCAN_PAPERSIZE_A4);
			}
		}

		// Unlike copy, the scan paper size depends only on the country. Only the scan position
		// follows the device size.
		scanSettings = new ScanSettings();
		scanSettings.setQuality(0);
		scanSettings.setColor(ScanSettings.SCAN_COLOR_FULL_COLOR);
		scanSettings.setResolution(1);
		
		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) 
			scanSettings.setPaperSize(ScanSettings.SCAN_PAPERSIZE_LETTER);
		else 
			scanSettings.setPaperSize(ScanSettings.SCAN_PAPERSIZE_A4);
		if (mA4Device) {
			scanSettings
					.setScanPosition(ScanSettings.SCAN_ORIENTATION_TOP_EDGE_LEFT);
		} else {
			scanSettings
					.setScanPosition(ScanSettings.SCAN_ORIENTATION_TOP_EDGE_TOP);
		}

		devCaps = new DeviceCapabilities();
		
		policySettings = new PolicySettings();
		
		faxSettings = new ScanToFaxSettings();
		faxSettings.setResolution(1);

		// The condition is written the other way round from copy and scan, but the mapping is the
		// same: A3 gets TOP_EDGE_TOP and A4 gets TOP_EDGE_LEFT.
		if (!mA4Device) {
			faxSettings
					.setScanPosition(ScanSettings.SCAN_ORIENTATION_TOP_EDGE_TOP);
		} else {
			faxSettings
					.setScanPosition(ScanSettings.SCAN_ORIENTATION_TOP_EDGE_LEFT);
		}

		faxSettings.setDensity(0);
		faxSettings.setDuplex(ScanToFaxSettings.SCAN_DUPLEX_OFF);
		faxSettings.setQuality(1);
		faxSettings.setContinuousScan(false);
		// Fax paper size follows the country only: US gives LETTER and every other country gives
		// A4.
		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry()))
			faxSettings.setPaperSize(ScanToFaxSettings.SCAN_PAPERSIZE_LETTER);
		else
			faxSettings.setPaperSize(ScanToFaxSettings.SCAN_PAPERSIZE_A4);
		
	}

	/**
	 * Empty name and IP make isDummy() return true. Passing false for the A3 flag makes this an A4
	 * mono printer with the defaults above.
	 */
	public Printer(){
		this("","","",false,false);
		System.out.println("NEW printer DUMMY" + this);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		
		if (this == o) {
			return true;
					
		}
		
		if (!(o instanceof Printer) ) {
			return false;
		}
		
		Printer lPrinter = (Printer)o;
		
		if( this.ip == null || this.name == null || this.hostName == null
				|| !this.ip.equals(lPrinter.getIP()) 
				|| !this.name.equals(lPrinter.getName())
				|| !this.hostName.equals(lPrinter.getHostName()))
            return false;
		else
            return true ;
	}

	// Set the name
	public void setName(String name) {
		this.name = name;
	}

	// Get the name
	public String getName() {
		return this.name;
	}

	// Set the IP Address
	public void setIP(String ip) {
		this.ip = ip;
	}

	// Get the IP address
	public String getIP() {
		return this.ip;
	}

	/**
	 * Get IPv6 formatted string with []
	 * @return String in the format [FE80::1]
	 */
	public String getIPv6Formatted(boolean withScopeID)
	{
		String sIP = getIP();
		
		// check if IPv6
		if(sIP.contains(":"))
		{
			// Check if link local address
			try 
	        {
				Inet6Address addr = (Inet6Address)InetAddress.getByName(sIP);
				// if link local add scope ID %wlan0
	        	if(addr.isLinkLocalAddress() && !sIP.endsWith("%wlan0"))
	        	{
	        		if(withScopeID)
	        			sIP += "%" + String.valueOf(ConnectionUtility.getScopeID());
	        		else
	        			sIP += "%wlan0";
	        	}
	        	return "[" + sIP + "]";
		    } catch (UnknownHostException e) {
		        e.printStackTrace();
		        return sIP;
		    }
		}
		else
			// IPv4
			return sIP;
	}
	
	/**
	 * Reads the device host name over SNMP while holding a Wi-Fi
	 * multicast lock.
	 * @param lprinter Printer object
	 * @param activity Activity
	 * @param timeout SNMP timeout to use
	 * @return host name string, or null on failure
	 */
	public static String getDeviceHostName(Printer lprinter, Activity activity, int timeout)
	{
		if(lprinter != null && !lprinter.isDummy() && activity != null &&
				lprinter.getIP() != null && lprinter.getIP().length() > 0)
		{
			String sHostName = "";
			String sIP = lprinter.getIP();
			
			WifiManager wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The lock is acquired before the request and released in the finally block, so the
			// single acquire is matched even when the request throws.
			android.net.wifi.WifiManager.MulticastLock mLock = wifiMgr.createMulticastLock("snmplock");
			mLock.setReferenceCounted(true);
			mLock.acquire();

			KxSnmpDiscover snmpDiscover = new KxSnmpDiscover(wifiMgr);
			KxSnmpResult kRes = null;

			try {
				// Link-local addresses are passed through
				// ConnectionUtility.resolveLinkLocalAddress before the SNMP get; the caller's
				// timeout is passed on as given.
				kRes = snmpDiscover.SnmpGetRequest(ConnectionUtility.resolveLinkLocalAddress(sIP), OID_HOSTNAME, "public", timeout);
				if(kRes != null)
				{
					sHostName = kRes.GetResultString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			finally {
				if(mLock != null)
					mLock.release();
			}
			// This is "" when the device gave no result and null when the request threw. A dummy
			// printer, missing activity or empty IP gives null below.
			return sHostName;
		}
		return null;
	}
	
	/**
	 * Get hostname from device over SNMP. The activity is used to get the
	 * app context and Wifi service for the multicast lock.
	 * 
	 * @param lprinter Printer object
	 * @param activity Activity using this Printer object
	 * @return host name string, or null on failure
	 */
	public static String getDeviceHostName(Printer lprinter, Activity activity)
	{
		if(lprinter != null && !lprinter.isDummy() && activity != null &&
				lprinter.getIP() != null && lprinter.getIP().length() > 0)
		{
			String sHostName = "";
			String sIP = lprinter.getIP();
			
			WifiManager wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			android.net.wifi.WifiManager.MulticastLock mLock = wifiMgr.createMulticastLock("snmplock");
			mLock.setReferenceCounted(true);
			mLock.acquire();

			KxSnmpDiscover snmpDiscover = new KxSnmpDiscover(wifiMgr);
			KxSnmpResult kRes = null;

			try {
				kRes = snmpDiscover.SnmpGetRequest(ConnectionUtility.resolveLinkLocalAddress(sIP), OID_HOSTNAME, "public", 1000);
				if(kRes != null)
				{
					sHostName = kRes.GetResultString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			finally {
				if(mLock != null)
					mLock.release();
			}
			return sHostName;
		}
		return null;
	}
	
	
	public static String getHostNameFromFQDN(String sFQDN)
	{
		String sHostName = null;
		if(sFQDN == null)
			return sHostName;
		
		if(sFQDN.length() <= 0)
		{
			sHostName = "";
			return sHostName;
		}
		
		if(!sFQDN.contains("."))
		{
			sHostName = sFQDN;
			return sHostName;
		}
		
		try {
			String sTemp = sFQDN.split("\\.")[0];
			if(sTemp == null || sTemp.isEmpty())
				return sHostName;
			else
			{
				sTemp = sTemp.trim().toUpperCase();
				if(isNumeric(sTemp))
					return sHostName;
				else
					sHostName = sTemp;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return sHostName;
		}		
		return sHostName;
	}
	
	/**
	 * Relies on Double.parseDouble, so signs, decimals, exponents such as "1E5" and surrounding
	 * whitespace all count as numeric. Null or empty input returns false without parsing.
	 */
	public static boolean isNumeric(String str)
	{
		boolean bIsDigit = false;
		
		if(str == null || str.length() <= 0)
		{
			return bIsDigit;
		}
			
		try {
			  Double.parseDouble(str);
			  bIsDigit = true;
			}
			catch(NumberFormatException nfe) {
			  // String is not parsable as a double
				bIsDigit = false;
			}
		
		return bIsDigit;
	}
	
	// Set the host name
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	// Get the host name
	public String getHostName() {
		return this.hostName;
	}

	// Set the sysLocation
	public void setSysLocation(String sysLocation) {
		this.sysLocation = sysLocation;
	}

	// Get the sysLocation
	public String getSysLocation() {
		return this.sysLocation;
	}

	// Continuous scan capable
	public void setContinousScanCapable(boolean canContinuousScan) {
		this.canContinuousScan = canContinuousScan;
	}

	// Set dev mode
	public void setDevMode(Devmode devmode) {
		this.devmode = devmode;
	}

	// Get dev mode
	public Devmode getDevMode() {
		return this.devmode;
	}

	// Returns true if this printer is color otherwise false
	public boolean isColor() {
		return this.bColor;
	}
	
	public void setA4Device(boolean isA4Device) {
		mA4Device = isA4Device;
	}
	
	public boolean isA3Device() {
		return !mA4Device;
	}
	
	// Set the scan settings
	public void setScanSettings(ScanSettings scanSettings) {
		this.scanSettings = scanSettings;
	}

	// Get the scan settings
	public ScanSettings getScanSettings() {
		return this.scanSettings;
	}

	public void setPolicySettings(PolicySettings policySettings) {
		this.policySettings = policySettings;
	}
	
	public PolicySettings getPolicySettings() {
		// Creates a fresh PolicySettings when the field is null, including after
		// setPolicySettings(null), so this getter does not return null.
		if (policySettings == null)
			policySettings =  new PolicySettings();
			
		return this.policySettings;
	}
	
	// Set the device capabilities
	public void setDevCaps(DeviceCapabilities devCaps) {
		this.devCaps = devCaps;
	}

	// Get the device capabilities
	public DeviceCapabilities getDevCaps() {
		// Can return null after setDevCaps(null); createDevCaps is the variant that rebuilds the
		// object.
		return this.devCaps;
	}

	public DeviceCapabilities createDevCaps() {
		if (devCaps == null)
			devCaps = new DeviceCapabilities();

		return this.devCaps;
	}

	// Returns true if this printer is a dummy printer
	public boolean isDummy() {
		// Null name or null IP counts as dummy, and so do name and IP both empty. If only one of
		// them is empty, the printer is not a dummy. Both getDeviceHostName overloads refuse dummy
		// printers.
		if (this.name == null || this.ip == null) {
			return true;
		} else if (this.name.equals("") && this.ip.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Despite the setter name, this appends one size to the list instead of replacing it.
	 */
	public void setPaperSizes(int nPaperSize) {
		if (this.paperSizes != null)
			this.paperSizes.add(nPaperSize);
	}

	public ArrayList<Integer> getPaperSizes() {
		return this.paperSizes;
	}

	public void setDeviceConfigured(boolean bDeviceConfigured) {
		this.bDeviceConfigured = bDeviceConfigured;
	}

	public boolean isDeviceConfigured() {
		return this.bDeviceConfigured;
	}

	public void setDevCapsConfigured(boolean bDevCapsConfigured) {
		this.bDevCapsConfigured = bDevCapsConfigured;
	}

	public boolean isDevCapsConfigured() {
		return this.bDevCapsConfigured;
	}
	
	public boolean isContinuousScanCapable()
	{
		return this.canContinuousScan;
	}

	public boolean isNFCcapable() {
		return isNFCcapable;
	}

	public void setNFCcapable(boolean isNFCcapable) {
		this.isNFCcapable = isNFCcapable;
	}
	
	public static void updateRecentPrinterList()
	{
		// A current printer with an empty IP, such as the one from the no-argument constructor, is
		// not recorded.
		if(Globals.getCurrentPrinter().getIP().equalsIgnoreCase(""))
			return;
		
		boolean isCurrentPrinterInRecents = false;
		int maxNumberOfRecentPrinters = 10;
		
		// Matches by host name, not equals(), so an entry with the same host name but a different
		// IP or name counts as the current printer.
		for (Printer printer : Globals.getRecentPrinters()) {
	       if(printer.getHostName().equals(Globals.getCurrentPrinter().getHostName()))
	       {
	    	   isCurrentPrinterInRecents = true;
	    	   break;
	       }	        
	    }
		
		
		if(isCurrentPrinterInRecents)
		{
			// If the list already has the current printer, bring the printer to the front
			for (Printer printer : Globals.getRecentPrinters()) {
			       if(printer.getHostName().equals(Globals.getCurrentPrinter().getHostName()))
			       {
			    	   Globals.getRecentPrinters().remove(printer);
			    	   break;
			       }	        
			}
			Globals.getRecentPrinters().addFirst(Globals.getCurrentPrinter());
		}
		else
		{
			// The current printer is not in the list
			// If the list currently has 10 printers, remove the last one
			if(Globals.getRecentPrinters().size() >= maxNumberOfRecentPrinters)
				Globals.getRecentPrinters().removeLast();
			
			// Insert current printer at the front
			Globals.getRecentPrinters().addFirst(Globals.getCurrentPrinter());
		}
	}
	
	public boolean getMarkForDelete() {
		return bMarkForDelete;
	}

	public void setMarkForDelete(boolean bMarkForDelete) {
		this.bMarkForDelete = bMarkForDelete;
	}

	public int getMediaTypeIndex() {
		return mediaTypeIndex;
	}

	public void setMediaTypeIndex(int mediaTypeIndex) {
		this.mediaTypeIndex = mediaTypeIndex;
	}

	public String getMediaTypeString() {
		return mediaTypeString;
	}

	public void setMediaTypeString(String mediaTypeString) {
		this.mediaTypeString = mediaTypeString;
	}

	public int getPaperSourceIndex() {
		return paperSourceIndex;
	}

	public void setPaperSourceIndex(int paperSourceIndex) {
		this.paperSourceIndex = paperSourceIndex;
	}

	public boolean isFileSeparationOnCapable() {
		return isFileSeparationOnCapable;
	}

	public void setFileSeparationOnCapable(boolean isFileSeparationOn) {
		isFileSeparationOnCapable = isFileSeparationOn;
	}

	public ScanSettings getCopySettings() {
		return copySettings;
	}

	public void setCopySettings(ScanSettings copySettings) {
		this.copySettings = copySettings;
	}

	public ScanToFaxSettings getFaxSettings() {
		return faxSettings;
	}

	public void setFaxSettings(ScanToFaxSettings faxSettings) {
		this.faxSettings = faxSettings;
	}
	
	public BoxPrintSettings getBoxPrintSettings()
	{
		if(boxPrintSettings == null)
			boxPrintSettings = new BoxPrintSettings();
		
		return boxPrintSettings;
	}

	public boolean isPictorDevice() {
		return isPictorDevice;
	}

	public void setIsPictorDevice(boolean isPictorDevice) {
		this.isPictorDevice = isPictorDevice;
	}

	public void setBoxPrintSettings(BoxPrintSettings boxPrintSettings) {
		this.boxPrintSettings = boxPrintSettings;
	}
	
	/**
	 * Returns the field's own list, so changes made by callers are kept on this printer.
	 */
	public ArrayList<String> getReadNotifications() {
		return readNotifications;
	}
	
	public void addReadNotifications(String client) {
		this.readNotifications.add(client);
	}

}
