/*
 * Holds session options as mutable fields, with defaults set at declaration: every flag false,
 * every string empty, LOCAL authentication, TYPE_KM and PRINT_RAW. ScanToPrint.startScanToPrint
 * takes it next to the job settings. Each flag is kept apart from its value, so a name or id can
 * be stored while its flag is off, and no setter checks the other.
 */
package com.galmerio.mobilesdk;

import com.galmerio.mobilesdk.auth.KmSdkAuthMode;
import com.galmerio.mobilesdk.discovery.KmSdkDeviceGroup;
import com.galmerio.mobilesdk.print.KmSdkPrintProtocol;

import java.io.Serializable;

/**
 * Session and job options: user login, job accounting, private print, netManager, the device
 * group and the print protocol. User name and password are never null.
 */
public class AdvancedSettings implements Serializable {
    private boolean mUserLogin;
    private String mUserName = "";
    private String mPassword = "";
    /**
     * setAuthMode stores null as well, so getAuthMode returns LOCAL only until something else is
     * set.
     */
    private KmSdkAuthMode mAuthMode = KmSdkAuthMode.LOCAL;
    private boolean mJobAccounting;
    /**
     * setJobAccountId stores its argument as given, so a null passed there stays null and
     * getJobAccountID returns it.
     */
    private String mJobAccountId = "";
    private boolean mPrivatePrint;
    /**
     * Set as given by setPrivatePrintId; a null argument is kept, which the name and password
     * setters do not allow.
     */
    private String mPrivatePrintId = "";
    private boolean mNetManager;
    private KmSdkDeviceGroup mDeviceGroup = KmSdkDeviceGroup.TYPE_KM;
    private KmSdkPrintProtocol mPrintProtocol = KmSdkPrintProtocol.PRINT_RAW;

    public void setUserLoginRequired(boolean userLogin) {
        mUserLogin = userLogin;
    }

    public boolean isUserLoginOn() {
        return mUserLogin;
    }

    public void setUserName(String userName) {
        mUserName = (userName == null) ? "" : userName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setPassword(String password) {
        mPassword = (password == null) ? "" : password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setAuthMode(KmSdkAuthMode authMode) {
        mAuthMode = authMode;
    }

    public KmSdkAuthMode getAuthMode() {
        return mAuthMode;
    }

    public void setJobAccounting(boolean jobAccounting) {
        mJobAccounting = jobAccounting;
    }

    public boolean isJobAccountingOn() {
        return mJobAccounting;
    }

    public void setJobAccountId(String jobAccountId) {
        mJobAccountId = jobAccountId;
    }

    public String getJobAccountID() {
        return mJobAccountId;
    }

    public void setPrivatePrint(boolean privatePrint) {
        mPrivatePrint = privatePrint;
    }

    public boolean isPrivatePrintOn() {
        return mPrivatePrint;
    }

    public void setPrivatePrintId(String privatePrintId) {
        mPrivatePrintId = privatePrintId;
    }

    public String getPrivatePrintId() {
        return mPrivatePrintId;
    }

    public void setNetManager(boolean netManager) {
        mNetManager = netManager;
    }

    public boolean isNetManager() {
        return mNetManager;
    }

    public void setDeviceGroup(KmSdkDeviceGroup deviceGroup) {
        mDeviceGroup = deviceGroup;
    }

    public KmSdkDeviceGroup getDeviceGroup() {
        return mDeviceGroup;
    }

    /**
     * Like the other enum setters, a null protocol is stored and then returned by
     * getPrintProtocol.
     */
    public void setPrintProtocol(KmSdkPrintProtocol printProtocol) {
        mPrintProtocol = printProtocol;
    }

    public KmSdkPrintProtocol getPrintProtocol() {
        return mPrintProtocol;
    }
}
