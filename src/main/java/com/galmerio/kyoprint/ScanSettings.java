/*
 * Holds one printer's scan and copy settings as integer codes and flags with getters and setters,
 * plus two lists: the scan destinations and the scanned files to save. Fields start at the
 * defaults shown, which are one copy, zoom level 100, top-edge-top position, full color and A4,
 * and at 0, false or null elsewhere. Both lists are handed out as the live objects, so callers add
 * and remove items in place, and no setter replaces them. Serializing an instance writes both
 * lists, which succeeds only if Destination and FileItem are Serializable too.
 */
package com.galmerio.kyoprint;

import com.galmerio.kyoprint.device.Destination;
import com.galmerio.kyoprint.items.FileItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's scan (and copy) settings of a printer, as the app's integer codes. SdkSettings turns
 * them into the SDK's scan and copy settings.
 */
public class ScanSettings implements Serializable {
    /**
     * Kept fixed so serialized copies read back; changing it makes old copies fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Full color is code 0, which is also the color default.
     */
    public static final int SCAN_COLOR_FULL_COLOR = 0;
    /**
     * Paper sizes are codes, not dimensions: getPaperSize() returns 2 until a setter changes it.
     */
    public static final int SCAN_PAPERSIZE_A4 = 2;
    public static final int SCAN_PAPERSIZE_LETTER = 13;
    // The original's position on the glass: top edge to the left, or top edge at the top.
    public static final int SCAN_ORIENTATION_TOP_EDGE_LEFT = 1;
    public static final int SCAN_ORIENTATION_TOP_EDGE_TOP = 2;

    /**
     * Starts at one copy, not at the int default of 0.
     */
    private int copies = 1;
    private int combine;
    private int zoom;
    /**
     * Starts at 100 and is kept apart from zoom, which holds its own code starting at 0.
     */
    private int zoomLevel = 100;
    /**
     * Starts at SCAN_ORIENTATION_TOP_EDGE_TOP; the separate orientation field starts at 0, and
     * setting one never changes the other.
     */
    private int scanPosition = SCAN_ORIENTATION_TOP_EDGE_TOP;
    private boolean ecoPrint;
    private int density;
    private int duplex;
    private boolean continuousScan;
    private int staple;
    private int punch;
    private int punchPosition;
    private int quality;
    private int color = SCAN_COLOR_FULL_COLOR;
    private int paperSource;
    private int paperSize = SCAN_PAPERSIZE_A4;
    private int resolution;
    private String scanFileName;
    private int fileType;
    private boolean fileSeparationOn;
    private int pagesPerFile;
    private int orientation;
    /**
     * Created with the object and never reassigned; getDestinationNameList returns this same list.
     */
    private ArrayList<Destination> destinationNameList = new ArrayList<Destination>();

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getCombine() {
        return combine;
    }

    public void setCombine(int combine) {
        this.combine = combine;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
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

    public int getStaple() {
        return staple;
    }

    public void setStaple(int staple) {
        this.staple = staple;
    }

    public int getPunch() {
        return punch;
    }

    public void setPunch(int punch) {
        this.punch = punch;
    }

    public int getPunchPosition() {
        return punchPosition;
    }

    public void setPunchPosition(int punchPosition) {
        this.punchPosition = punchPosition;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getPaperSource() {
        return paperSource;
    }

    public void setPaperSource(int paperSource) {
        this.paperSource = paperSource;
    }

    public int getPaperSize() {
        return paperSize;
    }

    /**
     * Stores any int as given; nothing here checks it against the SCAN_PAPERSIZE codes.
     */
    public void setPaperSize(int paperSize) {
        this.paperSize = paperSize;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /**
     * Starts at 0, like every int field without an initializer.
     */
    public int getPagesPerFile() {
        return pagesPerFile;
    }

    public void setPagesPerFile(int pagesPerFile) {
        this.pagesPerFile = pagesPerFile;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getScanFileName() {
        return scanFileName;
    }

    /**
     * The name has no default and stays null until set.
     */
    public void setScanFileName(String scanFileName) {
        this.scanFileName = scanFileName;
    }

    public boolean isEcoPrint() {
        return ecoPrint;
    }

    public void setEcoPrint(boolean ecoPrint) {
        this.ecoPrint = ecoPrint;
    }

    public boolean isContinuousScan() {
        return continuousScan;
    }

    public void setContinousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
    }

    public boolean isFileSeparationOn() {
        return fileSeparationOn;
    }

    public void setFileSeparationOn(boolean fileSeparationOn) {
        this.fileSeparationOn = fileSeparationOn;
    }

    /**
     * Returns the list itself, so a caller's add or clear changes these settings.
     */
    public ArrayList<Destination> getDestinationNameList() {
        return destinationNameList;
    }

    // The scanned files to save, each marked whether the user keeps it selected.
    private ArrayList<FileItem> sendFiles = new ArrayList<FileItem>();

    /**
     * Returns the list itself, so callers add, remove or reselect files in place; it starts empty.
     */
    public ArrayList<FileItem> getSendFiles() {
        return sendFiles;
    }
}
