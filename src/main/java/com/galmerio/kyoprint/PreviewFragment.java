/*
 * Shows a file before it is printed, or a set of scan results before they are saved, and starts
 * the print, save, e-mail or share that follows. onCreate reads the job type and paths from the
 * arguments, and onViewCreated builds the header and footer and calls updatePreview. updatePreview
 * picks a viewer by file type: a WebView for text, the PDF viewer, a background TIFF loader, a
 * JPEG gallery, a checkable file list or a plain ImageView. Almost every step reads or rewrites
 * the print file name kept in Common: previewing sets it, photo editing and the conversions
 * replace it, and print() sends whatever it names at that moment. Printing goes either through the
 * mobile SDK, with a timer polling the front panel, or to a cloud print service through upload,
 * send and re-login callbacks that put the user's file back afterwards. Photo editing keeps up to
 * eight layers in a ViewPort shared with EditPhoto and flattens them into one bitmap when done.
 */
package com.galmerio.kyoprint;

import analytics.FirebaseGoogleAnalytics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.galmerio.customui.ClearableEditText;
import com.galmerio.customui.PageRelativeLayout;
import com.galmerio.kcl.tiff.Tiff;
import com.galmerio.kcl.tiff.TiffGalleryAdapter;
import com.galmerio.kcl.tiff.exceptions.InvalidTiffFileException;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kcl.tiff.tasks.TiffSingleLoaderTask;
import com.galmerio.kyoprint.adapters.EmailListAdapter;
import com.galmerio.kyoprint.adapters.JpegGalleryAdapter;
import com.galmerio.kyoprint.adapters.MultipleSelectFileRecyclerViewAdapter;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.common.UnicodeReader;
import com.galmerio.kyoprint.device.Destination;
import com.galmerio.kyoprint.drive.DriveMainFragmentActivity;
import com.galmerio.kyoprint.dropbox.DropboxMainFragmentActivity;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.Layer;
import com.galmerio.kyoprint.editphotos.MultiplePhoto;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.evernote.EvernoteMainFragmentActivity;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.jpdflib.PdfDefs;
import com.galmerio.kyoprint.jpdfutil.JPdfUtil;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsLoginController;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsSendController;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.kcps.model.GetUserInfoList;
import com.galmerio.kyoprint.kcps.model.RtItem;
import com.galmerio.kyoprint.kcps.model.SendJob;
import com.galmerio.kyoprint.kcps.request.UserInfoRequest;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.knm.KNMPolicy;
import com.galmerio.kyoprint.knm.KNManager;
import com.galmerio.kyoprint.onedrive.OneDriveEntry;
import com.galmerio.kyoprint.onedrive.OneDriveMainFragmentActivity;
import com.galmerio.kyoprint.scan.ScanBottomSheetFragment;
import com.galmerio.kyoprint.sharedfolder.Smb;
import com.galmerio.kyoprint.sharedfolder.SmbLoginActivity;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.GetFrontPanelMessageTask;
import com.galmerio.kyoprint.utils.Mappings;
import com.galmerio.kyoprint.utils.Memory;
import com.galmerio.kyoprint.utils.OnOneOffClickListener;
import com.galmerio.kyoprint.utils.Pages;
import com.galmerio.kyoprint.utils.PermissionsUtil;
import com.galmerio.kyoprint.utils.Print;
import com.galmerio.mobilesdk.OnOperationListener;
import com.galmerio.mobilesdk.exceptions.KmSdkException;
import com.galmerio.mobilesdk.pdflib.PdfRaster;
import com.galmerio.mobilesdk.print.OnPrintListener;
import com.neutobo.timelinesample.view.TimelineGallery;
import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFDocument;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.fonts.StandardFontTF;
import com.qoppa.viewer.QPDFViewerView;
import com.qoppa.viewer.listeners.DocumentListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.tiff2jpeg.Tiff2JpegDecoder;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.davidmoten.text.utils.WordWrap;

public class PreviewFragment extends MenuBaseFragment implements ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse {

    static final float PHOTO_INNER_MARGIN = 5.0f;
    static final float PHOTO_SIZE_MAX = 5.0f;
    static final float PHOTO_SIZE_MIN = 0.1f;
    /**
     * Minimum gap between two crop clicks: cropListener ignores a click that comes 500 ms or less
     * after the click before it.
     */
    private static final long THRESHOLD_MILLIS = 500;
    private static final int OPEN_IN_REQUEST = 1;
    public static final String TAG = "PreviewFragment";
    /**
     * Values of m_currentMode. editImgListener switches to EDIT_MODE and editImageDone switches
     * back to PREVIEW_MODE; updateHeaderFooter and updateActionButton choose the footer tools and
     * the action button from the current value.
     */
    public static final int PREVIEW_MODE = 1;
    public static final int EDIT_MODE = 2;
    /**
     * Progress dialog shown by onPreExecute while the net manager's policy task runs, and
     * dismissed by onPostExecute when the task's status arrives.
     */
    private static ProgressDialog knmDialog;
    /**
     * TIFF loading dialog. onSaveInstanceState records whether it is showing so that onCreateView
     * can open a fresh one after recreation, and dismissTiffDialog closes it and sets it back to
     * null.
     */
    private static ProgressDialog mTiffDialog;
    /**
     * Last device-mode orientation seen by updatePageSizeAndOrientation. It stays -1 until the
     * first call, and because it is static it is shared by every instance of this fragment.
     */
    static int prevOrientation = -1;
    /**
     * Message code that the job accounting dialog sends to mHandler, together with a Boolean that
     * tells whether a usable ID was entered.
     */
    protected static final int DIALOG_CLICKED = 1;
    
    /**
     * Edit button. It is shown only for an editable image; TIFF previews and CodeToPrint.png hide
     * it.
     */
    private ImageView m_editImg;

    /**
     * Touch handler for pinch, drag and rotate. updatePreview creates it for non-TIFF images and
     * editImgListener creates it when it is still null. rotateListener, cropListener and the reset
     * button all call into it.
     */
    ImageTouchListener imageTouchListener;
    /**
     * Progress dialog for a running print. It is shown when the SDK reports that a PRINT operation
     * started, and it is dismissed and nulled on finish, on exception and in onDestroyView.
     */
    private static ProgressDialog mPrintingDialog;
    /**
     * True from the SDK's PRINT start until the job finishes or fails. It is saved with the
     * instance state so that onCreateView can show the printing dialog again.
     */
    private static boolean m_bIsPrinting = false;
    /**
     * Whether the previewed PDF may be printed. updatePreview sets it true and then, for a PDF,
     * sets it to the PDF's own print permission; an owner password entered in the viewer sets it
     * true in encryptedPdfPrint. The action button stays disabled for a PDF while it is false.
     */
    private boolean m_bAllowPrint = false;
    /*
     * variables for check whether image is selected
     */
    private ImageView currentImageView = null;
    /**
     * Print file name as it was when cloud printing began. The conversions in print() replace
     * Common's print file name, and onSendJobResponseSuccess puts this name back.
     */
    private String fileToPrint = null;

    private String m_currentPath;
    private String m_displayPath;

    /**
     * Password dialog built by showPdfPasswordDialog, and its text field. The dialog is set to
     * null once a password is accepted or the dialog is cancelled.
     */
    private AlertDialog pdfPasswordDialog = null;
    private EditText pdfPasswordEditText = null;
    // Variables to implement loading screen
    private boolean isInterrupted = false;
    /**
     * True while a TiffSingleLoaderTask started by updatePreview runs, so that a second call
     * doesn't start another load. displayTiffViewer, onTiffLoadingFailed and onCancelledTask clear
     * it again.
     */
    private boolean isTaskRunning = false;


    private TextView m_email;
    private TextView m_openIn;
    /**
     * Footer button whose text and listener follow the job and the mode: Print, Done while photos
     * are being edited, or Save for scan results.
     */
    private Button m_actionButton;
    /**
     * 0 = print job, 1 = save job.
     * Any value other than 0 sends openInListener down the scan-results branch. 0 shares the
     * previewed file or the pages in mFiles.
     * 0 takes the attachment type from the print file; any other value takes it from the first
     * scan send file.
     */
    private int m_bJobType = 1;
    /**
     * Page frame that updatePageSizeAndOrientation tells about paper size or orientation changes.
     */
    PageRelativeLayout m_PageLayout;
    private JpegGalleryAdapter jpgAdapter;
    private TiffGalleryAdapter tiffAdapter;
    /**
     * Path of the PJL-wrapped copy written by embedPJL. It is deleted once the cloud send job
     * answers, whether with success or failure.
     */
    String file_PJL_Temp_KCPS;
    /**
     * Path of the copy written by reprocessPDF. It is deleted together with the PJL copy after the
     * cloud send job answers.
     */
    String file_reprocess_PDF;
    /**
     * Container of the photo layers while editing. movePhotos creates it the first time edit mode
     * opens, and ImageTouchListener.reset sets it back to null.
     */
    private ViewPort images;

    private WebView m_WebView;
    private ImageView m_ImageView;
    /**
     * Bitmap shown in m_ImageView. It is recycled before another one is loaded, and render and
     * renderMultipleFiles use its width to scale the print matrix.
     */
    private Bitmap m_BmpPreview;
    private QPDFViewerView m_PDFViewer;
    private PdfRaster pdfFile;
    /**
     * JPdfUtil for the last file opened by updatePreview, print or encryptedPdfPrint.
     * updateActionButton and the PDF viewer's listener read its encryption state.
     */
    private JPdfUtil pPdfUtil;

    private OneDriveEntry m_entry;
    private RelativeLayout m_previewHeader;
    private RelativeLayout m_editHeader;
    private RelativeLayout m_footer;
    private FrameLayout m_leftSlidingPanel;
    /**
     * Holder of the ViewPort while editing. renderEditedFiles uses its size and matrix to map each
     * layer onto the page, and convertLayoutToBitmap draws it into one bitmap.
     */
    private FrameLayout m_frameLayout;
    /**
     * File named in the arguments. The reset button makes it the print file again, and movePhotos
     * builds the ViewPort for it.
     */
    private String m_fileFullPath;
    private View m_view;


    /**
     * Menu option from the arguments. initHeader picks the header buttons from it, and options 5
     * to 9 hide the header once photo editing is done.
     */
    private int m_menuOption;
    /**
     * Read only for print jobs; onResume applies the clipboard text encoding when it is 2.
     */
    private int mTypeFragmentMenu;

    private ImageView m_deletePhoto;
    private ImageView m_crop;
    private ImageView m_rotate;
    private ImageView m_reset;
    private ImageView m_addPhoto;
    /**
     * Horizontal gallery used both for the pages of a TIFF and for lists of JPEG files.
     */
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

    /**
     * Cloud token and organisation ID read from preferences in print() for the first upload. The
     * re-login path reads the stored token again instead of these.
     */
    private String mToken;
    private String mOrgID;
    /**
     * URL of the uploaded file from onFileResponseSuccess, used as the content URL of the send
     * job.
     */
    private String mUrl = "";

    /**
     * List of scan result PDFs, one checkable item per file, built by updatePreview for scan jobs
     * with several files.
     */
    private MultipleSelectFileRecyclerViewAdapter m_filesRecycleViewAdapter;
    private RecyclerView m_filesRecycleView;

    // This variable is to determine what kind of operation (preview/ editing) is at this moment.
    private int m_currentMode = PREVIEW_MODE;
    //hide toolbar when done button is hit
    private boolean mIsEditPhoto = false;

    /**
     * Source paths waiting for the result of request 30. push and poll both work at the head of
     * the deque, and poll gives null when it is empty.
     */
    private final ArrayDeque<String> mScanLocationTempFilePaths = new ArrayDeque<>();
    private String m_currentID;
    private String m_parentID;
    private String m_parentPath;
    private String m_filename;

    /**
     * When this is non-null, email and open-in share every file in it, and printing is allowed
     * even without a print file name.
     * Holding more than one entry selects the multi-file print and cloud paths.
     */
    private File[] mFiles = null;
    private String m_userName;
    /**
     * Crop clicks since the view was created. Only the first crop of a preview opened with mFile
     * takes mFile's path as its source.
     */
    private int cropCount;

    /**
     * Timeline Photo
     */
    private int mIndexEditPhoto = 0;

    /** composite disposable collector for RX */
    private final CompositeDisposable mCompositeDisposables = new CompositeDisposable();
    /**
     * File from the "loadFile" argument. updatePreview loads it ahead of the path argument, and
     * renderEditedFiles maps layer paths that contain "my_external_cache" back to it.
     */
    private File mFile = null;
    private File mOriginalOrientationFile = null;
    AlertDialog jobAccountingDialog;
    EditText jobAccountIdEditText;
    CheckBox promptJobAccounting;
    /**
     * Mirror of the netManagerSwitch preference. It is read again before each decision because the
     * settings can change while this screen is open.
     */
    boolean IsNetManagerOn = false; //KM_NetManager
    /**
     * Policies last returned by KNManager.getPolicies. While it is null and the net manager is on,
     * Print stays disabled.
     */
    KNMPolicy policy = null; //KM_NetManager

    /**
     * Content provider and column used by the scan branch of openInListener: each copied file's
     * URI string is stored there and read back for sharing.
     */
    private final Uri ContentURI = Common.getContentURI();
    private final String KeyData = Common.getKeyData();
    /**
     * URI from the "loadURI" argument, decoded when Globals.isFromStream is set and no file or
     * path is given.
     */
    private Uri mUri = null;

    /**
     * Front panel polling. callAsynchronousTask starts the timer, each tick starts a new
     * GetFrontPanelMessageTask kept in GetFPTask, and onPause, onDestroy and a print exception
     * stop both.
     */
    GetFrontPanelMessageTask GetFPTask = null;
    Handler handler = null;
    Timer timer = null;
    TimerTask doAsynchronousTask = null;

    /**
     * One entry per scan result PDF. It is filled only when empty, so revisiting the list keeps
     * the checkboxes, and each selection is mirrored into the scan settings' send files at the
     * same index.
     */
    private List<FileItem> m_FileItems = new ArrayList<>();
    /**
     * TIFF page files collected by AddToMapTask; convertedStrings holds their absolute paths so
     * that a page already added is skipped.
     */
    private ArrayList<File> convertedFiles;
    private ArrayList<String> convertedStrings;

    private Tracker mTracker = null;

    /**
     * Mirror of privatePrintSwitch; when it is on, print() turns on job retention in the device
     * mode.
     */
    boolean IsPrivatePrintOn = false;

    private KcpsLoginController mKcpsLoginController;
    private KcpsSendController mKcpsSendController;
    /**
     * Width and height of the last PNG preview or image view. movePhotos sizes the ViewPort from
     * them when both are non-zero.
     */
    private int canvasWidth;
    private int canvasHeight;


    /**
     * Back arrow in the header: pops this fragment off the back stack.
     */
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Shares by e-mail: every file in mFiles as FileProvider URIs, or one copy of the print file.
     * The listener is reset at the end, and a dismissed app picker in sendEmail resets it as well.
     */
    OnOneOffClickListener emailListener = new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                if (mFiles != null)
                {
                    ArrayList<Uri> imagesUriList = new ArrayList<Uri>();
                for (File file : mFiles) {
                    // The authority is the app's package name plus ".provider".
                    Uri tifffileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                    imagesUriList.add(tifffileUri);
                }
                sendEmailMultipleAttachments(imagesUriList);
            }
                else {
                    String absFileName = Common.getPrintFileName();
                    Log.e(TAG, "absFileName: " + absFileName);
                    if (absFileName != null) {
                        // The copy goes to MobilePrint/<album> in the external cache, created when
                        // absent, so the shared URI points at the copy and not at the file itself.
                        File destDir_temp = new File(getActivity().getExternalCacheDir() + File.separator + "MobilePrint" + File.separator + Common.getAlbumName());
                        if (!destDir_temp.exists()) {
                            destDir_temp.mkdirs();
                        }
                        // The name and extension are split at the last "/" and the last "." after
                        // it. For example, "/x/scan.pdf" gives "scan" and ".pdf", and "/x.y/scan"
                        // gives "scan" and "". Joined again, they give the original last path
                        // segment.
                        String fileFullName = absFileName.substring(absFileName.lastIndexOf("/") + 1, absFileName.lastIndexOf(".") > absFileName.lastIndexOf("/") ? absFileName.lastIndexOf(".") : absFileName.length());
                        String fileExtension = absFileName.lastIndexOf(".") > absFileName.lastIndexOf("/") ? absFileName.substring(absFileName.lastIndexOf("."), absFileName.length()) : "";
                        try {
                            File dest = new File(destDir_temp, fileFullName + fileExtension);
                            // deleteOnExit only removes the copy when the VM exits, so it lasts
                            // for the share.
                            dest.deleteOnExit();
                            Common.copyFile(new File(absFileName), dest);

                            Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", dest);
                            sendEmail(fileUri);
                        } catch (IOException e) {
                            Toast.makeText(getActivity(), getString(R.string.not_writable_warning), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }
                resetListener(emailListener);
            }
        };

    /**
     * Shares to other apps. Scan jobs (m_bJobType not 0) copy every send file to the cache folder,
     * record each URI in the content provider and read them back; print jobs share mFiles or a
     * copy of the print file.
     */
    OnOneOffClickListener openInListener = new OnOneOffClickListener() {
        @Override
        public void onOneClick(View view) {

            if (m_bJobType != 0) {
                ScanSettings currentScanSettings;
                currentScanSettings = Globals.getCurrentPrinter().getScanSettings();

                File destDir_temp = new File(getActivity().getExternalCacheDir() + File.separator + "MobilePrint" + File.separator + Common.getAlbumName());
                if (!destDir_temp.exists()) {
                    destDir_temp.mkdirs();
                }

                ArrayList<String> filesTosend = new ArrayList<>();
                for (FileItem item : currentScanSettings.getSendFiles()) {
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
                    // managedQuery returns all stored rows. An exception anywhere from here on,
                    // such as an absent column or no path, is swallowed and nothing is shared.
                    Cursor cursor = getActivity().managedQuery(ContentURI, projection, null, null, null);

                    // For any type other than 0, the files in filesTosend are shared together when
                    // there are several.
                    switch (currentScanSettings.getFileType()) {
                        // For file type 0 only the last row of the provider is shared.
                        case 0:
                            int file_column_index_tiff = cursor.getColumnIndexOrThrow(KeyData);
                            cursor.moveToLast();
                            filepath = cursor.getString(file_column_index_tiff);
                            break;
                        default:
                            // For each copied file the cursor walks from the first row until a row
                            // equals it, ignoring case. With no match it stops on the last row,
                            // and that row is added either way.
                            for (String file : filesTosend) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        Log.d("Content Provider", cursor.getString(cursor.getColumnIndex(KeyData)));
                                    } while (!cursor.getString(cursor.getColumnIndex(KeyData)).equalsIgnoreCase(file) && cursor.moveToNext());

                                    filepath = cursor.getString(cursor.getColumnIndexOrThrow(KeyData));
                                    imagesUriList.add(Uri.parse(filepath));
                                }
                            }
                            break;
                    }
                    // Two or more URIs go to shareMultipleImages; otherwise filepath, which for
                    // file type 0 comes from the last row, goes to shareSingleFile.
                    if (imagesUriList.size() > 1) {
                        shareMultipleImages(imagesUriList);
                    } else {
                        Uri fileUri = Uri.parse(filepath);
                        shareSingleFile(fileUri);
                    }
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
                    // Edited photos are flattened first, so the shared copy is the edited image
                    // that convertLayoutToBitmap makes the print file.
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
                        String fileFullName = absFileName.substring(absFileName.lastIndexOf("/") + 1, absFileName.lastIndexOf(".") > absFileName.lastIndexOf("/") ? absFileName.lastIndexOf(".") : absFileName.length());
                        String fileExtension = absFileName.lastIndexOf(".") > absFileName.lastIndexOf("/") ? absFileName.substring(absFileName.lastIndexOf("."), absFileName.length()) : "";
                        try {
                            File dest = new File(destDir_temp, fileFullName + fileExtension);
                            dest.deleteOnExit();
                            Common.copyFile(new File(absFileName), dest);

                            Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", dest);
                            shareSingleFile(fileUri);
                        } catch (IOException e) {
                            Toast.makeText(getActivity(), getString(R.string.not_writable_warning), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }
                }

            }
            resetListener(openInListener);
        }
    };


    /**
     * Checks that something can be printed, then picks the route: cloud print for a dummy printer,
     * the net manager policies when a real queue is set, or the job accounting prompt or print()
     * directly.
     */
    OnOneOffClickListener printListener = new OnOneOffClickListener() {
        @Override
        public void onOneClick(View view) {
            // Disabled at once; the error paths below and the print callbacks turn it back on.
            m_actionButton.setEnabled(false);

            if (Common.getPrintFileName() == null && mFiles == null) {
                m_actionButton.setEnabled(true);
                Common.showSnackBar(R.string.print_error, requireView());
                resetListener(printListener);
            } else {
                IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("netManagerSwitch", false);

                // With a dummy printer and no usable net manager queue, only cloud print can go
                // on; otherwise the user is asked to choose a device.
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
                    // The listener is not reset here: onPostExecute finds it still waiting after
                    // the click, goes on to print once the policies arrive, and then resets it.
                    GetKNMPolicies();
                } else {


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


    /**
     * Saves the scan results to each chosen destination. Each cloud or shared folder destination
     * opens its own activity through the host activity with its own request code, so those results
     * go to the activity and not to this fragment.
     */
    OnOneOffClickListener saveListener = new OnOneOffClickListener() {
        Intent intent;

        @Override
        public void onOneClick(View view) {
            // With no send files nothing is saved and the button is simply re-armed.
            if (Globals.getCurrentPrinter().getScanSettings().getSendFiles().isEmpty()) {
                resetListener(saveListener);
                return;
            }

            // Destination type codes: 11 documents, 6 Dropbox, 12 Drive, 5 Evernote, 4 shared
            // folder, 10 OneDrive. updateDestinationToolbar uses the same codes for its icons, and
            // any other code is only logged.
            for (Destination destination :
                    Globals.getCurrentPrinter().getScanSettings().getDestinationNameList()) {

                switch (destination.getType()) {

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

            if (Globals.isAnalyticsOn()) {
                // One Firebase scan-and-save event is sent per click, after the per-destination
                // tracker events.
                FirebaseGoogleAnalytics.sendScanAndSaveEvent(getActivity());


            }

        }
        // Each save activity gets getFiles=false, saveFile=true and selectSaveFolder=false.
        // Request codes are 16 for OneDrive, 23 for Drive, 15 for Dropbox and 14 for Evernote.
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

        // Evernote takes saveNote instead of saveFile.
        private void saveToEvernote() {
            Intent intent = new Intent(getActivity(), EvernoteMainFragmentActivity.class);
            intent.putExtra("getFiles", false);
            intent.putExtra("saveNote", true);
            intent.putExtra("selectSaveFolder", false);
            getActivity().startActivityForResult(intent, 14);
        }
    };

    /**
     * Opens the bottom sheet where a scan destination is chosen.
     */
    View.OnClickListener selectDestinationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ScanBottomSheetFragment bsdf = new ScanBottomSheetFragment();
            bsdf.show(getActivity().getSupportFragmentManager(), bsdf.getTag());
        }
    };

    /**
     * Rotates only while the print file is an image and EditPhoto has a selected photo;
     * imageTouchListener.rotate then turns that photo by 90 degrees.
     */
    View.OnClickListener rotateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (Common.getPrintFileName() != null && Common.IsImageFile(Common.getPrintFileName())) {
                if (EditPhoto.getCurrentPhotoSelected() != null) {
                    imageTouchListener.rotate();
                }
            }
        }
    };

    /**
     * Creates the fragment with an empty argument bundle. onCreate reads its keys when present;
     * Bundle.getInt gives 0 for an absent key, so a bundle without "print" yields a print job (0).
     */
    public static PreviewFragment newInstance() {
        PreviewFragment fragment = new PreviewFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Logs the new configuration and sets FIT_CENTER again so the preview image refits the new
     * view size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("PreviewFragment", "onConfigurationChanged()");

        Log.d("PreviewFragment", "orientation: "+newConfig.orientation);
        Log.d("PreviewFragment", "getLayoutDirection: "+newConfig.getLayoutDirection());
        Log.d("PreviewFragment", "onConfigurationChanged() - getRotation(): " +
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("PreviewFragment", "onConfigurationChanged() - LANDSCAPE");
        }
        else {
            Log.d("PreviewFragment", "onConfigurationChanged() - PORTRAIT");
        }

        Rect visibleRect = new Rect();
        m_ImageView.getHitRect(visibleRect);
        Log.d("PreviewFragment", "onConfigurationChanged() - getHitRect() - top: "+visibleRect.top);
        Log.d("PreviewFragment", "onConfigurationChanged() - getHitRect() - left: "+visibleRect.left);
        Log.d("PreviewFragment", "onConfigurationChanged() - getHitRect() - bottom: "+visibleRect.bottom);
        Log.d("PreviewFragment", "onConfigurationChanged() - getHitRect() - right: "+visibleRect.right);

        m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PDFBox needs its resources initialised before convertTXTToPDFBox builds a document.
        PDFBoxResourceLoader.init(getContext());

        Log.d("PreviewFragment", "onCreate()");

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("PreviewFragment", "LANDSCAPE");
        }
        else {
            Log.d("PreviewFragment", "PORTRAIT");
        }

        // A retained instance keeps its fields through a configuration change and onCreate isn't
        // called again then, so the arguments below are read once.
        setRetainInstance(true);

        // m_bJobType starts as 1 but is overwritten here whenever arguments exist.
        if (getArguments() != null) {
            m_bJobType = getArguments().getInt("print");
            m_fileFullPath = getArguments().getString("file-fullPath");
            m_menuOption = getArguments().getInt("menu-option");
            m_displayPath = getArguments().getString("displayPath");
            m_userName = getArguments().getString("userName");

            m_currentID = getArguments().getString("currentID");
            m_currentPath = getArguments().getString("currentPath");
            m_parentID = getArguments().getString("parentID");
            m_parentPath = getArguments().getString("parentPath");
            mUri = getArguments().getParcelable("loadURI");
            mFile = (File) getArguments().getSerializable("loadFile");
            mFiles = (File[]) getArguments().getSerializable("file-multipleFiles");

            // for print fragment menu
            if (m_bJobType == 0) {
                mTypeFragmentMenu = getArguments().getInt("print-menu");
            }
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateControllers(sharedPrefs);
    }

    /**
     * Builds the send controller for the cloud API URI stored in preferences, or the default
     * controller when that value is absent or empty. The preference listener calls it again after
     * a settings change.
     */
    private void updateControllers(SharedPreferences preferences) {
        if (preferences.getString("cloudApiUri", null) != null &&
                !preferences.getString("cloudApiUri", null).isEmpty()) {
            String cloudApiUri = preferences.getString("cloudApiUri", null);
            mKcpsSendController = new KcpsSendController(requireContext(), cloudApiUri);
        } else {
            mKcpsSendController = new KcpsSendController(requireContext());
        }
    }


    /**
     * Inflates the layout and, after a recreation, reopens the printing or TIFF loading dialog
     * that was showing before.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("PreviewFragment", "onCreateView()");

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("PreviewFragment", "LANDSCAPE");
        }
        else {
            Log.d("PreviewFragment", "PORTRAIT");
        }

         // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.preview, container, false);

        if(savedInstanceState != null){
            m_bIsPrinting = savedInstanceState.getBoolean("isPrinting");
            if(m_bIsPrinting){
                showPrintingProgressDialog();
            }
            boolean isTIFFLoading = savedInstanceState.getBoolean("isTIFFLoading");
            if(isTIFFLoading){
                showTiffLoadingDialog();
            }
            Log.d("PreviewFragment", "isPrinting = " + m_bIsPrinting);
        }
        return m_view;
    }

    // controls for editing images
    View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Common.getPrintFileName() != null) {
                if (Common.IsImageFile(Common.getPrintFileName())) {
                    // The argument file becomes the print file before reset() runs, because
                    // reset() reloads whatever the print file names.
                    Common.setPrintFileName(m_fileFullPath);
                    if (m_ImageView != null) {
                        if (getArguments() != null) {
                            Log.d("PreviewFragment", "onClick: [DEBUG] reset clicked!");
                            getArguments().putString("cropImgURI", m_fileFullPath);
                        }
                        if (imageTouchListener != null) {
                            imageTouchListener.reset();
                            m_addPhoto.setEnabled(true);
                            m_addPhoto.setAlpha(1f);
                        }
                    }
                }
            }
            mIsEditPhoto = false;
        }
    };

    /**
     * Enters edit mode for an image preview: hides the settings panel, swaps the footer tools,
     * attaches the touch handler and shows the layers through movePhotos.
     */
    View.OnClickListener editImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Common.getPrintFileName() != null) {
                if (Common.IsImageFile(Common.getPrintFileName())) {
                    if (m_ImageView != null) {
                        m_currentMode = EDIT_MODE;
                        EditPhoto.isEditMode = true;
                        // hide left sliding panel (settings panel)
                        if (m_leftSlidingPanel != null)
                            m_leftSlidingPanel.setVisibility(View.GONE);

                        updateHeaderFooter();
                        if(  imageTouchListener == null ){
                            imageTouchListener   = new ImageTouchListener();
                        }
                        m_ImageView.setOnTouchListener(imageTouchListener);
                        movePhotos();
                    }
                }
            }
        }
    };

    /**
     * Leaves edit mode. editImageDone flattens the layers into one bitmap, and mIsEditPhoto set
     * true makes print() use renderEditedFiles and makes openInListener flatten again before
     * sharing.
     */
    View.OnClickListener editImgDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Common.getPrintFileName() != null) {
                if (Common.IsImageFile(Common.getPrintFileName())) {
                    if (m_ImageView != null) {
                        EditPhoto.isEditMode = false;
                        editImageDone();
                    }
                }
            }
            mIsEditPhoto = true;
            if (m_menuOption == 5 ||
                    m_menuOption == 6 ||
                    m_menuOption == 7 ||
                    m_menuOption == 8 ||
                    m_menuOption == 9) {
                m_previewHeader.setVisibility(View.GONE);
            }
        }
    };

    // crop
    View.OnClickListener cropListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long clickTimes = SystemClock.elapsedRealtime();
            if (clickTimes - lastClickMillis > THRESHOLD_MILLIS) {
                if (Common.getPrintFileName() != null) {
                    if (Common.IsImageFile(Common.getPrintFileName())) {
                        if (EditPhoto.getCurrentPhotoSelected() != null) {
                            if (EditPhoto.getCurrentPhotoSelected().getVisibility() == View.VISIBLE) {
                                currentImageView = EditPhoto.getCurrentPhotoSelected();
                                // The crop source is the selected layer's file, so the photo being
                                // edited is cropped rather than the first one.
                                if (images != null && EditPhoto.getCurrentLayer() != null) {
                                    if (EditPhoto.getCurrentLayer().uri != null) {
                                        Common.setPrintFileName(EditPhoto.getCurrentLayer().uri);
                                    }
                                }
                                // condition for crop multiple times
                                cropCount++;
                                // On the first crop of a preview opened with mFile, mFile's path
                                // is used instead of the layer's.
                                if (mFile != null) {
                                    if (cropCount == 1) {
                                        Common.setPrintFileName(mFile.getAbsolutePath());
                                    }
                                }
                                Log.d("PreviewFragment", "Common.getPrintFileName(): " + Common.getPrintFileName());
                                Uri imageUri = Uri.fromFile(new File(Common.getPrintFileName()));
                                Log.d("PreviewFragment", "imageUri: " + imageUri);
                                Log.d("PreviewFragment", "cropListener - rotation: " + (int) imageTouchListener.rotation);
                                Log.d("PreviewFragment", "cropListener - getCorrectImageRotation(): " + getCorrectImageRotation(Common.getPrintFileName()));

                                // The crop screen starts turned by the EXIF plus layer rotation,
                                // with flipping and rotating off; its result goes to the host
                                // activity.
                                CropImage.activity(imageUri)
                                        .setInitialRotation(getCorrectImageRotation(Common.getPrintFileName()))
                                        .setAllowFlipping(false)
                                        .setAllowRotation(false)
                                        .start(getActivity());
                            }
                        }
                    }
                }
            }
            lastClickMillis = clickTimes;
        }
    };

    /**
     * Called by the PDF viewer once a document is loaded: shows it, derives the orientation from
     * the first page, and stores the page count.
     */
    private DocumentListener documentListener = new DocumentListener() {

			@Override
			public void documentOpened() {

                m_PDFViewer.setVisibility(View.VISIBLE);

				PDFDocument document = m_PDFViewer.getDocument();

                if(document != null) {
                    PDFPage page = document.getPage(0);

                    if(page != null) {
                        float pageHeight =  page.getPaperHeight();
                        float pageWidth = page.getPaperWidth();
                        int rotation = page.getPageRotation();

                        if (getResources().getBoolean(R.bool.isHandheld)) {
                            m_PDFViewer.setScale(1.25f);
                        }

                        // Portrait means a tall page at 0, 180 or 360 degrees, or a wide page at
                        // 90 or 270. A 612x792 page at 0 is portrait, the same page at 90 is
                        // landscape, and a square page always counts as landscape.
                        if (pageWidth < pageHeight && (rotation == 0  || rotation == 180  || rotation == 360) ||
                                pageWidth >pageHeight && (rotation == 90  || rotation == 270))
                            Globals.setPdfOrientation(true);
                        else
                            Globals.setPdfOrientation(false);

                        // For an encrypted PDF the orientation is also written into the device
                        // mode.
                        if(pPdfUtil != null && pPdfUtil.isPdfEncrypted() && Globals.getCurrentPrinter().getDevMode() != null)
                        {
                            // 1 = portrait, 2 = landscape
                            Globals.getCurrentPrinter().getDevMode().dmOrientation = (Globals.isPdfOrientationPortrait() ? (short) 1 : (short) 2);
                        }

                        int numPages = document.getPageCount();
                        Common.setNumPrintPages(numPages);
                    }
                }
			}

			@Override
			public void documentSaved(String path) {

			}

			@Override
			public void zoomChanged(float scale) {

			}
        };

    /**
     * Receives the job accounting dialog's result on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DIALOG_CLICKED:
                    // Boolean.valueOf gives true only for the text "true", ignoring case. Any
                    // other text means the PIN is rejected: nothing is printed, and Print is
                    // turned back on.
                    boolean pinValid = Boolean.valueOf(msg.obj.toString());

                    if (pinValid)
                    {
                        // print() is called with the ID that the dialog set; the backup ID is put
                        // back after it returns.
                        print();
                        Globals.setJobAccountID(Globals.getJobAccountIDBackup());
                    } else {
                        m_actionButton.setEnabled(true);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * SDK callbacks for a print job: start shows the printing dialog, while finish and failure
     * dismiss it and turn Print back on.
     */
    OnPrintListener printJobListener = new OnPrintListener() {
        @Override
        public void onPrintFinished()
        {
            try {
                m_actionButton.setEnabled(true);

                m_bIsPrinting = false;
                Log.d("PreviewFragment", "activity = " + getActivity() + "onPrintFinished() mPrintingDialog = " + mPrintingDialog);
                if(mPrintingDialog != null) {
                    mPrintingDialog.dismiss();
                    mPrintingDialog = null;
                }
                //clear edit list once print is done
                clearCommonEditFiles();
            }
            catch(NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOperationStarted(OnOperationListener.KmSdkOperation kmSdkOperation) {
            if (kmSdkOperation == OnOperationListener.KmSdkOperation.PRINT) {
                m_bIsPrinting = true;
                showPrintingProgressDialog();
            }
        }

        @Override
        public void onOperationException(OnOperationListener.KmSdkOperation kmSdkOperation, KmSdkException kmSdkException) {
            if(kmSdkOperation == OnOperationListener.KmSdkOperation.PRINT) {
                m_bIsPrinting = false;
                Log.d("PreviewFragment", "activity = " + getActivity() + "onOperationException() mPrintingDialog = " + mPrintingDialog);
                if(mPrintingDialog != null) {
                    mPrintingDialog.dismiss();
                    mPrintingDialog = null;
                }

                // A failed print also stops the front panel polling that print() started.
                if(GetFPTask != null && ! GetFPTask.isCancelled()) {
                    GetFPTask.cancel(true);
                }

                if(timer != null) {
                    timer.cancel();
                    timer.purge();
                }

                if (getActivity() != null) {
                    // Posted with runOnUiThread, so the button and toast work whichever thread
                    // reports the failure.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            m_actionButton.setEnabled(true);
                            Toast.makeText(getActivity(), getActivity().getString(R.string.print_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Asks for the media permission of this Android version before opening the gallery:
     * READ_MEDIA_IMAGES from Android 13, WRITE_EXTERNAL_STORAGE before that.
     */
    View.OnClickListener addPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                requestPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    };

    // Register the permissions launcher
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if(isGranted) {
                    loadPhotos();
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.allow_storage), Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * Deletes the selected layer unless it is the last one. When one layer remains it becomes the
     * selection and the border flag is cleared.
     */
    View.OnClickListener deletePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("PreviewFragment",images.layers.toString());
            Log.d("PreviewFragment", "Size:"+images.layers.size());
            if (deletePhotosPermanently()) {
                Matrix matrix = new Matrix();
                EditPhoto.getCurrentLayer().onChange();

                Log.d("PreviewFragment", "Size:"+images.layers.size());
                if (images.layers.size() == 1) {
                    EditPhoto.setCurrentLayer(images.layers.get(0)); //auto select the last one
                    setCurrentImage(images.layers.get(0).bitmap, images.layers.get(0));
                    //hide border
                    EditPhoto.isBlueBorderPresent = false;
                }
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Log.d("PreviewFragment", "onViewCreated()");
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
            Log.d("PreviewFragment", "LANDSCAPE");
        else
            Log.d("PreviewFragment", "PORTRAIT");

        // Both switches are read here; the cloud print setup below runs only when cloud print is
        // on.
        IsNetManagerOn = sharedPrefs.getBoolean("netManagerSwitch", false);
        IsGalmerioCloudPrintOn = sharedPrefs.getBoolean("galmerioCloudPrintSwitch", false);

        if (IsGalmerioCloudPrintOn)
        {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if(mPreferences.getString("cloudDomain",null) != null && !mPreferences.getString("cloudDomain",null).isEmpty() &&
               mPreferences.getString("cloudSubdomain",null) != null && !mPreferences.getString("cloudSubdomain",null).isEmpty()
              )
            {
                String strServer = "https://api." + mPreferences.getString("cloudDomain",null);

                if (Patterns.WEB_URL.matcher(strServer).matches())
                {
                    mKcpsLoginController = new KcpsLoginController(requireContext(), strServer);
                }

            }
            else
            {
                mKcpsLoginController = new KcpsLoginController(requireContext());
            }

            Devmode dm = Globals.getCurrentPrinter().getDevMode();

            // The default paper follows the locale: the US gets size 1 (Letter in
            // SendPrintAnalytics' table) and the LETTER paper string, every other country 9 (A4).
            // One copy and orientation 2 are set as well.
            if (Locale.getDefault().getCountry().equals(Locale.US.getCountry()))
            {
                dm.dmPaperSize = 1;
                Defines.PJL_PAPERSIZE_VALUE = getString(R.string.paper_size_letter).toUpperCase();
            }
            else
            {
                dm.dmPaperSize = 9;
                Defines.PJL_PAPERSIZE_VALUE = getString(R.string.paper_size_a4).toUpperCase();
            }

            if (Locale.getDefault().getCountry().equals(Locale.US.getCountry()))
            {
                dm.dmPaperSize = 1;
            }
            else
            {
                dm.dmPaperSize = 9;
            }

            dm.dmCopies = 1;
            dm.dmOrientation = 2;
        }

        cropCount = 0;
        m_ImageView = view.findViewById(R.id.page);
        m_PageLayout = view.findViewById(R.id.pageLayout);
        m_WebView = view.findViewById(R.id.docs_textWebview);
        m_PDFViewer = view.findViewById(R.id.scrollview);
        // The PDF viewer draws in software. On Android 10 and later force-dark is turned off and
        // the background set to white so that pages keep their colours.
        m_PDFViewer.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            m_PDFViewer.setForceDarkAllowed(false);
            m_PDFViewer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
        m_filesRecycleView = m_view.findViewById(R.id.fileRecycleView);
        m_footer = view.findViewById(R.id.footer);
        m_deviceSelectionToolbar = view.findViewById(R.id.toolbar_bottom);
        m_frameLayout = view.findViewById(R.id.frameLayoutImages);
        initHeader();
        initFooter();

        // Policies are requested as soon as the views exist, so with the net manager on Print
        // starts disabled.
        GetKNMPolicies();

        // A settings change rebuilds the send controller and applies the page size and orientation
        // again.
        super.setPreferenceListener(m_bJobType, str ->
        {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            updateControllers(sharedPrefs);
            updatePageSizeAndOrientation();
        });

        // && binds before ||, so settings are greyed out for TIFF print jobs and for XPS files of
        // any job type.
        if ((m_bJobType == 0 && Common.IsTIFFFile(m_fileFullPath) || Common.IsXPSFile(m_fileFullPath)) && m_preferences != null)
        {
            m_preferences.setEnabled(false);
            m_preferences.setAlpha(0.5F);
        }
        mTiffGallery = view.findViewById(R.id.gallery);

        m_leftText = view.findViewById(R.id.leftText);

        if (m_leftText != null)
            m_leftText.setOnClickListener(backListener);

        // The TIFF page lists survive in a retained instance, so they are only created when null.
        if (convertedFiles == null)
            convertedFiles = new ArrayList<>();

        if (convertedStrings == null)
            convertedStrings = new ArrayList<>();

        if (Globals.isAnalyticsOn())
            mTracker = getDefaultTracker();

        // A restored instance of job type 1 is not rendered again
        if (m_bJobType == 0)
        {
            updatePreview(m_fileFullPath, mFiles);
        }
        else if (m_bJobType == 1 && savedInstanceState == null)
        {
            updatePreview(m_fileFullPath, mFiles);
        }
        else
        {
            Toast.makeText(requireContext(), getString(R.string.application_reloaded), Toast.LENGTH_SHORT).show();
        }

        Log.d("PreviewFragment", "<== onViewCreated() - PreviewFragment");

        // On tablets finds the settings pane that the fragment sits in.
        getSlidingPaneLayout(view);
    }


    /**
     * Second step of cloud printing: the upload answered with a URL, so the send job built from it
     * goes out at 70 percent.
     */
    @Override
    public void onFileResponseSuccess(String uploadedFileUrl)
    {
        mUrl = uploadedFileUrl;

        try
        {
            int PERCENTAGE = 70;

            Common.updateProgressIndicator(PERCENTAGE, R.string.sending);

            mKcpsSendController.sendJobFile(setJobParameters(mUrl), mPreferences.getString("cloudToken", null),
                    mPreferences.getString("cloudOrgId", null), this);

        }
        catch (Exception e)
        {
            Common.updateProgressIndicator(100, R.string.error_file_upload);
            Log.d("PreviewFragment", "onFileResponseSuccess - Error on File: " + e);
        }

    }

    /**
     * A failed upload ends the same way as a failed send job.
     */
    @Override
    public void onFileResponseFailed(int messageId)
    {
        onSendJobResponseFailed(messageId);
    }

    /**
     * The stored token was refused: logs in again at 40 percent with the saved user name, password
     * and organisation code, and onReLoginResponseSuccess continues.
     */
    @Override
    public void onTokenFailed()
    {
        int PERCENTAGE = 40;
        Common.updateProgressIndicator(PERCENTAGE, R.string.authenticating);

        UserInfoRequest info = new UserInfoRequest();
        info.setUserName(mPreferences.getString("cloudUserName",null));
        info.setPassword(mPreferences.getString("cloudPassword",null));
        info.setOrgCode(mPreferences.getString("cloudOrgCode",null));
        info.setRememberMe(true);

        mKcpsSendController.doReLogin(info, this);
    }

    /**
     * Last step of cloud printing: shows the message at 100 percent, makes the user's file the
     * print file again, and deletes the PJL and reprocessed copies.
     */
    @Override
    public void onSendJobResponseSuccess(int resourceId)
    {
        Common.updateProgressIndicator(100, resourceId);


        Common.setPrintFileName(fileToPrint);

        Common.DeleteFile(file_reprocess_PDF);
        Common.DeleteFile(file_PJL_Temp_KCPS);

    }

    /**
     * Stores the new token with commit, then uploads the print file again at 60 percent with this
     * fragment as the listener.
     */
    @Override
    public void onReLoginResponseSuccess(GetUserInfoList mList, int resourceId)
    {
        String ct = mList.getToken();
        String mOrgId = mPreferences.getString("cloudOrgId", null);

        mEditor = mPreferences.edit();
        mEditor.putString("cloudToken", ct);
        mEditor.commit();

        int PERCENTAGE = 60;
        Common.updateProgressIndicator(PERCENTAGE, resourceId);

        mKcpsSendController.uploadFile(this, ct, mOrgId, Common.getPrintFileName(), false);
    }

    @Override
    public void onSendJobResponseFailed(int resourceId)
    {
        // As on success, so that Print again starts from the user's file.
        onSendJobResponseSuccess(resourceId);
    }


    /**
     * Builds the cloud send job for the current print file: one item with its name, uploaded URL,
     * size and a MIME type guessed from the name by URLConnection's file name map.
     */
    public SendJob setJobParameters(String url)
    {
        SendJob sendJob = new SendJob();
        com.galmerio.kyoprint.kcps.model.Params params = new com.galmerio.kyoprint.kcps.model.Params();
        RtItem rtItem = new RtItem();
        File file = new File(Common.getPrintFileName());
        List<RtItem> listItems = new ArrayList<>();
        Globals.getCurrentPrinter().getDevMode();

        String path = file.getAbsolutePath();

        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String mimeType = fileNameMap.getContentTypeFor("file://" + path);

        params.setJcsID("KMP");
        params.setRtItemCount(1);
        rtItem.setRtContentName(file.getName());
        rtItem.setRtContentUrl(url);
        rtItem.setRtContentSize((int) file.length());
        rtItem.setRtContentType(mimeType);

        // For PDFs the page count is pages times copies, for example 3 pages × 2 copies = 6; a text
        // file counts the pages of the PDF made from it. Every other type counts as 1 page.
        if (Common.IsPDFFile(Common.getPrintFileName()))
            rtItem.setRtPageCount((Common.IsTextFile(fileToPrint) ? Common.getNumPagesReprocessPDF() : Common.getNumPrintPages()) * Common.numOfCopies);
        else
            rtItem.setRtPageCount(1);

        listItems.add(rtItem);
        params.setRtItems(listItems);
        sendJob.setSize((int) file.length());
        sendJob.setParams(params);
        return sendJob;
    }

    /**
     * Wraps the PDF print file in PJL for cloud printing: a header with job name, copies, paper
     * and ENTER LANGUAGE=PDF, then the file's bytes, then an end-of-job line. The copy goes next
     * to the file as <base><yyyyMMdd_HHmmss>.pdf and becomes the print file; the method returns
     * false on any I/O failure.
     */
    private boolean embedPJL()
    {
        File toRead = new File(Common.getPrintFileName());
        String fileLocation = toRead.getParent();
        // The file name needs an extension: the base name is everything before its last '.'.
        String fileName = toRead.getName().substring(0, toRead.getName().lastIndexOf('.'));

        // Retrieve the current date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String dateString = sdf.format(new Date());

        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        // Paper is LETTER for the US locale and A4 elsewhere. Only text files use the paper chosen
        // in settings, with HAGAKI sent as JPOST.
        String name = Locale.getDefault().getCountry().equals(Locale.US.getCountry()) ? "Letter".toUpperCase() : "A4".toUpperCase();

        if (fileToPrint.toLowerCase().endsWith(".txt"))
        {
            name = Defines.PJL_PAPERSIZE_VALUE;
            if (name.equals("HAGAKI"))
                name = "JPOST";
        }

        // Each part opens with ESC %-12345X, the PJL universal exit sequence, and the trailing
        // part ends the job with it.
        String start =
                sb1.append((char) 0x1B).append("%-12345X@PJL SET JOBNAME = ").append(fileName).append(dateString).append("\r\n")
                        .append("@PJL SET QTY=").append(Common.numOfCopies).append("\r\n")
                        .append("@PJL SET PAPER=").append(name).append("\r\n")
                        .append("@PJL ENTER LANGUAGE=").append("PDF").append("\r\n").toString();

        String end = sb2.append((char) 0x1B).append("%-12345X@PJL EOJ NAME = ").append(fileName).append(dateString).append("\r\n")
                .append((char) 0x1B).append("%-12345X").toString();

        File newPrnFile = new File(fileLocation + "/" + fileName + dateString + ".pdf");

        InputStream is = new ByteArrayInputStream(start.getBytes(StandardCharsets.UTF_8));
        InputStream is2 = new ByteArrayInputStream(end.getBytes(StandardCharsets.UTF_8));

        BufferedInputStream mInput = null;
        BufferedOutputStream mOutput;

        try
        {
            mInput = new BufferedInputStream(new FileInputStream(toRead));
            // Opened in append mode, so the bytes go after anything already in a file of that
            // name.
            mOutput = new BufferedOutputStream(new FileOutputStream(newPrnFile, true));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (mInput != null)
                    mInput.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            return false;
        }

        try
        {
            final int BUF_SIZE = 512;
            int bytesRead;
            byte[] buffer = new byte[BUF_SIZE];

            // Header, body and trailer are copied in that order through one 512-byte buffer.
            while ((bytesRead = is.read(buffer, 0, BUF_SIZE)) != (-1))
                mOutput.write(buffer, 0, bytesRead);

            while ((bytesRead = mInput.read(buffer, 0, BUF_SIZE)) != (-1))
                mOutput.write(buffer, 0, bytesRead);

            while ((bytesRead = is2.read(buffer, 0, BUF_SIZE)) != (-1))
                mOutput.write(buffer, 0, bytesRead);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                mOutput.close();
                mInput.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Both the temp path and the print file now name the wrapped copy.
        file_PJL_Temp_KCPS = newPrnFile.getAbsolutePath();
        Common.setPrintFileName(newPrnFile.getAbsolutePath());

        return true;
    }


    /**
     * Handhelds have no sliding pane. On tablets the fragment's view sits four levels under the
     * SlidingPaneLayout, whose left pane is hidden during photo editing.
     */
    private void getSlidingPaneLayout(View view)
    {
        if (getResources().getBoolean(R.bool.isHandheld))
        {
            return;
        }

        if (view != null && view.getParent() != null && view.getParent().getParent() != null && view.getParent().getParent().getParent() != null && view.getParent().getParent().getParent().getParent() instanceof SlidingPaneLayout)
        {
            m_slidingPaneLayout = (SlidingPaneLayout) view.getParent().getParent().getParent().getParent();
            m_leftSlidingPanel = m_slidingPaneLayout.findViewById(R.id.left_sliding_pane_layout);
        }

    }


    /**
     * Saves whether a print or TIFF load is in progress, so that onCreateView can reopen its
     * dialog.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPrinting", m_bIsPrinting);
        outState.putBoolean("isTIFFLoading", mTiffDialog != null ? mTiffDialog.isShowing() : false);
    }

    /**
     * Re-arms a one-off listener after its action has run.
     */
    private void resetListener(OnOneOffClickListener listener) {
        if (listener != null) {
            listener.reset();
        }
    }


    /**
     * Stops polling, closes the dialogs and clears the edit lists when the view goes; with cloud
     * print on, the print file name becomes empty.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeBlueBorder();
        if (GetFPTask != null && !GetFPTask.isCancelled())
            GetFPTask.cancel(true);

        mIsInPreview = false;
        if (IsGalmerioCloudPrintOn)
            Common.setPrintFileName("");

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // The TIFF and printing dialogs go with this screen's activity; onCreateView shows new
        // ones when the pages are still loading or the job still printing.
        dismissTiffDialog();
        if (mPrintingDialog != null) {
            mPrintingDialog.dismiss();
            mPrintingDialog = null;
        }

        // Clean up all the edited files
        clearCommonEditFiles();
    }

    /**
     * Also disposes pending file copies from request 30, so their results don't reach a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (GetFPTask != null && !GetFPTask.isCancelled())
            GetFPTask.cancel(true);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Clean up all the edited files
        clearCommonEditFiles();
        mCompositeDisposables.clear();

    }

    /**
     * Polling stops while the screen isn't visible; the next print() starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (GetFPTask != null && !GetFPTask.isCancelled())
            GetFPTask.cancel(true);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

    }

    /**
     * Refreshes the screen each time it becomes visible: clears browsing fragments left by a scan
     * save, re-arms the share listeners, reads the switches again and sets the action button and
     * destination bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("PreviewFragment", "onViewCreated()");

        if (mTypeFragmentMenu == 2)
            setClipBoardFileEncoding();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            Log.d("PreviewFragment", "LANDSCAPE");
        else
            Log.d("PreviewFragment", "PORTRAIT");

        Log.d("PreviewFragment", "onResume()");
        if (m_bJobType == 1) {
            cleanupFragments();
        }
        resetListener(saveListener);
        resetListener(emailListener);
        resetListener(openInListener);

        IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("netManagerSwitch", false);
        IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("galmerioCloudPrintSwitch", false);

        // With the net manager on, the button is left to the policy task; cloud print can't send
        // XPS, so Print is disabled for it.
        if (IsNetManagerOn) {
            KNManager.getPolicies();
        } else {
            if (IsGalmerioCloudPrintOn && Common.IsXPSFile(Common.getPrintFileName())) {
                m_actionButton.setEnabled(false);
            } else {
                updateActionButton();
                resetListener(printListener);
            }
        }

        mIsInPreview = true;

        if (m_bJobType == 1 && Globals.getCurrentPrinter() != null && Globals.getCurrentPrinter().getScanSettings() != null &&
                !Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().isEmpty()  ) {
            // For the documents destination (11), the name shown is refreshed from the current
            // file location setting.
            if (Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0).getType() == 11) {
                String currentFileLocation = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fileLocation", Defines.DEFAULT_FILE_LOCATION);
                File outputFolder = new File(currentFileLocation);
                Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0).setName(outputFolder.getAbsolutePath());
            }
            updateDestinationToolbar(Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0));
        }
    }

    /**
     * Only for scan jobs with files, file separation on and file type 0: Save is enabled while at
     * least one file item is checked, and disabled for an empty list.
     */
    private void updateSaveButton() {
        if (m_bJobType == 1 && mFiles!= null) {
            boolean enabled=false;

            if (Globals.getCurrentPrinter()!= null && Globals.getCurrentPrinter().getScanSettings() != null
                    && Globals.getCurrentPrinter().getScanSettings().isFileSeparationOn()
                    && Globals.getCurrentPrinter().getScanSettings().getFileType() == 0)
            {
                if (m_FileItems!= null && !m_FileItems.isEmpty()) {
                    for (FileItem item : m_FileItems) {
                        if (item.isSelected())
                        {
                            enabled = true;
                            break;
                        }
                    }
                    m_actionButton.setEnabled(enabled);
                }
                else
                    m_actionButton.setEnabled(false);
            }
        }
    }

	/**
	 * Sets the action button for the current job and mode. A NullPointerException, such as when
	 * there is no current printer, leaves the button as it was.
	 */
	private void updateActionButton() {
		try {
			if (m_actionButton != null) {
					if (m_bJobType == 0) {
						if(m_currentMode != PREVIEW_MODE) {
							m_actionButton.setText(getString(R.string.done));
							m_actionButton.setOnClickListener(editImgDoneListener);
							m_actionButton.setEnabled(true);
						}
						else {
							m_actionButton.setText(getString(R.string.print));
							m_actionButton.setOnClickListener(printListener);
			  				IsNetManagerOn  = sharedPrefs.getBoolean("netManagerSwitch", false);
			  				IsGalmerioCloudPrintOn  = sharedPrefs.getBoolean("galmerioCloudPrintSwitch", false);
							// Net manager: disabled without a real queue, without policies or when
							// printing is restricted, and for a PDF that forbids printing.
							if(IsNetManagerOn) {
			                   	if ((Globals.getCurrentQueue() == null || 
			                   					(Globals.getCurrentQueue() != null && Globals.getCurrentQueue().isDummy()) ||
			                   					(policy == null || policy.isPrintRestricted())) ||
									(Common.IsPDFFile(Common.getPrintFileName()) && !m_bAllowPrint)) {
			                   		m_actionButton.setEnabled(false);
			                   	} else {
			                   		m_actionButton.setEnabled(true);
			                   	}			
			                } else if(IsGalmerioCloudPrintOn) {
			                 	if(Common.IsXPSFile(Common.getPrintFileName()))  {
							 		m_actionButton.setEnabled(false);
							 	} else if((Common.IsPDFFile(Common.getPrintFileName()) && pPdfUtil.isPdfEncrypted())) {
							 		m_actionButton.setEnabled(false);
			                	} else {
							 		m_actionButton.setEnabled(true);                   	                		
			                	}
			                } else {
			                  	// Direct printing: disabled for a dummy printer, when there is
			                  	// neither a print file nor mFiles, or for a PDF that forbids
			                  	// printing.
			                  	m_actionButton.setEnabled((Globals.getCurrentPrinter().isDummy() || (((Common.getPrintFileName() == null || Common.getPrintFileName().isEmpty())
			                  				&& mFiles == null) || (Common.IsPDFFile(Common.getPrintFileName()) == true && !m_bAllowPrint)) ? false : true));                  			                
			                }
						}
					}
					else {
						// Scan jobs save. Save is enabled for a real printer or when a destination
						// is chosen, and updateSaveButton may then narrow that.
						m_actionButton.setOnClickListener(saveListener);
						m_actionButton.setEnabled(!Globals.getCurrentPrinter().isDummy() || !Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().isEmpty());
						m_actionButton.setText(getString(R.string.save));

						updateSaveButton();
					}
				}
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the cloud and shared folder browsing fragments by tag; commitAllowingStateLoss lets
	 * this run even after the state was saved.
	 */
	private void cleanupFragments() {
		List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
		if(fragments != null) {
			for(Fragment fragment : fragments) {
				if(fragment != null && fragment.getTag() != null &&
						(fragment.getTag().equalsIgnoreCase("EvernoteSelectNotebook")
						|| fragment.getTag().equalsIgnoreCase("DropboxGetContents")
						|| fragment.getTag().equalsIgnoreCase("DriveGetContentsFragment")
						|| fragment.getTag().equalsIgnoreCase("GetSharedFolderFragment")
						|| fragment.getTag().equalsIgnoreCase("OneDriveGetContents"))) {
					getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * Shows e-mail and open-in by menu option: 0 and 101 show both, open-in only for one file with
	 * a path, and 101 then hides e-mail; 10 and all other options show e-mail alone at the right.
	 * The header is hidden when neither button shows.
	 */
	private void initHeader() {
		if(m_view == null)
			return;
			
		m_previewHeader = m_view.findViewById(R.id.previewHeader);
		m_editHeader = m_view.findViewById(R.id.previewEditHeader);
		m_email = m_view.findViewById(R.id.email);
		m_openIn = m_view.findViewById(R.id.openIn);
		m_title = m_view.findViewById(R.id.title);

		if(m_previewHeader == null)
			return;			
		m_previewHeader.setVisibility(View.VISIBLE);
		switch(m_menuOption) {
			case 0:
			case 101: {
				if(m_email != null) {
					m_email.setOnClickListener(emailListener);
					m_email.setVisibility(View.VISIBLE);
				}
				if(m_openIn != null && m_fileFullPath != null && mFiles == null) {
					m_openIn.setOnClickListener(openInListener);
					m_openIn.setVisibility(View.VISIBLE);
					m_openIn.setTextColor(getResources().getColor(R.color.colorBlack));
					m_openIn.setEnabled(true);
				}
				else {
					m_openIn.setOnClickListener(null);
					m_openIn.setAlpha(0.5F);
					m_openIn.setEnabled(false);
				}
				if (m_menuOption == 101 && m_email != null)
					m_email.setVisibility(View.GONE);
			}
			break;

			case 10: {
				if (m_email != null && m_openIn != null) {
					m_email.setVisibility(View.VISIBLE);
					m_openIn.setVisibility(View.GONE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_email.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					m_email.setLayoutParams(lp);
					m_email.setOnClickListener(emailListener);
				}
				break;
			}

			default: {
				m_email.setVisibility(View.VISIBLE);
				((RelativeLayout.LayoutParams)m_email.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				m_openIn.setVisibility(View.GONE);
				m_email.setOnClickListener(emailListener);
				break;
			}
		}

		// App type 4 never shows open-in.
		if(Globals.getType() == 4)
			m_openIn.setVisibility(View.GONE);

		if(m_email.getVisibility() != View.VISIBLE
				&& m_openIn.getVisibility() != View.VISIBLE) {
			m_previewHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the footer views and sets them up for a print job (0) or a scan job (1). The enabling
	 * rules match updateActionButton's, and a NullPointerException is logged and leaves the rest
	 * undone.
	 */
	private void initFooter() {
		if(m_view == null)
			return;
		try	{
			m_actionButton = m_view.findViewById(R.id.action);
			m_rotate = m_view.findViewById(R.id.rotate);
			m_reset = m_view.findViewById(R.id.reset);
			m_editImg = m_view.findViewById(R.id.editImage);
			m_crop = m_view.findViewById(R.id.crop);
			m_destinationName = m_view.findViewById(R.id.destinationName);
			m_destinationIcon = m_view.findViewById(R.id.destinationIcon);
			m_addPhoto = m_view.findViewById(R.id.add_photo);
			m_deletePhoto = m_view.findViewById(R.id.delete_photo);
			
			if (m_bJobType == 0) {
				m_actionButton.setOnClickListener(printListener);
				m_actionButton.setEnabled(true);
				
  				IsNetManagerOn  = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("netManagerSwitch", false);
  				IsGalmerioCloudPrintOn  = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("galmerioCloudPrintSwitch", false);
  				
				if(IsNetManagerOn) {
                  	if (Globals.getCurrentQueue() == null || 
                  					(Globals.getCurrentQueue() != null && Globals.getCurrentQueue().isDummy()) ||
                  					(policy == null || policy.isPrintRestricted())) {
                  		m_actionButton.setEnabled(false);
                  	} else {
                  		m_actionButton.setEnabled(true);  				
                  	}
                  		
                } else if(IsGalmerioCloudPrintOn) {
                	if(Common.IsXPSFile(Common.getPrintFileName()))  {
                		m_actionButton.setEnabled(false);
                	} else {
                		m_actionButton.setEnabled(true);                    		                   		
                	}
                } else {
                  	m_actionButton.setEnabled(!Globals.getCurrentPrinter().isDummy() && ((Common.getPrintFileName() != null && !Common.getPrintFileName().isEmpty()) || (mFiles != null)) &&
                				(m_bAllowPrint || (Common.IsPDFFile(Common.getPrintFileName()) == false)));
				}
				Log.d("PreviewFragment", "(mFiles != null): " + (mFiles != null));

				// Several files can't be edited, so reset and edit are hidden; a single editable
				// image gets both.
				if(mFiles!=null) {
					m_reset.setVisibility(View.GONE);
    				m_editImg.setVisibility(View.GONE);
				}
				else {
					Log.d("PreviewFragment", "Common.isImageEditable(): " + Common.getPrintFileName());
					Log.d("PreviewFragment", "Common.isImageEditable(): " + Common.isImageEditable(Common.getPrintFileName()));
					if(Common.isImageEditable(Common.getPrintFileName())) {
	    				m_reset.setVisibility(View.VISIBLE);
	    				m_reset.setOnClickListener(resetListener);
	    				m_editImg.setVisibility(View.VISIBLE);
	    				m_editImg.setOnClickListener(editImgListener);
	    			}
				}
				
				m_destinationName.setVisibility(View.GONE);
				m_destinationIcon.setVisibility(View.GONE);
			}
			else if (m_bJobType == 1) {
				// Scan jobs show the destination bar, starting with the saved file location, hide
				// every photo tool and the device toolbar, and pin the footer to the bottom.
				m_actionButton.setOnClickListener(saveListener);
				m_actionButton.setEnabled(!Globals.getCurrentPrinter().isDummy() || !Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().isEmpty());
				m_actionButton.setText(getString(R.string.save));

				// ensure print is configured out
				m_rotate.setVisibility(View.GONE);
				m_reset.setVisibility(View.GONE);
				m_crop.setVisibility(View.GONE);
				m_addPhoto.setVisibility(View.GONE);
				m_deletePhoto.setVisibility(View.GONE);

				m_destinationName.setVisibility(View.VISIBLE);
				m_destinationIcon.setVisibility(View.VISIBLE);
				m_destinationName.setOnClickListener(selectDestinationListener);
				m_destinationIcon.setOnClickListener(selectDestinationListener);
				m_destinationName.setText(sharedPrefs.getString("fileLocation", Defines.DEFAULT_FILE_LOCATION));

				m_deviceSelectionToolbar.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_footer.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				m_footer.setLayoutParams(lp);
			}
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the cropped image for the selected photo and replaces its layer with one for the
	 * cropped file. The old layer is removed first so that the layer count doesn't grow, and the
	 * new one starts at rotation 0.
	 */
	public void updatePreviewFromCrop(Uri imgUri) {
		try {
			String photoPath = Common.getFilePath(imgUri, getContext());
			
			Log.d("PreviewFragment", "tempImgUri" + imgUri + "\ncurrentImageView" + currentImageView);
			
			m_BmpPreview = Memory.loadScaledBitmap(imgUri , getActivity());
			currentImageView.setImageBitmap(m_BmpPreview);
			deletePhotosTemporary();
			addMorePhotos(m_BmpPreview, photoPath);
			imageTouchListener.rotation = 0;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCurrentMode() {
		return m_currentMode;
	}
	
	/**
	 * Leaves edit mode. The touch handler goes off in any case; only in edit mode are the border
	 * removed, the footer switched back, and the layers hidden and flattened into the preview
	 * bitmap.
	 */
	public void editImageDone() {
		if(m_ImageView != null) {
			m_ImageView.setOnTouchListener(null);
		}
		
		// 2 = edit image mode, 1 = preview mode
		if(m_currentMode == EDIT_MODE) {			
			m_currentMode = PREVIEW_MODE;
			if (m_leftSlidingPanel != null) {
				m_leftSlidingPanel.setVisibility(View.VISIBLE);
			}
			// The border is drawn into the layer bitmap, so it has to go before the layers are
			// flattened.
			removeBlueBorder();
			updateHeaderFooter();
			showFrameLayout(false);
			showImageView(true);
			convertLayoutToBitmap();
		}
	}
	
	/**
	 * Swaps header and footer tools between preview and edit mode, anchors the content below
	 * whichever header is showing, then refreshes the action button.
	 */
	private void updateHeaderFooter() {
		if(m_currentMode == PREVIEW_MODE) {
			// An INVISIBLE preview header, left by edit mode when it wasn't showing, becomes GONE
			// again.
			if(m_email.getVisibility() == View.GONE && m_openIn.getVisibility() == View.GONE) {
				if(m_previewHeader.getVisibility() == View.INVISIBLE)
					m_previewHeader.setVisibility(View.GONE);
			}
			else {
				m_previewHeader.setVisibility(View.VISIBLE);
				RelativeLayout subLayout = m_view.findViewById(R.id.main_docsSub);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) subLayout.getLayoutParams();
				lp.addRule(RelativeLayout.BELOW, R.id.previewHeader);
				subLayout.setLayoutParams(lp);
			}
			m_editHeader.setVisibility(View.GONE);
			m_title.setVisibility(View.GONE);
			m_reset.setVisibility(View.VISIBLE);
			m_reset.setOnClickListener(resetListener);
			m_editImg.setVisibility(View.VISIBLE);
			m_editImg.setOnClickListener(editImgListener);
			m_rotate.setVisibility(View.GONE);
			m_crop.setVisibility(View.GONE);
			m_addPhoto.setVisibility(View.GONE);
			m_deletePhoto.setVisibility(View.GONE);
			m_actionButton.setText(getString(R.string.print));
			m_actionButton.setOnClickListener(printListener);
		}
		else {
			m_editHeader.setVisibility(View.VISIBLE);
			m_title.setVisibility(View.VISIBLE);
			
			if(m_previewHeader.getVisibility() == View.VISIBLE){
				m_previewHeader.setVisibility(View.GONE);
				RelativeLayout subLayout = m_view.findViewById(R.id.main_docsSub);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) subLayout.getLayoutParams();
				lp.addRule(RelativeLayout.BELOW, R.id.previewEditHeader);
				subLayout.setLayoutParams(lp);
			}
			else
				m_previewHeader.setVisibility(View.INVISIBLE);
			m_editHeader.setVisibility(View.VISIBLE);
			m_title.setVisibility(View.VISIBLE);
			m_reset.setVisibility(View.GONE);
			m_editImg.setVisibility(View.GONE);
			m_rotate.setVisibility(View.VISIBLE);
			m_rotate.setOnClickListener(rotateListener);
			m_crop.setVisibility(View.VISIBLE);
			m_crop.setOnClickListener(cropListener);
			m_addPhoto.setVisibility(View.VISIBLE);
			m_addPhoto.setOnClickListener(addPhotoListener);
			m_deletePhoto.setVisibility(View.VISIBLE);
			m_deletePhoto.setOnClickListener(deletePhotoListener);
		}
		updateActionButton();
	}
	
	/**
	 * Sends one file by mail. Mail apps are found through a mailto SENDTO query, or any
	 * message/rfc822 handler when there are none. One app or a default app is used directly,
	 * several without a default are offered in a picker, and none at all falls back to the system
	 * chooser.
	 */
	private void sendEmail(Uri fileUri) {
		try {
			PackageManager packageManager = getActivity().getPackageManager();
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:" + "user@mail.example"));	
			List<ResolveInfo> list = null;
				 				
			list =  packageManager.queryIntentActivities(intent, 0);
	
			if(list == null || list.size() == 0)
			{
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				list = packageManager.queryIntentActivities(intent, 0);
			}
			
			if(list != null && !list.isEmpty())		{
				ResolveInfo defaultResolver = null;
				if(list.size() == 1)
					defaultResolver = list.get(0);
				else 	{
					// With several defaults, the last one in the list wins.
					for(ResolveInfo info : list)
					{
						if(info.isDefault) {
							defaultResolver = info;
						}
					}
				}
				
				if(defaultResolver != null)
					sendEmailUsingSelectedEmailApp(fileUri, defaultResolver);
				else
				{
					String[] emailApps = new String[list.size()];
					Drawable[] emailIcons = new Drawable[list.size()];
					for(int i =0;  i < emailIcons.length; i++) {
						emailIcons[i] = packageManager.getApplicationIcon(list.get(i).activityInfo.applicationInfo.packageName);
						emailApps[i] = list.get(i).activityInfo.applicationInfo.loadLabel(packageManager).toString();
					}

                    EmailListAdapter emailAppsAdapter = new EmailListAdapter(getActivity(), emailApps, emailIcons);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.send_via);
                    final List<ResolveInfo> finalList = list;
                    builder.setAdapter(emailAppsAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            ResolveInfo resolveInfoToLaunch = finalList.get(item);
                            sendEmailUsingSelectedEmailApp(fileUri, resolveInfoToLaunch);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            emailListener.reset();
                        }
                    });

                    dialog.show();
				}
			}
			else
				sendEmailUsingSelectedEmailApp(fileUri, null);
		}
		catch (Exception e) {
			Log.e("PreviewFragment", "Can't send email", e);
		}
	}
	
	/**
	 * Sets the attachment type from the file name. The extension checks are case-sensitive, and a
	 * name that no branch matches leaves the type unset.
	 */
	private void setAttachmentMimeType(Intent intent, String itemName) {
		if(Common.IsPDFFile(itemName))
			intent.setType("application/pdf");
		else if(Common.IsTextFile(itemName))
			intent.setType("text/plain");
		else if(Common.IsTIFFFile(itemName)) {
			if(itemName.endsWith(".tif")) {
				intent.setType("image/tif");
			}
			else if(itemName.endsWith(".tiff")) {
				intent.setType("image/tiff");
			}
		}
		else if(Common.IsImageFile(itemName)) {
			if(itemName.endsWith(".jpg")) {
				intent.setType("image/jpg");
			}
			else if(itemName.endsWith(".jpeg")) {
				intent.setType("image/jpeg");
			}
			else if(itemName.endsWith(".bmp")) {
				intent.setType("image/bmp");
			}
			else if(itemName.endsWith(".png")) {
				intent.setType("image/png");
			}
			else if(itemName.endsWith(".gif")) {
				intent.setType("image/gif");
			}
		}
		else if(Common.IsXPSFile(itemName))
			intent.setType("application/vnd.ms-xpsdocument");
	}
	
	/**
	 * Sends the stream to the chosen mail app, or through a chooser when none is given. The type
	 * comes from the print file for print jobs and from the first send file for scan jobs.
	 */
	private void sendEmailUsingSelectedEmailApp(Uri fileUri, ResolveInfo resolveInfoToLaunch) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);

			if(resolveInfoToLaunch!=null) {
				setAttachmentMimeType(intent, m_bJobType == 0 ?
						Common.getPrintFileName()
						:
						Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(0).getName());
				intent.setComponent(new ComponentName(resolveInfoToLaunch.activityInfo.packageName, resolveInfoToLaunch.activityInfo.name));
				getActivity().startActivityForResult(intent, 0);
			}
			else	{
				intent = Intent.createChooser(intent, getString(R.string.send_via));
				setAttachmentMimeType(intent, m_bJobType == 0 ?
								Common.getPrintFileName()
								:
								Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(0).getName());
				getActivity().startActivityForResult(intent, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PreviewFragment", "Error sending email", e);
		}
	}

    /**
     * Same choice of mail app as sendEmail, for several attachments.
     */
    private void sendEmailMultipleAttachments(final ArrayList<Uri> uris) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> emailActivities;

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("mailto:" + "someone@mail.example"));
            emailActivities = pm.queryIntentActivities(sendIntent, 0);

            if (emailActivities == null || emailActivities.size() == 0) {
                // setType clears the mailto data, so the second query matches SEND handlers by
                // type alone.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("message/rfc822");
                emailActivities = pm.queryIntentActivities(sendIntent, 0);
            }

            if (emailActivities != null && !emailActivities.isEmpty()) {
                ResolveInfo preferredEmailActivity = null;

                if (emailActivities.size() == 1) {
                    preferredEmailActivity = emailActivities.get(0);
                } else {
                    for (ResolveInfo info : emailActivities) {
                        if (info.isDefault) {
                            preferredEmailActivity = info;
                        }
                    }
                }

                if (preferredEmailActivity == null) {
                    ArrayList<String> appsList = new ArrayList<>();
                    Drawable icons[] = new Drawable[emailActivities.size()];
                    for (int i = 0; i < emailActivities.size(); i++) {
                        icons[i] = pm.getApplicationIcon(emailActivities.get(i).activityInfo.applicationInfo.packageName);
                        appsList.add(emailActivities.get(i).activityInfo.applicationInfo.loadLabel(pm).toString());
                    }

                    EmailListAdapter adapters = new EmailListAdapter(getActivity(), appsList.toArray(new String[appsList.size()]), icons);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.send_via);

                    final List<ResolveInfo> emailActivitiesForDialog = emailActivities;
                    builder.setAdapter(adapters, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            sendEmailWithMultipleAttachments(uris, emailActivitiesForDialog.get(item));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            emailListener.reset();
                        }
                    });
                    alert.show();
                } else {
                    sendEmailWithMultipleAttachments(uris, preferredEmailActivity);
                }
            } else {
                // A null or empty list goes to the system chooser.
                sendEmailWithMultipleAttachments(uris, null);
            }
        } catch (Exception e) {
            Log.e("PreviewFragment", "Can't send email", e);
        }
    }

    /**
     * Puts all URIs in one SEND_MULTIPLE intent, aimed at the chosen app or at a chooser.
     */
    private void sendEmailWithMultipleAttachments(ArrayList<Uri> fileUris, ResolveInfo componentInfo) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            if (componentInfo != null) {
                setAttachmentMimeType(sendIntent, m_bJobType == 0 ? Common.getPrintFileName() : Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(0).getName());
                sendIntent.setComponent(new ComponentName(componentInfo.activityInfo.packageName, componentInfo.activityInfo.name));
                getActivity().startActivityForResult(sendIntent, 0);
            } else {
                // The user can choose from a list of apps which one should be used.
                Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.send_via));
                setAttachmentMimeType(chooserIntent, m_bJobType == 0 ? Common.getPrintFileName() : Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(0).getName());
                getActivity().startActivityForResult(chooserIntent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PreviewFragment", "Error sending email", e);
        }
    }

    private void shareSingleFile(Uri uri) {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/vnd.ms-xpsdocument", "image/*", "text/plain"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivity(intent.createChooser(intent, getResources().getText(R.string.open_in)));
            } else {
                shareExcludingApp(intent);
            }

        } catch (NullPointerException ex) {
            Log.d("PreviewFragment", ex.getMessage());
        }

    }

    /**
     * Shares several files as images with every app except this one; an empty list does nothing.
     */
    private void shareMultipleImages(ArrayList<Uri> uris) {
        if (!uris.isEmpty()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("image/*");
            shareExcludingApp(intent);
        }
    }

    // Shares the intent with every matching app except this one
    public void shareExcludingApp(Intent intent) {
        final List<Intent> intentList = new ArrayList<>();
        try {
            PackageManager manager = getActivity().getPackageManager();
            // Each resolved activity outside this package gets its own explicit intent with the
            // same action, stream and type. When nothing resolves, no chooser is shown.
            List<ResolveInfo> resInfo = manager.queryIntentActivities(intent, 0);

            if (!resInfo.isEmpty()) {
                for (final ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName;

                    if (!packageName.equalsIgnoreCase(getActivity().getPackageName())) {

                        Intent targetIntent = new Intent();
                        targetIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        targetIntent.setAction(intent.getAction());
                        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
                            targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
                        } else {
                            targetIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                        }
                        targetIntent.setType(intent.getType());
                        targetIntent.setPackage(packageName);
                        intentList.add(targetIntent);
                    }
                }
                openShareableApps(intentList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Opens a chooser limited to the given target intents
    private void openShareableApps(List<Intent> intentList) {
        Intent chooserIntent;
        if (!intentList.isEmpty()) {
            // the first target intent becomes the chooser's main intent.
            chooserIntent = Intent.createChooser(intentList.remove(0), getString(R.string.open_in));
            // add the remaining share-able intents to the chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        } else {
            // All matches were this app, so an empty chooser is shown.
            chooserIntent = Intent.createChooser(new Intent(), getString(R.string.open_in));
        }
        startActivity(chooserIntent);
    }

    /**
     * Shares scan1.pdf from the album folder under DATA_FILES_DIR as a PDF with read permission
     * granted, and does nothing when no app can take it.
     */
    public static void sendFile(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String album = Common.getAlbumName();
        String filePath = Defines.DATA_FILES_DIR + File.separator + "MobilePrint" + File.separator + album;
        Uri path = FileProvider.getUriForFile(context,
                "com.package.name.fileprovider", new File(filePath + File.separator + "scan1" + ".pdf"));
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(path, "application/pdf");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Shows the destination's name and icon. A shared folder shows its SMB path instead of its
     * name, and an unknown type keeps the previous icon.
     */
    public void updateDestinationToolbar(Destination destination) {
        if (m_destinationIcon == null || m_destinationName == null || destination == null) {
            return;
        }
        m_destinationName.setVisibility(View.VISIBLE);
        m_destinationIcon.setVisibility(View.VISIBLE);
        m_destinationName.setText(destination.getName());
        switch (destination.getType()) {
            case 6:
                m_destinationIcon.setImageResource(R.drawable.ico_list_dropbox);
                break;
            case 5:
                m_destinationIcon.setImageResource(R.drawable.ico_list_evernote);
                break;
            case 12:
                m_destinationIcon.setImageResource(R.drawable.ico_list_drive);
                break;
            case 10:
                m_destinationIcon.setImageResource(R.drawable.ico_list_onedrive);
                break;
            case 4:
                m_destinationName.setText(destination.getSmbPath());
                m_destinationIcon.setImageResource(R.drawable.ico_top_sharedfolder_01);
                break;
            case 11:
                m_destinationIcon.setImageResource(R.drawable.ico_top_document_01);
                break;
            default:
                Log.e("PreviewFragment", "Unknown destination " + destination.getType());
        }
    }

    /**
     * Opens the shared folder login with request 17 on the host activity. When the first
     * destination is a shared folder, its host, path, credentials and domain go along, and an
     * empty input path falls back to INPUT_PATH in the SMB preferences.
     */
    private void saveToSharedFolder() {
        Intent intent = new Intent(getActivity(), SmbLoginActivity.class);

        if (Globals.getCurrentPrinter().getScanSettings().getDestinationNameList() != null && !Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().isEmpty()) {
            Destination destination = Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0);

            if (destination != null) {
                switch (destination.getType()) {
                    case 4:
                        intent.putExtra("host", destination.getSmbHost());
                        intent.putExtra("path", destination.getSmbPath());
                        intent.putExtra("userName", destination.getSmbUsername());
                        intent.putExtra("password", destination.getSmbPassword());
                        intent.putExtra("domain", destination.getDomain());

                        if (destination.getSmbInputPath() == null || (destination.getSmbInputPath() != null && destination.getSmbInputPath().isEmpty())) {
                            SharedPreferences prefs = getActivity().getSharedPreferences(Smb.SMB_PREFERENCES, Context.MODE_PRIVATE);
                            if (prefs != null) {
                                intent.putExtra("inputPath", prefs.getString("INPUT_PATH", ""));
                            }
                        } else {
                            intent.putExtra("inputPath", destination.getSmbInputPath());
                        }
                        break;
                }
            }
        }
        getActivity().startActivityForResult(intent, 17);
    }

    /**
     * Saves to documents after the storage or media permission of this Android version is granted,
     * under request code 3.
     */
    private void saveToDocuments() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PermissionsUtil.requestPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3, new PermissionsUtil.PermissionFunction() {
                        @Override
                        public void allowedFunction() {
                            saveFileToDestination();
                        }
                    });
        } else {
            PermissionsUtil.requestPermission(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    3, new PermissionsUtil.PermissionFunction() {
                        @Override
                        public void allowedFunction() {
                            saveFileToDestination();
                        }
                    });
        }
    }

    /**
     * Saves each checked send file. Android 11 and later ask where to create each one; earlier
     * versions copy into the first destination's folder, or the file location setting when no
     * destination is set, so "/tmp/scan1.pdf" with "/sdcard/Docs" becomes
     * "/sdcard/Docs/scan1.pdf".
     */
    public void saveFileToDestination() {
        File fileLocation;

        if (Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().isEmpty()) {
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            fileLocation = new File(myPrefs.getString("fileLocation", Defines.DEFAULT_FILE_LOCATION));
        } else {
            fileLocation = new File(Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0).getName());
        }

        for (FileItem file : Globals.getCurrentPrinter().getScanSettings().getSendFiles()) {
            if (!file.isSelected()) {
                continue;
            }

            try {
                String fileName = file.getName();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    createScanFile(fileName);
                } else {
                    File fileFrom = new File(fileName);
                    File fileTo = new File(fileLocation + fileName.substring(fileName.lastIndexOf("/"), fileName.length()));
                    Common.copyFile(fileFrom, fileTo);
                    Toast.makeText(getActivity(), getString(R.string.file_saved), Toast.LENGTH_LONG).show();
                }
            } catch (IOException e) {
                Toast.makeText(getActivity(), getString(R.string.not_writable_warning), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the document picker with the file's name, its MIME type and the saved location as the
     * starting folder. Request 30 comes back to this fragment's onActivityResult, which copies the
     * file.
     */
    private void createScanFile(String filePath) {
        // Holds the source path until its request 30 returns: the picker started last is on top
        // and answers first.
        mScanLocationTempFilePaths.push(filePath);
        String fileName = Common.getFileNameFromFullPath(filePath);
        String fileMimeType = Common.getFileExtensionForScanCreateFile(fileName);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(fileMimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String path = prefs.getString("fileLocation", Defines.DEFAULT_FILE_LOCATION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Common.getLocationPathContentUri(path));
        startActivityForResult(intent, 30);
    }

    /**
     * Sends the print file. Net manager policies are applied first and may stop the job. Cloud
     * print then converts, wraps and uploads the file; otherwise the device mode is finished,
     * polling starts, and the file is rendered and handed to Print.proceedWithPrinting.
     */
    public void print() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        IsNetManagerOn = myPrefs.getBoolean("netManagerSwitch", false);   // KM_NetManager
        IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("galmerioCloudPrintSwitch", false);

        Printer printer = Globals.getCurrentPrinter();
        // bKMPM mirrors the net manager switch in the device mode.
        printer.getDevMode().bKMPM = IsNetManagerOn;

        //KM_NetManager
        //Set policy to devmode
        policy = KNManager.getPolicies();
        if (policy != null && IsNetManagerOn) {
            // Token, queue name and device name go into the device mode as char arrays.
            printer.getDevMode().szPassword = policy.getMobileAccessToken().toCharArray();
            printer.getDevMode().szQueueName = Globals.getCurrentQueue().getQueueName().toCharArray();
            printer.getDevMode().szMobileDeviceName = Globals.getMobileDeviceName().toCharArray();

            if (policy.isPrintRestricted()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.print_restricted), Toast.LENGTH_LONG).show();
                updateActionButton();
                return;
            }

            // Credit accounting blocks the job when the remaining credit is at or below the
            // minimum. Quota accounting blocks it when printing is disabled, or when colour is
            // disabled and colour (2) is chosen.
            if (policy.isCreditAccountingOn()) {
                if (isCreditLow(printer) == true) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.credit_print_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (policy.isQuotaAccountingOn()) {
                boolean isDisablePrint = policy.isDisablePrint();
                boolean isDisableColor = policy.isDisablePrintColorCopy() && printer.getDevMode().dmColor == 2;

                if (isDisablePrint || isDisableColor) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.quota_reached_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Jobs that pass these checks get the forced policy settings.
            forcePoliciesOnSettings(policy);
        }

        //KM_NetManager end

        if (IsGalmerioCloudPrintOn) {
            // Opened only to learn whether the print file is an encrypted PDF.
            pPdfUtil = new JPdfUtil();
            pPdfUtil.openPdfFile(Common.getPrintFileName());
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mToken = mPreferences.getString("cloudToken", null);
            mOrgID = mPreferences.getString("cloudOrgId", null);
            boolean fileConverted = true;

            // Edited photos are flattened first, so the flattened image is what fileToPrint
            // records and what is sent.
            if (mIsEditPhoto) {
                convertLayoutToBitmap();
            }

            fileToPrint = Common.getPrintFileName();
            // XPS is not sent to the cloud and returns without a message; an encrypted PDF shows
            // an unsupported type message.
            if (Common.IsXPSFile(fileToPrint)) {
                return;
            } else if (Common.IsPDFFile(fileToPrint) && pPdfUtil.isPdfEncrypted()) {
                Snackbar.make(m_view, getString(R.string.unsupported_file_type), Snackbar.LENGTH_LONG).setGestureInsetBottomIgnored(true).show();
                return;
            }

            Common.showProgressIndicator(R.string.sending, requireActivity());

            // Conversions replace the print file: several files become one Photos.pdf, PNG and BMP
            // become a JPEG, and text becomes a PDF. Other types are sent as they are.
            if (mFiles != null && mFiles.length > 1) {
                fileConverted = convertImagesToPDF(fileToPrint);
            } else if (Common.IsPNGFile(fileToPrint) || Common.IsBMPFile(fileToPrint)) {
                fileConverted = convertImageToJpeg(fileToPrint);
            } else if (Common.IsTextFile(fileToPrint)) {
                fileConverted = convertTXTToPDFBox(fileToPrint);
            }

            // A failed conversion is reported like a failed send, which also makes fileToPrint the
            // print file again.
            if (!fileConverted) {
                onSendJobResponseFailed(R.string.print_error);
                m_actionButton.setEnabled(true);
                return;
            }

            // Every PDF, converted or not, is wrapped in PJL before the upload. The upload's
            // answer continues in onFileResponseSuccess or onTokenFailed.
            if (Common.IsPDFFile(Common.getPrintFileName())) {
                fileConverted = embedPJL();
            }

            if (fileConverted) {
                mKcpsSendController.uploadFile(this, mToken, mOrgID, Common.getPrintFileName(), true);
            } else {
                onSendJobResponseFailed(R.string.print_error);
            }
            // Print is turned on again at once; the progress indicator follows the upload.
            m_actionButton.setEnabled(true);
            return;
        }

        IsPrivatePrintOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("privatePrintSwitch", false);
        // Private print holds the job on the device with retention mode 3 and the device name.
        if (IsPrivatePrintOn) {
            printer.getDevMode().bJobRetention = IsPrivatePrintOn;
            printer.getDevMode().nJobRetentionMode = 3;
            printer.getDevMode().szMobileDeviceName = Globals.getMobileDeviceName().toCharArray();
        }

        // Analytics are sent with the device mode as it stands at this point.
        if (Globals.isAnalyticsOn()) {
            SendPrintAnalytics();
        }

        setPageRange();

        // isPictorDevice printers can't print XPS, so the job stops with an unsupported type
        // message.
        if ((Globals.getCurrentPrinter().isPictorDevice()) && (Common.IsXPSFile(Common.getPrintFileName()))) {
            Snackbar.make(m_view, getString(R.string.unsupported_file_type), Snackbar.LENGTH_LONG).setGestureInsetBottomIgnored(true).show();
            m_actionButton.setEnabled(true);
            return;
        }

        // Front panel polling starts before the job is handed over, and stops on failure or when
        // the screen pauses.
        callAsynchronousTask();

        if (Common.IsPDFFile(Common.getPrintFileName())) {
            if (pPdfUtil != null && pPdfUtil.isPdfEncrypted()) {
                encryptedPdfPrint();
            } else {
                Globals.getCurrentPrinter().isPictorDevice();
                Print.proceedWithPrinting(getActivity(), printJobListener, false);
            }
        } else {
            // For isPictorDevice printers a TIFF is converted to JPEG first. A multi-page TIFF
            // fills mFiles, so the branch below prints its pages; a single page becomes the print
            // file.
            if (Globals.getCurrentPrinter().isPictorDevice() && Common.IsTIFFFile(Common.getPrintFileName())) {
                if (!convertTIFFToJpeg(Common.getPrintFileName())) { //converts only for pictor
                    // Ends as a failed print: polling stops and the print error shows.
                    printJobListener.onOperationException(OnOperationListener.KmSdkOperation.PRINT, null);
                    return;
                }
            }

            if (mFiles != null) {
                Common.resetPrintFileList();
                // Each file is loaded into m_BmpPreview, whose width renderMultipleFiles uses,
                // after the previous bitmap is recycled; then the whole list is printed.
                for (int i = 0; i < mFiles.length; i++) {
                    if (mFiles[i] != null) {
                        if (m_BmpPreview != null) {
                            m_ImageView.setImageBitmap(null);
                            m_BmpPreview.recycle();
                            m_BmpPreview = null;
                        }
                        m_BmpPreview = Memory.loadBitmapFromFile(mFiles[i]);
                        String fName = mFiles[i].toString();
                        if (m_BmpPreview != null) {
                            renderMultipleFiles(fName);
                        }
                    }
                }
                Print.proceedWithPrinting(getActivity(), printJobListener, true);
            } else {
                // Globals.EDIT_PHOTOS records the edit state for printing. renderEditedFiles
                // stores one path and matrix per layer, and render one matrix for the single file.
                Globals.EDIT_PHOTOS = mIsEditPhoto;
                if (mIsEditPhoto) {
                    renderEditedFiles();
                } else {
                    render(Common.getPrintFileName());
                }
                Print.proceedWithPrinting(getActivity(), printJobListener, false);
            }
        }
    }

    /**
     * Builds Photos.pdf next to the given path, with one 612x792 point page (US Letter) for each
     * file in mFiles, each image scaled to fit and centred, and makes it the print file.
     */
    private boolean convertImagesToPDF(String path) {
        String outputPath = new File(path).getParent() + "/Photos.pdf";
        File pdfFile = new File(outputPath);
        pdfFile.getParentFile().mkdirs();

        try {
            StandardFontTF.mAssetMgr = requireContext().getAssets();

            PDFDocument doc = new PDFDocument();
            for (int i = 0; i < mFiles.length; i++) {
                PDFPage page = doc.appendNewPage(612f, 792f);
                PDFCanvas canvas = page.createCanvas();

                // An image that BitmapFactory can't decode gives null, which fails below and makes
                // the whole conversion return false.
                Bitmap bm = BitmapFactory.decodeFile(mFiles[i].getAbsolutePath());
                float fRatioPage = page.getPaperWidth() / page.getPaperHeight();
                float fRatioBmp = (float)bm.getWidth() / (float)bm.getHeight();
                float w, h;

                // The side that limits the fit fills the page. A 1000x2000 image has ratio 0.5,
                // below the page's 0.773, so h=792 and w=1000*792/2000=396, placed at
                // x=306-198=108, y=0.
                if (fRatioPage > fRatioBmp) {
                    w = (bm.getWidth() * (page.getPaperHeight() / (float)bm.getHeight()));
                    h = page.getPaperHeight();
                }
                else {
                    w = page.getPaperWidth();
                    h = bm.getHeight() * (page.getPaperWidth() / (float)bm.getWidth());
                }

                canvas.drawBitmap(bm,
                        (int)((page.getPaperWidth() / 2f) - (w / 2f)),
                        (int)((page.getPaperHeight() / 2f) - (h / 2f)),
                        w,
                        h, null);
                doc.appendPage(page);
            }

            doc.saveCopy(pdfFile.getAbsolutePath());
            Common.setPrintFileName(pdfFile.getAbsolutePath());

            android.util.Log.d("PreviewFragment", "convertImagesToPDF: [DEBUG] Images to PDF Done!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.d("PreviewFragment", "convertImagesToPDF: [DEBUG] Images to PDF Failed!");
        }

        return false;
    }

    /**
     * Copies every page of the PDF print file into <base>_.pdf, records the page count for the
     * cloud send job, and makes the copy the print file. A failure is only logged and leaves the
     * print file as it was.
     */
    private void reprocessPDF() {
        String outputPath = new File(Common.getPrintFileName()).getParent() + "/" +
                new File(Common.getPrintFileName()).getName().substring(0, new File(Common.getPrintFileName()).getName().lastIndexOf('.')) + "_.pdf";
        File pdfFile = new File(outputPath);
        pdfFile.getParentFile().mkdirs();

        try {
            PDFDocument doc = new PDFDocument(Common.getPrintFileName(), null);
            PDFDocument newDoc = new PDFDocument();
            int pageCount = 0;

            for (int i = 0; i < doc.getPageCount(); i++) {
                newDoc.appendPage(doc.getPage(i));
                pageCount++;
            }

            Common.setNumPagesReprocessPDF(pageCount);
            newDoc.saveCopy(pdfFile.getAbsolutePath());
            file_reprocess_PDF = pdfFile.getAbsolutePath();
            Common.setPrintFileName(pdfFile.getAbsolutePath());

            android.util.Log.d("PreviewFragment", "reprocessPDF: [DEBUG] Reprocess PDF Done!");
        } catch (PDFException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Typesets a text file into a PDF beside it with the same base name, so "notes.txt" becomes
     * "notes.pdf". The page count is stored for setJobParameters and the PDF becomes the print
     * file; any failure closes both and returns false, leaving the print file as it was.
     */
    public boolean convertTXTToPDFBox(String filePath) {
        PDDocument document = new PDDocument();            //PDDocument；One pdf file
        int lineInList = 1;
        int listIndex = 1;
        ArrayList<PDPage> printablePages = new ArrayList<>();
        File inputFile = new File(filePath);
        String ext = "pdf";
        String outputFile = inputFile.getParent() + "/" + inputFile.getName().substring(0, inputFile.getName().lastIndexOf('.')) + "." + ext;
        File outputPDFFile = new File(outputFile);

        AssetManager assetManager = getContext().getAssets();

        // Helvetica is kept when the bundled Unifont can't be loaded.
        PDFont font = PDType1Font.HELVETICA;
        try {
            InputStream stream = assetManager.open("fonts/unifont-15.0.01.ttf");
            font = PDType0Font.load(document, stream);
            Log.d("fontProps", "getAverageFontWidth " + font.getAverageFontWidth());
            Log.d("fontProps", "getSpaceWidth " + font.getSpaceWidth());
        } catch (IOException e) {
            Log.e("PdfBox-Android-Sample", "Could not load font", e);
        }

        BufferedReader bfReader = null;
        try {
            // paperSize holds the page width, the page height, the wrap width and the number of
            // lines per page.
            int[] paperSize = new int[4];
            int horizontalPadding = 32;
            float tempCharSpace = 5;
            int fontSize = 12;
            // The page is laid out landscape when the device mode's orientation is 2.
            ArrayList<Integer> arrDimension =
                    Common.getPaperSize(Globals.getCurrentPrinter().getDevMode(),
                            Globals.getCurrentPrinter().getDevMode().dmOrientation == 2);
            paperSize[0] = arrDimension.get(0);
            paperSize[1] = arrDimension.get(1);
            paperSize[2] = Common.getMaxLineWidth(paperSize[0], horizontalPadding, tempCharSpace);
            paperSize[3] = Common.getMaxLineHeight(paperSize[1]);
            PDPage page = new PDPage(new PDRectangle(paperSize[0], paperSize[1]));
            printablePages.add(page);
            PDPage printPage = printablePages.get(listIndex - 1);
            document.addPage( printPage );
            bfReader = new BufferedReader(new UnicodeReader
                    (new FileInputStream(inputFile), getEncoding(Common.getFileEncoding())));

            PDPageContentStream contentStream = new PDPageContentStream(document, printPage);
            contentStream.beginText(); // Begin writing
            contentStream.setFont(font, fontSize);
            // Text starts 32 units from the left and 44 below the top; each line then moves 20
            // down.
            contentStream.newLineAtOffset(horizontalPadding, paperSize[1] - 44);

            String line;
            while ((line = bfReader.readLine()) != null){
                int lengthOfText = line.length();
                if (lengthOfText != 0) {
                    // The wrap width is recomputed for each line from its average glyph width.
                    // getStringWidth is in thousandths of the font size, so a 50-character line
                    // measuring 25000 is 25000/1000*12 = 300 units wide, or 6 per character.
                    float stringWidth = font.getStringWidth(line) / 1000 * fontSize;
                    float tempCharWidth = stringWidth / lengthOfText;
                    paperSize[2] = Common.getMaxLineWidth(paperSize[0], horizontalPadding, tempCharWidth);
                }
                // Long lines are wrapped with hyphens at the wrap width, and each piece becomes a
                // printed line.
                String wrappedText = WordWrap.from(line).maxWidth(paperSize[2]).insertHyphens(true).wrap();
                Log.d("MXWIDTH", String.valueOf(paperSize[2]));
                String[] lines = wrappedText.split("\n");
                for (String s : lines) {
                    contentStream.showText(s);
                    contentStream.newLineAtOffset(0, -20);
                    lineInList = lineInList + 1;
                    // The counter starts at 1 and counts lines written on the page, so a page
                    // takes paperSize[3] lines before a new one starts with the same font and
                    // starting point.
                    if (lineInList > paperSize[3]) {
                        contentStream.endText();
                        contentStream.close();
                        PDPage page2 = new PDPage(new PDRectangle(paperSize[0], paperSize[1]));
                        printablePages.add(page2);
                        PDPage printPage2 = printablePages.get(listIndex);
                        document.addPage( printPage2 );
                        contentStream = new PDPageContentStream(document, printPage2);
                        contentStream.beginText();
                        contentStream.setFont(font, fontSize);
                        contentStream.newLineAtOffset(horizontalPadding, paperSize[1] - 44);
                        listIndex++;
                        lineInList = 1;
                    }
                }
            }

            contentStream.endText(); // Stop writing
            // Make sure that the content stream is closed:
            contentStream.close();
            bfReader.close();
            document.save(outputFile);             // save this document
            Common.setNumPagesReprocessPDF(document.getNumberOfPages());
            document.close();
            Common.setPrintFileName(outputPDFFile.getAbsolutePath());
            return true;
        }
        catch (Exception e) {
            // Closing the document also frees its unfinished page content.
            IOUtils.closeQuietly(bfReader);
            IOUtils.closeQuietly(document);
            return false;
        }
    }

    /**
     * Re-encodes a PNG or BMP print file as <base>.jpeg at quality 100 beside it and makes that
     * the print file; an image that can't be decoded gives false.
     */
    private boolean convertImageToJpeg(String path) {
        File outputJpegFile;
        try {
            File file = new File(path);
            String parent = file.getParent();
            outputJpegFile = new File(parent + "/" +
                    file.getName().substring(0, file.getName().lastIndexOf('.')) +
                    ".jpeg");
            outputJpegFile.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                throw new IOException("Can't decode " + path);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(outputJpegFile)) {
                fos.write(bitmapData);
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Common.setPrintFileName(outputJpegFile.getAbsolutePath());
        android.util.Log.d("PreviewFragment", "convertImageToJpeg: " + Common.getPrintFileName());
        return true;
    }

    /**
     * With more than one page, every page goes to its own temp JPEG in the cache dir and the files
     * are collected in mFiles, while the print file name is left unchanged. With one page, the
     * temp JPEG becomes the print file directly. Returns false, with mFiles cleared, when a page
     * can't be converted.
     */
    private boolean convertTIFFToJpeg(String path) {
        try {
            Tiff2JpegDecoder.openTiff(path);
            File cacheDir = getContext().getCacheDir();

            // The page count comes from Common, where the TIFF preview stored it. createTempFile
            // adds a unique part to each name, such as after "temp_0", and closeTiff in the
            // finally block runs on every outcome.
            if (Common.getNumPrintPages() > 1) {
                mFiles = new File[Common.getNumPrintPages()];

                for (int i = 0; i < Common.getNumPrintPages(); i++) {
                    File outputFile = File.createTempFile("temp_" + i, ".jpeg", cacheDir);
                    Tiff2JpegDecoder.convertPage(i, outputFile.getAbsolutePath());
                    mFiles[i] = new File(outputFile.getAbsolutePath());
                }
            } else {
                File outputFile = File.createTempFile("temp_", ".jpeg", cacheDir);
                Tiff2JpegDecoder.convertPage(0, outputFile.getAbsolutePath());
                Common.setPrintFileName(outputFile.getAbsolutePath());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            mFiles = null;
            return false;
        } finally {
            Tiff2JpegDecoder.closeTiff();
        }
    }

    /**
     * Changes the device mode to obey the policy: mono instead of colour, duplex on, A3 (8) and B4
     * (12) turned into A4 (9), and N-up where it is off.
     */
    private void forcePoliciesOnSettings(KNMPolicy knmPolicy) {
        if (knmPolicy == null)
            return;

        Devmode dev = Globals.getCurrentPrinter().getDevMode();
        if (dev == null)
            return;

        // Change settings to match policy
        if (knmPolicy.isForceMonoOn() && dev.dmColor == 2)
            dev.dmColor = 1;

        // Forced duplex sets flags 1 and 5 and picks dmDuplex 3 for portrait and 2 for landscape;
        // SendPrintAnalytics names 2 long edge and 3 short edge.
        if (knmPolicy.isForceDuplexOn() && !dev.cDuplexFlag.get(1)) {
            dev.cDuplexFlag.set(1, true);
            dev.cDuplexFlag.set(5, true);
            boolean isPortrait = dev.dmOrientation == 1;
            if (isPortrait)
                dev.dmDuplex = 3;
            else
                dev.dmDuplex = 2;
        }

        if (knmPolicy.isForceA4On() && (
                dev.dmPaperSize == 8 ||
                        dev.dmPaperSize == 12))
            dev.dmPaperSize = 9;

        // N-up takes the policy's pages per sheet, at most 4: a policy of 6 gives 4, and a policy
        // of 2 gives 2.
        if (knmPolicy.isForceNUPOn() && dev.nNup == 1) {
            dev.nNup =
                    (byte) (knmPolicy.getForceNUPPages() <= 4
                            ? knmPolicy.getForceNUPPages()
                            : 4); // Capped at 4 pages per sheet
        }
    }

    /**
     * In print mode 1, a text file prints from page 1 to its page count and a PDF prints page 1
     * only. Other modes and types keep their range.
     */
    private void setPageRange() {
        // Set the print range for text and PDF files
            Devmode dev = Globals.getCurrentPrinter().getDevMode();
            if (dev != null && dev.nPrintMode == 1) {
                if (Common.IsTextFile(Common.getPrintFileName())) {
                    dev.sStartPage = 1;
                    dev.sEndPage = (short) Common.getNumPrintPages();
                } else if (Common.IsPDFFile(Common.getPrintFileName())) {
                    dev.sStartPage = 1;
                    dev.sEndPage = 1;
                }
            }
    }

    /**
     * Decides whether an encrypted PDF can print, from its print permission and whether it is
     * unlocked. A password saved earlier is used when there is one; otherwise the user is asked
     * for it.
     */
    private void encryptedPdfPrint() {

        pPdfUtil = new JPdfUtil();
        pPdfUtil.openPdfFile(Common.getPrintFileName());

        boolean bIsUnlocked = pPdfUtil.isPdfUnlocked();
        // Printing forbidden and still locked while the viewer has the document open: only an
        // owner password entered in the viewer allows it, and the saved password must then be the
        // owner password.
        if ((m_PDFViewer != null) && (m_PDFViewer.getDocument() != null) && !pPdfUtil.isPdfPrintAllowed() && !bIsUnlocked) {
            if (m_PDFViewer.getDocument().getPermissions().ownerPasswordEntered() == true) {
                /* owner password was entered, so printing is allowed */
                m_bAllowPrint = true;
                if (Common.pdfPrintPassword != null) {
                    if (pPdfUtil.isPdfPasswordCorrect(Common.pdfPrintPassword) == JPdfUtil.Password.IsOwner) {
                        Globals.getCurrentPrinter().getDevMode().szUserPassword = Common.pdfPrintPassword;
                        Print.proceedWithPrinting(getActivity(), printJobListener, false);
                    } else  {
                        showPdfPasswordDialog();
                    }
                } else {
                    showPdfPasswordDialog();
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.not_printable), Toast.LENGTH_SHORT).show();
            }
        } else if (!pPdfUtil.isPdfPrintAllowed() && bIsUnlocked) {
            // Printing forbidden even though the document is unlocked.
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.not_printable),
                    Toast.LENGTH_SHORT).show();
        } else if (pPdfUtil.isPdfPrintAllowed() && !bIsUnlocked) {
            // Printing allowed but locked: a saved user or owner password is enough.
            if (Common.pdfPrintPassword != null) {
                JPdfUtil.Password pwd_tocheck_entered_flag = pPdfUtil.isPdfPasswordCorrect(Common.pdfPrintPassword);

                if ((pwd_tocheck_entered_flag == JPdfUtil.Password.IsUser) || (pwd_tocheck_entered_flag == JPdfUtil.Password.IsOwner)) {

                    Globals.getCurrentPrinter().getDevMode().szUserPassword =  Common.pdfPrintPassword;
                    Print.proceedWithPrinting(getActivity(), printJobListener, false);
                } else {
                    showPdfPasswordDialog();
                }
            } else {
                showPdfPasswordDialog();
            }
        } else if (pPdfUtil.isPdfPrintAllowed() && bIsUnlocked) {
            Print.proceedWithPrinting(getActivity(), printJobListener, false);
        } else if (!pPdfUtil.isPdfPrintAllowed() && !bIsUnlocked) {
            // Forbidden and locked with no document in the viewer.
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.not_printable),
                    Toast.LENGTH_SHORT).show();
        }
    }

    void showPdfPasswordDialog() {
        showPdfPasswordDialog("");
    }

    /**
     * Asks for the PDF password, pre-filled with text. A password counts when it is the user or
     * owner password and the PDF allows printing, or when it is the owner password; it is then
     * saved and print() runs again, which reaches encryptedPdfPrint with the saved password.
     */
    void showPdfPasswordDialog(CharSequence text) {
        LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.pdf_encryption, null);

        final TextView tv = ll.findViewById(R.id.text);
        tv.setText(getString(R.string.password_print));

        ClearableEditText et = ll.findViewById(R.id.box);
        pdfPasswordEditText = et.getEditText();

        pdfPasswordEditText.setText(text);
        pdfPasswordDialog = new AlertDialog.Builder(getActivity()).setView(ll)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String entered_pwd = pdfPasswordEditText.getText().toString();
                        JPdfUtil.Password pwd_tocheck_flag = pPdfUtil.isPdfPasswordCorrect(entered_pwd);
                        boolean bIsPrintable = pPdfUtil.isPdfPrintAllowed();
                        if (!bIsPrintable)
                            bIsPrintable = pwd_tocheck_flag == JPdfUtil.Password.IsOwner;

                        if (bIsPrintable && ((pwd_tocheck_flag == JPdfUtil.Password.IsUser) || (pwd_tocheck_flag == JPdfUtil.Password.IsOwner))) {
                            Common.pdfPrintPassword = entered_pwd;
                            Globals.getCurrentPrinter().getDevMode().szUserPassword = entered_pwd;
                            print();
                            pdfPasswordDialog = null;
                        } else {
                            Globals.getCurrentPrinter().getDevMode().szUserPassword = null;
                            Common.pdfPrintPassword = null;
                            // The message shows for an invalid password, or for a user password on
                            // a PDF that forbids printing.
                            boolean bIsPasswordWrong = (!pPdfUtil.isPdfPrintAllowed() && pwd_tocheck_flag != JPdfUtil.Password.IsOwner);
                            if (pwd_tocheck_flag == JPdfUtil.Password.Invalid || bIsPasswordWrong) {
                                Toast.makeText(getActivity(), R.string.password_incorrect,
                                        Toast.LENGTH_LONG).show();
                            }
                            // Print was disabled by the click; it takes another try.
                            m_actionButton.setEnabled(true);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        pdfPasswordDialog = null;
                    }
                }).create();

        pdfPasswordDialog.show();
    }

    /**
     *
     * Function takes preview file path/name and updates preview pane to display it; if both the name and the files are null, the preview is cleared
     *
     */
    private void updatePreview(String absFileName, File[] files){
        Log.d("PreviewFragment", "updatePreview()");

        // Nothing to show: hide the preview views
        if (absFileName == null && files == null) {
            Log.d("PreviewFragment", "updatePreview() - absFileName && mFiles NULL");
            m_ImageView.setVisibility(View.GONE);
            m_WebView.setVisibility(View.GONE);
        }
        else {

            // First see if the preview needs to be freed up
            if (m_BmpPreview != null) {
                m_ImageView.setImageBitmap(null);
                m_BmpPreview.recycle();
                m_BmpPreview = null;
            }

            // Printing is allowed unless the PDF branch finds that the PDF forbids it.
            m_bAllowPrint = true;

            // Only non-TIFF images get pinch-zoom and rotate
            if(Common.IsImageFile(absFileName) && !Common.IsTIFFFile(absFileName))
            {
                Log.d("PreviewFragment", "updatePreview() - an image file, enable pinch-zoom and rotate features");

                imageTouchListener = new ImageTouchListener();
                m_ImageView.setOnTouchListener(imageTouchListener);

            }
            else {
                Log.d("PreviewFragment", "updatePreview() - not an image file, disable pinch-zoom and rotate features");
                m_ImageView.setOnTouchListener(null);

            }

            if (Common.IsTextFile(absFileName)){
                Log.d("PreviewFragment", "updatePreview() - it's a text file");
                m_ImageView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();
                m_WebView.setVisibility(View.VISIBLE);
                m_WebView.clearView();
                // JavaScript is not needed to show a text file
                m_WebView.getSettings().setJavaScriptEnabled(false);
                // Allow Zoom Controls
                m_WebView.getSettings().setBuiltInZoomControls(true);
                //Load page to match screen
                m_WebView.getSettings().setLoadWithOverviewMode(true);
                m_WebView.getSettings().setUseWideViewPort(true);
                m_WebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                // Allow loading the file, but not reading other files from its content
                m_WebView.getSettings().setAllowFileAccess(true);
                m_WebView.getSettings().setAllowFileAccessFromFileURLs(false);
                m_WebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

                //Get default encoding type
                Common.setOriginalWebEncoding(m_WebView.getSettings().getDefaultTextEncodingName());

                // List of possible encoding in the order they are tried. Every file decodes as
                // Latin-1, so it comes last, for the files that are none of the others.
                String[] encodeArray = {"ISO-2022-JP", "EUC-JP", "Shift_JIS", "UTF-8", "Latin-1"};

                // Try to detect a UTF file, if not get the right encoding for the default webview
                if( !(absFileName.equalsIgnoreCase( Defines.DATA_FILES_DIR + "clipboard.txt" ) ) ){

                    // UTF detection comes first, then each candidate until one reports a match.
                    // With none, the WebView's default encoding is used and stored.
                    String encode = null;
                    try {
                        encode = Common.checkUTFFileEncoding(absFileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int i = 0;
                    while( encode == null && i < encodeArray.length ) {
                        try {
                            encode = Common.getEncoding(absFileName, encodeArray[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    if( encode != null ) {
                        m_WebView.getSettings().setDefaultTextEncodingName(encode);
                        Common.setFileEncoding(encode);
                    }
                    else {
                        m_WebView.getSettings().setDefaultTextEncodingName(Common.getOriginalWebEncoding() );
                        Common.setFileEncoding( Common.getOriginalWebEncoding() );
                    }
                }
                else{
                    // The clipboard file uses the encoding saved in settings instead.
                    setClipBoardFileEncoding();
                }

                // Load urls containing # like symbols
                String encodedURL = absFileName;

                // '#' would start a URL fragment, so it is escaped as %23 before loading.
                if (absFileName.contains("#")) {
                    encodedURL = absFileName.replaceAll("#", "%23");
                }

                m_WebView.loadUrl("file:////" + encodedURL);
                Common.setPrintFileName( absFileName );
                Common.setWebView(m_WebView);

                // Detect number of print pages for text file.
                pPdfUtil = new JPdfUtil();
                pPdfUtil.openTxtFile(Common.getPrintFileName());
                Common.setNumPrintPages(pPdfUtil.getTxtPageCount(10,
                        Globals.getCurrentPrinter().getDevMode().dmPaperSize,
                        Globals.getCurrentPrinter().getDevMode().dmOrientation,
                        PreviewFragment.this.getEncoding(Common.getFileEncoding())));
            }

            else if (Common.IsPDFFile(absFileName) || (m_bJobType == 1 && files != null && Common.IsPDFFile(files[0].getName()))){
                // PDFs, and scan jobs whose first file is a PDF. Several scan files show as a
                // checkable list; a single PDF loads in the viewer.
                try {
                    m_ImageView.setVisibility(View.GONE);
                    m_WebView.setVisibility(View.GONE);

                    if (files != null && m_bJobType == 1) {

                        if (isAdded()) {
                            m_PDFViewer.setVisibility(View.GONE);
                            if(m_FileItems != null && m_FileItems.isEmpty())
                                for (File file : files) {
                                    m_FileItems.add(new FileItem(file.getAbsolutePath(), true));
                                }

                            m_filesRecycleViewAdapter = new MultipleSelectFileRecyclerViewAdapter(m_FileItems, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Tapping an item hides the list and previews that file alone.
                                    String selectedFile = ((TextView) view.findViewById(R.id.listItemID)).getText().toString();
                                    m_filesRecycleView.setVisibility(View.GONE);
                                    // Clears preview and loads new
                                    loadPreview(selectedFile, 101, true);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CheckBox cb = (CheckBox) view;
                                    // The checkbox tag holds the item's position; its state goes
                                    // to the file item and to the send file at the same index.
                                    int pos = (int) cb.getTag();
                                    FileItem fileItem = m_FileItems.get(pos);
                                    if (fileItem != null) {
                                        fileItem.setSelected(cb.isChecked());
                                    }

                                    if(Globals.getCurrentPrinter().getScanSettings().getSendFiles() != null && Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(pos) != null)
                                        Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(pos).setSelected(cb.isChecked());

                                    updateAdapter(m_FileItems);
                                    updateSaveButton();
                                }
                            });
                            m_filesRecycleView.setVisibility(View.VISIBLE);
                            m_filesRecycleView.setLayoutManager(new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.gridCount)));
                            m_filesRecycleView.setItemAnimator(new DefaultItemAnimator());
                            m_filesRecycleView.setAdapter(m_filesRecycleViewAdapter);

                        }
                    }
                    else {
                        if (isAdded()) {
                            JPdfUtil pdfUtil = new JPdfUtil();
                            pdfUtil.openPdfFile(absFileName);
                            // Cloud print can't send an encrypted PDF, so it isn't shown and Print
                            // is disabled.
                            if (IsGalmerioCloudPrintOn && (pdfUtil.isPdfEncrypted())) {
                                Snackbar.make( m_view, PreviewFragment.this.getString(R.string.unsupported_file_type), Snackbar.LENGTH_LONG ).setGestureInsetBottomIgnored(true).show();
                                m_actionButton.setEnabled(false);
                            }
                            else {
                                m_PDFViewer.setVisibility(View.VISIBLE);
                                m_PDFViewer.setActivity(getActivity());
                                m_PDFViewer.getToolbar().removeAllViews();
                                m_PDFViewer.addDocumentListener(documentListener);
                                // The old document is released before the new one loads;
                                // documentListener then sets the orientation and page count.
                                m_PDFViewer.releaseDocument();
                                m_PDFViewer.loadDocument(absFileName);
                            }
                        }
                    }
                    Common.setPrintFileName( absFileName );

                    // Detect number of print pages for pdf file.
                    pPdfUtil = new JPdfUtil();
                    pPdfUtil.openPdfFile(absFileName);
                    // The print permission and page count come from JPdfUtil for both the list and
                    // the viewer.
                    m_bAllowPrint = pPdfUtil.isPdfPrintAllowed();
                    Common.setNumPrintPages( pPdfUtil.getPdfPageCount() );

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            else if (Common.IsXPSFile(absFileName)){
                // XPS has no preview: a placeholder is shown, and the file is only made the print
                // file.
                m_ImageView.setVisibility(View.VISIBLE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();
                Toast.makeText( getActivity(), getResources().getString( R.string.preview_unavailable ), Toast.LENGTH_SHORT ).show();
                m_ImageView.setBackground(getResources().getDrawable(android.R.color.transparent));
                m_ImageView.setImageResource(R.drawable.xps_placeholder);

                Common.setPrintFileName( absFileName );
            }
            else if( Common.IsTIFFFile( absFileName )){
                m_ImageView.setVisibility(View.GONE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();

                Log.d("PreviewFragment", "Common.IsTIFFFile(absFileName): " + Common.IsTIFFFile( absFileName ));
                Log.d("PreviewFragment", "Common.setPrintFileName(absFileName): " + absFileName);

                Common.setPrintFileName( absFileName );

                // The TIFF loads in the background. Progress, the finished page list, failure and
                // cancellation come back through the ITiffHandler methods below, while the page
                // count is taken at once from the Tiff.
                if( !isTaskRunning ) {
                    try {
                        mTiff = new Tiff(getActivity(), new File(Common.getPrintFileName()), true);

                        mTiffLoaderTask = new TiffSingleLoaderTask(mTiff, PreviewFragment.this);
                        mTiffLoaderTask.execute();
                        isTaskRunning = true;
                        Common.setNumPrintPages(mTiff.getPageCount());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.preview_unavailable), Toast.LENGTH_SHORT).show();
                        m_ImageView.setVisibility(View.VISIBLE);
                        m_ImageView.setImageResource(R.drawable.tiff_placeholder);

                    } catch (InvalidTiffFileException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.preview_unavailable), Toast.LENGTH_SHORT).show();
                        m_ImageView.setVisibility(View.VISIBLE);
                        m_ImageView.setImageResource(R.drawable.tiff_placeholder);

                    }
                }
                m_editImg.setVisibility(View.GONE);
                m_reset.setVisibility(View.GONE);
            }

            else if ((Common.IsJPGFile(absFileName) || (files != null && Common.IsJPGFile(files[0].getName()))) && m_bJobType == 1){
                // Scan jobs with JPEG results show every send file in the gallery, not only the
                // files passed in.
                Log.d("PreviewFragment", "updatePreview() - it's an image file");
                m_ImageView.setVisibility(View.GONE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();

                File[] sendFiles = new File[Globals.getCurrentPrinter().getScanSettings().getSendFiles().size()];
                int i = 0;
                for (FileItem fileItem : Globals.getCurrentPrinter().getScanSettings().getSendFiles()) {
                    sendFiles[i] = new File(fileItem.getName());
                    i++;
                }

                displayJPGFiles(sendFiles);

            }
            else if(files != null && m_bJobType == 0){
                // Several images for printing: the page count is the number of files, each file is
                // loaded in turn, and the gallery lists them.
                Log.d("PreviewFragment", "updatePreview() - multiple image files");
                m_ImageView.setVisibility(View.GONE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();

                // Set number of pages to print
                Common.setNumPrintPages(files.length);

                for(int i =0; i < files.length; i++) {
                    if (files[i] != null) {
                        m_BmpPreview = Memory.loadBitmapFromFile(files[i]);
                        // A PNG is written to the tempDocsImg file and drawn back over a white
                        // bitmap of the same size, so transparent areas show white.
                        if (files[i].toString().toLowerCase().endsWith(".png")) {
                            try {
                                int canvasWidth = m_BmpPreview.getWidth();
                                int canvasHeight = m_BmpPreview.getHeight();

                                // create a file to write bitmap data
                                String strFilePath = Defines.DATA_FILES_DIR + "tempDocsImg";
                                File f = new File(strFilePath);
                                f.createNewFile();

                                // Write the bitmap to the file as PNG
                                FileOutputStream fos = new FileOutputStream(f);
                                m_BmpPreview.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();

                                // Redraw the PNG onto a white background
                                m_BmpPreview.recycle();
                                m_BmpPreview = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(m_BmpPreview);
                                Paint paint = new Paint();
                                paint.setColor(Color.WHITE);
                                paint.setStyle(Paint.Style.FILL);

                                canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
                                Log.d("PreviewFragment", "Canvas width: " + canvasWidth + "\n Canvas height: " + canvasHeight);

                                this.canvasWidth = canvasWidth;
                                this.canvasHeight = canvasHeight;

                                FileInputStream in = new FileInputStream(f);
                                Drawable drawable = Drawable.createFromStream(in, "savedPreview");
                                drawable.setBounds(0, 0, canvasWidth, canvasHeight);
                                drawable.draw(canvas);
                                in.close();
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        m_ImageView.setImageBitmap(m_BmpPreview);
                    }
                }
                displayJPGFiles(files);
            }
            else  {
                // A single image: mFile first, then the path, then the stream URI. The print file
                // name is set only once the bitmap has decoded, and set to null when it can't be,
                // which makes Print report an error.
                Log.d("PreviewFragment", "updatePreview() - else after if(mFiles != null && m_bJobType)");
                m_ImageView.setVisibility(View.VISIBLE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();

                // Set number of pages to print
                Common.setNumPrintPages(1);

                if(mFile != null){
                    Log.d("PreviewFragment", "updatePreview() - (mFile != null)");
                    ImageLoader mImageLoader = new ImageLoader(mFile, new ImageLoader.LoadImageTaskListener() {
                        private ProgressDialog progressDialog = null;
                        @Override
                        public void onPreExecute() {
                            progressDialog = new ProgressDialog(getActivity());
                            if(progressDialog != null) {
                                progressDialog.setMessage(getActivity().getString(R.string.loading_preview));
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setCancelable(false);
                                progressDialog.setIndeterminate(true);
                                progressDialog.show();
                            }
                        }

                        @Override
                        public void onPostExecute(Bitmap result) {
                            // dismiss dialog
                            if (null != progressDialog && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            m_BmpPreview = result;
                            if(m_BmpPreview != null) {
                                m_ImageView.setImageBitmap(m_BmpPreview);
                                Common.setPrintFileName(mFile.getAbsolutePath());
                            }
                            else
                                Common.setPrintFileName(null);
                        }
                    });
                    mImageLoader.execute();
                }
                else if ( absFileName != null) {
                    Log.d("PreviewFragment", "updatePreview() - (absFileName != null)");
                    ImageLoader mImageLoader = new ImageLoader(new File(absFileName), new ImageLoader.LoadImageTaskListener() {
                        private ProgressDialog progressDialog = null;
                        @Override
                        public void onPreExecute() {
                            progressDialog = new ProgressDialog(getActivity());
                            if(progressDialog != null) {
                                progressDialog.setMessage(getActivity().getString(R.string.loading_preview));
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setCancelable(false);
                                progressDialog.setIndeterminate(true);
                                progressDialog.show();
                                // CodeToPrint.png can't be edited; render later prints it at a
                                // fixed 2.5 scale.
                                if(absFileName.contains("CodeToPrint.png")) {
                                    m_editImg.setVisibility(View.GONE);
                                    m_reset.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onPostExecute(Bitmap result) {
                            // dismiss dialog
                            if (null != progressDialog && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            m_BmpPreview = result;
                            if(absFileName.toLowerCase().endsWith(".png")) {
                                if(absFileName.contains("CodeToPrint.png")) {
                                    m_editImg.setVisibility(View.GONE);
                                    m_reset.setVisibility(View.GONE);
                                    m_ImageView.setOnTouchListener(null);
                                }
                                try {
                                    int canvasWidth = m_BmpPreview.getWidth();
                                    int canvasHeight = m_BmpPreview.getHeight();

                                    // create a file to write bitmap data
                                    String strFilePath = Defines.DATA_FILES_DIR + "tempDocsImg";
                                    File f = new File(strFilePath);
                                    f.createNewFile();

                                    // Write the bitmap to the file as PNG
                                    FileOutputStream fos = new FileOutputStream(f);
                                    m_BmpPreview.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.close();

                                    // Redraw the PNG onto a white background
                                    m_BmpPreview.recycle();
                                    m_BmpPreview = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(m_BmpPreview);
                                    Paint paint = new Paint();
                                    paint.setColor(Color.WHITE);
                                    paint.setStyle(Paint.Style.FILL);

                                    canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
                                    Log.d("PreviewFragment", "Canvas width: " + canvasWidth + "\n Canvas height: " + canvasHeight);

                                    FileInputStream in = new FileInputStream(f);
                                    Drawable drawable = Drawable.createFromStream(in, "savedPreview");
                                    drawable.setBounds(0, 0, canvasWidth, canvasHeight);
                                    drawable.draw(canvas);
                                    in.close();
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }

                            if(m_BmpPreview != null) {
                                m_ImageView.setImageBitmap(m_BmpPreview);
                                Log.d("PreviewFragment", "Canvas width: " + m_ImageView.getWidth() + "\n Canvas height: " + m_ImageView.getHeight());
                                // The view size is kept for movePhotos, which sizes the edit
                                // layers from it.
                                canvasWidth = m_ImageView.getWidth();
                                canvasHeight = m_ImageView.getHeight();
                                Common.setPrintFileName(absFileName);
                            }
                            else
                                Common.setPrintFileName(null);
                        }
                    });
                    mImageLoader.execute();
                }
                else if (Globals.isFromStream) {
                    // Stream content has no file to read, so it is decoded from mUri directly.
                    Log.d("PreviewFragment", "updatePreview() - isFromStream");
                    try {
                        m_BmpPreview = Memory.loadScaledBitmap(mUri, getActivity());
                        if (m_BmpPreview != null) {
                            m_ImageView.setImageBitmap(m_BmpPreview);
                            Common.setPrintFileName(absFileName);
                        }
                        else
                            Common.setPrintFileName(null);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        Log.d("PreviewFragment", "updatePreview() - m_bAllowPrint: " + m_bAllowPrint);
    }

    /**
     * Runs before the policy task starts and shows a progress dialog that can't be cancelled.
     */
    @Override
    public void onPreExecute() {
        knmDialog = new ProgressDialog(getActivity());
        if (null != knmDialog) {
            knmDialog.setMessage(getActivity().getString(R.string.get_policies));
            knmDialog.setIndeterminate(true);
            knmDialog.setCancelable(false);
            knmDialog.show();
        }
    }

    /**
     * Collects the TIFF page files in the background, skipping any whose absolute path is already
     * listed.
     */
    private class AddToMapTask extends AsyncTask<Void, Void, Void>
    {
        private File[] toAdd;

        public AddToMapTask(File[] toAdd)
        {
            super();
            this.toAdd = toAdd;
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            if (this.toAdd != null && convertedStrings != null && convertedFiles != null)
            {
                for (int i = 0; i < toAdd.length; i++)
                {
                    if (this.toAdd[i] != null
                            && !convertedStrings.contains(this.toAdd[i].getAbsolutePath()))
                    {
                        convertedStrings.add(this.toAdd[i].getAbsolutePath());
                        convertedFiles.add(this.toAdd[i]);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Applies the clipboard text encoding saved in settings, or the advanced settings default, to
     * the WebView and to Common.
     */
    private void setClipBoardFileEncoding() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String defaultEncoding = AdvancedSettingsActivity.getDefaultTextEncodingClipBoard(getActivity());
        String textEncoding = sharedPrefs.getString("textEncoding", defaultEncoding);
        m_WebView.getSettings().setDefaultTextEncodingName(textEncoding);
        Common.setFileEncoding(textEncoding);
    }

    private void updateAdapter(List<FileItem> files) {
        m_filesRecycleViewAdapter.setItems(files);
        m_filesRecycleViewAdapter.notifyDataSetChanged();
    }

    /**
     * Print rotation for a file: the selected layer's rotation, plus the EXIF rotation when the
     * file has an EXIF orientation. EXIF 90 with a layer at 270 gives (90+270)%360 = 0.
     */
    private int getCorrectImageRotation(String absFileName) {
        int tempRotation = 0;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(absFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A file the EXIF reader can't open counts as one without an orientation.
        int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED
                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Log.d("PreviewFragment", "render() - orientation(ORIENTATION_UNDEFINED): " + orientation);

        try {
            if (EditPhoto.getCurrentLayer() != null) {
                tempRotation = (int) EditPhoto.getCurrentLayer().getRotation();
            }
            Log.d("PreviewFragment", "render() - tempRotation(imageTouchListener.rotation): " + tempRotation);

            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                //rotate bitmap
                tempRotation = exifToDegrees(orientation);
                Log.d("PreviewFragment", "render() - exifToDegrees(): " + tempRotation);

                if (EditPhoto.getCurrentLayer() != null) {
                    tempRotation = (tempRotation + (int) EditPhoto.getCurrentLayer().getRotation()) % 360;
                }
                Log.d("PreviewFragment", "render() - exifToDegrees(%): " + tempRotation);
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return tempRotation;
    }

    /**
     * Same as getCorrectImageRotation, but for one given layer's file and rotation.
     */
    private int getCorrectImageRotationEditFiles(Layer layer) {
        int tempRotation = 0;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(layer.uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A file the EXIF reader can't open counts as one without an orientation.
        int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED
                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Log.d("PreviewFragment", "render() - orientation(ORIENTATION_UNDEFINED): " + orientation);

            tempRotation = (int) layer.getRotation();
            Log.d("PreviewFragment", "render() - tempRotation(imageTouchListener.rotation): " + tempRotation);

            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                //rotate bitmap
                tempRotation = exifToDegrees(orientation);
                Log.d("PreviewFragment", "render() - exifToDegrees(): " + tempRotation);

                tempRotation = (tempRotation + (int) layer.getRotation()) % 360;
                Log.d("PreviewFragment", "render() - exifToDegrees(%): " + tempRotation);
            }

        return tempRotation;
    }


    /**
     * Sets the job name and, for a non-TIFF image, the matrix that maps the file's pixels onto the
     * printable area, stored together with the print file name.
     */
    @SuppressWarnings("deprecation")
    private void render(String absFileName) {
        Log.d("PreviewFragment", "render() - absFileName: " + absFileName);
        try {
            //set file name as strJobName from user selected filename
            Globals.getCurrentPrinter().getDevMode().strJobName = absFileName.substring(absFileName.lastIndexOf("/") + 1);

            //set WebView Preview page numbers
            if (absFileName.toLowerCase().contains("webview.jpg")) {
                // A web page preview counts its pages from the stored WebView.
                Pages.getWebPages(Common.webView);
            }

            if (!Common.IsImageFile(absFileName) || Common.IsTIFFFile(absFileName))
                return;

            Devmode devmode = Globals.getCurrentPrinter().getDevMode();
            Matrix mat = new Matrix();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // Only the size is decoded, into opt.outWidth and opt.outHeight.
            BitmapFactory.decodeFile(absFileName, opt);

            int rotation = 0;
            int transX = 0;
            int transY = 0;
            int rot_check_width;

            rotation = getCorrectImageRotation(absFileName);

            /**
             * Rotation calculation
             * transX, transY are used to translate back to original image position
             */
            Log.d("PreviewFragment", "render() - rotation: " + rotation);
            // Rotating about (transX, transY) and translating back puts the rotated image at the
            // origin. A 4000x3000 image at 90 turns about (0,3000) to x 0..3000, y 3000..7000, and
            // the translate moves it to y 0..4000; its width is now 3000.
            switch (rotation) {
                case 90:
                    transY = opt.outHeight;
                    rot_check_width = opt.outHeight;
                    break;
                case 180:
                    transX = opt.outWidth;
                    transY = opt.outHeight;
                    rot_check_width = opt.outWidth;
                    break;
                case 270:
                    transX = opt.outWidth;
                    rot_check_width = opt.outHeight;
                    break;
                default:
                    rot_check_width = opt.outWidth;
                    break;
            }
            mat.postRotate(rotation, transX, transY);

            // translate to restore rotated position to original position x0-y0 for preview
            mat.postTranslate(-transX, -transY);

            /**
             * To print images correctly:
             * shift image position with m_ImageView.getImageMatrix()
             * to actual preview position since we use m_BmpPreview for
             * showing the preview, not it's actual position in layout
             */
            /*
             * calculate the scale = preview bitmap width / rotated image width
             */
            float scale = ((float) m_BmpPreview.getWidth())
                    / rot_check_width;
            // Now we take the available width and scale this image
            mat.postScale(scale, scale);
            // Scaled to the preview bitmap (1000/3000 = 0.33 for that image), the matrix is then
            // placed as the image view shows it and scaled so the view's width, or its height in
            // landscape, fills the printable width.
            mat.postConcat(m_ImageView.getImageMatrix());
            short paperSize = devmode.dmPaperSize;
            PdfDefs.MediaSize mediaSize = Mappings.paperSizeIdToDimensions
                    .get(paperSize);
            // Now scale so that we fill printable area on the paper
            if (devmode.dmOrientation == 1) { // portrait
                scale = mediaSize.getPrintableX()
                        / m_ImageView.getWidth();
            } else { // landscape
                scale = mediaSize.getPrintableX()
                        / m_ImageView.getHeight();
            }
            mat.postScale(scale, scale);

            // CodeToPrint.png ignores all of this and prints with a plain 2.5 scale.
            if (!absFileName.contains("CodeToPrint.png")) {
                Common.setPrintFileName(absFileName, mat);
            } else {
                Common.setMatrixBlt(new Matrix());
                Common.getMatrixBlt().postScale(2.5f, 2.5f);

                Common.setPrintFileName(absFileName, Common.getMatrixBlt());
            }
            Log.d("render()", "rotation: " + m_ImageView.getRotation() + " orientation: " + devmode.dmOrientation);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one print matrix per edited layer and adds each path and matrix to Common's lists;
     * the job name is the first layer's path and the print file name ends up as the last layer's.
     */
    @SuppressWarnings("deprecation")
    private void renderEditedFiles() {

        Log.d("PreviewFragment", "renderEditedFiles()");

        Globals.getCurrentPrinter().getDevMode().strJobName = images.layers.get(0).uri;
        List<Layer> layers = new ArrayList<Layer>();
        layers.addAll(images.layers);

        clearCommonEditFiles();

        for (Layer layer : layers) {

            if (!Common.IsImageFile(layer.uri) || Common.IsTIFFFile(layer.uri)) {
                continue;
            }

            // Layers still pointing into my_external_cache print from mFile instead.
            if (mFile != null && layer.uri.contains("my_external_cache")) {
                layer.uri = mFile.getAbsolutePath();
            }

            Devmode devmode = Globals.getCurrentPrinter().getDevMode();
            Matrix mat = new Matrix();

            BitmapFactory.Options opt = getOptions(layer.uri);

            int rotation = getCorrectImageRotationEditFiles(layer);
            // Rotation swaps width and height for 90 and 270, and MatrixValues gives the layer's
            // offset and on-screen size.
            Rotation rotationInfo = new Rotation(opt, rotation).rotate();
            int rot_width = rotationInfo.getActualWidth();
            int rot_height = rotationInfo.getActualHeight();

            float scaleX, scaleY;

            MatrixValues matrixValues = new MatrixValues(layer).setMatrixValues();
            float transX = matrixValues.getTransX();
            float transY = matrixValues.getTransY();
            float imageViewWidth = matrixValues.getImageViewWidth();
            float imageViewHeight = matrixValues.getImageViewHeight();

            short paperSize = devmode.dmPaperSize;
            PdfDefs.MediaSize mediaSize = Mappings.paperSizeIdToDimensions
                    .get(paperSize);


            // The on-screen size is capped at the frame's size.
            if (imageViewWidth > m_frameLayout.getWidth())
                imageViewWidth = m_frameLayout.getWidth();
            if (imageViewHeight > m_frameLayout.getHeight())
                imageViewHeight = m_frameLayout.getHeight();

            // getScaleBitmapImageView divides the larger view side by the matching bitmap side.
            float scale = getScaleBitmapImageView(rot_width, rot_height, imageViewWidth, imageViewHeight);

            // The frame matrix, the fit scale and the rotation come first, then the printable
            // width over the frame width, or over the frame height in landscape, on both axes; the
            // translation is replaced below.
            mat.postConcat(m_frameLayout.getMatrix());
            mat.postScale(scale, scale);
            mat.postRotate(rotation);

            if (devmode.dmOrientation == 1) { // portrait
                scaleX = mediaSize.getPrintableX() / m_frameLayout.getWidth();
                scaleY = mediaSize.getPrintableY() / m_frameLayout.getHeight();
            } else { // landscape
                scaleX = mediaSize.getPrintableX() / m_frameLayout.getHeight();
                scaleY = mediaSize.getPrintableY() / m_frameLayout.getWidth();
            }
            mat.postScale(scaleX, scaleX);

            // set image rect to translate
            float[] values = new float[9];
            mat.getValues(values);

            // Rotation turns the image about the origin, so setMatrixTrans adds back the view
            // width or height on the affected axis.
            setMatrixTrans(rotation, transX, transY, imageViewWidth, imageViewHeight, scaleX, scaleY, values);

            mat.setValues(values);

            if (!layer.uri.contains("CodeToPrint.png")) {
                Common.setPrintFileName(layer.uri, mat);
                Common.getmFilesPath().add(layer.uri);
                Common.getmMatrixes().add(mat);
            } else {
                Common.setMatrixBlt(new Matrix());
                Common.getMatrixBlt().postScale(2.5f, 2.5f);

                Common.setPrintFileName(layer.uri, Common.getMatrixBlt());
            }
            Log.d("render()", "rotation: " + m_ImageView.getRotation() + " orientation: " + devmode.dmOrientation);
        }
    }

    /**
     * Set matrix translation with the values calculated in the custom preview
     * from the rotated and scaled image
     *
     * @param rotation
     * @param transX
     * @param transY
     * @param imageViewWidth
     * @param imageViewHeight
     * @param scaleX
     * @param scaleY
     * @param values
     */
    private void setMatrixTrans(int rotation, float transX, float transY,
                                float imageViewWidth, float imageViewHeight, float scaleX,
                                float scaleY, float[] values) {
        // Rotating about the origin moves the image to negative x at 90, to both negatives at 180
        // and to negative y at 270, so that axis gets the view width or height added before
        // scaling. At 90 with transX 50, width 200 and scaleX 2, x becomes (50+200)*2 = 500.
        if (rotation == 90) {
            values[Matrix.MTRANS_X] = (transX + imageViewWidth) * scaleX;
            values[Matrix.MTRANS_Y] = (transY) * scaleY;
        } else if (rotation == 180) {
            values[Matrix.MTRANS_X] = (transX + imageViewWidth) * scaleX;
            values[Matrix.MTRANS_Y] = (transY + imageViewHeight) * scaleY;
        } else if (rotation == 270) {
            values[Matrix.MTRANS_X] = (transX) * scaleX;
            values[Matrix.MTRANS_Y] = (transY + imageViewHeight) * scaleY;
        } else {
            values[Matrix.MTRANS_X] = (transX) * scaleX;
            values[Matrix.MTRANS_Y] = (transY) * scaleY;
        }
    }

    /**
     * Reads only the image size; BitmapFactory leaves outWidth and outHeight at -1 for a file it
     * can't decode.
     */
    private BitmapFactory.Options getOptions(String absFileName) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absFileName, opt);
        return opt;
    }

    /**
     * Empties Common's edited-layer paths and matrices; called before rendering, after a print and
     * when the view goes.
     */
    private void clearCommonEditFiles() {
        Common.getmFilesPath().clear();
        Common.getmMatrixes().clear();
    }

    /**
     * Sets the job name and adds one image file to Common's print file list; the rotation and
     * scaling steps follow render's.
     */
    @SuppressWarnings("deprecation")
    private void renderMultipleFiles(String absFileName) {
        try {
            //set Job Name from selected file
            Globals.getCurrentPrinter().getDevMode().strJobName = absFileName.substring(absFileName.lastIndexOf("/") + 1);

            if (!Common.IsImageFile(absFileName) || Common.IsTIFFFile(absFileName)) return;

            Devmode devmode = Globals.getCurrentPrinter().getDevMode();
            Matrix mat = new Matrix();

            BitmapFactory.Options opt = getOptions(absFileName);

            int rotation = 0;
            int transX = 0;
            int transY = 0;
            int rot_check_width;

            rotation = getCorrectImageRotation(absFileName);

            /**
             * Rotation calculation
             * transX, transY are used to translate back to original image position
             */
            switch (rotation) {
                case 90:
                    transY = opt.outHeight;
                    rot_check_width = opt.outHeight;
                    break;
                case 180:
                    transX = opt.outWidth;
                    transY = opt.outHeight;
                    rot_check_width = opt.outWidth;
                    break;
                case 270:
                    transX = opt.outWidth;
                    rot_check_width = opt.outHeight;
                    break;
                default:
                    rot_check_width = opt.outWidth;
                    break;
            }
            mat.postRotate(rotation, transX, transY);

            // translate to restore rotated position to original position x0-y0 for preview
            mat.postTranslate(-transX, -transY);

            /**
             * To print images correctly:
             * shift image position with m_ImageView.getImageMatrix()
             * to actual preview position since we use m_BmpPreview for
             * showing the preview, not it's actual position in layout
             */

            /*
             * calculate the scale = preview bitmap width / rotated image width
             */
            float scale = ((float) m_BmpPreview.getWidth())
                    / rot_check_width;
            // Now we take the available width and scale this image
            mat.postScale(scale, scale);
            mat.postConcat(m_ImageView.getImageMatrix());
            short paperSize = devmode.dmPaperSize;
            PdfDefs.MediaSize mediaSize = Mappings.paperSizeIdToDimensions
                    .get(paperSize);
            // Now scale so that we fill printable area on the paper
            if (devmode.dmOrientation == 1) { // portrait
                scale = mediaSize.getPrintableX()
                        / m_ImageView.getWidth();
            } else { // landscape
                scale = mediaSize.getPrintableX()
                        / m_ImageView.getHeight();
            }
            mat.postScale(scale, scale);

            Common.addPrintFileNameToList(absFileName);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Getting the default registered tracker with the GoogleAnalytics.
     */
    public synchronized Tracker getDefaultTracker() {
        // Creates the tracker for app types 1 to 3 with IP anonymisation. Other types get none,
        // and the analytics code then sends nothing.
        if (mTracker == null) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());

            switch (Globals.getType()) {
            case 3:
                mTracker = analytics.newTracker("UA-XXXXXXXX-20");
                break;
            case 2:
                mTracker = analytics.newTracker("UA-XXXXXXXX-16");
                break;
            case 1:
                mTracker = analytics.newTracker("UA-XXXXXXXX-15");
                break;
            }
            if (mTracker != null)
                mTracker.setAnonymizeIp(true);
        }
        return mTracker;
    }

    /**
     * Shows the gallery, built from the given JPEG files when there is a print file or a file
     * array.
     */
    public void displayJPGFiles(File[] jpegs) {
        if (mTiffGallery != null) {
            mTiffGallery.setVisibility(View.VISIBLE);
            if (Common.getPrintFileName() != null || jpegs != null) {
                jpgAdapter = new JpegGalleryAdapter(getActivity(), jpegs);
                mTiffGallery.setAdapter(jpgAdapter);
                mTiffGallery.setSelection(0);
            }
        }
    }


    /**
     * Called when the TIFF pages are ready, and acts only while this load runs and isn't
     * cancelled: records the page files, clears the running flags, closes the dialog and shows the
     * pages starting at page 1.
     */
    @Override
    public void displayTiffViewer(File[] jpegs) {
        if (isTaskRunning && !mTiffLoaderTask.isCancelled()) {
            new AddToMapTask(jpegs).execute();

            isTaskRunning = false;
            isInterrupted = false;
            if (mTiffDialog != null) {
                if (mTiffDialog.isShowing())
                    mTiffDialog.dismiss();
                mTiffDialog = null;
            }

            if (mTiffGallery != null) {
                mTiffGallery.setVisibility(View.VISIBLE);

                if (Common.getPrintFileName() != null) {
                    tiffAdapter = new TiffGalleryAdapter(getActivity(), jpegs,
                            mTiff);
                    mTiffGallery.setAdapter(tiffAdapter);
                    mTiffGallery.setSelection(0);
                    mTiff.setCurrentPage(1);
                }
            }

        }
    }


    /**
     * Hides the gallery and shows the loading dialog once per load.
     */
    @Override
    public void displayTiffProgressDialog() {
        if (mTiffGallery.getVisibility() == View.VISIBLE) {
            mTiffGallery.setVisibility(View.GONE);
        }

        if (mTiffDialog == null && isAdded()) {
            mTiffDialog = mTiff.getProgressDialogInstance(getActivity());
            if (!mTiffDialog.isShowing()) {
                mTiffDialog.show();
            }
        }

    }


    /**
     * Updates the loading dialog's text with the progress.
     */
    @Override
    public void displayTiffProgressUpdate(int progress_value) {

        if (mTiffDialog != null && mTiffDialog.isShowing()) {
            mTiffDialog.setMessage(mTiff.getTiffProgress(getActivity(), progress_value));
        }

    }


    // Closes the TIFF loading dialog; displayTiffProgressDialog makes a new one for the next load.
    private void dismissTiffDialog() {
        if (mTiffDialog != null) {
            mTiffDialog.dismiss();
            mTiffDialog = null;
        }
    }

    /**
     * A failed load shows the TIFF placeholder and clears the flags so that another load can
     * start.
     */
    @Override
    public void onTiffLoadingFailed() {
        dismissTiffDialog();
        m_ImageView.setVisibility(View.VISIBLE);
        m_ImageView.setImageResource(R.drawable.tiff_placeholder);

        Toast.makeText(
                getActivity(),
                getResources().getString(R.string.preview_unavailable),
                Toast.LENGTH_SHORT).show();

        // reset the task and keys
        isInterrupted = false;
        isTaskRunning = false;
    }


    /**
     * Cancellation ends the same way as a failure.
     */
    @Override
    public void onCancelledTask() {
        dismissTiffDialog();
        m_ImageView.setVisibility(View.VISIBLE);
        m_ImageView.setImageResource(R.drawable.tiff_placeholder);

        Toast.makeText(
                getActivity(),
                getResources().getString(R.string.preview_unavailable),
                Toast.LENGTH_SHORT).show();

        isInterrupted = false;
        isTaskRunning = false;
    }

//--------------------------------------------------------------------
    @Override
    public void onPostExecute(Integer status){
        // Policy task result: status 2 shows an authentication error, 3 a licence error, and any
        // other non-OK status a general error. The policies are then copied into the printer's
        // policy settings.
        if(null != knmDialog && knmDialog.isShowing()){
            knmDialog.dismiss();
            knmDialog = null;
        }
        if (status.intValue() != KNManager.KNM_STATUS_OK) {
            switch (status.intValue()) {
                case 2:
                    Toast.makeText(getActivity(), getString(R.string.auth_error), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getActivity(), getString(R.string.license_error), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getActivity(), getString(R.string.get_policies_error), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        // policy may be null after an error, which keeps Print disabled in updateActionButton.
        policy = KNManager.getPolicies();
        if(policy != null) {
            Printer printer = Globals.getCurrentPrinter();
            printer.getPolicySettings().setMobileAccessToken(policy.getMobileAccessToken());
            printer.getPolicySettings().setCreditAccounting(policy.isCreditAccountingOn());
            printer.getPolicySettings().setCreditMinium(policy.getCreditMinium());
            printer.getPolicySettings().setCreditRemaining(policy.getCreditRemaining());
            printer.getPolicySettings().setQuotaAccounting(policy.isQuotaAccountingOn());
            printer.getPolicySettings().setQuotas(policy.getQuotas());
            printer.getPolicySettings().setDisablePrint(policy.isDisablePrint());
            printer.getPolicySettings().setDisableScan(policy.isDisableScan());
            printer.getPolicySettings().setDisablePrintColorCopy(policy.isDisablePrintColorCopy());
            printer.getPolicySettings().setMonitorTotalPages(policy.isMonitorTotalPages());
            printer.getPolicySettings().setMonitorColor(policy.isMonitorColor());
            printer.getPolicySettings().setMonitorPrice(policy.isMonitorPrice());
            printer.getPolicySettings().setMonitorScan(policy.isMonitorScan());
        }
        // A Print tap that was waiting for the policies continues here with the job accounting
        // prompt or print().
        updateActionButton();
        if (printListener.isClickable() == false) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean jobAcctEnabled = sharedPref.getBoolean("jobAccountingSwitch", false);
            if (jobAcctEnabled && Globals.isPromptJobAccounting()) {
                //Prompt user for Job Accounting Id
                showPromptJobAccountingDialog();
            } else {
                print();
            }
        }
        resetListener(printListener);
    }

    /**
     * Stores one row with the given URI string in the content provider and logs every stored row.
     */
    private void saveFileToContentProvider(String fileName)
    {
        ContentValues values = new ContentValues(1);
        values.put(KeyData, fileName);
        getActivity().getContentResolver().insert(ContentURI, values);

        String[] projection = new String[] {
                KeyData
        };

        try {
            Cursor cursor = getActivity().managedQuery(ContentURI, projection, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    Log.d("Content Providers", cursor.getString(cursor.getColumnIndex(KeyData)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("PreviewFragment", "Exception while getting file from ContentProvider", e);
        }


    }

    /**
     * Fetches the policies when the net manager is on, with Print disabled until onPostExecute.
     */
    private void GetKNMPolicies() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        IsNetManagerOn = sharedPref.getBoolean("netManagerSwitch", false);
        if (IsNetManagerOn) {
            new ConnectToKNMServerTask(this, PreferenceManager.getDefaultSharedPreferences(getContext())).execute();
            m_actionButton.setEnabled(false);
        }
    }

    /**
     * Low means remaining credit at or below the minimum: 5 remaining with a minimum of 5 is low.
     * It reads the printer's policy settings that onPostExecute filled.
     */
    private boolean isCreditLow(Printer printer) {
        // If not using Credit Accounting return not low
        if (null == printer) {
            return false;
        }
        PolicySettings policy = printer.getPolicySettings();
        if (!policy.isCreditAccountingOn()){
            return false;
        }
        boolean lowCredit;
        lowCredit = (policy.getCreditRemaining() <= policy.getCreditMinium());
        return lowCredit;
    }

    //--------------------------------------------------------------------
    //Analytics collected during Print

        private void SendPrintAnalytics() {

		// Sends the print settings and job size as tracker events; nothing is sent without a
		// tracker, a printer or a print file.
		if (null == mTracker) {
			return;
		}
        Printer printer = Globals.getCurrentPrinter();
        if (null == printer) {
            return;
        }
        Devmode devMode = printer.getDevMode();
        // Send user prefences
        // File format
        String file = Common.getPrintFileName();
        if (null == file || file.isEmpty()) {
            return;
        }
        boolean isPdf = Common.IsPDFFile(file);
        String fileType = null;
        if (isPdf) {
            fileType = "Format: pdf";
        } else if (Common.IsTextFile(file)) {
            fileType = "Format: txt";
        } else if (Common.IsXPSFile(file)) {
            fileType = "Format: xps";
        } else if (Common.IsTIFFFile(file)) {
            fileType ="Format: tiff";
        } else if (Common.IsJPGFile(file)) {
            fileType ="Format: jpg";
        } else if (Common.IsPNGFile(file)) {
             fileType ="Format: png";
        } else if (Common.IsBMPFile(file)) {
            fileType ="Format: bmp";
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Preferences")
                .setLabel(fileType)
                .build());

        // Paper size, unknown sizes are reported as Letter
        String paperSize = "Size: Letter";
        // Paper codes as labelled here: 8 A3, 9 A4, 12 B4, 70 A6, 11 A5, 88 B6, 13 B5, 6
        // Statement, 14 Folio, 1 Letter, 5 Legal, 4 Ledger; any other code is reported as Letter.
        switch(devMode.dmPaperSize) {
            case 8:
                paperSize = "Size: A3";
                break;
            case 9:
                paperSize = "Size: A4";
                break;
            case 12:
                paperSize = "Size: B4";
                break;
            case 70:
                paperSize = "Size: A6";
                break;
            case 11:
                paperSize = "Size: A5";
                break;
            case 88:
                paperSize = "Size: B6";
                break;
            case 13:
                paperSize = "Size: B5";
                break;
            case 6:
                paperSize = "Size: Statement";
                break;
            case 14:
                paperSize = "Size: Folio";
                break;
            case 1:
                paperSize = "Size: Letter";
                break;
            case 5:
                paperSize = "Size: Legal";
                break;
            case 4:
                paperSize = "Size: Ledger";
                break;
            default:
                break;
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Preferences")
                .setLabel(paperSize)
                .build());

        // Copies
        int copies = devMode.dmCopies;

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Preferences")
                .setLabel("Copies (Avg.)")
                .setCustomMetric(1, copies)
                .build());

        // Staple if different than none
        if (devMode.nStapleMode != 0) {
            String stapleMode = null;
            // Staple and punch modes outside the listed ones send an event with a null label.
            switch (devMode.nStapleMode) {
                case 11:
                    stapleMode = "Staple: Front";
                    break;
                case 10:
                    stapleMode = "Staple: Back";
                    break;
                case 3:
                    stapleMode = "Staple: Booklet";
                    break;
            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel(stapleMode)
                    .build());
        }

        // Punch if different than none
        if (devMode.nPunchMode != 0) {
            String punchMode = null;
            switch (devMode.nPunchMode) {
                case 14:
                    punchMode = "Punch: Main";
                    break;
                case 15:
                    punchMode = "Punch: Sub";
                    break;
            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel(punchMode)
                    .build());
        }

        // Duplex
        String duplexMode = null;
        if (devMode.dmDuplex == 1) {
            duplexMode = "Duplex: Off";
        } else if (devMode.dmDuplex == 2) {
            duplexMode = "Duplex: Long Edge";
        } else  if (devMode.dmDuplex == 3) {
            duplexMode = "Duplex: Short Edge";
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Preferences")
                .setLabel(duplexMode)
                .build());

        // Color
        String color= null;
        if (devMode.dmColor == 1) {
            color = "Color: Monochrome";
        } else if (devMode.dmColor == 2) {
            color = "Color: Color";
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Preferences")
                .setLabel(color)
                .build());

        // Send Job details

        // Set the current printer name
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Job")
                .setLabel(Globals.getCurrentPrinter().getName())
                .build());

        // Compute the total pages
        int totalPages = (devMode.sEndPage - devMode.sStartPage) + 1;

        // Pages come from the device mode's range and the printed count is pages times copies:
        // pages 1 to 3 with 2 copies give 3 pages and 6 printed.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Job")
                .setLabel("Total Pages (Avg.)")
                .setCustomMetric(1, totalPages)
                .build());

        // Get the number of pages printed
        int total = totalPages * copies;

        // Get the color mode
        String colormode = (devMode.dmColor == 2) ? "Colored" : "Monochrome";

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Job")
                .setLabel("Total Printed")
                .setCustomMetric(1, total)  // 1st Custom Metrics is value
                .setCustomDimension(1, colormode) // 1st Custom Dimension is color
                .build());


        // Send Network Preferences

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (null == sharedPrefs) {
            return;
        }

        // "Authentication: Off" is sent only when none of the four switches is on.
        boolean hasEnabledAuthenticationOption = false;
        // Send certain authentication methods

        if (sharedPrefs.getBoolean("netManagerSwitch", false)) {
            hasEnabledAuthenticationOption = true;

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel("Authentication: Net Manager")
                    .build());
        }

        if (sharedPrefs.getBoolean("jobAccountingSwitch", false)) {
            hasEnabledAuthenticationOption = true;

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel("Authentication: Job Accounting")
                    .build());
        }

        if (sharedPrefs.getBoolean("userLoginSwitch", false)) {
            hasEnabledAuthenticationOption = true;

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel("Authentication: User Login")
                    .build());
        }

        if (sharedPrefs.getBoolean("privatePrintSwitch", false)) {
            hasEnabledAuthenticationOption = true;

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel("Authentication: Private Print")
                    .build());
        }

        if (!hasEnabledAuthenticationOption) {

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel("Authentication: Off")
                    .build());
        }

        // Send the IP type
        String ipTypeText = sharedPrefs.getString("ipAddressType", getString(R.string.ipv4));
        // Any stored IP type other than the IPv4 string counts as IPv6.
        String ipType = (ipTypeText.equalsIgnoreCase(getString(R.string.ipv4))) ? "IPv4" : "IPv6";

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Other")
                .setAction("Network")
				.setLabel(ipType)
                .build());

        // Send info about the photo edit
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Job")
                .setLabel("Photo Edit")
                .build());
    }

// Handle changes in page size and/or orientation

    public void updatePageSizeAndOrientation() {
        // Applies a new paper size or orientation to the page frame for non-TIFF images only, and
        // enables Delete only when more than one layer exists.
        if (m_fileFullPath == null || m_fileFullPath.isEmpty()) {
            return;
        }
        boolean IsImageFile = Common.IsImageFile(m_fileFullPath);
        if (!IsImageFile) return;
        boolean IsTiffFile = Common.IsTIFFFile(m_fileFullPath);
        if (IsTiffFile) return;

        if (Globals.getCurrentPrinter().getDevMode() == null)
        {
            return;
        }

        if (prevOrientation != Globals.getCurrentPrinter().getDevMode().dmOrientation) {
            prevOrientation = Globals.getCurrentPrinter().getDevMode().dmOrientation;
        }

        m_PageLayout.updatePageSizeAndOrientation();
        if (null != images && null != images.layers && images.layers.size() > 1){
            m_deletePhoto.setEnabled(true);
            m_deletePhoto.setAlpha(1.0f);
        }
        else {
            m_deletePhoto.setEnabled(false);
            m_deletePhoto.setAlpha(0.5f);
        }
    }

    /**
     * Polls the front panel every 2000 ms from now on. The timer thread posts each tick to
     * handler, made on the calling thread, and each tick starts a new GetFrontPanelMessageTask
     * kept in GetFPTask.
     */
    public void callAsynchronousTask() {
        handler = new Handler();
        // A print started again replaces the polling of the one before.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (getActivity() != null) {
                                GetFPTask = new GetFrontPanelMessageTask(getActivity());
                                GetFPTask.execute();
                            }

                        } catch (Exception e) {
                            // polling failures are ignored
                        }
                    }
                });

            }
        };
        // execute in every 2 sec
        timer.schedule(doAsynchronousTask, 0, 2000);
    }

    /**
     * Asks for a job accounting ID of 1 to 8 characters. The result goes to mHandler as
     * DIALOG_CLICKED with true, or with false on cancel, back or an empty entry.
     */
    public void showPromptJobAccountingDialog() {
        // Get input from dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout accountingNumber = (LinearLayout) inflater.inflate(R.layout.job_account_id, null);
        ClearableEditText accountIdEditText = accountingNumber.findViewById(R.id.id_box);
        jobAccountIdEditText = accountIdEditText.getEditText();
        jobAccountIdEditText.setText("");
        promptJobAccounting = accountingNumber.findViewById(R.id.promptJobAccountingCheckbox);
        promptJobAccounting.setVisibility(View.GONE);
        //constraint the number of characters to be entered
        InputFilter inputFilters[] = new InputFilter[1];
        inputFilters[0] = InputFilters.jobAccountIdFilter;
        jobAccountIdEditText.setFilters(inputFilters);
        // OK is enabled only while the field has at least one character.
        jobAccountIdEditText.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() < 1) {
                    if (jobAccountingDialog != null) {
                        jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                } else {
                    if (jobAccountingDialog != null) {
                        jobAccountingDialog.getButton(
                                AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.account_id)).setView(accountingNumber)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        jobAccountingDialog = null;
                        //User has cancelled
                        //Send result to handler
                        mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(false)));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        jobAccountingDialog = null;
                        //User has cancelled
                        //Send result to handler
                        mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(false)));
                    }
                });
        jobAccountingDialog = builder.create();

        jobAccountingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The OK listener is set after the dialog shows so that it can keep the dialog
                // open; a builder listener would close it on every tap, including one with a
                // too-long ID.
                jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String accountingInput = jobAccountIdEditText.getText().toString();
                        // An empty ID is handled like a cancel: the handler gets DIALOG_CLICKED with
                        // false, the same message the Cancel button and the back key send.
                        if (accountingInput.isEmpty()) {
                            jobAccountingDialog.dismiss();
                            jobAccountingDialog = null;
                            //User has cancelled
                            //Send result to handler
                            mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(false)));
                            return;
                        }
                        // More than 8 characters shows a hint and leaves the dialog open.
                        if (jobAccountIdEditText.getText().toString().length() > 8) {
                            Toast.makeText(getActivity(), R.string.job_account_id_desc, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The typed ID is stored in Globals before the handler prints.
                        Globals.setJobAccountID(jobAccountIdEditText.getText().toString());
                        jobAccountingDialog.dismiss();
                        jobAccountingDialog = null;
                        //Send result to handler
                        mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(true)));
                    }
                });

            }
        });

        jobAccountingDialog.show();
        if (jobAccountingDialog.getWindow() != null) {
            jobAccountingDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Disable OK if no number entered
        if (jobAccountIdEditText.length() < 1) {
            jobAccountingDialog.getButton(
                    AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            jobAccountingDialog.getButton(
                    AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * Shows the indeterminate printing dialog, which can't be cancelled.
     */
    private void showPrintingProgressDialog() {
        mPrintingDialog = new ProgressDialog(getActivity());
        Log.d("PreviewFragment", "activity = " + getActivity() + "onOperationStarted() mPrintingDialog = " + mPrintingDialog);
        mPrintingDialog.setIndeterminate(true);
        mPrintingDialog.setMessage(getString(R.string.printing));
        mPrintingDialog.setCancelable(false);
        mPrintingDialog.setCanceledOnTouchOutside(false);
        mPrintingDialog.show();
        Log.d("PreviewFragment", "activity = " + getActivity() + "onOperationStarted() mPrintingDialog.show()");
    }

    /**
     * Reopens the TIFF loading dialog after recreation; the retained mTiff supplies it, and
     * nothing shows when mTiff is null.
     */
    private void showTiffLoadingDialog() {
        if (mTiff != null) {
            mTiffDialog = mTiff.getProgressDialogInstance(getActivity());
            Log.d("PreviewFragment", "activity = " + getActivity() + "onOperationStarted() mTiffDialog = " + mTiffDialog);
            mTiffDialog.show();
        }


    }

    /**
     * Keeps the dragged or scaled photo inside its view by clamping the offset to 0..(view size -
     * image size) on each axis. With a 1000-wide view and a 600-wide image, x 450 becomes 400 and
     * x -20 becomes 0; the checks compare the first offset, so the later one wins when both apply.
     */
    void onPhotoTransformed() {
        if(m_BmpPreview != null) {
            float[] v = new float[9];
            currentImageView.getImageMatrix().getValues(v);
            RectF boundaryF = new RectF(0, 0, m_BmpPreview.getWidth(), m_BmpPreview.getHeight());
            currentImageView.getImageMatrix().mapRect(boundaryF);
            float imageWidth = boundaryF.right - boundaryF.left;
            float imageHeight = boundaryF.bottom - boundaryF.top;
            float offsetXPrivate = currentImageView.getWidth() - imageWidth;
            float offsetYPrivate = currentImageView.getHeight() - imageHeight;
            float translateX = v[Matrix.MTRANS_X];
            float translateY = v[Matrix.MTRANS_Y];
            if(translateX > offsetXPrivate) {
                v[Matrix.MTRANS_X] = offsetXPrivate;
            }
            if(translateY > offsetYPrivate) {
                v[Matrix.MTRANS_Y] = offsetYPrivate;
            }
            if(translateX < 0) {
                v[Matrix.MTRANS_X] = 0;
            }
            if(translateY < 0) {
                v[Matrix.MTRANS_Y] = 0;
            }
            Matrix mat = new Matrix();
            mat.setValues(v);
            currentImageView.setImageMatrix(mat);
            currentImageView.invalidate();
        }
    }

    /**
     * Decodes the image at half size and turns it by its EXIF rotation; the bounds pass with the
     * same sample size gives the halved width and height used for the new bitmap.
     */
    private Bitmap adjustBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 2;
        BitmapFactory.decodeFile(imagePath, options);
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = 2;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, option);

        Bitmap rotatedBitmap = bmp;
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = exifToDegrees(orientation);

            Matrix mtx = new Matrix();
            if (orientation != 0f) {
                mtx.preRotate(rotate);
                }
            rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, options.outWidth, options.outHeight, mtx, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the EXIF data cannot be read, the bitmap is returned as decoded.
        return rotatedBitmap;
    }

    private void showFrameLayout(boolean show){
        if(show) {
            m_frameLayout.setVisibility(View.VISIBLE);
        }else{
            m_frameLayout.setVisibility(View.GONE);
        }
    }

    private void showImageView(boolean isVisible){
        if(isVisible){
            m_ImageView.setVisibility(View.VISIBLE);
        }else{
            m_ImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the edit layers. The first call builds the ViewPort from the preview bitmap, sized to
     * the recorded canvas or to the image view and centred, with one layer for the argument file;
     * later calls only restore the border and the Add button.
     */
    private void movePhotos() {
        FrameLayout.LayoutParams layoutParams;
        showFrameLayout(true);
        showImageView(false);

        if (images == null){
            // disabled Delete Photos option first
            m_deletePhoto.setEnabled(false);
            m_deletePhoto.setAlpha(0.5f);

            // The preview's current bitmap becomes the first layer.
            Bitmap bmp = ((BitmapDrawable)m_ImageView.getDrawable()).getBitmap();
            // create a new container for the image layers
            images = new ViewPort(getContext(), m_fileFullPath, m_frameLayout); //Parent Container
            Log.d("PreviewFragment", "Canvas width:" +canvasWidth + "canvasHeight:" +canvasHeight);
            if(canvasWidth !=0 && canvasHeight!=0) {
                layoutParams = new FrameLayout.LayoutParams(canvasWidth, canvasHeight);
            }else{
                layoutParams = new FrameLayout.LayoutParams(m_ImageView.getWidth(), m_ImageView.getHeight());
            }

            layoutParams.gravity = Gravity.CENTER;
            images.setLayoutParams(layoutParams);
            m_frameLayout.addView(images);
            Layer layer = new Layer(getContext(), images, bmp, m_fileFullPath, m_frameLayout, 0f);
            images.layers.add(layer);

            // set the image currently being edited
            setCurrentImage(bmp, layer);
            EditPhoto.setViewPortImages(images);

        } else{
            // Coming back with more than one layer restores the border that editImageDone removed.
            if(images.layers.size() >1)
                addBlueBorder();

            if(images.layers.size() <8){
                m_addPhoto.setEnabled(true);
                m_addPhoto.setAlpha(1.0f);
            }
        }
    }

    /**
     * load photo from gallery or camera to view window in the fragment
     * @param bmp image to be loaded
     */
    private void addMorePhotos(Bitmap bmp, String filePath) {
        // Adds a layer for the photo and selects it, up to 8 layers. The previous selection loses
        // its border, and with more than one layer the new one gets it and Delete is enabled; at 8
        // Add is disabled, and beyond that an error is shown.
        if(images.layers.size() < 8) {

            removeBlueBorderBeforeAddingNewImage();

            Log.d("PreviewFragment", "addMorePhotos layers: " + images.layers.size());
            Layer layer = new Layer(getContext(), images, bmp, filePath, m_frameLayout, 0f);
            images.layers.add(layer);

            // set the image currently being edited
            setCurrentImage(bmp, layer);
            EditPhoto.setCurrentLayer(layer);

            if (images.layers.size() > 1) {
                addBlueBorder(); /*Blue Border */
                m_deletePhoto.setEnabled(true);
                m_deletePhoto.setAlpha(1.0f);
            } else {
                m_deletePhoto.setEnabled(false);
                m_deletePhoto.setAlpha(0.5f);
            }

            if (images.layers.size() == 8) { //disable add option once the layer count is equal to 8
                m_addPhoto.setEnabled(false);
                m_addPhoto.setAlpha(0.5f);
            }
            Log.d("PreviewFragment", "setCurrentLayer: " + layer);
        }else{
            m_addPhoto.setEnabled(false);
            m_addPhoto.setAlpha(0.5f);

            // show the snack bar with the photo limit error
            showSnackbarError(getResources().getString(R.string.photo_limit_error));
        }
    }

    /**
     * Adds picked photos in order until 8 layers exist, clearing the old border once before the
     * first and bordering the last one added; the last photo added becomes the selection.
     */
    private void addMultiplePhotos(List<MultiplePhoto> multiplephoto) {
        m_deletePhoto.setEnabled(true);
        m_deletePhoto.setAlpha(1.0f);
        Bitmap bmp;
        String filePath;
        int i = 0;
        boolean isFirstIteration = false;
        for (MultiplePhoto m: multiplephoto) {
            bmp = m.getBitmap();
            filePath = m.getFilePath();

            if(images.layers.size() >= 8){
                m_addPhoto.setEnabled(false);
                m_addPhoto.setAlpha(0.5f);
                showSnackbarError(getResources().getString(R.string.photo_limit_error));
                break;
            }
            else {
                if(!isFirstIteration ) {
                    isFirstIteration = true;
                    removeBlueBorderBeforeAddingNewImage();
                }

                Log.d("PreviewFragment", "addMorePhotos layers: " + images.layers.size());
                Layer layer = new Layer(getContext(), images, bmp, filePath, m_frameLayout, 0f);
                images.layers.add(layer);

                // set the image currently being edited
                setCurrentImage(bmp, layer);
                EditPhoto.setCurrentLayer(layer);

                if( i == multiplephoto.size()-1) {
                    Log.d("PreviewFragment", "Add blue border to the last image");
                    addBlueBorder(); /*Blue Border */
                }

                i++;

                Log.d("PreviewFragment", "setCurrentLayer: " + layer);
            }
        }
    }

    /**
     * Removes the currently selected photo from the screen View
     */
    private void deletePhotosTemporary() {
        // Removes the selected layer without changing buttons; crop and rotate add its replacement
        // right after.
        Log.d("PreviewFragment", "deletePhotos"+ EditPhoto.getCurrentLayer());
        images.layers.remove(EditPhoto.getCurrentLayer());
    }

    /**
     * Deletes the currently selected photo from the screen View
     *
     * @return true if delete operation was a success
     * false otherwise
     */
    private boolean deletePhotosPermanently(){
        Log.d("PreviewFragment", "deletePhotos"+ EditPhoto.getCurrentLayer());
        if(images.layers.size() > 1) { /*Keep at least 1 image*/
            Log.d("PreviewFragment", "deletePhotos Size:"+ images.layers.size());
            images.layers.remove(EditPhoto.getCurrentLayer());
            Log.d("PreviewFragment", "deletePhotos Size:"+ images.layers.size());
            // The last remaining layer becomes the selection.
            Layer layer = images.layers.get(images.layers.size()-1);
            if (layer != null){
                setCurrentImage(layer.bitmap, layer);
            }

            if(images.layers.size() == 1){
                m_deletePhoto.setEnabled(false);
                m_deletePhoto.setAlpha(0.5f);
            } else {
                addBlueBorder(); /*Blue Border */
            }

            if(images.layers.size() < 8){
                m_addPhoto.setEnabled(true);
                m_addPhoto.setAlpha(1.0f);
            }
            return true;
        }
        return false;
    }

    /**
     *  sets the current image being edited
     * @param bmp the image (in Bitmap form) being acted on be the various
     *               edit actions. This is used to get that image's
     *               source dimensions
     * @param layer the layer whose fields will be modified and is being rendered
     *              onto the Pages rendered Bitmap
     */
    private void setCurrentImage(@NonNull Bitmap bmp, Layer layer){
        Log.d("PreviewFragment", " setCurrentImage()" + bmp);
        // The ImageView isn't placed in a layout; EditPhoto keeps it, the bitmap and the layer as
        // the shared selection read by crop, rotate, delete and the border code.
        ImageView imgTemp = new ImageView(getContext());
        imgTemp.setImageBitmap(bmp);
        EditPhoto.setCurrentPhotoSelected(imgTemp);
        EditPhoto.setCurrentBitmapSelected(bmp);
        EditPhoto.setCurrentLayer(layer);
    }

    /**
     * gets the absolute file path of an image in Android gallery
     * @param data the selected image to display
     * @return absolute file path of the selected gallery image
     */
    private String getCurrentPhotoPath(Intent data){
        String filePath = Common.getFilePath(data.getData(), getContext());

        //Fall back to the image path helper when no absolute path is available
        if((filePath == null) || (filePath.isEmpty())){
            filePath = Common.getImagePath(getContext(), data.getData(), mIndexEditPhoto);
            mIndexEditPhoto++;
        }

        Log.d("PreviewFragment", "single file - image path: " + filePath);

        //Set print name
        Common.setPrintFileName(filePath);

        return filePath;
    }

    /**
     * Draws the edit frame into one bitmap, shows it, saves it to internal storage and makes that
     * file the print file; errors are only logged.
     */
    private void convertLayoutToBitmap(){
        try {
            FrameLayout framelayout = m_view.findViewById(R.id.frameLayoutImages);
            framelayout.setDrawingCacheEnabled(true);
            framelayout.buildDrawingCache();
            Bitmap bm = framelayout.getDrawingCache();
            m_ImageView.setImageBitmap(bm);

            //get IMAGE TEMP FILE
            String filePath = saveToInternalStorage(bm);
            //Set print name
            Common.setPrintFileName(filePath);
            Log.d("PreviewFragment", Common.getPrintFileName());
        }catch (Exception e){
			Log.d("PreviewFragment", e.getMessage());
        }
    }

    /**
     * Loads up Gallery to select one or more images
     */
    public void loadPhotos() {
        // Opens the gallery for one or more images, answered in onActivityResult with request 25.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 25);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <BR>DESC: startActivityForResult callback after loadPhotos start
     * processes data sent from Gallery(=android.intent.action.PICK) into bitmap 
     * <BR> Gallery gives a Uri object to access image selected in the URI
     * use conversion helpers to get absolute file path and bitmap
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 25 adds picked photos as layers; request 30 copies a saved scan file to the
        // place the user chose.
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp;
        switch (requestCode) {
            case 25:
                if (null != data) {
                    // layerCount starts at the current layer count and grows with each image read.
                    int layerCount = images.layers.size();

                    // Several picked items come as ClipData and are taken while fewer than 8
                    // layers exist, so with 3 layers and 7 picked only 5 are read, after which Add
                    // is disabled and the limit message shows.
                    if(data.getClipData() != null && data.getClipData().getItemCount() > 1){
                        List<MultiplePhoto> list = new ArrayList<MultiplePhoto>();
                        Uri fileURI;
                        ClipData clipData = data.getClipData();
                        if(clipData != null){
                            List<String> extensionList = new ArrayList<String>();

                            boolean isFilesNotSupported = false;
                            for (int j = 0; j < clipData.getItemCount() && layerCount < 8 ; j++){

                                fileURI = clipData.getItemAt(j).getUri();

                                Log.d("PreviewFragment", "multiple files - uri: "+fileURI);
                                String filePath="";
                                try {
                                    MultiplePhoto m = new MultiplePhoto();
                                    Log.d("PreviewFragment", "file path "+fileURI.toString());
                                    Log.d("PreviewFragment", "file path "+data.toString());

                                    Log.d("PreviewFragment", "multiple files - getImagePathUri["+j+"]: "+ Common.getFilePath(fileURI, getContext()) );
                                    filePath = Common.getImagePath(getContext(), fileURI, mIndexEditPhoto);
                                    mIndexEditPhoto++;
                                    m.setBitmap(Memory.loadBitmapFromFile(new File(filePath)));
                                    m.setFilePath(filePath);

                                    list.add(m);

                                    //Add file extension to list
                                    int indexPost  = filePath.lastIndexOf(".");
                                    String fileExtension = filePath.substring(indexPost).toLowerCase();
                                    extensionList.add(fileExtension);

                                }catch (Exception e){
                                    Log.d("PreviewFragment", e.toString());
                                }

                                // A non-image stops the loop and every picked photo is refused
                                // with a message; TIFF mixed with other types, or more than one
                                // TIFF, is refused too.
                                if(!Common.IsImageFile(filePath)) {
                                    Log.d("PreviewFragment", filePath);
                                    isFilesNotSupported = true;
                                    break;
                                }
                                layerCount++;
                            }

                            if(layerCount == 8) { // We disable and add buttons
                                m_addPhoto.setEnabled(false);
                                m_addPhoto.setAlpha(0.5f);

                                // show the snack bar with the photo limit error
                                showSnackbarError(getResources().getString(R.string.photo_limit_error));
                            }

                            if(isFilesNotSupported){

                                String snackbarMessage = getString(R.string.error_unsupported_img_files_selected);

                                showSelectImageErrorSnackBar(snackbarMessage);
                            }else if(Common.isTiffMixedWithOtherImageTypes(extensionList)){
                                String snackbarMessage = getString(R.string.error_tiff_mixed_with_other_img_types);
                                showSelectImageErrorSnackBar(snackbarMessage);

                            }else if(Common.isMultipleTiffFileSelected(extensionList)){
                                String snackbarMessage = getString(R.string.error_only_one_tiff_should_be_selected);
                                showSelectImageErrorSnackBar(snackbarMessage);
                            }else{
                                addMultiplePhotos(list);
                            }

                        }
                    }else {
                        String filePath;
                        // A single pick may still come as ClipData with no data URI.
                        if(data.getData() == null){
                            //Single item delivered through ClipData
                            filePath = Common.getImagePath(requireActivity(), data.getClipData().getItemAt(0).getUri(), mIndexEditPhoto++);
                        }else {
                            //Single Image is selected
                            filePath = Common.getImagePath(requireActivity(), data.getData(), mIndexEditPhoto++);

                        }
                        try {
                            if (Common.IsImageFile(filePath)) {
                                // A TIFF can't be added as a layer.
                                if(Common.IsTIFFFile(filePath)){

                                    String snackbarMessage = getString(R.string.error_tiff_mixed_with_other_img_types);
                                    showSelectImageErrorSnackBar(snackbarMessage);
                                }else{
                                    bmp = Memory.loadBitmapFromFile(new File(filePath));
                                    addMorePhotos(bmp, filePath);
                                }
                            } else {

                                String snackbarMessage = getString(R.string.error_unsupported_img_file_selected);
                                showSelectImageErrorSnackBar(snackbarMessage);
                            }
                        } catch (OutOfMemoryError e) {
                            // A photo too large to decode is reported as unsupported.
                            Log.d("PreviewFragment", e.toString());
                            showSelectImageErrorSnackBar(getString(R.string.error_unsupported_img_file_selected));
                        }catch (Exception e) {
                            Log.d("PreviewFragment", e.toString());
                            showSelectImageErrorSnackBar(getString(R.string.error_unsupported_img_file_selected));
                        }
                    }
                }
                break;
            case 30:
                // The path is taken even when the picker was cancelled, so the stack stays matched
                // to the pickers still open.
                String savedFilePath = mScanLocationTempFilePaths.poll();
                if (null != data) {
                    // The copy runs on an I/O thread and reports on the main thread; the
                    // disposable is cleared in onDestroy.
                    final Observable<Object> rxFileCreate = getCreateFileObservable(data, savedFilePath);
                    final DisposableObserver<Object> fileCreateObserver = getCreateFileObserver();
                    mCompositeDisposables.add(rxFileCreate.subscribeWith(fileCreateObserver));

                }
                break;
        }

    }


    // Observer for creating file
    // consumed by <code>rxFileCreate</code>
    private DisposableObserver<Object> getCreateFileObserver() {
        // Toasts when the copy completes or fails; there are no items to handle.
        return (new DisposableObserver<Object>() {
            @Override
            public void onComplete() {
                Toast.makeText(getActivity(), getString(R.string.file_saved), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNext(@NonNull Object o) {
                // end method - does nothing
            }
        });
    }

    // threaded job for copying the saved temp file
    // to the location chosen by the user and then
    // use RXObservable to broadcast result
    private Observable<Object> getCreateFileObservable(Intent data, String savedFilePath){
        // fromRunnable completes without emitting items, so only onComplete or onError of the
        // observer runs.
        return Observable.fromRunnable(() -> Common.copySavedFileToFileSystem(savedFilePath, data.getData(), (AppCompatActivity) requireActivity()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Show alert of File error with a Select new files option
     */
    private void showSelectImageErrorSnackBar(String snackbarMessage){
        // Shows the message with an action that opens the gallery again under request 25.
        Snackbar snackBar = Snackbar.make(m_view, snackbarMessage, Snackbar.LENGTH_LONG);
        snackBar.setAction(getString(R.string.select_photos_snackbar_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Loads up Gallery to select images
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, 25);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        snackBar.show();
    }

    /**
     * save the rendered image to Android Internal storage
     * @param bitmapImage image to save
     * @return file path to saved image
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        // Writes to profile.jpg in the private imageDir, replacing the previous flattened image:
        // JPEG at quality 100 with cloud print on, PNG otherwise.
        ContextWrapper cw = new ContextWrapper(getContext());
        // private app directory "app_imageDir"
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,"profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            if (IsGalmerioCloudPrintOn) bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            else bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath.toString();
    }

    /**
     * show snackbar with centered text
     * @param text to display
     */
    private void showSnackbarError(String text) {
        // Shows the text centred in a long snackbar on the activity's content view.
        Activity activity = getActivity();
        Snackbar snackBar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);

        View snackbarView = snackBar.getView();
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        snackBar.show();
    }

    /**
     * Gives the current layer back the bitmap saved by addBlueBorder, when a border is on.
     */
    private void removeBlueBorder(){
        Log.d("PreviewFragment", "removeBlueBorder()");
        if (EditPhoto.getOriginalBitmap() != null && EditPhoto.isBlueBorderPresent){
            Layer layer = EditPhoto.getCurrentLayer();
            layer.bitmap = EditPhoto.getOriginalBitmap();

            EditPhoto.setCurrentLayer(layer);
            EditPhoto.isBlueBorderPresent = false;
        }
    }

    /**
     * Takes the border off the selected layer before a new one is added. Scanning from the end,
     * the first selected layer, when more than one layer exists, gets the saved unbordered bitmap
     * and is moved to the end of the list.
     */
    private void removeBlueBorderBeforeAddingNewImage(){
        Log.d("PreviewFragment", "removeBlueBorder()");
        ViewPort viewPort = EditPhoto.getViewPortImages();
        if(viewPort!=null){
            for (int i = viewPort.layers.size()-1; i>=0 ;i--){
                Layer layer = viewPort.layers.get(i);
                if(viewPort.layers.size() > 1 && layer.isSelected){
                    viewPort.layers.remove(layer);
                    Log.d("PreviewFragment", "Remove blue border");
                    layer.isSelected = false;
                    layer.bitmap = EditPhoto.getOriginalBitmap();
                    viewPort.layers.add(layer);
                    EditPhoto.isBlueBorderPresent = false;
                    break;
                }
            }
        }
    }

    /** add a blue border to a Layer bitmap to indicate that it
     * is currently being edited
     */
    @SuppressLint("Range")
    private void addBlueBorder(){

        // Marks the current layer selected and swaps its bitmap for a bordered copy, keeping the
        // unbordered bitmap in EditPhoto for removal.
        Layer layer = EditPhoto.getCurrentLayer();
        layer.isSelected = true;
        Log.d("PreviewFragment", "Add blue border");
        EditPhoto.setOriginalBitmap(layer.bitmap);
        layer.bitmap =  addBorder(layer.bitmap, 10);
        EditPhoto.isBlueBorderPresent = true;
    }

    /**
     * creates a copy of the bitmap image surrounded by a blue border
     * @param bm bitmap image
     * @param borderSize size between the bitmap image and blue border
     * @return  the bitmap with the blue border around it
     */
    private Bitmap addBorder(@NonNull Bitmap bm, final int borderSize) {
        // The copy is 2*borderSize larger each way and filled blue, with the bitmap drawn at
        // (borderSize, borderSize): 400x300 with 10 becomes 420x320.
        int offset = borderSize * 2;
        Bitmap bmpWithBorder = Bitmap.createBitmap(bm.getWidth() + offset, bm.getHeight() + offset, bm.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(getResources().getColor(R.color.colorIrisBlue));
        canvas.drawBitmap(bm, borderSize, borderSize, null);

        return bmpWithBorder;
    }

    /***
     * Converts an Exif orientation value into a rotation in degrees
     * clockwise.
     *
     * @param exifOrientation
     * @return rotation in degrees
     */
    private int exifToDegrees(int exifOrientation) {
        // Orientations other than the three rotations, flips included, give 0.
        int rotation = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            rotation = 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            rotation = 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            rotation = 270;

        return rotation;
    }

    /**
     * Decodes one image file on a background thread; the listener's callbacks run on the main
     * thread before and after.
     */
    public static class ImageLoader extends AsyncTask<String, String, Bitmap> {

        private File mImageFile;
        private LoadImageTaskListener mImageLoaderListener;

        public ImageLoader(File imageFile, LoadImageTaskListener loadImageTaskListener) {
            mImageFile = imageFile;
            mImageLoaderListener = loadImageTaskListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mImageLoaderListener != null) {
                mImageLoaderListener.onPreExecute();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return Memory.loadBitmapFromFile(mImageFile);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (mImageLoaderListener != null) {
                mImageLoaderListener.onPostExecute(bitmap);
            }
        }

        public interface LoadImageTaskListener {

            void onPreExecute();

            void onPostExecute(Bitmap bitmap);
        }
    }

    /**
     * scale factor taken from the larger of the two given sizes
     */
    private float getScaleBitmapImageView(int bitmapWidth, int bitmapHeight, float viewWidth, float viewHeight){
        // The larger of viewWidth and viewHeight is divided by its own bitmap size, and ties use
        // viewHeight/bitmapHeight. For bitmapWidth=1000, bitmapHeight=800, viewWidth=500,
        // viewHeight=300 the result is 500/1000 = 0.5. A zero bitmap size gives an infinite or NaN
        // result.
        return (viewWidth > viewHeight)?  viewWidth/bitmapWidth: viewHeight/bitmapHeight;
    }




    /**
     * The class <code>MatrixValues</code>makes available matrix values from
     * the matrix stored in the Layers <code>Matrix</code>. This Matrix holds
     * all the reflections, positions, and size.
     * <p>
     * This class makes also available the Layers ImageView height and width.
     */

    private class MatrixValues {
        // ------------------------------------------------------------------------
        /**Fields: Matrix Values and ImageView size for the Bitmap
         *
         */
        private Layer layer = null;
        private float transX;
        private float transY;
        private float imageViewWidth;
        private float imageViewHeight;

        /**
         * Instantiates a new Matrix values.
         *
         * @param layer a layer holding the matrix to get matrix values
         */
        public MatrixValues(Layer layer){
            this.layer = layer;
        }

        /**
         * Gets translation x value.
         *
         * @return translation x value
         */
        public float getTransX() {
            return this.transX;
        }

        /**
         * Gets translation y value.
         *
         * @return the translation y value
         */
        public float getTransY() {
            return transY;
        }

        /**
         * Gets image view width.
         *
         * @return the image view width
         */
        public float getImageViewWidth() {
            return imageViewWidth;
        }

        /**
         * Gets image view height.
         *
         * @return the image view height
         */
        public float getImageViewHeight() {
            return imageViewHeight;
        }

        /**
         * reads the layer matrix and sets all values
         */
        public MatrixValues setMatrixValues(){
            // Translation is read as it is, and the on-screen size is scale times bitmap size:
            // scale 0.5 on 800x600 gives 400x300. The getters return 0 until this runs.
            float[] f = new float[9];
            layer.getMatrix().getValues(f);
            float scaleX = f[Matrix.MSCALE_X];
            float scaleY = f[Matrix.MSCALE_Y];

            transX = f[Matrix.MTRANS_X];
            transY = f[Matrix.MTRANS_Y];

            imageViewWidth = scaleX * layer.bitmap.getWidth();
            imageViewHeight = scaleY * layer.bitmap.getHeight();
            return this;
        }
    }

    /**
     * The class <code>Rotation</code>makes available the width and height
     * of a bitmap after it has been rotated.
     *
     */
    private class Rotation {

        /**All these 3 values shows the degrees for rotation. */
        public static final int rotate90 = 90;
        public static final int rotate180 = 180;
        public static final int rotate270 = 270;

        /**Fields: the width and height of a bitmap
         * and the rotation direction */
        private int actualWidth;
        private int actualHeight;
        private int tempRotation;

        /**Decode options holding the size of the non-rotated bitmap
         *
         */
        private BitmapFactory.Options fullResOptions;

        /**
         * Instantiates a new Rotation holding the bitmap size and direction in degrees.
         *
         * @param fullResOptions: decode options holding the bitmap size
         * @param tempRotation:  the rotation direction
         */
        public Rotation(BitmapFactory.Options fullResOptions, int tempRotation){
            this.fullResOptions = fullResOptions;
            this.tempRotation = tempRotation;
        }

        /**
         * Gets actual width after rotating a bitmap
         *
         * @return actual width after rotating a bitmap
         */
        public int getActualWidth() {
            return this.actualWidth;
        }

        /**
         * Gets actual height after rotating a bitmap
         *
         * @return actual height after rotating a bitmap
         */
        public int getActualHeight() {
            return this.actualHeight;
        }

        /**Sets actual width and height values based on the direction;
         * width and height are swapped for 90 or 270 degrees
         */
        public  Rotation rotate(){
            Log.d("PreviewFragment", "render() - rotation: "+tempRotation);

            // if we've rotated either right or left then we need to swap
            // the height and width
            switch (tempRotation) {
                case Rotation.rotate90:
                    actualWidth = fullResOptions.outHeight;
                    actualHeight = fullResOptions.outWidth;
                    break;
                case Rotation.rotate270:
                    actualWidth = fullResOptions.outHeight;
                    actualHeight = fullResOptions.outWidth;
                    break;
                case Rotation.rotate180:
                    actualWidth = fullResOptions.outWidth;
                    actualHeight = fullResOptions.outHeight;
                    break;
                default:
                    actualWidth = fullResOptions.outWidth;
                    actualHeight = fullResOptions.outHeight;
                    break;
            }
            return this;
        }
    }

	/**
	 * Handles touch on the preview or a layer: pinch scales and drag moves, both through the
	 * view's image matrix, and mode keeps a pinch from turning into a drag partway through.
	 */
	class ImageTouchListener implements View.OnTouchListener {
		PhotoPinchListener pinchListener = new PhotoPinchListener();
		ScaleGestureDetector pinchDetector = new ScaleGestureDetector(getActivity(), pinchListener);
		GestureDetector dragDetector = new GestureDetector(getActivity(), new PhotoDragListener());

		/**
		 * Rotation of the selected photo in degrees, 0 to 270 in steps of 90.
		 */
		float rotation = 0;
		TouchMode mode = TouchMode.NONE;
	    
		/**
		 * Reloads the print file into the preview in the background and at once discards the edit
		 * layers and the frame's children; the caller sets the print file first.
		 */
		void reset() {
			
			if (null != m_BmpPreview) {
				m_ImageView.setImageBitmap(null);
				m_BmpPreview.recycle();
				m_BmpPreview = null;
			}
			new ImageLoader(new File(Common.getPrintFileName()), new ImageLoader.LoadImageTaskListener() {
				ProgressDialog progressDialog = null;
				
				@Override
				public void onPreExecute() {
					progressDialog = new ProgressDialog(getActivity());
					if( progressDialog != null ) {
						progressDialog.setMessage(getActivity().getString(R.string.loading_preview));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					}
				}
				
				@Override
				public void onPostExecute(Bitmap bitmap) {
					if( progressDialog != null && progressDialog.isShowing() ) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					PreviewFragment.this.m_BmpPreview =  bitmap;
					m_ImageView.setImageBitmap(m_BmpPreview);
					m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					rotation = 0;
				}
			}).execute();
			
			// With the ViewPort dropped, the next edit builds a new one from the reloaded preview.
			images = null;
			EditPhoto.setViewPortImages(null);
			if( m_frameLayout.getChildCount() > 0 ) {
				m_frameLayout.removeAllViews();
			}
		}
		
		private class PhotoDragListener extends GestureDetector.SimpleOnGestureListener {
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
								
				// The first scroll of a gesture becomes a drag; during a pinch, scrolls are
				// ignored.
				switch (mode) {
				case NONE:
					mode = TouchMode.DRAG;
					// fall through
				case DRAG:	
					currentImageView.setScaleType(ImageView.ScaleType.MATRIX);
					Matrix matrix = new Matrix(currentImageView.getImageMatrix());
					// distanceX and distanceY are the last position minus the new one, so the
					// image moves by their negatives.
					matrix.postTranslate(-distanceX, -distanceY);
					currentImageView.setImageMatrix(matrix);
					onPhotoTransformed();
					break;
				}	
				return true;
			}
		}
		
		/**
		 * Turns the selected photo 90 degrees about its centre and replaces its layer with one
		 * holding the turned bitmap and the same file; the rotation adds 90 to the layer's, so 270
		 * becomes 0.
		 */
		void rotate() {
			try {
				currentImageView = EditPhoto.getCurrentPhotoSelected();
				m_BmpPreview = EditPhoto.getCurrentBitmapSelected();
				Matrix matrix = new Matrix();
				matrix.postRotate(90, (m_BmpPreview.getWidth())/2.0f, (m_BmpPreview.getHeight())/2.0f);
				Log.d("PreviewFragment", "rotation: "+ rotation);
				rotation = (EditPhoto.getCurrentLayer().getRotation()+90)%360;
				Bitmap rotated = Bitmap.createBitmap(m_BmpPreview, 0, 0,
						m_BmpPreview.getWidth(), m_BmpPreview.getHeight(), matrix,
						true);

				Log.d("PreviewFragment", "rotation: "+rotation);

				m_BmpPreview.recycle();
				m_BmpPreview = rotated;
				currentImageView.setImageBitmap(m_BmpPreview);
				Layer layer = EditPhoto.getCurrentLayer();
				if (layer != null) {
					layer.onChange(matrix);
					String oldUri = EditPhoto.getCurrentLayer().uri;
					deletePhotosTemporary();
					addMorePhotos(m_BmpPreview, oldUri);
					EditPhoto.getCurrentLayer().setRotation(rotation);
					layer.setRotation(rotation);
				}
				onPhotoTransformed();

			} catch( NullPointerException ex ) {
				ex.printStackTrace();
				Log.e("Preview Fragment", "Exception occur on rotation");
			}

		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			dumpEvent(event);
			// The drag and pinch listeners move the photo in the touched view.
			currentImageView = (ImageView) view;
			// Both detectors see every event; ACTION_UP ends the gesture, and returning true keeps
			// the move and up events coming.
			pinchDetector.onTouchEvent(event);
			dragDetector.onTouchEvent(event);
		    switch (event.getAction() & MotionEvent.ACTION_MASK ) {
		      case MotionEvent.ACTION_UP:
		        mode = TouchMode.NONE;
		        break;
		    }
			return true;
		}
		
		/*
		   * --------------------------------------------------------------------------
		   * Method: Show touch event in event log. 
		   * Parameters:
		   *   event->The MotionEvent to trace. 				
		   * --------------------------------------------------------------------------
		   */
		private void dumpEvent(MotionEvent event) { 
			// The names cover action codes 0 to 9.
			String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , 
					 "POINTER_DOWN" , 
					 "POINTER_UP" , 
					 "7?" , 
					 "8?" , 
					 "9?" }; 
			StringBuilder sb = new StringBuilder(); 
			int action = event.getAction(); 
			int actionCode = action & MotionEvent.ACTION_MASK; 
			sb.append("event ACTION_" ).append(names[actionCode]);
			if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) { 
				sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT); 
				sb.append(")" ); 
			} 
			sb.append("[" ); 
			for (int i = 0; i < event.getPointerCount(); i++) { 
				sb.append("#" ).append(i); 
				sb.append("(pid " ).append(event.getPointerId(i)); 
				sb.append(")=" ).append((int) event.getX(i)); 
				sb.append("," ).append((int) event.getY(i)); 
				if (i + 1 < event.getPointerCount()) 
					sb.append(";" ); 
			} 
			sb.append("]" ); 
			Log.d("ImageTouchListener", sb.toString()); 
		} 

				
		/*
		   * --------------------------------------------------------------------------
		   * Inner class: PhotoPinchListener, for device's pinch gesture event. 
		   *  	 				
		   * --------------------------------------------------------------------------
		   */
		private class PhotoPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		    @Override
		    public boolean onScale(ScaleGestureDetector detector) {
		      // Scale is held between 0.1 and 1.0 times the fit-to-view scale on each axis: a
		      // 1000-wide view and a 2000-wide bitmap give 0.05 to 0.5.
		      try {
		        float[] values = new float[9];
		        float minScaleX = 0.1f * currentImageView.getWidth() / m_BmpPreview.getWidth();
				float maxScaleX = 1.0f*currentImageView.getWidth() / m_BmpPreview.getWidth();
				float minScaleY =0.1f*currentImageView.getHeight() / m_BmpPreview.getHeight();
				float maxScaleY = 1.0f*currentImageView.getHeight() / m_BmpPreview.getHeight();
		        switch (mode) {
		        case DRAG:
		        case NONE:
		          mode = TouchMode.ZOOM;
		          // fall through
		        case ZOOM:
		          currentImageView.setScaleType(ImageView.ScaleType.MATRIX);
		          Matrix matrix = new Matrix(currentImageView.getImageMatrix());          
		          matrix.getValues(values);
		          float scaleFactorX = values[Matrix.MSCALE_X];
		          float scaleFactorY = values[Matrix.MSCALE_Y];

		          // skip when already at a scale limit and scaling further past it
		          if ( (scaleFactorX != maxScaleX || !(detector.getScaleFactor() > 1)) &&
		        		  (scaleFactorY != maxScaleY || !(detector.getScaleFactor() > 1)) &&
		        		  (scaleFactorX != minScaleX || !(detector.getScaleFactor() < 1)) &&
		        		  (scaleFactorY != minScaleY || !(detector.getScaleFactor() < 1))) {
		        	  
		        	  // Enlarging scales about the image centre; shrinking scales about the
		        	  // fingers.
		        	  if(detector.getScaleFactor() > 1) {
		        		  // if new scale factor is going to be bigger then actual photo
		        		  // calculate center and post scale so photo won't move possibly
		        		  // outside the layer
		        		  float imageFocusX = values[Matrix.MTRANS_X] + ((m_BmpPreview.getWidth() * scaleFactorX)/2);
		        		  float imageFocusY = values[Matrix.MTRANS_Y] + ((m_BmpPreview.getHeight() * scaleFactorY)/2);
		        		  matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), imageFocusX, imageFocusY);
		        	  } else {
		        		  matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		        	  }
		        	  
		        	  matrix.getValues(values);
		        	  float newScaleFactorX = values[Matrix.MSCALE_X];
		        	  float newScaleFactorY = values[Matrix.MSCALE_Y];
		        	  
		        	  // Clamping sets both axes to the same value, and the later checks win.
		        	  if (newScaleFactorX < minScaleX) {
		        		  values[Matrix.MSCALE_X] = minScaleX;
		        		  values[Matrix.MSCALE_Y] = minScaleX;
		        	  }

		        	  if (newScaleFactorX > maxScaleX) {
		        		  values[Matrix.MSCALE_X] = maxScaleX;
		        		  values[Matrix.MSCALE_Y] = maxScaleX;
		        	  }

		        	  if (newScaleFactorY < minScaleY) {
		        		  values[Matrix.MSCALE_X] = minScaleY;
		        		  values[Matrix.MSCALE_Y] = minScaleY;
		        	  }

		        	  if (newScaleFactorY > maxScaleY) {
		        		  values[Matrix.MSCALE_X] = maxScaleY;
		        		  values[Matrix.MSCALE_Y] = maxScaleY;
		        	  }

		        	  matrix.setValues(values);
		        	  
		        	  
		        	  currentImageView.setImageMatrix(matrix);
		        	  onPhotoTransformed();
		          }
		          break;
		        }
		      } catch (Exception e) {
		        e.printStackTrace();
		        return false;
		      }

		      // Returning true tells the detector that the scale was used.
		      return true;
		    }	    
		}
				    

	}

	/**
	 * NONE between gestures, DRAG after the first scroll, ZOOM once a pinch starts; a pinch can
	 * take over a drag, and ACTION_UP resets the mode.
	 */
	enum TouchMode { 
		NONE, DRAG, ZOOM
	}

}
