package com.galmerio.kyoprint.common;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.knm.KNMQueue;
import com.galmerio.kyoprint.print.Bookmark;
import com.galmerio.kyoprint.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * App-wide state shared by the screens.
 */
public class Globals {

    // The brand of this build: 1 to 4 (2 is aQrate, 4 leaves out the cloud storage sources).
    private static int sType = 1;
    private static boolean sAnalyticsOn = true;
    // Menus show as a list when true, as a grid otherwise.
    private static boolean sListView = false;

    public static int getType() {
        return sType;
    }

    public static boolean isAnalyticsOn() {
        return sAnalyticsOn;
    }

    public static boolean isListView() {
        return sListView;
    }

    // The netManager queue that jobs go to; null when none is chosen.
    private static KNMQueue sCurrentQueue;

    // A dummy queue (no name, no address) stands for "none chosen", as the dummy printer does.
    public static KNMQueue getCurrentQueue() {
        return sCurrentQueue != null ? sCurrentQueue : new KNMQueue(null, null);
    }

    public static void setCurrentQueue(KNMQueue queue) {
        sCurrentQueue = queue;
    }

    // The printer chosen last and the recent list, kept in the app's files (PRINTERS_FILE).
    private static final String PRINTERS_FILE = "printers.dat";
    private static Context sAppContext = null;
    private static Printer sCurrentPrinter = null;
    private static LinkedList<Printer> sRecentPrinters = new LinkedList<Printer>();
    private static boolean sPdfOrientationPortrait = true;
    // Device login, job accounting and private print values of the print settings.
    private static String sUserName = "";
    private static String sPassword = "";
    private static boolean sLocalAuthentication = true;
    private static String sJobAccountID = "";
    private static String sPrivatePrintID = "";

    /**
     * Reads the kept printer and recent list from the app's own storage, once per application.
     * The menu screens call it; without it the app has a dummy printer and an empty list.
     */
    public static synchronized void init(Context context) {
        if (sAppContext == context.getApplicationContext()) {
            return;
        }
        sAppContext = context.getApplicationContext();
        sCurrentPrinter = null;
        sRecentPrinters = new LinkedList<Printer>();
        File file = new File(sAppContext.getFilesDir(), PRINTERS_FILE);
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            sCurrentPrinter = (Printer) in.readObject();
            @SuppressWarnings("unchecked")
            LinkedList<Printer> recents = (LinkedList<Printer>) in.readObject();
            sRecentPrinters = recents;
        } catch (Exception e) {
            Log.w("Globals", "kept printers unreadable: " + e);
            sCurrentPrinter = null;
        }
    }

    // The printer chosen last, or a dummy printer when none was chosen.
    public static synchronized Printer getCurrentPrinter() {
        if (sCurrentPrinter == null) {
            sCurrentPrinter = new Printer();
        }
        return sCurrentPrinter;
    }

    /**
     * Chooses a printer: it becomes the current one, goes to the front of the recent list, and
     * both are kept for the next start.
     */
    public static synchronized void setCurrentPrinter(Printer printer) {
        sCurrentPrinter = printer;
        Printer.updateRecentPrinterList();
        if (sAppContext == null) {
            return;
        }
        File file = new File(sAppContext.getFilesDir(), PRINTERS_FILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(sCurrentPrinter);
            out.writeObject(sRecentPrinters);
        } catch (Exception e) {
            Log.w("Globals", "printers not kept: " + e);
        }
    }

    public static LinkedList<Printer> getRecentPrinters() {
        return sRecentPrinters;
    }

    public static boolean isPdfOrientationPortrait() {
        return sPdfOrientationPortrait;
    }

    public static void setPdfOrientation(boolean portrait) {
        sPdfOrientationPortrait = portrait;
    }

    public static String getUserName() {
        return sUserName;
    }

    public static String getPassword() {
        return sPassword;
    }

    public static boolean isLocalAuthentication() {
        return sLocalAuthentication;
    }

    public static void setUserLogin(String userName, String password, boolean localAuthentication) {
        sUserName = userName;
        sPassword = password;
        sLocalAuthentication = localAuthentication;
    }

    public static String getJobAccountID() {
        return sJobAccountID;
    }

    public static void setJobAccountID(String jobAccountID) {
        sJobAccountID = jobAccountID;
    }

    public static String getPrivatePrintID() {
        return sPrivatePrintID;
    }

    // ---- Preview ----
    // The preview shows an image handed over as a stream (a URI without a file).
    public static boolean isFromStream = false;
    // The print job is made of the photos edited in the preview.
    public static boolean EDIT_PHOTOS = false;
    // The job account ID outside a prompted print: none while the prompt is on.
    private static String sJobAccountIDBackup = "";

    // Ask for the job account ID at each print: the print settings' "promptJobAccounting".
    public static boolean isPromptJobAccounting() {
        return sAppContext != null && PreferenceManager
                .getDefaultSharedPreferences(sAppContext).getBoolean("promptJobAccounting", false);
    }

    public static String getJobAccountIDBackup() {
        return sJobAccountIDBackup;
    }

    // The name a private print job is held under at the printer.
    public static String getMobileDeviceName() {
        return Build.MODEL;
    }

    // ---- Web ----
    private static final String BOOKMARKS_FILE = "bookmarks.dat";
    private static ArrayList<Bookmark> sBookmarks = null;
    private static Context sBookmarksContext = null;

    // The file being printed, as an absolute path ("" when there is none).
    public static String getAbsFileName() {
        String name = Common.getPrintFileName();
        return name == null ? "" : new File(name).getAbsolutePath();
    }

    // The web bookmarks, read once per application from the app's own storage.
    @SuppressWarnings("unchecked")
    public static synchronized List<Bookmark> getBookmarks() {
        if (sBookmarks == null || sBookmarksContext != sAppContext) {
            sBookmarks = new ArrayList<Bookmark>();
            sBookmarksContext = sAppContext;
            File file = sAppContext == null ? null : new File(sAppContext.getFilesDir(), BOOKMARKS_FILE);
            if (file != null && file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    sBookmarks = (ArrayList<Bookmark>) in.readObject();
                } catch (Exception e) {
                    Log.w("Globals", "kept bookmarks unreadable: " + e);
                }
            }
        }
        return sBookmarks;
    }

    // Keeps the bookmarks for the next start.
    public static synchronized void saveBookmarks() {
        if (sAppContext == null || sBookmarks == null) {
            return;
        }
        File file = new File(sAppContext.getFilesDir(), BOOKMARKS_FILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(sBookmarks);
        } catch (Exception e) {
            Log.w("Globals", "bookmarks not kept: " + e);
        }
    }
}
