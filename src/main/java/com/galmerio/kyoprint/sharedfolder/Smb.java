package com.galmerio.kyoprint.sharedfolder;

import android.util.Log;

import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * One SMB (2/3) connection to a shared folder, made with the jcifs-ng client.
 */
public class Smb {

    /** Shared preferences of the shared folder; the last input path is kept as "INPUT_PATH". */
    public static final String SMB_PREFERENCES = "SMB_PREFERENCES";

    /** InitAndMountNQ results: the server can't be reached or refused the session. */
    public static final int ERROR_CONNECT = -1;
    /** Wrong user name, password or domain. */
    public static final int ERROR_LOGON = -2;
    /** The share does not exist on the server, or the path names none. */
    public static final int ERROR_NO_SHARE = -3;

    private static final String TAG = "Smb";

    private final String mUserName;
    private final String mPassword;
    private final String mDomain;
    private CIFSContext mContext;
    private SmbFile mShare;

    /** host and path are given again, as a UNC path, to InitAndMountNQ. */
    public Smb(String host, String path, String userName, String password, String domain) {
        mUserName = userName;
        mPassword = password;
        mDomain = domain;
    }

    /**
     * Connects to the share of uncPath (\\host\share) with the credentials; returns 0 when the
     * share opens, else ERROR_LOGON, ERROR_NO_SHARE or ERROR_CONNECT.
     */
    public int InitAndMountNQ(String uncPath) {
        TerminateAndRemoveMountNQ();
        try {
            Properties properties = new Properties();
            properties.setProperty("jcifs.smb.client.minVersion", "SMB202");
            properties.setProperty("jcifs.smb.client.maxVersion", "SMB311");
            properties.setProperty("jcifs.smb.client.responseTimeout", "15000");
            mContext = new BaseContext(new PropertyConfiguration(properties))
                    .withCredentials(new NtlmPasswordAuthenticator(mDomain, mUserName, mPassword));
            mShare = new SmbFile("smb:" + uncPath.replace('\\', '/') + "/", mContext);
            if (mShare.getShare() == null) {
                return ERROR_NO_SHARE;
            }
            mShare.connect();
            return 0;
        } catch (SmbAuthException e) {
            Log.e(TAG, "Logon to " + uncPath + " failed", e);
            return ERROR_LOGON;
        } catch (SmbException e) {
            Log.e(TAG, "Mount of " + uncPath + " failed", e);
            return e.getNtStatus() == NtStatus.NT_STATUS_BAD_NETWORK_NAME ? ERROR_NO_SHARE : ERROR_CONNECT;
        } catch (Exception e) {
            Log.e(TAG, "Mount of " + uncPath + " failed", e);
            return ERROR_CONNECT;
        }
    }

    /** Closes the share and the connection, if any. */
    public void TerminateAndRemoveMountNQ() {
        if (mShare != null) {
            mShare.close();
            mShare = null;
        }
        if (mContext != null) {
            try {
                mContext.close();
            } catch (CIFSException e) {
                Log.e(TAG, "Close failed", e);
            }
            mContext = null;
        }
    }
}
