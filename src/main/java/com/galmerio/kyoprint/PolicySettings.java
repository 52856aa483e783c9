/*
 * Holds a printer's policy values as plain fields filled through setters; only the credit values
 * and the credit accounting flag have getters. Every field starts at false, 0.0 or null until its
 * setter runs. Being Serializable, the whole object can be written to and read from a stream. The
 * fixed serialVersionUID keeps saved copies readable across compatible changes to the class.
 */
package com.galmerio.kyoprint;

import java.io.Serializable;

/**
 * The netManager policy of a printer, copied from the server's policy: the mobile access token,
 * credit and quota accounting, what is disabled and what is monitored.
 */
public class PolicySettings implements Serializable {
    /**
     * Changing it makes copies serialized before the change fail to read with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String mobileAccessToken;
    private boolean creditAccounting;
    private double creditMinium;
    private double creditRemaining;
    private boolean quotaAccounting;
    private String quotas;
    private boolean disablePrint;
    private boolean disableScan;
    private boolean disablePrintColorCopy;
    private boolean monitorTotalPages;
    private boolean monitorColor;
    private boolean monitorPrice;
    private boolean monitorScan;

    public void setMobileAccessToken(String mobileAccessToken) {
        this.mobileAccessToken = mobileAccessToken;
    }

    /**
     * Stays false until setCreditAccounting(true); the getter's name differs from the field,
     * creditAccounting.
     */
    public boolean isCreditAccountingOn() {
        return creditAccounting;
    }

    public void setCreditAccounting(boolean creditAccounting) {
        this.creditAccounting = creditAccounting;
    }

    /**
     * Both credit values stay 0.0 until set; no check ties the minimum to the remaining credit.
     */
    public double getCreditMinium() {
        return creditMinium;
    }

    public void setCreditMinium(double creditMinium) {
        this.creditMinium = creditMinium;
    }

    public double getCreditRemaining() {
        return creditRemaining;
    }

    public void setCreditRemaining(double creditRemaining) {
        this.creditRemaining = creditRemaining;
    }

    public void setQuotaAccounting(boolean quotaAccounting) {
        this.quotaAccounting = quotaAccounting;
    }

    // The policy's quota text as it is; nothing reads it back here.
    public void setQuotas(String quotas) {
        this.quotas = quotas;
    }

    /**
     * The disable and monitor flags below all default to false, and these setters are the only
     * code here that writes them.
     */
    public void setDisablePrint(boolean disablePrint) {
        this.disablePrint = disablePrint;
    }

    public void setDisableScan(boolean disableScan) {
        this.disableScan = disableScan;
    }

    public void setDisablePrintColorCopy(boolean disablePrintColorCopy) {
        this.disablePrintColorCopy = disablePrintColorCopy;
    }

    public void setMonitorTotalPages(boolean monitorTotalPages) {
        this.monitorTotalPages = monitorTotalPages;
    }

    public void setMonitorColor(boolean monitorColor) {
        this.monitorColor = monitorColor;
    }

    public void setMonitorPrice(boolean monitorPrice) {
        this.monitorPrice = monitorPrice;
    }

    public void setMonitorScan(boolean monitorScan) {
        this.monitorScan = monitorScan;
    }
}
