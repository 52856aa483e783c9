/*
 * Hosts an in-app browser whose current page can be printed locally, through the netManagerSwitch
 * policy server, or uploaded to a cloud print service. The WebView, URL field and navigation
 * buttons are wired in onCreateView, and WebFragmentViewClient normalises typed addresses, tracks
 * loading, answers proxy logins and recounts the page images after each load. A print click goes
 * through printListener. With netManagerSwitch on it first fetches policies via
 * ConnectToKNMServerTask and prints from onPostExecute. With the cloud preference on, print()
 * turns the captured page images into a PDF, wraps it in PJL and uploads it, and the upload, send
 * and re-login callbacks finish the job. Otherwise Print.proceedWithPrinting runs with
 * printJobListener while a timer polls the front panel. The steps share the print file name in
 * Common and the current printer's Devmode in Globals.
 */
package com.galmerio.kyoprint.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galmerio.customui.ClearableEditText;
import com.galmerio.kyoprint.InputFilters;
import com.galmerio.kyoprint.KyoAppChooserFragmentActivity;
import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.PolicySettings;
import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.jpdflib.Devmode;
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
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.GetFrontPanelMessageTask;
import com.galmerio.kyoprint.utils.OnOneOffClickListener;
import com.galmerio.kyoprint.utils.Pages;
import com.galmerio.kyoprint.utils.Print;
import com.galmerio.mobilesdk.OnOperationListener;
import com.galmerio.mobilesdk.exceptions.KmSdkException;
import com.galmerio.mobilesdk.pdflib.PdfRaster;
import com.galmerio.mobilesdk.print.OnPrintListener;
import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFDocument;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.fonts.StandardFontTF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the policy-task listener and both cloud-send callback interfaces, so the fragment
 * passes itself as the callback to ConnectToKNMServerTask and KcpsSendController and receives each
 * stage's result here.
 */
public class WebFragment extends MenuBaseFragment implements
        ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse {
    /**
     * Value of Message.what that the job-accounting dialog posts to mHandler; msg.obj carries true
     * only when a valid ID was entered.
     */
    protected static final int DIALOG_CLICKED = 1;
    public static final String TAG = "WebFragment";
    EditText mUrlField;
    WebView mWebView;
    ProgressBar mProgressBar;
    WebFragmentViewClient mWebClient;
    ImageView mBackButton;
    ImageView mForwardButton;
    ImageView mRefreshButton;
    ImageView mBookmarkButton;
    View mPrintButton;
    View mEmailButton;
    View mActionsButton;
    /**
     * True between onPageStarted and onPageFinished; the reload button uses it to choose stop or
     * reload, and the bookmarks screen receives it as an extra.
     */
    boolean mLoading = false;
    /**
     * Non-null while a proxy login dialog exists; dispalyDialog returns early when it is set, so
     * only one dialog can exist, and onPause/onResume hide and re-show the same instance.
     */
    AlertDialog mWebProxyDialog = null;
    private Tracker mTracker = null;
    boolean IsNetManagerOn = false;
    SharedPreferences.Editor mEditor;
    /**
     * Most recent policies from KNManager; with netManagerSwitch on, updateActionButton keeps
     * printing disabled while this is null or print-restricted.
     */
    KNMPolicy policy = null;
    private boolean mbFromExtApp = false;
    /**
     * Starts as the URL passed to newInstance and is loaded instead of the default page when
     * mbFromExtApp is true; onFileResponseSuccess later overwrites it with the uploaded file's
     * URL.
     */
    private String mUrl = null;
    /**
     * Latest front-panel poll; each timer tick replaces it, so cancel calls only reach the newest
     * task.
     */
    GetFrontPanelMessageTask GetFPTask = null;
    Handler handler = null;
    Timer timer = null;
    TimerTask doAsynchronousTask = null;
    boolean IsPrivatePrintOn = false;
    /**
     * Saved in onSaveInstanceState so a recreated view can show the printing dialog again while
     * the SDK job is still running.
     */
    private boolean m_bIsPrinting = false;
    /**
     * Static so it survives instance changes; created in onPreExecute and cleared in onPostExecute
     * once dismissed.
     */
    private static ProgressDialog knmDialog;
    boolean IsGalmerioCloudPrintOn = false;
    /**
     * Page-image count captured in onPageFinished; convertImagesToPDF reads exactly this many
     * entries from the print file list, so it must not exceed that list's size.
     */
    int KCPSWebNumPages = 0;

    /**
     * Runs from onViewCreated, after onCreateView has assigned mPrintButton, which
     * updateActionButton dereferences.
     */
    private void initFooter() {
        m_rotateButton.setVisibility(View.GONE);
        m_resetButton.setVisibility(View.GONE);

        IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "netManagerSwitch", false);

        updateActionButton();
    }


    /**
     * The preferences listener rebuilds the cloud controller when the settings screen closes, so a
     * changed cloudApiUri takes effect without recreating the fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IsNetManagerOn = sharedPrefs.getBoolean("netManagerSwitch", false);

        /* Set the Preferences change Listener */
        super.setPreferenceListener(
                0,
                new PreferencesListener() {
                    public void onPreferenceClosed(boolean _ChangeFlg) {
                        updateLoginController(sharedPrefs);
                    }
                });

        super.initToolbar(getString(R.string.web), 3);
        initFooter();

        // Call the GetPolicies feature
        GetKNMPolicies();

        if (Globals.isAnalyticsOn()) {
            mTracker = getDefaultTracker();
        }
    }


    /**
     * Dismisses the proxy dialog but keeps the reference, so onResume can show the same dialog
     * again; the polling task and timer are stopped because nothing is printing in the background.
     */
    @Override
    public void onPause() {
        if (mWebProxyDialog != null) {
            mWebProxyDialog.dismiss();
        }

        super.onPause();

        if (GetFPTask != null && !GetFPTask.isCancelled()) {
            GetFPTask.cancel(true);
        }

        // Timer.cancel ends the polling schedule; a new Timer is created by callAsynchronousTask
        // for the next print, because a cancelled Timer cannot be rescheduled.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

    }

    /**
     * Re-arms the one-off bookmark and print listeners, which may have consumed a click before
     * another screen took over.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bookmarksListener != null) {
            bookmarksListener.reset();
        }
        mIsInPreview = true;
        IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "netManagerSwitch", false);

        // Without netManagerSwitch the button state is recomputed here; with it on,
        // updateActionButton runs after the policy task finishes instead.
        if (IsNetManagerOn) {
            KNManager.getPolicies();
        } else {
            updateActionButton();
            if (printListener != null) {
                printListener.reset();
            }
        }

        // Set the User Agent String to Default if its Mobile.
        if (this.isAdded() && mWebView != null && mWebView.getSettings() != null) {
            // The browsingMode preference chooses the user agent: the desktop value installs a
            // fixed desktop browser string, anything else passes null, which restores the
            // WebView's default mobile agent.
            String newUA = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    "browsingMode", getActivity().getString(R.string.mobile));
            if (newUA.equalsIgnoreCase(getActivity().getString(R.string.desktop))) {
                mWebView.getSettings().setUserAgentString(
                        "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_3; en-us) "
                                + "AppleWebKit/533.16 (KHTML, like Gecko) Version/5.0 Safari/533.16");
            } else {
                mWebView.getSettings().setUserAgentString(null);
            }
        }

        if (mWebProxyDialog != null) {
            mWebProxyDialog.show();
        }
    }

    /**
     * Arguments go into a Bundle rather than fields so the platform can restore them when it
     * recreates the fragment; onCreate reads them back.
     */
    public static WebFragment newInstance(boolean fromExtApp, String loadURL) {
        WebFragment wf = new WebFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromExtApp", fromExtApp);
        args.putString("loadURL", loadURL);
        wf.setArguments(args);
        return wf;
    }

    /**
     * Detaches the client first so late page callbacks do not run against a destroyed fragment,
     * then stops the polling task and timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.setWebViewClient(null);
        mWebView = null;
        if (mUrlField != null) {
            mUrlField.clearFocus();
        }

        if (GetFPTask != null && !GetFPTask.isCancelled()) {
            GetFPTask.cancel(true);
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cookies are accepted process-wide so sites that keep login sessions in cookies work
        // inside the browser.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * setRetainInstance keeps this instance, with its policy, token and file fields, across
     * configuration changes. The shared print file list and name are cleared so a file chosen on
     * another screen is never printed from here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (getArguments() != null) {
            mbFromExtApp = getArguments().getBoolean("fromExtApp");
            mUrl = getArguments().getString("loadURL");
        }
        Common.resetPrintFileList();
        Common.setPrintFileName("");

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateLoginController(sharedPrefs);
    }

    /**
     * A non-empty cloudApiUri preference points the controller at that server; a missing or empty
     * value uses the controller's built-in address.
     */
    private void updateLoginController(SharedPreferences sharedPref) {
        if (sharedPref.getString("cloudApiUri", null) != null &&
                !sharedPref.getString("cloudApiUri", null).isEmpty()) {
            String CloudApiUrl = sharedPref.getString("cloudApiUri", null);
            mKcpsSendController = new KcpsSendController(requireContext(), CloudApiUrl);
        } else {
            mKcpsSendController = new KcpsSendController(requireContext());
        }
    }

    /**
     * enableSlowWholeDocumentDraw must run before the WebView is inflated; it makes the WebView
     * draw the whole document rather than only the visible part, which the page capture in
     * Pages.getWebPages depends on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String sURL = null;
        WebView.enableSlowWholeDocumentDraw();
        // Inflate the layout
        View v = inflater.inflate(R.layout.web_main, container, false);

        // After recreation with a job still printing, the progress dialog is rebuilt, because the
        // old dialog belonged to the destroyed activity.
        if (savedInstanceState != null) {
            m_bIsPrinting = savedInstanceState.getBoolean("isPrinting");
            if (m_bIsPrinting) {
                showPrintingProgressDialog();
            }
            Log.d(TAG, "isPrinting = " + m_bIsPrinting);
        }

        mWebView = (WebView) v.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress);

        if (mWebView != null) {
            mWebClient = new WebFragmentViewClient();
            mWebView.setWebViewClient(mWebClient);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar is hidden at 100 percent and shown with the current value at any
                    // lower progress.
                    if (newProgress == 100) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });

            // Local printing uses captured JPEG page images; the cloud path switches the name to a
            // PDF, and convertImagesToPDF and embedPJL later replace it again.
            Common.setPrintFileName(Defines.DATA_FILES_DIR + "webview.jpg");

            IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getBoolean("galmerioCloudPrintSwitch", false);
            if (IsGalmerioCloudPrintOn) {
                Common.setPrintFileName(Defines.DATA_FILES_DIR + "webview.pdf");
            }
            mWebView.getSettings().setJavaScriptEnabled(true);

            // set cache mode
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
        }

        // A restored state reloads the saved history and URL. A first start picks a home page from
        // Globals.getType(), where any type other than 2 or 3 falls to the first URL, and an
        // external caller's URL takes precedence. Addresses ending as PDF files are not loaded
        // into the view.
        if (savedInstanceState != null) {
            sURL = savedInstanceState.getString("url");
            if (mWebView != null){
                mWebView.restoreState(savedInstanceState);
            }
        } else {
            int type = Globals.getType();
            switch (type) {
                case 1:
                default:
                    sURL = "http://www.brand-one.example";
                    break;
                case 2:
                    sURL = "http://www.brand-two.example";
                    break;
                case 3:
                    sURL = "http://www.brand-three.example";
                    break;
            }
            if (mWebView != null) {
                if (!Common.IsPDFFile(sURL)) {
                    if (mbFromExtApp) {
                        mWebView.loadUrl(mUrl);
                    } else {
                        mWebView.loadUrl(sURL);
                    }
                    mWebView.requestFocus();
                }
            }
        }

        if (mWebView != null) {
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
        }

        // ClearableEditText wraps the real EditText; key, focus and touch handlers below all use
        // the inner field.
        mUrlField = ((ClearableEditText) v.findViewById(R.id.web_URL)).getEditText();

        if (mUrlField != null && sURL != null && sURL.length() > 0) {
            mUrlField = ((ClearableEditText) v.findViewById(R.id.web_URL)).getEditText();
        }

        if (mUrlField != null && sURL != null) {
            mUrlField.setTextKeepState(sURL);
        }

        mBackButton = (ImageView) v.findViewById(R.id.web_BackArrow);
        // Navigation buttons start disabled and half transparent when there is no history;
        // onPageStarted and onPageFinished refresh them after each navigation.
        boolean enable = mWebView != null && mWebView.canGoBack();
        mBackButton.setEnabled(enable);
        mBackButton.setAlpha(enable ? 1.0f : 0.5f);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWebView.canGoBack())
                    mWebView.goBack();
            }
        });

        mForwardButton = (ImageView) v.findViewById(R.id.web_FwdArrow);
        enable = mWebView != null && mWebView.canGoForward();
        mForwardButton.setEnabled(enable);
        mForwardButton.setAlpha(enable ? 1.0f : 0.5f);
        mForwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWebView.canGoForward())
                    mWebView.goForward();
            }
        });

        mRefreshButton = (ImageView) v.findViewById(R.id.web_Reload);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button stops a page that is loading (with a toast) and reloads one that
                // has finished, chosen by mLoading.
                if (mLoading) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.stopped),
                            Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                } else
                    mWebView.reload();
            }
        });

        mBookmarkButton = (ImageView) v.findViewById(R.id.web_Bookmark);
        mBookmarkButton.setOnClickListener(bookmarksListener);

        // Enter sends the typed text through shouldOverrideUrlLoading, so typed addresses get the
        // same scheme and www normalisation as links.
        mUrlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        mWebClient.shouldOverrideUrlLoading(mWebView, mUrlField.getText().toString());
                        return true;
                    }
                    return false;
            }
        });


        // Gaining focus forces the soft keyboard open and losing focus hides it, using the field's
        // own window token.
        mUrlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.hasFocus()) {
                    InputMethodManager mgr = (InputMethodManager)getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(mUrlField, InputMethodManager.SHOW_FORCED);
                } else {
                    InputMethodManager mgr = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mUrlField.getWindowToken(), 0);
                }
            }
        });


        // A tap anywhere outside the URL field's screen rectangle clears its focus and hides the
        // keyboard; returning false lets the same touch still reach the WebView.
        FrameLayout touchInterceptor = (FrameLayout) v.findViewById(R.id.touchInterceptor);
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mUrlField.isFocused()) {
                    Rect outRect = new Rect();
                    mUrlField.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        mUrlField.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v
                                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        mPrintButton = v.findViewById(R.id.action);
        mPrintButton.setOnClickListener(printListener);
        return v;
    }

    /**
     * Net-manager mode needs a real queue and a loaded, unrestricted policy; cloud mode always
     * enables the button; otherwise a real printer and a non-empty print file name are required.
     * For example, with netManagerSwitch on and policy still null the button stays disabled until
     * onPostExecute runs.
     */
    private void updateActionButton() {
        IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("galmerioCloudPrintSwitch", false);
        if (IsNetManagerOn) {

            if (Globals.getCurrentQueue() == null || Globals.getCurrentQueue().isDummy()) {
                mPrintButton.setEnabled(false);
            } else if (policy != null && !policy.isPrintRestricted()) {
                mPrintButton.setEnabled(true);
            } else {
                mPrintButton.setEnabled(false);
            }

        } else if (IsGalmerioCloudPrintOn) {
            mPrintButton.setEnabled(true);
        } else {
            mPrintButton.setEnabled(!Globals.getCurrentPrinter().isDummy() &&
                    (Common.getPrintFileName() != null && !Common.getPrintFileName().isEmpty()));
        }
    }

    /**
     * Names the job "Web" in the current printer's Devmode and captures the pages again only while
     * the absolute print file is the webview JPEG.
     */
    private void render() {
        Devmode devmode = Globals.getCurrentPrinter().getDevMode();
        devmode.strJobName = "Web";

        if (Globals.getAbsFileName().toLowerCase().contains("webview.jpg")) {
            Pages.getWebPages(mWebView);
        }
    }

    /**
     * In cloud mode the print file name is cleared so another screen cannot pick up this
     * fragment's generated PDF name.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (GetFPTask != null && !GetFPTask.isCancelled()) {
            GetFPTask.cancel(true);
        }
        mIsInPreview = false;

        if (IsGalmerioCloudPrintOn) {
            Common.setPrintFileName("");
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Any IOException while reading leaves the result null, so callers must handle a missing
     * bitmap.
     */
    private Bitmap LoadImage(String URL, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            InputStream in = OpenHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e1) {
        }
        return bitmap;
    }

    /**
     * Only an HTTP 200 reply yields a stream; other status codes and any exception during connect
     * give null.
     */
    private InputStream OpenHttpConnection(String URL) throws IOException {
        InputStream in = null;
        int response = -1;

        URL url = new URL(URL);
        URLConnection conn = url.openConnection();

        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (Exception ex) {
        }
        return in;
    }

    /**
     * Image names are decoded and re-encoded as JPEG at quality 90; any other file is copied byte
     * for byte in 1024-byte chunks until read returns zero or less. Open or write errors are
     * logged, not thrown.
     */
    private void SaveFileOnLocation(String URL, String dirPath, String name) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try {

            File file = new File(dirPath, name);
            OutputStream fileOutput = new FileOutputStream(file);
            InputStream in = OpenHttpConnection(URL);

            if (Common.IsImageFile(name)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutput);
            } else {
                byte[] buffer = new byte[1024];
                try {
                    int x;
                    while ((x = in.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, x);
                    }
                } catch (IOException e) {
                }
            }
            fileOutput.flush();
            fileOutput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The URL is stored separately from the WebView state because onCreateView reads it back
        // to refill the address field.
        outState.putString("url", mWebView.getUrl());
        mWebView.saveState(outState);
        outState.putBoolean("isPrinting", m_bIsPrinting);
        super.onSaveInstanceState(outState);
    }

    /**
     * Request code 7 is matched in onActivityResult; the current title, URL and loading flag let
     * the bookmarks screen add or show the page.
     */
    OnOneOffClickListener bookmarksListener = new OnOneOffClickListener() {
        @Override
        public void onOneClick(View v) {
            Intent intent = new Intent(getActivity(), BookmarksFragmentActivity.class);
            intent.putExtra("webTitle", mWebView.getTitle());
            intent.putExtra("webUrl", mWebView.getUrl());
            intent.putExtra("webLoading", mLoading);
            startActivityForResult(intent, 7);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                // bookmarkIndex indexes Globals.getBookmarks(), so the list must not change
                // between the bookmarks screen returning and this lookup.
                int bIndex = data.getExtras().getInt("bookmarkIndex");
                Bookmark bookmark = Globals.getBookmarks().get(bIndex);
                mWebView.loadUrl(bookmark.url);
            }
        }
    }

    private boolean isValidIP(String input) {
        String IPV4Regex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        Pattern pattern = Pattern.compile(IPV4Regex);

        Matcher matcher = pattern.matcher(input);

        return matcher.matches();
    }

    /**
     * A one-off listener that has to be reset() to accept the next click. Every path resets it
     * except the net-manager path, which leaves it unclickable so onPostExecute can tell that a
     * print is waiting for the policies.
     */
    OnOneOffClickListener printListener = new OnOneOffClickListener() {
        @Override
        public void onOneClick(View v) {
            // A null name means nothing was captured; the reset is posted to the UI thread so the
            // button can be tapped again.
            if (Common.getPrintFileName() == null) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.print_error), Toast.LENGTH_SHORT).show();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (printListener != null) {
                                printListener.reset();
                            }
                        }
                    });
                }
                return;
            }

            IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("netManagerSwitch", false);
            IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getBoolean("galmerioCloudPrintSwitch", false);

            // A real printer, or a real queue under netManagerSwitch, picks one of three modes.
            // Net manager fetches policies first; cloud requires captured files; otherwise the
            // job-accounting prompt or print() runs. With only a dummy printer, cloud mode can
            // still print through the branch below.
            if (!Globals.getCurrentPrinter().isDummy()
                    || (IsNetManagerOn && !Globals.getCurrentQueue().isDummy())) {
                if (IsNetManagerOn && !Globals.getCurrentQueue().isDummy()) {
                    GetKNMPolicies();
                } else if (IsGalmerioCloudPrintOn) {
                    if (Common.getPrintFileNameList().size() == 0) {
                        printListener.reset();
                        return;
                    }
                    print();
                    printListener.reset();
                } else {
                    // With the prompt enabled, printing is deferred until the dialog posts
                    // DIALOG_CLICKED to mHandler.
                    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                            "jobAccountingSwitch", false) && Globals.isPromptJobAccounting()) {
                        showPromptJobAccountingDialog();
                    } else {
                        print();
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (printListener != null) {
                                    printListener.reset();
                                }
                            }
                        });
                    }
                }
            } else if (IsGalmerioCloudPrintOn) {

                if (Common.getPrintFileNameList().size() == 0) {
                    printListener.reset();
                    return;
                }
                print();
                printListener.reset();
            } else {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.select_device), Toast.LENGTH_SHORT)
                        .show();

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (printListener != null) {
                                printListener.reset();
                            }
                        }
                    });
                }
            }

        }
    };

    /**
     * Holds proxy credentials and a retry counter for HTTP authentication across requests;
     * PROXY_USERNAME and PROXY_PASSWORD are the preference keys they persist under.
     */
    class WebFragmentViewClient extends WebViewClient {
        private String proxyUsername = null;
        private String proxyPassword = null;
        private boolean isProxyDialogOpen = false;
        /**
         * Counts authentication attempts since the last dialog; reaching PROXY_LOGIN_RETRY_MAX
         * clears the stored credentials and makes the next dialog show an error.
         */
        private int proxyLoginRetryCount = 0;
        private final int PROXY_LOGIN_RETRY_MAX = 5;
        private final String PROXY_USERNAME = "proxyUsername";
        private final String PROXY_PASSWORD = "proxyPassword";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String sURL = null;

            if (url.contains("about:blank")) {
                return false;
            }

            view.getSettings().setJavaScriptEnabled(true);

            if (isValidIP(url)) {
                sURL = "http://" + url;
            } else {
                if (url.toLowerCase().startsWith("http://")
                        || url.toLowerCase().startsWith("https://")
                        || url.startsWith("file://")) {
                    sURL = url;
                } else {
                    if (url.toLowerCase().startsWith("http://")) {
                        sURL = "http://";
                    } else if (url.toLowerCase().startsWith("www.")) {
                        sURL = "http://" + url;
                    } else {
                        sURL = "http://www." + url;
                    }
                }
            }
            if (mUrlField != null && sURL != null && sURL.length() > 0) {
                mUrlField.setTextKeepState(sURL);
            }
            // A PDF address is shown in the field but not loaded into the view.
            if (!Common.IsPDFFile(sURL)) {
                view.loadUrl(sURL);
                view.requestFocus();
            }

            // The print file name and page count are reset on every navigation, so a print never
            // uses images from the previous page.
            Common.setPrintFileName(Defines.DATA_FILES_DIR + "webview.jpg");

            IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getBoolean("galmerioCloudPrintSwitch", false);
            if (IsGalmerioCloudPrintOn) {
                Common.setPrintFileName(Defines.DATA_FILES_DIR + "webview.pdf");
            }
            Common.setNumPrintPages(Pages.getWebPages(view));

            return true;
        }

        /**
         * Print, email and action buttons are disabled while a page loads, so a half-rendered page
         * cannot be captured.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (mPrintButton != null) {
                mPrintButton.setEnabled(false);
            }

            if (mEmailButton != null) {
                mEmailButton.setEnabled(false);
            }

            if (mUrlField != null && url != null && url.length() > 0) {
                mUrlField.setTextKeepState(url);
            }

            if (mActionsButton != null) {
                mActionsButton.setEnabled(false);
            }

            mLoading = true;

            mBackButton.setEnabled(mWebView.canGoBack());
            mBackButton.setAlpha(mWebView.canGoBack() ? 1.0f : 0.5f);

            mForwardButton.setEnabled(mWebView.canGoForward());
            mForwardButton.setAlpha(mWebView.canGoForward() ? 1.0f : 0.5f);
        }

        /**
         * Re-enables printing through updateActionButton and recaptures the pages; KCPSWebNumPages
         * keeps that count for convertImagesToPDF.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mPrintButton != null) {
                updateActionButton();
            }

            mLoading = false;

            mBackButton.setEnabled(mWebView.canGoBack());
            mBackButton.setAlpha(mWebView.canGoBack() ? 1.0f : 0.5f);

            mForwardButton.setEnabled(mWebView.canGoForward());
            mForwardButton.setAlpha(mWebView.canGoForward() ? 1.0f : 0.5f);

            Common.setNumPrintPages(Pages.getWebPages(view));
            KCPSWebNumPages = Common.getNumPrintPages();

            // postInvalidate forces the fragment's view to redraw after the page has finished
            // loading.
            View v = getView();
            if (v != null) {
                v.postInvalidate();
            }
        }

        /**
         * While a dialog is open the request goes to the default handler, which cancels it. Stored
         * preferences are tried first. For example, with no saved credentials the dialog opens,
         * the counter resets to 0 and is raised to 1. With saved credentials, setProxyCredentials
         * reloads the page and each new challenge raises the counter. At 5 the credentials and
         * flag are cleared, so the next challenge skips the preferences and shows the dialog with
         * an error message.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            if (this.isProxyDialogOpen == true) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                return;
            }
            if (this.proxyUsername == null || this.proxyPassword == null) {
                // At the retry limit the saved preferences are skipped, so credentials that failed
                // five times are not tried again.
                if (PROXY_LOGIN_RETRY_MAX != this.proxyLoginRetryCount) {
                    SharedPreferences sharedPrefs =
                            PreferenceManager.getDefaultSharedPreferences(getActivity());
                    this.proxyUsername = sharedPrefs.getString(PROXY_USERNAME, null);
                    this.proxyPassword = sharedPrefs.getString(PROXY_PASSWORD, null);
                }

                if (this.proxyUsername != null && this.proxyPassword != null) {
                    this.setProxyCredentials(this.proxyUsername, this.proxyPassword);
                } else {
                    dispalyDialog();
                    this.isProxyDialogOpen = true;
                    this.proxyLoginRetryCount = 0;
                }
            }
            this.proxyLoginRetryCount++;
            if (PROXY_LOGIN_RETRY_MAX == this.proxyLoginRetryCount) {
                this.isProxyDialogOpen = false;
                this.proxyUsername = null;
                this.proxyPassword = null;
            }
            handler.proceed(this.proxyUsername, this.proxyPassword);
        }

        /**
         * Shows the failure description with a connection-failed message as a long toast; the
         * default handling still runs afterwards.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.scan_err_connection_fail) + " " + description,
                    Toast.LENGTH_LONG).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Reports whether the active network is connected or connecting; dispalyDialog uses it to
         * pick between a connection error and a login error.
         */
        public boolean isOnline() {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;

        }

        /**
         * The error text is only filled in once the retry limit is reached: offline gives the
         * connection-failed string, online gives the login-error string, and both are formatted
         * into the dialog message.
         */
        private void dispalyDialog() {

            if (null != mWebProxyDialog) {
                return;
            }
            String error_msg = "";
            if (PROXY_LOGIN_RETRY_MAX == this.proxyLoginRetryCount) {

                if (!isOnline()) {
                    error_msg = getResources().getString(R.string.scan_err_connection_fail);
                } else {
                    error_msg = getResources().getString(R.string.scan_err_login);
                }
            }
            String msg =
                    String.format(getResources().getString(R.string.webview_auth_msg), error_msg);

            View view =
                    LayoutInflater.from(getActivity()).inflate(R.layout.web_auth_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.webview_auth_title);

            TextView msgTv = (TextView) view.findViewById(R.id.webview_auth_msg);
            TextView msgTvUser = (TextView) view.findViewById(R.id.lblUsername);
            TextView msgTvPw = (TextView) view.findViewById(R.id.lblPassword);

            msgTv.setText(msg);
            msgTvUser.setText(getResources().getString(R.string.username) + ":");
            msgTvPw.setText(getResources().getString(R.string.password) + ":");

            builder.setView(view);
            // Credentials typed into the dialog are saved and the page reloads, which raises a new
            // challenge answered from the stored values.
            builder.setPositiveButton(R.string.webview_auth_positive_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Dialog d = (Dialog) dialog;
                            EditText etname = (EditText) d.findViewById(R.id.webview_auth_username);
                            EditText etpw = (EditText) d.findViewById(R.id.webview_auth_password);

                            setProxyCredentials(etname.getText().toString(), etpw.getText()
                                    .toString());
                            mWebProxyDialog = null;
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mWebProxyDialog = null;
                    dialog.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface v) {
                    mWebProxyDialog = null;
                    v.cancel();
                    WebFragmentViewClient.this.isProxyDialogOpen = false;
                }
            });

            // Presents the user with a dialog to enter proxy credentials.
            mWebProxyDialog = builder.create();
            mWebProxyDialog.show();
        }

        /**
         * Saves both values to the default preferences with commit, so they are written before the
         * reload starts the next authentication round.
         */
        public void setProxyCredentials(String username, String password) {
            this.proxyUsername = username;
            this.proxyPassword = password;

            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPrefs.edit().putString(PROXY_USERNAME, username).commit();
            sharedPrefs.edit().putString(PROXY_PASSWORD, password).commit();

            this.isProxyDialogOpen = false;
            mWebView.reload();

        }
    }

    /**
     * Called once the upload returns the file's URL; progress moves to 70 and the job description
     * built by setJobParameters is sent with the current token and organisation.
     */
    @Override
    public void onFileResponseSuccess(String urlString) {
        mUrl = urlString;
        try {
            Common.updateProgressIndicator(70, R.string.sending);
            mKcpsSendController.sendJobFile(setJobParameters(mUrl), mToken, mOrgID, this);
        } catch (Exception exp) {
            Common.updateProgressIndicator(100, R.string.error_file_upload);
            Log.d(TAG, "onFileResponseSuccess - Error on File: " + exp);
        }

    }

    /**
     * Restores the name saved in fileToPrint, because the PDF conversion and PJL steps replaced
     * Common's print file name.
     */
    @Override
    public void onFileResponseFailed(int message) {
        Common.setPrintFileName(fileToPrint);
        Common.updateProgressIndicator(100, message);
    }

    /**
     * An expired token triggers a login with the stored cloud user name, password and organisation
     * code; onReLoginResponseSuccess then retries the upload.
     */
    @Override
    public void onTokenFailed() {
        Common.updateProgressIndicator(40, R.string.authenticating);
        UserInfoRequest getUserInfoRequest = new UserInfoRequest();
        getUserInfoRequest.setUserName(mPreferences.getString("cloudUserName", null));
        getUserInfoRequest.setPassword(mPreferences.getString("cloudPassword", null));
        getUserInfoRequest.setOrgCode(mPreferences.getString("cloudOrgCode", null));
        getUserInfoRequest.setRememberMe(true);
        mKcpsSendController.doReLogin(getUserInfoRequest, this);
    }

    /**
     * On success the original print file name is restored and the temporary PJL and reprocessed
     * PDF files are deleted.
     */
    @Override
    public void onSendJobResponseSuccess(int message) {
        Common.updateProgressIndicator(100, message);
        Common.setPrintFileName(fileToPrint);
        Common.DeleteFile(file_reprocess_PDF);
        Common.DeleteFile(file_PJL_Temp_KCPS);
    }

    /**
     * Saves the new token to the cloudToken preference so later prints reuse it, then uploads the
     * current print file again at 60 percent progress.
     */
    @Override
    public void onReLoginResponseSuccess(GetUserInfoList param, int message) {
        mToken = param.getToken();
        String orgId = mPreferences.getString("cloudOrgId", null);
        mEditor = mPreferences.edit();
        mEditor.putString("cloudToken", mToken);
        mEditor.commit();
        Common.updateProgressIndicator(60, message);
        mKcpsSendController.uploadFile(this, mToken, orgId,
                Common.getPrintFileName(), false);
    }

    @Override
    public void onSendJobResponseFailed(int message) {
        Common.setPrintFileName(fileToPrint);
        Common.updateProgressIndicator(100, message);
    }

    /**
     * Describes one file to the cloud service. The content type comes from URLConnection's
     * file-name map and the size is cast to int. A PDF's page count is the stored page count times
     * Common.numOfCopies, for example 3 pages with 2 copies gives 6, while any other file counts
     * as 1 page.
     */
    public SendJob setJobParameters(String fileUrl) {
        SendJob sendJob = new SendJob();
        com.galmerio.kyoprint.kcps.model.Params params = new com.galmerio.kyoprint.kcps.model.Params();
        RtItem rtItem = new RtItem();
        File printFile = new File(Common.getPrintFileName());
        Devmode mDevmode = Globals.getCurrentPrinter().getDevMode();

        String absolutePath = printFile.getAbsolutePath();
        List<RtItem> rtList = new ArrayList<>();

        String fileContentTypeMap = URLConnection.getFileNameMap().getContentTypeFor("file://" + absolutePath);

        params.setJcsID("KMP");
        params.setRtItemCount(1);
        rtItem.setRtContentName(printFile.getName());
        rtItem.setRtContentUrl(fileUrl);
        rtItem.setRtContentSize((int) printFile.length());
        rtItem.setRtContentType(fileContentTypeMap);
        if (Common.IsPDFFile(Common.getPrintFileName())) {
            rtItem.setRtPageCount(Common.getNumPagesReprocessPDF() * Common.numOfCopies);
        } else {
            rtItem.setRtPageCount(1);
        }
        rtList.add(rtItem);
        params.setRtItems(rtList);
        sendJob.setSize((int) printFile.length());
        sendJob.setParams(params);
        return sendJob;
    }

    /**
     * Copies policy values into the current printer's Devmode, then either sends to the cloud and
     * returns, or sets private-print retention and starts an SDK print while front-panel polling
     * runs.
     */
    public void print() {
        IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("netManagerSwitch", false);
        Printer currentPrinter = Globals.getCurrentPrinter();
        currentPrinter.getDevMode().bKMPM = IsNetManagerOn;

        policy = KNManager.getPolicies();
        // Checks run in order and stop at the first match: a print restriction blocks printing,
        // otherwise credit accounting blocks when credit is low, otherwise quota accounting blocks
        // when printing is disabled or colour printing (dmColor 2) is disabled.
        if (policy != null && IsNetManagerOn) {
            currentPrinter.getDevMode().szPassword = policy.getMobileAccessToken().toCharArray();
            currentPrinter.getDevMode().szQueueName = Globals.getCurrentQueue().getQueueName()
                    .toCharArray();
            currentPrinter.getDevMode().szMobileDeviceName = Globals.getMobileDeviceName()
                    .toCharArray();

            if (policy.isPrintRestricted()) {
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.print_restricted), Toast.LENGTH_LONG)
                        .show();
                updateActionButton();
                return;
            } else if (policy.isCreditAccountingOn()) {

                if (isCreditLow(currentPrinter)) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.credit_print_warning),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (policy.isQuotaAccountingOn()) {
                boolean print, printColorCopy = false;

                print = policy.isDisablePrint();
                printColorCopy = policy.isDisablePrintColorCopy()
                        && currentPrinter.getDevMode().dmColor == 2;

                if (print || printColorCopy) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.quota_reached_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Policy overrides are applied only after every block check has passed, so a blocked
            // job leaves the printer settings unchanged.
            forcePoliciesOnSettings(policy);
        }

        IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("galmerioCloudPrintSwitch", false);
        // The cloud path saves the original name in fileToPrint, converts the captured images to a
        // PDF and wraps it in PJL. It then uploads, with the callbacks above finishing the job,
        // and any conversion failure goes to onSendJobResponseFailed to restore the name and end
        // the progress display.
        if (IsGalmerioCloudPrintOn) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mToken = mPreferences.getString("cloudToken", null);
            mOrgID = mPreferences.getString("cloudOrgId", null);
            Common.showProgressIndicator(R.string.sending, requireActivity());
            ArrayList<String> files_list = Common.getPrintFileNameList();
            fileToPrint = Common.getPrintFileName();
            boolean image_to_pdf = convertImagesToPDF(files_list);
            if (image_to_pdf) {
                boolean status = false;
                if (embedPJL()) {
                    status = true;
                } else {
                    status = false;
                }

                if (status) {
                    mKcpsSendController.uploadFile(this, mToken, mOrgID,
                            Common.getPrintFileName(), true);
                } else {
                    onSendJobResponseFailed(R.string.print_error);
                }
            } else {
                onSendJobResponseFailed(R.string.print_error);
            }

            m_actionButton.setEnabled(true);
            return;
        }

        IsPrivatePrintOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "privatePrintSwitch", false);
        // Private print turns on job retention with mode 3 and sends the device name in the
        // Devmode.
        if (IsPrivatePrintOn) {
            currentPrinter.getDevMode().bJobRetention = IsPrivatePrintOn;
            currentPrinter.getDevMode().nJobRetentionMode = 3;
            currentPrinter.getDevMode().szMobileDeviceName = Globals.getMobileDeviceName()
                    .toCharArray();
        }

        // The page count is taken again right before printing, so it matches the page as currently
        // rendered.
        if (Common.getPrintFileName().toLowerCase().contains("webview.jpg")) {
            Common.setNumPrintPages(Pages.getWebPages(mWebView));
        }

        if (Globals.isAnalyticsOn()) {
            SendPrintAnalytics();
        }

        // Polling starts before the SDK print call and is stopped by printJobListener when the job
        // finishes or fails.
        callAsynchronousTask();

        Print.proceedWithPrinting(getActivity(), printJobListener, false);

    }

    /**
     * Writes a copy of the current PDF between a PJL header and footer. The name is the base name
     * plus a yyyyMMdd_HHmmss timestamp, so "Photos.pdf" becomes "Photos" plus the timestamp plus
     * ".pdf". The header sets the job name, copies, paper (LETTER for the US locale, A4 otherwise)
     * and enters the PDF language.
     */
    private boolean embedPJL() {
        // 1. construct filename for new pdf
        File originalPDF = new File(Common.getPrintFileName());
        String absPath = originalPDF.getParent();
        String pdfName = originalPDF.getName().substring(0, originalPDF.getName().lastIndexOf('.'));
        String stringIncrement = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // 2. build PJL strings
        StringBuilder headerPJL = new StringBuilder();
        StringBuilder footerPJL = new StringBuilder();
        String papersize = "";
        if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) { // if US , then use letter
            papersize = "Letter".toUpperCase(); // US Letter = "Letter"
        } else {
            papersize = "A4".toUpperCase(); // try A4 for everything else
        }
        headerPJL
                .append((char) 27).append("%-12345X") // UEL
                .append("@PJL SET JOBNAME = ").append(pdfName).append(stringIncrement).append("\r\n")
                .append("@PJL SET QTY=").append(Common.numOfCopies).append("\r\n")
                .append("@PJL SET PAPER=").append(papersize).append("\r\n")
                .append("@PJL ENTER LANGUAGE=").append("PDF").append("\r\n");

        // The footer closes the job with a matching EOJ name between two UEL sequences, so the
        // printer sees the job end and leaves PDF mode.
        footerPJL
                .append((char) 27).append("%-12345X") // UEL
                .append("@PJL EOJ NAME = ").append(pdfName).append(stringIncrement).append("\r\n")
                .append((char) 27).append("%-12345X"); // UEL

        // 3. final file
        File pjl_pdf = new File(absPath + "/" + pdfName + stringIncrement + ".pdf");


        InputStream pdfHead = new ByteArrayInputStream(headerPJL.toString().getBytes(StandardCharsets.UTF_8));
        BufferedInputStream bis;
        BufferedOutputStream bos;
        InputStream pdfTail = new ByteArrayInputStream(footerPJL.toString().getBytes(StandardCharsets.UTF_8));
        try {
            bis = new BufferedInputStream(new FileInputStream(originalPDF));
            bos = new BufferedOutputStream(new FileOutputStream(pjl_pdf, true));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Copies header, PDF body and footer in that order through one 512-byte buffer; any
        // failure returns false and leaves the print file name unchanged.
        int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];
        int count = 0;

        try {
            while ((count = pdfHead.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, count);
            }

            while ((count = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, count);
            }

            while ((count = pdfTail.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                bos.close();
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The new path is kept for deletion after a successful send and becomes the file that gets
        // uploaded.
        file_PJL_Temp_KCPS = pjl_pdf.getAbsolutePath();
        Common.setPrintFileName(pjl_pdf.getAbsolutePath());

        return true;
    }

    /**
     * Builds "Photos.pdf" beside fileToPrint with one 612 by 792 point page (US Letter at 72
     * points per inch) per captured image, reading the first KCPSWebNumPages file names. Each
     * image is scaled to fit with its aspect ratio kept and is centred. For example a 2000 by 1000
     * image is drawn 612 by 306 at y offset 243.
     */
    private boolean convertImagesToPDF(ArrayList<String> imgFiles) {

        String absPath = new File(fileToPrint).getParent();
        String pdfName = absPath + "/" + "Photos.pdf";
        File pdfFile = new File(pdfName);
        boolean imgToPdfDone = pdfFile.getParentFile().mkdirs();

        try {
            StandardFontTF.mAssetMgr = requireContext().getAssets();
            PDFDocument img_pdf = new PDFDocument();
            for (int i = 0; i < KCPSWebNumPages; i++) {
                PDFPage newPage = img_pdf.appendNewPage(612, 792);
                PDFCanvas canvas = newPage.createCanvas();
                Bitmap btmImg = BitmapFactory.decodeFile(imgFiles.get(i));

                float xAxis, yAxis;
                // The page and image width-to-height ratios decide which side limits the scale: a
                // page relatively wider than the image fits the height, otherwise the width.
                if (newPage.getPaperWidth() / newPage.getPaperHeight() > (float) btmImg.getWidth() / btmImg.getHeight()) {
                    xAxis = newPage.getPaperHeight() * (float) btmImg.getWidth() / (float) btmImg.getHeight();
                    yAxis = newPage.getPaperHeight();
                } else {
                    xAxis = newPage.getPaperWidth();
                    yAxis = newPage.getPaperWidth() * (float) btmImg.getHeight() / (float) btmImg.getWidth();
                }

                canvas.drawBitmap(
                        btmImg,
                        (int) (newPage.getPaperWidth() / 2f - xAxis / 2f),
                        (int) (newPage.getPaperHeight() / 2f - yAxis / 2f),
                        xAxis,
                        yAxis,
                        null
                );

                img_pdf.appendPage(newPage);
            }

            // Records the page count for setJobParameters and makes the new PDF the print file; a
            // PDF library or I/O error returns false and leaves the name unchanged.
            img_pdf.saveCopy(pdfFile.getAbsolutePath());
            Common.setNumPagesReprocessPDF(img_pdf.getPageCount());
            Common.setPrintFileName(pdfFile.getAbsolutePath());
            Log.d(TAG, "convertImagesToPDF: [DEBUG] Images to PDF Done!");
            return true;

        } catch (PDFException | IOException e) {
            e.printStackTrace();
            Log.d(TAG, "convertImagesToPDF: [DEBUG] Images to PDF Failed!");
            return false;
        }
    }

    /**
     * Rewrites the current PDF page by page into "<name>_.pdf" in the same folder. It records the
     * page count and the path, which onSendJobResponseSuccess deletes, and makes the copy the
     * print file. On failure the name and count are left unchanged.
     */
    private void reprocessPDF() {
        File originalPDF = new File(Common.getPrintFileName());
        String absPath = originalPDF.getParent();
        String pdfName = originalPDF.getName().substring(0, originalPDF.getName().lastIndexOf('.'));

        File reprocessFile = new File(absPath + "/" + pdfName + "_" + ".pdf");
        boolean reprocessDone = reprocessFile.getParentFile().mkdirs();

        try {
            PDFDocument docInput = new PDFDocument(Common.getPrintFileName(), null);
            PDFDocument tempPDF = new PDFDocument();

            int i;
            for (i = 0; i < docInput.getPageCount(); i++) {
                tempPDF.appendPage(docInput.getPage(i));
            }

            Common.setNumPagesReprocessPDF(i);
            tempPDF.saveCopy(reprocessFile.getAbsolutePath());
            file_reprocess_PDF = reprocessFile.getAbsolutePath();
            Common.setPrintFileName(reprocessFile.getAbsolutePath());
            Log.d(TAG, "reprocessPDF: [DEBUG] Reprocess PDF Done!");

        } catch (PDFException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises settings to what the policy requires: colour 2 becomes monochrome 1, duplex is
     * switched on when off, A3 (8) or B4 (12) becomes A4 (9), and an N-up of 1 becomes the
     * policy's page count capped at 4. For example a policy of 6 pages gives 4.
     */
    private void forcePoliciesOnSettings(KNMPolicy policy) {
        if (policy == null) {
            return;
        }

        Printer currentPrinter = Globals.getCurrentPrinter();
        Devmode mdevmode = currentPrinter.getDevMode();

        if (mdevmode == null) {
            return;
        }

        // FORCE MONO
        if (policy.isForceMonoOn() && mdevmode.dmColor == 2) {
            mdevmode.dmColor = 1;
        }

        // FORCE DUPLEX
        if (policy.isForceDuplexOn() && !mdevmode.cDuplexFlag.get(1)) {
            // Duplex is turned on in flag bits 1 and 5, and the mode follows orientation: portrait
            // (1) gets 3 and any other orientation gets 2.
            mdevmode.cDuplexFlag.set(1, true);
            mdevmode.cDuplexFlag.set(5, true);

            boolean IsPortrait = mdevmode.dmOrientation == 1;
            if (!IsPortrait) {
                mdevmode.dmDuplex = 2;
            } else {
                mdevmode.dmDuplex = 3;
            }
        }

        // FORCE A4
        if (policy.isForceA4On()
                && (mdevmode.dmPaperSize == 8 || mdevmode.dmPaperSize == 12)) {
            mdevmode.dmPaperSize = 9;
        }

        // FORCE NUPS
        if (policy.isForceNUPOn() && mdevmode.nNup == 1) {
            mdevmode.nNup = (byte) (policy.getForceNUPPages() <= 4 ? policy.getForceNUPPages() : 4);
        }
    }

    /**
     * The print button stays disabled while the task runs; onPostExecute re-evaluates it and
     * continues a pending print.
     */
    private void GetKNMPolicies() {
        IsNetManagerOn = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("netManagerSwitch", false);
        if (IsNetManagerOn) {
            new ConnectToKNMServerTask(this, PreferenceManager.getDefaultSharedPreferences(getContext()))
                    .execute();
            mPrintButton.setEnabled(false);
        }
    }

    /**
     * Posts notification id 1, so each new download replaces the last one. The title is the part
     * of the path after the last slash, and tapping opens the app chooser, given the PDF view
     * intent only when some app outside the blacklist can handle it.
     */
    private void notifyDownloadComplete(String fileURL, String fileName) {
        String displayName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                getActivity()).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(displayName)
                .setContentText(getActivity().getResources()
                        .getString(R.string.download_complete))
                .setAutoCancel(true);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + fileName), "application/pdf");

        List<Intent> targetedShareIntents = new ArrayList<>();
        final PackageManager pm = getActivity().getPackageManager();
        final List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        KyoAppChooserFragmentActivity.setIncludeLocalApp(true);

        if (KyoAppChooserFragmentActivity.sizeAfterBlacklist(resInfos) > 0) {
            targetedShareIntents.add(intent);
        }

        Intent chooser = null;
        if (targetedShareIntents.size() == 0) {
            chooser = new Intent(getActivity(), KyoAppChooserFragmentActivity.class);
        } else {
            chooser = new Intent(getActivity(), KyoAppChooserFragmentActivity.class);
            Intent[] intentArray = new Intent[targetedShareIntents.size()];
            targetedShareIntents.toArray(intentArray);
            chooser.putExtra("intents", intentArray);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        stackBuilder.addParentStack(KyoAppChooserFragmentActivity.class);
        stackBuilder.addNextIntent(chooser);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Does nothing once onDestroy has cleared the WebView.
     */
    public void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    public boolean ismLoading() {
        return mLoading;
    }

    /**
     * Creates the tracker once per instance from the product type; a type other than 1, 2 or 3
     * leaves it null, and SendPrintAnalytics then sends nothing. IP anonymisation is turned on for
     * every tracker created.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
            int type = Globals.getType();
            switch (type) {
                case 1:
                    mTracker = analytics.newTracker("UA-XXXXXXXX-1");
                    break;
                case 2:
                    mTracker = analytics.newTracker("UA-XXXXXXXX-2");
                    break;
                case 3:
                    mTracker = analytics.newTracker("UA-XXXXXXXX-3");
                    break;
            }
            if (mTracker != null) {
                mTracker.setAnonymizeIp(true);
            }
        }
        return mTracker;
    }

    /**
     * Sends one event for each print setting read from the current Devmode and preferences;
     * unlisted paper codes are reported as Letter.
     */
    private void SendPrintAnalytics() {
        if (mTracker == null) {
            return;
        }
        Printer printer = Globals.getCurrentPrinter();

        if (printer == null) {
            return;
        }
        Devmode devmode = printer.getDevMode();

        // Send format
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Preferences")
                .setLabel("Format: web").build());

        // Send Size
        String size = null;
        switch (devmode.dmPaperSize) {
            case 1:
                size = "Size: Letter";
                break;
            case 9:
                size = "Size: A4";
                break;
            case 8:
                size = "Size: A3";
                break;
            case 11:
                size = "Size: A5";
                break;
            case 12:
                size = "Size: B4";
                break;
            case 13:
                size = "Size: B5";
                break;
            case 70:
                size = "Size: A6";
                break;
            case 88:
                size = "Size: B6";
                break;
            case 5:
                size = "Size: Legal";
                break;
            case 4:
                size = "Size: Ledger";
                break;
            case 6:
                size = "Size: Statement";
                break;
            case 14:
                size = "Size: Folio";
                break;
            default:
                size = "Size: Letter";
                break;
        }
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Preferences")
                .setLabel(size).build());

        // Send Num of Copies
        short numCopies = devmode.dmCopies;
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Preferences")
                .setLabel("Copies (" + String.valueOf(numCopies) + ")").build());

        // Send Staples
        String staple = null;
        if (devmode.nStapleMode != 0) {
            if (devmode.nStapleMode == 10)
                staple = "Staple: Back";
            else if (devmode.nStapleMode == 3)
                staple = "Staple: Booklet";
            else if (devmode.nStapleMode == 11)
                staple = "Staple: Front";

            mTracker.send(new HitBuilders.EventBuilder().setCategory("Print")
                    .setAction("Preferences").setLabel(staple).build());
        }

        // Send Punch
        String punch = null;
        if (devmode.nPunchMode != 0) {
            if (devmode.nPunchMode == 14)
                punch = "Punch: Main";
            else if (devmode.nPunchMode == 15)
                punch = "Punch: Sub";

            mTracker.send(new HitBuilders.EventBuilder().setCategory("Print")
                    .setAction("Preferences").setLabel(punch).build());
        }

        // Send Duplex
        String duplex = null;
        if (devmode.dmDuplex == 1)
            duplex = "Duplex: Off";
        else if (devmode.dmDuplex == 2)
            duplex = "Duplex: Long Edge";
        else if (devmode.dmDuplex == 3)
            duplex = "Duplex: Short Edge";

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Preferences")
                .setLabel(duplex).build());

        // Send Monochrome/Color
        String monoColor = null;
        if (devmode.dmColor == 2)
            monoColor = "Color: Color";
        else if (devmode.dmColor == 1)
            monoColor = "Color: Monochrome";

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Preferences")
                .setLabel(monoColor).build());

        // Send Printer Name
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Job")
                .setLabel(Globals.getCurrentPrinter().getName()).build());

        // Send Total Pages (Avg.) per print job = (copies * pages)
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Job")
                .setLabel("Total Pages (Avg.)").build());

        // Pages printed are the inclusive page range times copies, for example pages 2 to 4 with 3
        // copies gives 9; the same value goes into custom metric 1 with the colour mode as custom
        // dimension 1.
        int totalPages = ((devmode.sEndPage - devmode.sStartPage + 1) * numCopies);
        String printMode = (devmode.dmColor == 2 ? "Colored" : "Monochrome");
        // Send Custom Metrix (Total Printed) as per print job = (copies *
        // pages)
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("Job")
                .setLabel("Total Printed").setCustomMetric(1, totalPages)
                .setCustomDimension(1, printMode).build());

        // Send Authentications
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref == null) {
            return;
        }

        // Stays true only when none of the four authentication switches is on, in which case a
        // single "Authentication: Off" event is sent.
        boolean subOff = true;

        if (pref.getBoolean("netManagerSwitch", false)) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Print")
                    .setAction("Preferences").setLabel("Authentication: Net Manager").build());
            subOff = false;
        }
        if (pref.getBoolean("jobAccountingSwitch", false)) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Print")
                    .setAction("Preferences").setLabel("Authentication: Job Accounting").build());
            subOff = false;
        }
        if (pref.getBoolean("userLoginSwitch", false)) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Print")
                    .setAction("Preferences").setLabel("Authentication: User Login").build());
            subOff = false;
        }
        if (pref.getBoolean("privatePrintSwitch", false)) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Print")
                    .setAction("Preferences").setLabel("Authentication: Private Print").build());
            subOff = false;
        }

        // Send Authentication - Off
        if (subOff) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Print")
                    .setAction("Preferences").setLabel("Authentication: Off").build());
        }


        // Send Network - IP
        String ipType = "IPv4";
        // Any ipAddressType other than the IPv4 string is reported as IPv6.
        if (!pref.getString("ipAddressType", getString(R.string.ipv4)).equalsIgnoreCase(
                getString(R.string.ipv4)))
            ipType = "IPv6";

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Other").setAction("Network")
                .setLabel(ipType).build());
    }

    private SharedPreferences sharedPrefs;
    SharedPreferences mPreferences;
    private String mToken;
    private String mOrgID;
    private KcpsSendController mKcpsSendController;
    /**
     * The print file name from before the cloud conversions; every cloud callback restores it
     * whether the send succeeds or fails.
     */
    private String fileToPrint;
    /**
     * Paths of temporary files created for a cloud send; onSendJobResponseSuccess deletes both.
     */
    String file_PJL_Temp_KCPS;
    String file_reprocess_PDF;
    private PdfRaster pdfFile;

    /**
     * Receives the job-accounting dialog result on the main thread. A true result prints with the
     * entered ID and then puts the backup ID back, so the typed ID applies to this one job.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DIALOG_CLICKED:
                    Boolean jobAccountID = Boolean.parseBoolean(msg.obj.toString());
                    if (jobAccountID) {
                        print();
                        Globals.setJobAccountID(Globals.getJobAccountIDBackup());
                    }

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Asks for a job account ID before printing; every way of closing the dialog ends in a
     * DIALOG_CLICKED message, and only a valid ID carries true.
     */
    public void showPromptJobAccountingDialog() {
        AlertDialog.Builder builder = null;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout jobAccountLayout =
                (LinearLayout) inflater.inflate(R.layout.job_account_id, null);
        ClearableEditText idText =
                (ClearableEditText) jobAccountLayout.findViewById(R.id.id_box);
        jobAccountIdEditText = idText.getEditText();
        jobAccountIdEditText.setText("");
        promptJobAccounting =
                (CheckBox) jobAccountLayout.findViewById(R.id.promptJobAccountingCheckbox);
        promptJobAccounting.setVisibility(View.GONE);

        // Add the filter for allowed characters.
        InputFilter[] filters = new InputFilter[] {InputFilters.jobAccountIdFilter};
        jobAccountIdEditText.setFilters(filters);

        // Enables the OK button only while the field has text; the dialog may still be null during
        // the first change, so each branch checks it.
        jobAccountIdEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() < 1) {
                    if (jobAccountingDialog != null) {
                        jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                } else {
                    if (jobAccountingDialog != null) {
                        jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            }
        });
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.account_id))
                .setView(jobAccountLayout)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                jobAccountingDialog = null;
                                mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(false)));
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface v) {
                jobAccountingDialog = null;
                mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(false)));
            }
        });

        jobAccountingDialog = builder.create();
        // The OK handler is installed in onShow so the dialog stays open on a bad ID: an empty ID
        // closes it as a cancel, more than 8 characters shows a hint, and anything else is stored
        // and triggers the print.
        jobAccountingDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button ok =
                        jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (jobAccountIdEditText.getText().toString().isEmpty()) {
                            jobAccountingDialog.dismiss();
                            jobAccountingDialog = null;
                            mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(false)));
                        } else if (jobAccountIdEditText.getText().toString().length() > 8) {
                            Toast.makeText(getActivity(), R.string.job_account_id_desc,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Globals.setJobAccountID(jobAccountIdEditText.getText()
                                    .toString());
                            jobAccountingDialog.dismiss();
                            jobAccountingDialog = null;
                            mHandler.sendMessage(mHandler.obtainMessage(DIALOG_CLICKED, Boolean.valueOf(true)));
                        }
                    }
                });
            }
        });

        jobAccountingDialog.show();

        if (jobAccountingDialog.getWindow() != null) {
            jobAccountingDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // The field was just cleared, so OK normally starts disabled until something is typed.
        if (jobAccountIdEditText.length() < 1) {
            jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    AlertDialog jobAccountingDialog;
    EditText jobAccountIdEditText;
    CheckBox promptJobAccounting;

    /**
     * Low credit means the remaining amount is at or below the minimum, for example 5.0 remaining
     * with a 5.0 minimum blocks printing; without credit accounting or a printer, credit is never
     * low.
     */
    private boolean isCreditLow(Printer printer) {
        boolean creditLow = false;

        if (printer != null) {
            PolicySettings settings = printer.getPolicySettings();

            if (settings.isCreditAccountingOn()) {

                double credit = settings.getCreditRemaining();
                double minimumCredit = settings.getCreditMinium();
                creditLow = credit <= minimumCredit;
            }
        }
        return creditLow;
    }

    /**
     * A non-cancelable indeterminate dialog blocks input while the policies are fetched.
     */
    @Override
    public void onPreExecute() {
        knmDialog = new ProgressDialog(getActivity());

        if (knmDialog != null) {
            knmDialog.setMessage(getActivity().getString(R.string.get_policies));
            knmDialog.setIndeterminate(true);
            knmDialog.setCancelable(false);
            knmDialog.show();
        }
    }

    /**
     * Status 2 shows an authentication error, 3 a license error, and any other non-OK code a
     * generic policy error. Whatever policy KNManager holds is then copied into the printer's
     * PolicySettings, which isCreditLow reads. A listener left unclickable by a print click
     * continues to the prompt or print(), and the listener is reset at the end.
     */
    @Override
    public void onPostExecute(Integer result) {
        if (knmDialog != null && knmDialog.isShowing()) {
            knmDialog.dismiss();
            knmDialog = null;
        }

        /* Check for error codes */
        if (result.intValue() != KNManager.KNM_STATUS_OK) {
            switch (result) {
                case 2:
                    Toast.makeText(getActivity(), getString(R.string.auth_error), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getActivity(), getString(R.string.license_error), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getActivity(), getString(R.string.get_policies_error), Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }

        policy = KNManager.getPolicies();

        if (policy != null) {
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

        updateActionButton();

        if (!printListener.isClickable()) {
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "jobAccountingSwitch", false) && Globals.isPromptJobAccounting()) {
                showPromptJobAccountingDialog();
            } else {
                print();
            }
        }

        if (printListener != null) {
            printListener.reset();
        }
    }

    private void showPrintingProgressDialog() {
        mPrintingDialog = new ProgressDialog(getActivity());
        Log.d(TAG, "activity = " + getActivity() + "onOperationStarted() mPrintingDialog = "
                + mPrintingDialog);
        mPrintingDialog.setIndeterminate(true);
        mPrintingDialog.setMessage(getString(R.string.printing));
        mPrintingDialog.setCancelable(false);
        mPrintingDialog.show();
    }

    /**
     * The Timer fires at once and then every 2000 ms on its own thread; the Handler, created on
     * the calling main thread, moves each tick back there so a fresh GetFrontPanelMessageTask is
     * started on the main thread. Exceptions while starting a poll are ignored.
     */
    public void callAsynchronousTask() {
        handler = new Handler();
        timer = new Timer();

        doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (getActivity() != null) {
                                GetFPTask =
                                        new GetFrontPanelMessageTask(getActivity());
                                GetFPTask
                                        .execute();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, 2000L);
    }

    ProgressDialog mPrintingDialog;
    /**
     * Tracks the SDK job: a PRINT start sets m_bIsPrinting and shows the dialog. Finishing or a
     * PRINT exception clears the flag, dismisses the dialog, stops the polling task and timer, and
     * on an exception shows a toast on the UI thread.
     */
    OnPrintListener printJobListener = new OnPrintListener() {
        @Override
        public void onOperationException(OnOperationListener.KmSdkOperation operation, KmSdkException e) {
            if (operation == OnOperationListener.KmSdkOperation.PRINT) {
                m_bIsPrinting = false;
                Log.d(TAG, "activity = " + getActivity()
                        + "onOperationException() mPrintingDialog = " + mPrintingDialog);
                if (mPrintingDialog != null) {
                    mPrintingDialog.dismiss();
                    mPrintingDialog = null;
                }

                if (GetFPTask != null && !GetFPTask.isCancelled()) {
                    GetFPTask.cancel(true);
                }

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(),
                                    getActivity().getString(R.string.print_error),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        @Override
        public void onPrintFinished() {
            m_bIsPrinting = false;
            Log.d(TAG, "activity = " + getActivity() + "onPrintFinished() mDialog = " + mPrintingDialog);
            if (mPrintingDialog != null) {
                mPrintingDialog.dismiss();
                mPrintingDialog = null;
            }

            if (GetFPTask != null && !GetFPTask.isCancelled()) {
                GetFPTask.cancel(true);
            }

            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }

        @Override
        public void onOperationStarted(OnOperationListener.KmSdkOperation operation) {
            if (operation == OnOperationListener.KmSdkOperation.PRINT) {
                m_bIsPrinting = true;
                showPrintingProgressDialog();
            }
        }
    };
}
