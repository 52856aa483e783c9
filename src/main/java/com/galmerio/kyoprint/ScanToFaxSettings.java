/*
 * Holds one scan-to-fax job's choices as int codes and a boolean, plus a list of fax destinations.
 * Callers set the fields one by one and add destinations straight to the list that
 * getDestinationNameList returns. Since the destinations are Serializable too, a whole settings
 * object, list included, can be written with Java object streams.
 */
package com.galmerio.kyoprint;

import com.galmerio.kyoprint.device.Destination;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's scan-to-fax settings of a printer, as the app's integer codes, with the fax
 * destinations. SdkSettings turns them into the SDK's fax settings.
 */
public class ScanToFaxSettings implements Serializable {
    /**
     * Fixed at 1; if serialized copies are kept, changing this value makes Java serialization
     * reject them on reading.
     */
    private static final long serialVersionUID = 1L;

    /**
     * App codes for the duplex and paper size fields; a new object starts with duplex off and A4.
     */
    public static final int SCAN_DUPLEX_OFF = 0;
    public static final int SCAN_PAPERSIZE_A4 = 2;
    public static final int SCAN_PAPERSIZE_LETTER = 13;

    private int resolution;
    private int scanPosition = ScanSettings.SCAN_ORIENTATION_TOP_EDGE_TOP;
    private int density;
    private int duplex = SCAN_DUPLEX_OFF;
    private int paperSize = SCAN_PAPERSIZE_A4;
    private int sendSize;
    private int quality;
    private boolean continuousScan;
    /**
     * Starts empty and is never replaced by this class. The getter returns this same list, so
     * whatever callers put in it are the settings' destinations.
     */
    private ArrayList<Destination> destinationNameList = new ArrayList<Destination>();

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getScanPosition() {
        return scanPosition;
    }

    public void setScanPosition(int scanPosition) {
        this.scanPosition = scanPosition;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public int getDuplex() {
        return duplex;
    }

    public void setDuplex(int duplex) {
        this.duplex = duplex;
    }

    public int getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(int paperSize) {
        this.paperSize = paperSize;
    }

    public int getSendSize() {
        return sendSize;
    }

    public void setSendSize(int sendSize) {
        this.sendSize = sendSize;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public boolean isContinuousScan() {
        return continuousScan;
    }

    public void setContinuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
    }

    public ArrayList<Destination> getDestinationNameList() {
        return destinationNameList;
    }
}
