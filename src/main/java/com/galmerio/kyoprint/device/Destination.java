package com.galmerio.kyoprint.device;

import java.io.Serializable;

/**
 * A destination of the app's scan and fax jobs. For a fax it holds the number and the
 * sub-address (never null; empty when there is none).
 */
public class Destination implements Serializable {
    private static final long serialVersionUID = 1L;

    private String faxNumber = "";
    private String faxSubAddress = "";

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getFaxSubAddress() {
        return faxSubAddress;
    }

    public void setFaxSubAddress(String faxSubAddress) {
        this.faxSubAddress = (faxSubAddress == null) ? "" : faxSubAddress;
    }
}
