/*
 * Holds one fax number and its sub-address, both starting as empty strings; the setters store what
 * they are given, so passing null leaves the field null.
 */
package com.galmerio.mobilesdk.fax;

import java.io.Serializable;

/**
 * One fax destination of a scan-to-fax job.
 */
public class Destination implements Serializable {
    private String mFaxNumber = "";
    private String mFaxSubAddress = "";

    public String getFaxNumber() {
        return mFaxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        mFaxNumber = faxNumber;
    }

    public String getFaxSubAddress() {
        return mFaxSubAddress;
    }

    public void setFaxSubAddress(String faxSubAddress) {
        mFaxSubAddress = faxSubAddress;
    }
}
