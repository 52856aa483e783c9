package com.galmerio.mobilesdk;

import android.content.Context;

import com.galmerio.mobilesdk.exceptions.ControllerExitException;
import com.galmerio.mobilesdk.exceptions.ControllerInitializationException;
import com.galmerio.mobilesdk.exceptions.InvalidLicenseException;

/**
 * Base of the device controllers. It keeps the context and the printer's host, and building a
 * controller runs its SDK initialisation (the licence check and the device handles).
 */
public abstract class KmSdkController {

    private final Context mContext;
    private final String mHostname;

    /**
     * @param hostname bare host name or IP address of the printer (init adds the scheme)
     * @throws NullPointerException when the context or the host name is null
     */
    public KmSdkController(Context context, String hostname, boolean bAllowUnsecure)
            throws NullPointerException, ControllerInitializationException,
            InvalidLicenseException {
        if (context == null || hostname == null) {
            throw new NullPointerException("context and hostname are required");
        }
        mContext = context;
        mHostname = hostname;
        init(bAllowUnsecure);
    }

    protected abstract void init()
            throws ControllerInitializationException, InvalidLicenseException;

    protected abstract void init(boolean bAllowUnsecure)
            throws ControllerInitializationException, InvalidLicenseException;

    public abstract void exit() throws ControllerExitException;

    public Context getContext() {
        return mContext;
    }

    public String getHostname() {
        return mHostname;
    }
}
