/*
 * A plain holder with no logic: each field is read and written through its own accessor pair, and
 * no method checks a value or ties one field to another. Booleans start false, numbers start at
 * zero, and the two strings start empty rather than null, so a fresh policy can be read before any
 * setter runs.
 */
package com.galmerio.kyoprint.knm;

/**
 * The print policy that the netManager server gives a user: the mobile access token, print
 * restriction, credit and quota accounting, disabled functions, monitoring, and the settings
 * forced on each job. A new policy restricts and forces nothing.
 */
public class KNMPolicy {

    /**
     * Starts empty so a policy read before it is set needs no null check.
     */
    private String mobileAccessToken = "";
    private boolean printRestricted;
    private boolean creditAccounting;
    /**
     * The credit values are plain doubles; this class checks no range and never compares them.
     */
    private double creditMinimum;
    private double creditRemaining;
    private boolean quotaAccounting;
    /**
     * Kept as one string; this class never parses it.
     */
    private String quotas = "";
    /**
     * Disable flags default to false, so a new policy disables neither print, scan nor colour
     * copy.
     */
    private boolean disablePrint;
    private boolean disableScan;
    private boolean disablePrintColorCopy;
    /**
     * Monitoring flags are only stored; no method here acts on them.
     */
    private boolean monitorTotalPages;
    private boolean monitorColor;
    private boolean monitorPrice;
    private boolean monitorScan;
    private boolean forceMono;
    private boolean forceDuplex;
    private boolean forceA4;
    private boolean forceNUP;
    /**
     * Zero until set, and independent of forceNUP: setting one does not change the other.
     */
    private int forceNUPPages;

    public String getMobileAccessToken() {
        return mobileAccessToken;
    }

    public void setMobileAccessToken(String mobileAccessToken) {
        // Stored as given with no check, so null replaces the empty default.
        this.mobileAccessToken = mobileAccessToken;
    }

    public boolean isPrintRestricted() {
        return printRestricted;
    }

    public void setPrintRestricted(boolean printRestricted) {
        this.printRestricted = printRestricted;
    }

    public boolean isCreditAccountingOn() {
        return creditAccounting;
    }

    public void setCreditAccounting(boolean creditAccounting) {
        this.creditAccounting = creditAccounting;
    }

    public double getCreditMinium() {
        return creditMinimum;
    }

    public void setCreditMinium(double creditMinimum) {
        this.creditMinimum = creditMinimum;
    }

    public double getCreditRemaining() {
        return creditRemaining;
    }

    /**
     * Overwrites the stored balance; nothing is added or subtracted here.
     */
    public void setCreditRemaining(double creditRemaining) {
        this.creditRemaining = creditRemaining;
    }

    public boolean isQuotaAccountingOn() {
        return quotaAccounting;
    }

    public void setQuotaAccounting(boolean quotaAccounting) {
        this.quotaAccounting = quotaAccounting;
    }

    public String getQuotas() {
        return quotas;
    }

    /**
     * Stored as given; null replaces the empty default.
     */
    public void setQuotas(String quotas) {
        this.quotas = quotas;
    }

    public boolean isDisablePrint() {
        return disablePrint;
    }

    public void setDisablePrint(boolean disablePrint) {
        this.disablePrint = disablePrint;
    }

    public boolean isDisableScan() {
        return disableScan;
    }

    public void setDisableScan(boolean disableScan) {
        this.disableScan = disableScan;
    }

    public boolean isDisablePrintColorCopy() {
        return disablePrintColorCopy;
    }

    public void setDisablePrintColorCopy(boolean disablePrintColorCopy) {
        this.disablePrintColorCopy = disablePrintColorCopy;
    }

    public boolean isMonitorTotalPages() {
        return monitorTotalPages;
    }

    public void setMonitorTotalPages(boolean monitorTotalPages) {
        this.monitorTotalPages = monitorTotalPages;
    }

    public boolean isMonitorColor() {
        return monitorColor;
    }

    public void setMonitorColor(boolean monitorColor) {
        this.monitorColor = monitorColor;
    }

    public boolean isMonitorPrice() {
        return monitorPrice;
    }

    public void setMonitorPrice(boolean monitorPrice) {
        this.monitorPrice = monitorPrice;
    }

    public boolean isMonitorScan() {
        return monitorScan;
    }

    public void setMonitorScan(boolean monitorScan) {
        this.monitorScan = monitorScan;
    }

    public boolean isForceMonoOn() {
        return forceMono;
    }

    public void setForceMono(boolean forceMono) {
        this.forceMono = forceMono;
    }

    public boolean isForceDuplexOn() {
        return forceDuplex;
    }

    public void setForceDuplex(boolean forceDuplex) {
        this.forceDuplex = forceDuplex;
    }

    public boolean isForceA4On() {
        return forceA4;
    }

    public void setForceA4(boolean forceA4) {
        this.forceA4 = forceA4;
    }

    public boolean isForceNUPOn() {
        return forceNUP;
    }

    public void setForceNUP(boolean forceNUP) {
        this.forceNUP = forceNUP;
    }

    public int getForceNUPPages() {
        return forceNUPPages;
    }

    /**
     * Any int is kept, including zero or negative counts.
     */
    public void setForceNUPPages(int forceNUPPages) {
        this.forceNUPPages = forceNUPPages;
    }
}
