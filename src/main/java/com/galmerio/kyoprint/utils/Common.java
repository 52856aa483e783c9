package com.galmerio.kyoprint.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Helpers shared by the screens.
 */
public class Common {

    public static void showSnackBar(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * No menu entry is marked as new in this version, so there is nothing left to discover.
     */
    public static boolean isNewFeatureIsAccessed() {
        return true;
    }

    // The file the next print job sends, or the files of a multi-file job.
    private static String sPrintFileName = null;
    private static final ArrayList<String> sPrintFileNameList = new ArrayList<String>();
    private static String sFileEncoding = null;

    public static void setPrintFileName(String fileName) {
        sPrintFileName = fileName;
    }

    public static String getPrintFileName() {
        return sPrintFileName;
    }

    public static ArrayList<String> getPrintFileNameList() {
        return sPrintFileNameList;
    }

    // A null name or one already in the list is not added.
    public static void addPrintFileNameToList(String fileName) {
        if (fileName != null && !sPrintFileNameList.contains(fileName)) {
            sPrintFileNameList.add(fileName);
        }
    }

    public static void resetPrintFileList() {
        sPrintFileNameList.clear();
    }

    public static boolean IsPDFFile(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".pdf");
    }

    // The text encoding of the file to print (a text file's detected or chosen charset).
    public static String getFileEncoding() {
        return sFileEncoding;
    }

    public static void setFileEncoding(String encoding) {
        sFileEncoding = encoding;
    }
}
