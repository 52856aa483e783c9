package com.galmerio.kyoprint;

import analytics.FirebaseGoogleAnalytics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galmerio.customui.PageRelativeLayout;
import com.galmerio.kcl.tiff.Tiff;
import com.galmerio.kcl.tiff.TiffGalleryAdapter;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kcl.tiff.tasks.TiffSingleLoaderTask;
import com.galmerio.kyoprint.adapters.JpegGalleryAdapter;
import com.galmerio.kyoprint.adapters.MultipleSelectFileRecyclerViewAdapter;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.device.Destination;
import com.galmerio.kyoprint.drive.DriveMainFragmentActivity;
import com.galmerio.kyoprint.dropbox.DropboxMainFragmentActivity;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.evernote.EvernoteMainFragmentActivity;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.jpdfutil.JPdfUtil;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsLoginController;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsSendController;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.knm.KNMPolicy;
import com.galmerio.kyoprint.onedrive.OneDriveEntry;
import com.galmerio.kyoprint.onedrive.OneDriveMainFragmentActivity;
import com.galmerio.kyoprint.scan.ScanBottomSheetFragment;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.GetFrontPanelMessageTask;
import com.galmerio.kyoprint.utils.OnOneOffClickListener;
import com.galmerio.mobilesdk.pdflib.PdfRaster;
import com.neutobo.timelinesample.view.TimelineGallery;
import com.qoppa.viewer.QPDFViewerView;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This fragment previews or edits a file and offers print, email, open-in, save and rotate. It
 * also receives TIFF, KNM server and KCPS callbacks.
 */
public class PreviewFragment extends MenuBaseFragment implements ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse {

    static final float PHOTO_INNER_MARGIN = 5.0f;
    static final float PHOTO_SIZE_MAX = 5.0f;
    static final float PHOTO_SIZE_MIN = 0.1f;
    private static final long THRESHOLD_MILLIS = 500;
    private static final int OPEN_IN_REQUEST = 1;
    public static final String TAG = "PreviewFragment";
    public static final int PREVIEW_MODE = 1;
    public static final int EDIT_MODE = 2;
    /**
     * These dialogs and the printing flag are static, so one instance is shared by every
     * PreviewFragment object.
     */
    private static ProgressDialog knmDialog;
    private static ProgressDialog mTiffDialog;
    static int prevOrientation = -1;
    protected static final int DIALOG_CLICKED = 1;
    
    private ImageView m_editImg;

    ImageTouchListener imageTouchListener;
    private static ProgressDialog mPrintingDialog;
    private static boolean m_bIsPrinting = false;
    private boolean m_bAllowPrint = false;
    /*
     * variables for check whether image is selected
     */
    private ImageView currentImageView = null;
    private String fileToPrint = null;

    private String m_currentPath;
    private String m_displayPath;

    private AlertDialog pdfPasswordDialog = null;
    private EditText pdfPasswordEditText = null;
    // Variables to implement loading screen
    private boolean isInterrupted = false;
    private boolean isTaskRunning = false;


    private TextView m_email;
    private TextView m_openIn;
    private Button m_actionButton;
    /**
     * Any value other than 0 sends openInListener down the scan-results branch. 0 shares the
     * previewed file or the pages in mFiles.
     */
    private int m_bJobType = 1;
    PageRelativeLayout m_PageLayout;
    private JpegGalleryAdapter jpgAdapter;
    private TiffGalleryAdapter tiffAdapter;
    String file_PJL_Temp_KCPS;
    String file_reprocess_PDF;
    private ViewPort images;

    private WebView m_WebView;
    private ImageView m_ImageView;
    private Bitmap m_BmpPreview;
    private QPDFViewerView m_PDFViewer;
    private PdfRaster pdfFile;
    private JPdfUtil pPdfUtil;

    private OneDriveEntry m_entry;
    private RelativeLayout m_previewHeader;
    private RelativeLayout m_editHeader;
    private RelativeLayout m_footer;
    private FrameLayout m_leftSlidingPanel;
    private FrameLayout m_frameLayout;
    private String m_fileFullPath;
    private View m_view;


    private int m_menuOption;
    private int mTypeFragmentMenu;

    private ImageView m_deletePhoto;
    private ImageView m_crop;
    private ImageView m_rotate;
    private ImageView m_reset;
    private ImageView m_addPhoto;
    private TimelineGallery mTiffGallery;
    private TiffSingleLoaderTask mTiffLoaderTask;
    private Tiff mTiff;

    // Variables to handle double tap on Item of List
    private long lastClickMillis;

    private SharedPreferences sharedPrefs;

    // Encapsulate destination Views
    private Toolbar m_deviceSelectionToolbar;
    private ImageView m_destinationIcon;
    private TextView m_destinationName;
    private TextView m_leftText;
    private TextView m_title;

    private String mToken;
    private String mOrgID;
    private String mUrl = "";

    private MultipleSelectFileRecyclerViewAdapter m_filesRecycleViewAdapter;
    private RecyclerView m_filesRecycleView;

    // This variable is to determine what kind of operation (preview/ editing) is at this moment.
    private int m_currentMode = PREVIEW_MODE;
    private boolean mIsEditPhoto = false;

    private String mScanLocationTempFilePath;
    private String m_currentID;
    private String m_parentID;
    private String m_parentPath;
    private String m_filename;

    /**
     * When this is non-null, email and open-in share every file in it, and printing is allowed
     * even without a print file name.
     */
    private File[] mFiles = null;
    private String m_userName;
    private int cropCount;

    /**
     * Timeline Photo
     */
    private int mIndexEditPhoto = 0;

    private final CompositeDisposable mCompositeDisposables = new CompositeDisposable();
    private File mFile = null;
    private File mOriginalOrientationFile = null;
    AlertDialog jobAccountingDialog;
    EditText jobAccountIdEditText;
    CheckBox promptJobAccounting;
    boolean IsNetManagerOn = false;
    KNMPolicy policy = null;

    private final Uri ContentURI = Common.getContentURI();
    /**
     * KeyData is the only column projected when ContentURI is queried in openInListener.
     */
    private final String KeyData = Common.getKeyData();
    private Uri mUri = null;

    GetFrontPanelMessageTask GetFPTask = null;
    Handler handler = null;
    Timer timer = null;
    TimerTask doAsynchronousTask = null;

    private List<FileItem> m_FileItems = new ArrayList<>();
    private ArrayList<File> convertedFiles;
    private ArrayList<String> convertedStrings;

    private Tracker mTracker = null;

    boolean IsPrivatePrintOn = false;

    private KcpsLoginController mKcpsLoginController;
    private KcpsSendController mKcpsSendController;
    private int canvasWidth;
    private int canvasHeight;


    /**
     * Back returns to the previous entry on the activity's fragment back stack.
     */
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    OnOneOffClickListener emailListener = new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                // Page files in mFiles take priority over the single print file.
                if (mFiles != null)
                {
                    ArrayList<Uri> imagesUriList = new ArrayList<Uri>();
                for (File file : mFiles) {
                    // The authority must equal the package name plus ".provider" to match the
                    // FileProvider declared for this app. Otherwise getUriForFile throws.
                    Uri tifffileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                    imagesUriList.add(tifffileUri);
                }
                sendEmailMultipleAttachments(imagesUriList);
            }
                else {
                    String absFileName = Common.getPrintFileName();
                    Log.e(TAG, "absFileName: " + absFileName);
                    if (absFileName != null) {
                        // Both the copy and the FileProvider URI come from the MobilePrint/album
                        // folder under the external cache directory.
                        File destDir_temp = new File(getActivity().getExternalCacheDir() + File.separator + "MobilePrint" + File.separator + Common.getAlbumName());
                        if (!destDir_temp.exists()) {
                            destDir_temp.mkdirs();
                        }
                        // The name and extension are split at the last "/" and the last ".". For
                        // example, "/x/scan.pdf" gives "scan" and ".pdf", and "/x/scan" gives
                        // "scan" and "". Joined again, they give the original last path segment.
                        String fileFullName = absFileName.substring(absFileName.lastIndexOf("/") + 1, absFileName.lastIndexOf(".") != -1 ? absFileName.lastIndexOf(".") : absFileName.length());
                        String fileExtension = absFileName.lastIndexOf(".") != -1 ? absFileName.substring(absFileName.lastIndexOf("."), absFileName.length()) : "";
                        try {
                            File dest = new File(destDir_temp, fileFullName + fileExtension);
                            // The file is marked before copying, so a partial file left by a
                            // failed copy is marked too.
                            dest.deleteOnExit();
                            Common.copyFile(new File(absFileName), dest);

                            Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", dest);
                            sendEmail(fileUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

    OnOneOffClickListener openInListener = new OnOneOffClickListener() {
        @Override
        public void onOneClick(View view) {

            // This branch shares the files from the current printer's scan settings instead of the
            // previewed file.
            if (m_bJobType != 0) {
                ScanSettings currentScanSettings;
                currentScanSettings = Globals.getCurrentPrinter().getScanSettings();

                File destDir_temp = new File(getActivity().getExternalCacheDir() + File.separator + "MobilePrint" + File.separator + Common.getAlbumName());
                if (!destDir_temp.exists()) {
                    destDir_temp.mkdirs();
                }

                ArrayList<String> filesTosend = new ArrayList<>();
                for (FileItem item : currentScanSettings.getSendFiles()) {
                    // Each scanned file is copied under its last path segment. Two send files with
                    // the same name would overwrite each other in the cache directory.
                    String fileName = item.getName().substring(item.getName().lastIndexOf("/") + 1, item.getName().length());
                    File dest = new File(destDir_temp, fileName);
                    try {
                        Common.copyFile(new File(item.getName()), dest);
                        dest.deleteOnExit();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Exception copying files", e);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", dest);
                        // Each string stored here is what the content provider query below matches
                        // against, so the stored and sent forms must be identical.
                        saveFileToContentProvider(fileUri.toString());
                        filesTosend.add(fileUri.toString());
                    }
                    else {
                        saveFileToContentProvider("file://"+dest.getAbsolutePath());
                        filesTosend.add("file://"+dest.getAbsolutePath());
                    }
                }
                String[] projection = {KeyData};

                String filepath = null;
                ArrayList<Uri> imagesUriList = new ArrayList<Uri>();
                try {
                    // managedQuery hands the cursor's lifecycle to the activity, so the cursor is
                    // not closed here. A null or empty result throws, and the catch below swallows
                    // it.
                    Cursor cursor = getActivity().managedQuery(ContentURI, projection, null, null, null);

                    // For any type other than 0, only the path from the last file in filesTosend
                    // reaches shareSingleFile.
                    switch (currentScanSettings.getFileType()) {
                        case 0:
                            int file_column_index_tiff = cursor.getColumnIndexOrThrow(KeyData);
                            // Type 0 reads only the value in the cursor's last row, whatever was
                            // sent.
                            cursor.moveToLast();
                            filepath = cursor.getString(file_column_index_tiff);
                            break;
                        default:
                            for (String file : filesTosend) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        Log.d("Content Provider", cursor.getString(cursor.getColumnIndex(KeyData)));
                                    } while (!cursor.getString(cursor.getColumnIndex(KeyData)).equalsIgnoreCase(file) && cursor.moveToNext());

                                    filepath = cursor.getString(cursor.getColumnIndexOrThrow(KeyData));
                                    imagesUriList.add(Uri.fromFile(new File(filepath)));
                                }
                            }
                            break;
                    }
                    Uri fileUri = Uri.parse(filepath);
                    shareSingleFile(fileUri);
                } catch (Exception e) {
                    // no implementation necessary
                }
            } else {
                if (mFiles != null)
                {
                    ArrayList<Uri> imagesUriList = new ArrayList<Uri>();
                    for (File file : mFiles) {
                        Uri tifffileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                        imagesUriList.add(tifffileUri);
                    }
                    shareMultipleImages(imagesUriList);
                }
                else {
                    // The edited layout is converted before the print file name is read, so the
                    // copy below is taken after the conversion.
                    if (mIsEditPhoto) {
                        convertLayoutToBitmap();
                    }

                    String absFileName = Common.getPrintFileName();

                    Log.e(TAG, "absFileName: " + absFileName);
                    if (absFileName != null) {
                        File destDir_temp = new File(getActivity().getExternalCacheDir() + File.separator + "MobilePrint" + File.separator + Common.getAlbumName());
                        if (!destDir_temp.exists()) {
                            destDir_temp.mkdirs();
                        }
                        String fileFullName = absFileName.substring(absFileName.lastIndexOf("/") + 1, absFileName.lastIndexOf(".") != -1 ? absFileName.lastIndexOf(".") : absFileName.length());
                        String fileExtension = absFileName.lastIndexOf(".") != -1 ? absFileName.substring(absFileName.lastIndexOf("."), absFileName.length()) : "";
                        try {
                            File dest = new File(destDir_temp, fileFullName + fileExtension);
                            dest.deleteOnExit();
                            Common.copyFile(new File(absFileName), dest);

                            Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", dest);
                            shareSingleFile(fileUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
            // OnOneOffClickListener ignores later clicks until reset, so every path through this
            // handler reaches this line.
            resetListener(openInListener);
        }
    };


    OnOneOffClickListener printListener = new OnOneOffClickListener() {
        @Override
        public void onOneClick(View view) {
            // The button is disabled at once to block repeat presses while the print path is
            // chosen. Only the error branches turn it back on here.
            m_actionButton.setEnabled(false);

            // Printing needs either a print file or the page files in mFiles. Without both, it
            // stops with an error snackbar.
            if (Common.getPrintFileName() == null && mFiles == null) {
                m_actionButton.setEnabled(true);
                Common.showSnackBar(R.string.print_error, requireView());
                resetListener(printListener);
            } else {
                IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("netManagerSwitch", false);

                // With a dummy printer and no usable net-manager queue, only cloud print can go
                // ahead.
                if (Globals.getCurrentPrinter().isDummy() && (!IsNetManagerOn || Globals.getCurrentQueue().isDummy())) {

                    if (IsGalmerioCloudPrintOn) {
                        print();
                        resetListener(printListener);
                    } else {
                        m_actionButton.setEnabled(true);
                        Common.showSnackBar(R.string.select_device, requireView());
                        resetListener(printListener);
                    }
                } else if (IsNetManagerOn && !Globals.getCurrentQueue().isDummy()) {
                    GetKNMPolicies();
                } else {


                    // With job accounting on, the prompt dialog comes before printing only when
                    // prompting is enabled.
                    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("jobAccountingSwitch", false)) {
                        if (Globals.isPromptJobAccounting()) {
                            showPromptJobAccountingDialog();
                        } else {
                            print();
                        }
                    } else {
                        print();
                    }
                    resetListener(printListener);
                }

            }
        }
    };


    OnOneOffClickListener saveListener = new OnOneOffClickListener() {
        // This field is shared by saveToOneDrive and saveToDrive. saveToDropbox and saveToEvernote
        // use a local variable of the same name instead.
        Intent intent;

        @Override
        public void onOneClick(View view) {
            // An empty send list returns at once, but the listener is still re-armed for the next
            // click.
            if (Globals.getCurrentPrinter().getScanSettings().getSendFiles().isEmpty()) {
                resetListener(saveListener);
                return;
            }

            // Every destination in the list runs its own save, so two cloud destinations start two
            // activities from one click.
            for (Destination destination :
                    Globals.getCurrentPrinter().getScanSettings().getDestinationNameList()) {

                switch (destination.getType()) {

                    // getActivity().startActivityForResult delivers the result to the activity's
                    // onActivityResult, not to this fragment. Request codes 16, 23, 15 and 14
                    // identify which save finished, so they must stay distinct.
                    case 11: //Save to Document
                        saveToDocuments();
                        if (Globals.isAnalyticsOn() && mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("Destination").setLabel("Save: Document").build());
                        }
                        break;

                    case 6: // Save to Dropbox
                        saveToDropbox();
                        if (Globals.isAnalyticsOn() && mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("Destination").setLabel("Save: Dropbox").build());
                        }
                        break;

                    case 12: // Save to Drive
                        saveToDrive();
                        if (Globals.isAnalyticsOn() && mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("Destination").setLabel("Save: Drive").build());
                        }
                        break;

                    case 5: // Save to Evernote
                        saveToEvernote();
                        if (Globals.isAnalyticsOn() && mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("Destination").setLabel("Save: Evernote").build());
                        }
                        break;
                    case 4: // Save to Shared Folder
                        saveToSharedFolder();
                        if (Globals.isAnalyticsOn() && mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("Destination").setLabel("Save: Shared Folder").build());
                        }
                        break;
                    case 10: // Save to OneDrive
                        saveToOneDrive();
                        if (Globals.isAnalyticsOn() && mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Scan").setAction("Destination").setLabel("Save: OneDrive").build());
                        }
                        break;
                    default:
                        Log.e(TAG, "Unknown destination = " + destination.getType());
                }
            }
            resetListener(saveListener);

            // This event is sent once per click, whatever the number of destinations, even when
            // none of their types matched.
            if (Globals.isAnalyticsOn()) {
                FirebaseGoogleAnalytics.sendScanAndSaveEvent(getActivity());


            }

        }
        private void saveToOneDrive() {
            intent = new Intent(getActivity(), OneDriveMainFragmentActivity.class);
            intent.putExtra("getFiles", false);
            intent.putExtra("saveFile", true);
            intent.putExtra("selectSaveFolder", false);
            getActivity().startActivityForResult(intent, 16);
        }

        private void saveToDrive() {
            intent = new Intent(getActivity(), DriveMainFragmentActivity.class);
            intent.putExtra("getFiles", false);
            intent.putExtra("saveFile", true);
            intent.putExtra("selectSaveFolder", false);
            getActivity().startActivityForResult(intent, 23);
        }

        private void saveToDropbox() {
            Intent intent = new Intent(getActivity(), DropboxMainFragmentActivity.class);
            intent.putExtra("getFiles", false);
            intent.putExtra("saveFile", true);
            intent.putExtra("selectSaveFolder", false);
            getActivity().startActivityForResult(intent, 15);
        }

        private void saveToEvernote() {
            Intent intent = new Intent(getActivity(), EvernoteMainFragmentActivity.class);
            intent.putExtra("getFiles", false);
            // Evernote is given a saveNote extra where the other destinations get saveFile.
            intent.putExtra("saveNote", true);
            intent.putExtra("selectSaveFolder", false);
            getActivity().startActivityForResult(intent, 14);
        }
    };

    /**
     * Opens the bottom sheet for choosing scan destinations.
     */
    View.OnClickListener selectDestinationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ScanBottomSheetFragment bsdf = new ScanBottomSheetFragment();
            bsdf.show(getActivity().getSupportFragmentManager(), bsdf.getTag());
        }
    };

    View.OnClickListener rotateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Rotation only takes effect when the print file is an image and a photo is selected.
            // Otherwise the click does nothing.
            if (Common.getPrintFileName() != null && Common.IsImageFile(Common.getPrintFileName())) {
                if (EditPhoto.getCurrentPhotoSelected() != null) {
                    imageTouchListener.rotate();
                }
            }
        }
    };

}
