package com.galmerio.kyoprint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import com.google.android.gms.analytics.Tracker;
import com.galmerio.customui.PageRelativeLayout;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.device.Destination;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsLoginController;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsSendController;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.kcps.model.GetUserInfoList;
import com.galmerio.kyoprint.kcps.model.RtItem;
import com.galmerio.kyoprint.kcps.model.SendJob;
import com.galmerio.kyoprint.kcps.request.UserInfoRequest;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.knm.KNManager;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.GetFrontPanelMessageTask;
import com.galmerio.kyoprint.utils.OnOneOffClickListener;
import com.neutobo.timelinesample.view.TimelineGallery;
import com.qoppa.viewer.QPDFViewerView;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class PreviewFragment extends MenuBaseFragment implements ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener,
        OnFileUrlResponse, OnSendJobResponse
{
    private KcpsLoginController mKcpsLoginController;
    private KcpsSendController mKcpsSendController;
    private String mToken;
    private static ProgressDialog mTiffDialog;
    private TimelineGallery mTiffGallery;
    private ArrayList<File> convertedFiles;
    private ArrayList<String> convertedStrings;
    private int cropCount;
    PageRelativeLayout m_PageLayout;
    private ImageView m_ImageView;
    private WebView m_WebView;
    private RecyclerView m_filesRecycleView;
    private View m_view;
    private QPDFViewerView m_PDFViewer;
    private Button m_actionButton;
    private String fileToPrint;
    private String m_fileFullPath;
    String file_reprocess_PDF;
    private int mTypeFragmentMenu;
    private static boolean m_bIsPrinting = false;
    private SharedPreferences sharedPrefs;
    private FrameLayout m_leftSlidingPanel;
    private Toolbar m_deviceSelectionToolbar;
    private RelativeLayout m_footer;
    private FrameLayout m_frameLayout;
    private TextView m_leftText;

    private int m_bJobType = 1;
    private Tracker mTracker = null;

    private File[] mFiles = null;
    private List<FileItem> m_FileItems = new ArrayList<>();
    boolean IsNetManagerOn = false;
    private String mUrl = "";
    private final CompositeDisposable mCompositeDisposables = new CompositeDisposable();

    GetFrontPanelMessageTask GetFPTask = null;
    Timer timer = null;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Log.d("PreviewFragment", "onViewCreated()");
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
            Log.d("PreviewFragment", "LANDSCAPE");
        else
            Log.d("PreviewFragment", "PORTRAIT");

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
        m_PDFViewer.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
        // setForceDarkAllowed exists only from API 29. On that level the viewer is also given a
        // white background explicitly.
        if (Build.VERSION.SDK_INT >= 29)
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

        GetKNMPolicies();

        super.setPreferenceListener(m_bJobType, str ->
        {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            updateControllers(sharedPrefs);
            updatePageSizeAndOrientation();
        });

        // && binds tighter than ||, so XPS files disable the preferences for every job type, while
        // TIFF files do so only for job type 0.
        if ((m_bJobType == 0 && Common.IsTIFFFile(m_fileFullPath) || Common.IsXPSFile(m_fileFullPath)) && m_preferences != null)
        {
            m_preferences.setEnabled(false);
            m_preferences.setAlpha(0.5F);
        }
        mTiffGallery = view.findViewById(R.id.gallery);

        m_leftText = view.findViewById(R.id.leftText);

        if (m_leftText != null)
            m_leftText.setOnClickListener(backListener);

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

        getSlidingPaneLayout(view);
    }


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

    @Override
    public void onFileResponseFailed(int messageId)
    {
        Common.updateProgressIndicator(100, messageId);
    }

    /**
     * Runs when the cloud token is rejected. It logs in again with the stored credentials, and the
     * flow then continues in onReLoginResponseSuccess. Progress goes 40 (re-login), then 60
     * (upload), then 70 (send), then 100.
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

    @Override
    public void onSendJobResponseSuccess(int resourceId)
    {
        // The print file name is reset to the user's file, and the reprocessed PDF and the PJL
        // temporary file are deleted.
        Common.updateProgressIndicator(100, resourceId);


        Common.setPrintFileName(fileToPrint);

        Common.DeleteFile(file_reprocess_PDF);
        Common.DeleteFile(file_PJL_Temp_KCPS);

    }

    @Override
    public void onReLoginResponseSuccess(GetUserInfoList mList, int resourceId)
    {
        String ct = mList.getToken();
        String mOrgId = mPreferences.getString("cloudOrgId", null);

        // commit() writes synchronously. The new token is then in the preferences before the
        // upload chain reaches onFileResponseSuccess, which reads "cloudToken" back from them.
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
        Common.updateProgressIndicator(100, resourceId);
    }


    /**
     * Describes a single-item cloud job for the current print file. The MIME type comes from the
     * file name's extension and is null for unknown extensions.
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
        // The length is cast to int, so file sizes must stay below Integer.MAX_VALUE bytes.
        rtItem.setRtContentSize((int) file.length());
        rtItem.setRtContentType(mimeType);

        // For PDFs the page count is pages times copies, for example 3 pages × 2 copies = 6. Every
        // other type counts as 1 page.
        if (Common.IsPDFFile(Common.getPrintFileName()))
            rtItem.setRtPageCount(Common.getNumPagesReprocessPDF() * Common.numOfCopies);
        else
            rtItem.setRtPageCount(1);

        listItems.add(rtItem);
        params.setRtItems(listItems);
        sendJob.setSize((int) file.length());
        sendJob.setParams(params);
        return sendJob;
    }

    String file_PJL_Temp_KCPS;

    /**
     * Builds a copy of the current print file wrapped in PJL: header bytes, then the file
     * unchanged, then the trailer. The file name must contain a dot, because substring(0, -1)
     * throws when lastIndexOf finds none.
     */
    private boolean embedPJL()
    {
        File toRead = new File(Common.getPrintFileName());
        String fileLocation = toRead.getParent();
        String fileName = toRead.getName().substring(0, toRead.getName().lastIndexOf('.'));

        // Retrieve the current date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String dateString = sdf.format(new Date());

        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        // Outside .txt files the paper name depends only on the locale: LETTER for the US country
        // and A4 otherwise. Text files take the value stored in Defines.PJL_PAPERSIZE_VALUE, with
        // HAGAKI sent as JPOST.
        String name = Locale.getDefault().getCountry().equals(Locale.US.getCountry()) ? "Letter".toUpperCase() : "A4".toUpperCase();

        if (fileToPrint.toLowerCase().endsWith(".txt"))
        {
            name = Defines.PJL_PAPERSIZE_VALUE;
            if (name.equals("HAGAKI"))
                name = "JPOST";
        }

        // Each block opens with the PJL Universal Exit Language sequence, ESC followed by
        // "%-12345X". The trailer sends it a second time to close the job. JOBNAME and EOJ NAME
        // must match, so both use the same fileName and dateString.
        String start =
                sb1.append((char) 0x1B).append("%-12345X@PJL SET JOBNAME = ").append(fileName).append(dateString).append("\r\n")
                        .append("@PJL SET QTY=").append(Common.numOfCopies).append("\r\n")
                        .append("@PJL SET PAPER=").append(name).append("\r\n")
                        .append("@PJL ENTER LANGUAGE=").append("PDF").append("\r\n").toString();

        String end = sb2.append((char) 0x1B).append("%-12345X@PJL EOJ NAME = ").append(fileName).append(dateString).append("\r\n")
                .append((char) 0x1B).append("%-12345X").toString();

        // Output goes next to the source, named as the source without its extension plus the
        // 15-character yyyyMMdd_HHmmss stamp and ".pdf". For "scan.pdf" this gives "scan" + stamp
        // + ".pdf".
        File newPrnFile = new File(fileLocation + "/" + fileName + dateString + ".pdf");

        InputStream is = new ByteArrayInputStream(start.getBytes(StandardCharsets.UTF_8));
        InputStream is2 = new ByteArrayInputStream(end.getBytes(StandardCharsets.UTF_8));

        BufferedInputStream mInput;
        BufferedOutputStream mOutput;

        try
        {
            mInput = new BufferedInputStream(new FileInputStream(toRead));
            mOutput = new BufferedOutputStream(new FileOutputStream(newPrnFile, true));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            final int BUF_SIZE = 512;
            int bytesRead;
            byte[] buffer = new byte[BUF_SIZE];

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

        // These are set only after a complete copy. On any failure the method returns false and
        // the print file name still points at the source. onSendJobResponseSuccess deletes this
        // temporary file.
        file_PJL_Temp_KCPS = newPrnFile.getAbsolutePath();
        Common.setPrintFileName(newPrnFile.getAbsolutePath());

        return true;
    }


    /**
     * Handheld layouts have no sliding pane. Otherwise the pane is found exactly four parents up.
     * If no such pane exists there, both fields keep their previous values.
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


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPrinting", m_bIsPrinting);
        // Records false when no TIFF dialog has been created.
        outState.putBoolean("isTIFFLoading", mTiffDialog != null ? mTiffDialog.isShowing() : false);
    }


    /**
     * Returns to the previous screen by popping the fragment back stack.
     */
    View.OnClickListener backListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Re-arms a one-off click listener so that it accepts a click again after resuming. A null
     * listener is ignored.
     */
    private void resetListener(OnOneOffClickListener listener) {
        if (listener != null) {
            listener.reset();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeBlueBorder();
        if (GetFPTask != null && !GetFPTask.isCancelled())
            GetFPTask.cancel(true);

        mIsInPreview = false;
        // With cloud print on, leaving the preview clears the shared print file name.
        if (IsGalmerioCloudPrintOn)
            Common.setPrintFileName("");

        // cancel() stops the timer for good, and purge() drops its cancelled tasks. A cancelled
        // Timer cannot be reused, so a new one is needed afterwards. onPause, onDestroyView and
        // onDestroy all repeat this cleanup, and repeated calls are harmless.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Clean up all the edited files
        clearCommonEditFiles();
    }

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

        // Both switches are read again because they may have changed in settings while the
        // fragment was paused.
        IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("netManagerSwitch", false);
        IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("galmerioCloudPrintSwitch", false);

        if (IsNetManagerOn) {
            KNManager.getPolicies();
        } else {
            // Under cloud print, XPS files leave the action button disabled. When the net manager
            // is on, the button is not updated here.
            if (IsGalmerioCloudPrintOn && Common.IsXPSFile(Common.getPrintFileName())) {
                m_actionButton.setEnabled(false);
            } else {
                updateActionButton();
                resetListener(printListener);
            }
        }

        mIsInPreview = true;

        // Only the first scan destination is used, and the list must be non-empty before get(0).
        // For destination type 11 the shown name becomes the absolute path of the "fileLocation"
        // preference.
        if (m_bJobType == 1 && Globals.getCurrentPrinter() != null && Globals.getCurrentPrinter().getScanSettings() != null &&
                !Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().isEmpty()  ) {
            if (((Destination) Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0)).getType() == 11) {
                String currentFileLocation = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fileLocation", Defines.DEFAULT_FILE_LOCATION);
                File outputFolder = new File(currentFileLocation);
                ((Destination) Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0)).setName(outputFolder.getAbsolutePath());
            }
            updateDestinationToolbar((Destination) Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0));
        }
    }

    /**
     * Acts only for job type 1 with files, file separation on and file type 0. The button is
     * enabled if at least one item is selected and disabled for an empty list. In all other cases
     * the button is left as it is.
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
}
