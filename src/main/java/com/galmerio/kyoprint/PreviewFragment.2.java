package com.galmerio.kyoprint;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.jpdfutil.JPdfUtil;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsSendController;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.GetFrontPanelMessageTask;
import com.galmerio.mobilesdk.OnOperationListener;
import com.galmerio.mobilesdk.exceptions.KmSdkException;
import com.galmerio.mobilesdk.print.OnPrintListener;
import com.qoppa.android.pdfProcess.PDFDocument;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.viewer.QPDFViewerView;
import com.qoppa.viewer.listeners.DocumentListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import java.io.File;
import java.util.Timer;

public class PreviewFragment extends MenuBaseFragment implements ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse {
    /**
     * This flag is static, so it is shared by all instances. It is also written to the saved
     * state, so the progress dialog can be shown again after the view is rebuilt.
     */
    private static boolean m_bIsPrinting = false;
    private int m_bJobType = 1;

    private QPDFViewerView m_PDFViewer;

    private ImageView m_ImageView;
    private ImageView currentImageView;

    private View m_view;

    private String m_fileFullPath;
    private String m_parentPath;
    private String m_currentPath;
    private String m_displayPath;
    private String m_currentID;
    private String m_userName;
    private String m_parentID;

    private int m_menuOption;
    private Button m_actionButton;
    private RelativeLayout m_previewHeader;
    private ImageView m_addPhoto;
    private FrameLayout m_leftSlidingPanel;
    private long lastClickMillis;
    private int cropCount;

    private ViewPort images;
    private JPdfUtil pPdfUtil;
    private int m_currentMode = 1;

    GetFrontPanelMessageTask GetFPTask = null;
    Timer timer = null;

    /**
     * This dialog is static and shared. Each callback that dismisses it also sets it to null, so a
     * dialog is never dismissed twice.
     */
    private static ProgressDialog mPrintingDialog = null;

    private SharedPreferences sharedPrefs;
    private KcpsSendController mKcpsSendController;

    private Uri mUri = null;
    private File mFile = null;
    private File[] mFiles = null;

    private int mTypeFragmentMenu;

    //hide toolbar when done button is hit
    private boolean mIsEditPhoto = false;

    public static PreviewFragment newInstance() {
        PreviewFragment fragment = new PreviewFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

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

        // FIT_CENTER is applied again after every configuration change, so the image is rescaled
        // to the new view size.
        m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PDFBox resources are set up before anything in this fragment uses PDFBox.
        PDFBoxResourceLoader.init(getContext());

        Log.d("PreviewFragment", "onCreate()");

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("PreviewFragment", "LANDSCAPE");
        }
        else {
            Log.d("PreviewFragment", "PORTRAIT");
        }

        // The instance is kept across configuration changes, so these fields and the arguments
        // read below keep their values after rotation.
        setRetainInstance(true);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so with the empty bundle from
            // newInstance() the job type becomes 0, not the field default of 1. That also makes
            // the "print-menu" branch run.
            m_bJobType = getArguments().getInt("print");
            m_fileFullPath = getArguments().getString("file-fullPath");
            m_menuOption = getArguments().getInt("menu-option");
            m_displayPath = getArguments().getString("displayPath");
            m_userName = getArguments().getString("userName");

            m_currentID = getArguments().getString("currentID");
            m_currentPath = getArguments().getString("currentPath");
            m_parentID = getArguments().getString("currentID");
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

    private void updateControllers(SharedPreferences preferences) {
        // The cloud URI is used only when it is set and not empty. Otherwise the controller is
        // built with its default endpoint.
        if (preferences.getString("cloudApiUri", null) != null &&
                !preferences.getString("cloudApiUri", null).isEmpty()) {
            String cloudApiUri = preferences.getString("cloudApiUri", null);
            mKcpsSendController = new KcpsSendController(requireContext(), cloudApiUri);
        } else {
            mKcpsSendController = new KcpsSendController(requireContext());
        }
    }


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

        // After recreation, the printing and TIFF-loading dialogs are shown again if they were up
        // when the state was saved.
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

    ImageTouchListener imageTouchListener;
    // controls for editing images
    View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Common.getPrintFileName() != null) {
                if (Common.IsImageFile(Common.getPrintFileName())) {
                    // Reset points the print file back at the original path and stores that path
                    // as the crop URI, dropping any cropped result.
                    Common.setPrintFileName(m_fileFullPath);
                    if (m_ImageView != null) {
                        if (getArguments() != null) {
                            Log.d("PreviewFragment", "onClick: [DEBUG] reset clicked!");
                            getArguments().putString("cropImgURI", m_fileFullPath);
                        }
                        if (imageTouchListener != null) {
                            imageTouchListener.reset();
                            // Adding photos is possible again only after a reset.
                            m_addPhoto.setEnabled(true);
                            m_addPhoto.setAlpha(1f);
                        }
                    }
                }
            }
            mIsEditPhoto = false;
        }
    };

    View.OnClickListener editImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Common.getPrintFileName() != null) {
                if (Common.IsImageFile(Common.getPrintFileName())) {
                    if (m_ImageView != null) {
                        // Mode 2 is image edit mode. The settings panel is hidden so it does not
                        // cover the image.
                        m_currentMode = 2;
                        EditPhoto.isEditMode = true;
                        // hide left sliding panel (settings panel)
                        if (m_leftSlidingPanel != null)
                            m_leftSlidingPanel.setVisibility(View.GONE);

                        updateHeaderFooter();
                        // The touch listener is created once and reused, so reset() acts on the
                        // same listener that holds the edits.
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
            // For menu options 5 to 9 the header stays hidden after editing ends.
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
            // Clicks less than 500 ms apart are ignored. lastClickMillis is updated even for
            // ignored clicks, so taps at 1000, 1300 and 1700 ms open the cropper only once,
            // because each tap is within 500 ms of the one before.
            if (clickTimes - lastClickMillis > 500) {
                if (Common.getPrintFileName() != null) {
                    if (Common.IsImageFile(Common.getPrintFileName())) {
                        if (EditPhoto.getCurrentPhotoSelected() != null) {
                            if (EditPhoto.getCurrentPhotoSelected().getVisibility() == View.VISIBLE) {
                                currentImageView = EditPhoto.getCurrentPhotoSelected();
                                if (images != null && EditPhoto.getCurrentLayer() != null) {
                                    if (EditPhoto.getCurrentLayer().uri != null) {
                                        Common.setPrintFileName(EditPhoto.getCurrentLayer().uri);
                                    }
                                }
                                // condition for crop multiple times
                                cropCount++;
                                if (mFile != null) {
                                    // The file is reset to mFile only on the first crop. Later
                                    // crops keep the current print file name, so cropping again
                                    // works on the already cropped image.
                                    if (cropCount == 1) {
                                        Common.setPrintFileName(mFile.getAbsolutePath());
                                    }
                                }
                                Log.d("PreviewFragment", "Common.getPrintFileName(): " + Common.getPrintFileName());
                                Uri imageUri = Uri.fromFile(new File(Common.getPrintFileName()));
                                Log.d("PreviewFragment", "imageUri: " + imageUri);
                                Log.d("PreviewFragment", "cropListener - rotation: " + (int) imageTouchListener.rotation);
                                Log.d("PreviewFragment", "cropListener - getCorrectImageRotation(): " + getCorrectImageRotation(Common.getPrintFileName()));

                                // Rotation and flipping are turned off in the cropper. The image
                                // starts at the rotation worked out from the file itself.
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

                        float hh = pageHeight;
                        float ww = pageWidth;

                        if (getResources().getBoolean(R.bool.isHandheld)) {
                            // Handheld devices open the PDF at 125% zoom.
                            m_PDFViewer.setScale(1.25f);
                        }

                        // Portrait when the short side is the width at rotation 0, 180 or 360, or
                        // the long side is the width at 90 or 270. A 612 x 792 page at rotation 0
                        // is portrait; the same page at 90 is landscape. Equal sides always count
                        // as landscape.
                        if (ww < hh && (rotation == 0  || rotation == 180  || rotation == 360) ||
                                ww >hh && (rotation == 90  || rotation == 270))
                            Globals.setPdfOrientation(true);
                        else
                            Globals.setPdfOrientation(false);

                        // The device orientation is forced from the page shape only for encrypted
                        // PDFs, and only when the current printer has a dev mode.
                        if(pPdfUtil != null && pPdfUtil.isPdfEncrypted() && Globals.getCurrentPrinter().getDevMode() != null)
                        {
                            // 1 = portrait, 2 = landscape
                            Globals.getCurrentPrinter().getDevMode().dmOrientation = (Globals.isPdfOrientationPortrait() ? (short) 1 : (short) 2);
                        }

                        // The page count is recorded only when page 0 could be read. If the
                        // document or the first page is null, the previous count stays.
                        int numPages = document.getPageCount();
                        Common.setNumPrintPages(numPages);
                    }
                }
			}

			@Override
			public void documentSaved(String arg0) {

			}

			@Override
			public void zoomChanged(float arg0) {

			}
        };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Boolean.valueOf gives true only for the text "true", ignoring case. Any
                    // other text means the PIN is rejected, and nothing is printed.
                    boolean pinValid = Boolean.valueOf(msg.obj.toString());

                    if (pinValid)
                    {
                        print();
                        // The job account ID is restored from its backup only after a print with a
                        // valid PIN.
                        Globals.setJobAccountID(Globals.getJobAccountIDBackup());
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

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
            // Only PRINT operations change the printing state. Other SDK operations pass through
            // without effect.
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

                // On a print error, front-panel polling and its timer are stopped as well, so no
                // further status requests run for the failed job.
                if(GetFPTask != null && ! GetFPTask.isCancelled()) {
                    GetFPTask.cancel(true);
                }

                if(timer != null) {
                    timer.cancel();
                    timer.purge();
                }

                // The toast and button re-enable run on the UI thread, and only while the fragment
                // is still attached to an activity.
                if (getActivity() != null) {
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

    View.OnClickListener addPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // From API 33, image access needs READ_MEDIA_IMAGES. Older versions ask for
            // WRITE_EXTERNAL_STORAGE instead.
            if(Build.VERSION.SDK_INT >= 33){
                requestPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    };

    // Register the permissions launcher
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Photos are loaded only after the permission is granted. A refusal just shows a
                // short hint.
                if(isGranted) {
                    loadPhotos();
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.allow_storage), Toast.LENGTH_SHORT).show();
                }
            });

    View.OnClickListener deletePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("PreviewFragment",images.layers.toString());
            Log.d("PreviewFragment", "Size:"+images.layers.size());
            if (deletePhotosPermanently()) {
                Matrix matrix = new Matrix();
                EditPhoto.getCurrentLayer().onChange();

                Log.d("PreviewFragment", "Size:"+images.layers.size());
                // When exactly one layer is left after a delete, it is selected automatically and
                // its blue border is hidden.
                if (images.layers.size() == 1) {
                    EditPhoto.setCurrentLayer(images.layers.get(0)); //auto select the last one
                    setCurrentImage(images.layers.get(0).bitmap, images.layers.get(0));
                    //hide border
                    EditPhoto.isBlueBorderPresent = false;
                }
            }
        }
    };
}
