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

    // A scan destination (preview's Save): its type (4 shared folder, 5 Evernote, 6 Dropbox,
    // 10 OneDrive, 11 Documents, 12 Drive), its shown name and, for a shared folder, the share.
    private int type;
    private String name;
    private String smbHost;
    private String smbPath;
    private String smbUsername;
    private String smbPassword;
    private String domain;
    private String smbInputPath;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmbHost() {
        return smbHost;
    }

    public String getSmbPath() {
        return smbPath;
    }

    public String getSmbUsername() {
        return smbUsername;
    }

    public String getSmbPassword() {
        return smbPassword;
    }

    public String getDomain() {
        return domain;
    }

    public String getSmbInputPath() {
        return smbInputPath;
    }
}
