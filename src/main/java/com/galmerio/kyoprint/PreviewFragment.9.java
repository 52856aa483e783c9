package com.galmerio.kyoprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.exifinterface.media.ExifInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galmerio.customui.ClearableEditText;
import com.galmerio.customui.PageRelativeLayout;
import com.galmerio.kcl.tiff.Tiff;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.knm.KNMPolicy;
import com.galmerio.kyoprint.knm.KNManager;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.GetFrontPanelMessageTask;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewFragment extends MenuBaseFragment
        implements  ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse {

//--------------------------------------------------------------------
    private Button  m_actionButton;
    private Tiff mTiff;
    /**
     * These dialogs are static, so the reference outlives any single fragment instance.
     */
    private static ProgressDialog mTiffDialog;
    private static ProgressDialog mPrintingDialog;

//--------------------------------------------------------------------
    @Override
    public void onPostExecute(Integer status){
        // The dialog is static, so it is cleared once dismissed, which keeps a later call from
        // dismissing it twice.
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
        // Policies are read even after an error status was reported. When getPolicies returns
        // null, the printer's policy settings stay as they were.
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
        updateActionButton();
        // When printListener is not clickable, the print goes ahead here, after the policy
        // settings are copied and the action button is updated. The listener is reset whether or
        // not a print was started.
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
//--------------------------------------------------------------------
    private ViewPort images;

    private Bitmap m_BmpPreview;
    private String m_fileFullPath;
    static int prevOrientation = -1;

    private final Uri ContentURI = Common.getContentURI();
    private final String KeyData = Common.getKeyData();

    private void saveFileToContentProvider(String fileName)
    {
        // Insert failures are not caught. Only the query and logging below are guarded.
        ContentValues values = new ContentValues(1);
        values.put(KeyData, fileName);
        getActivity().getContentResolver().insert(ContentURI, values);

        String[] projection = new String[] {
                KeyData
        };

        try {
            Cursor cursor = getActivity().managedQuery(ContentURI, projection, null, null, null);

            // Every row in the provider is logged, not only the one just inserted.
            if (cursor.moveToFirst()) {
                do {
                    Log.d("Content Providers", cursor.getString(cursor.getColumnIndex(KeyData)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("PreviewFragment", "Exception while getting file from ContentProvider", e);
        }


    }
    //--------------------------------------------------------------------

    private Tracker mTracker = null;
    boolean IsNetManagerOn = false;

    private static ProgressDialog knmDialog;
    KNMPolicy policy = null;

    private SharedPreferences sharedPrefs;
    private void GetKNMPolicies() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        IsNetManagerOn = sharedPref.getBoolean("netManagerSwitch", false);
        if (IsNetManagerOn) {
            new ConnectToKNMServerTask(this, PreferenceManager.getDefaultSharedPreferences(getContext())).execute();
            // The button stays disabled until onPostExecute calls updateActionButton.
            m_actionButton.setEnabled(false);
        }
    }

    private boolean isCreditLow(Printer printer) {
        // If not using Credit Accounting return not low
        if (null == printer) {
            // A missing printer, or one without credit accounting, is never reported as low.
            return false;
        }
        PolicySettings policy = printer.getPolicySettings();
        if (!policy.isCreditAccountingOn()){
            return false;
        }
        boolean lowCredit;
        // Remaining credit equal to the minimum already counts as low, e.g. 10 remaining against a
        // minimum of 10.
        lowCredit = (policy.getCreditRemaining() <= policy.getCreditMinium());
        return lowCredit;
    }


    //--------------------------------------------------------------------
        EditText jobAccountIdEditText;
        CheckBox promptJobAccounting;
        AlertDialog jobAccountingDialog;
    //--------------------------------------------------------------------
    //State variables

        private FrameLayout m_frameLayout;
        PageRelativeLayout m_PageLayout;
        private ImageView m_deletePhoto;

        private ImageView currentImageView;
    //--------------------------------------------------------------------
    //Analytics collected during Print

        private void SendPrintAnalytics() {

		// Analytics are skipped entirely when there is no tracker, no current printer or no print
		// file name.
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
        // A file of a type not listed here leaves the label null.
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
        // Codes not listed here keep the Letter default.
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
                .build());

        // Staple if different than none
        if (devMode.nStapleMode != 0) {
            String stapleMode = null;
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

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Print")
                .setAction("Job")
                .setLabel("Total Pages (Avg.)")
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

        // Each enabled option sends its own event. "Authentication: Off" is sent only when none of
        // the four switches is on.
        if (!hasEnabledAuthenticationOption) {

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Print")
                    .setAction("Preferences")
                    .setLabel("Authentication: Off")
                    .build());
        }

        // Send the IP type
        String ipTypeText = sharedPrefs.getString("ipAddressType", getString(R.string.ipv4));
        // Any stored value that does not match the IPv4 string, ignoring case, is reported as
        // IPv6.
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
        // Only non-TIFF image files take part in page size and orientation updates.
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

        // prevOrientation is static, so the last orientation seen is shared by all instances of
        // this fragment.
        if (prevOrientation != Globals.getCurrentPrinter().getDevMode().dmOrientation) {
            prevOrientation = Globals.getCurrentPrinter().getDevMode().dmOrientation;
        }

        m_PageLayout.updatePageSizeAndOrientation();
        // Deleting a photo is allowed only while more than one layer exists, so the last layer
        // cannot be removed. The disabled state is shown by half opacity.
        if (null != images && null != images.layers && images.layers.size() > 1){
            m_deletePhoto.setEnabled(true);
            m_deletePhoto.setAlpha(1.0f);
        }
        else {
            m_deletePhoto.setEnabled(false);
            m_deletePhoto.setAlpha(0.5f);
        }
    }

    Handler handler = null;
    Timer timer = null;
    TimerTask doAsynchronousTask = null;

    GetFrontPanelMessageTask GetFPTask = null;

    public void callAsynchronousTask() {
        handler = new Handler();
        timer = new Timer();
        doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. Posting moves the work to the thread
                // that created the handler.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // The fragment may already be detached when a tick arrives. Without an
                            // activity the poll is skipped.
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
    public void showPromptJobAccountingDialog() {
        // Get input from dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout accountingNumber = (LinearLayout) inflater.inflate(R.layout.job_account_id, null);
        ClearableEditText accountIdEditText = (ClearableEditText) accountingNumber.findViewById(R.id.id_box);
        jobAccountIdEditText = accountIdEditText.getEditText();
        jobAccountIdEditText.setText("");
        promptJobAccounting = (CheckBox) accountingNumber.findViewById(R.id.promptJobAccountingCheckbox);
        promptJobAccounting.setVisibility(View.GONE);
        //constraint the number of characters to be entered
        InputFilter inputFilters[] = new InputFilter[1];
        inputFilters[0] = InputFilters.jobAccountIdFilter;
        jobAccountIdEditText.setFilters(inputFilters);
        jobAccountIdEditText.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() < 1) {
                    // The dialog reference is null after cancel or OK, so the watcher checks it
                    // before touching the button.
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
                        mHandler.sendMessage(mHandler.obtainMessage(1, Boolean.valueOf(false)));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        jobAccountingDialog = null;
                        //User has cancelled
                        //Send result to handler
                        mHandler.sendMessage(mHandler.obtainMessage(1, Boolean.valueOf(false)));
                    }
                });
        jobAccountingDialog = builder.create();

        jobAccountingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The OK listener is replaced after the dialog is shown because a button listener
                // set through the builder always dismisses the dialog; this way an ID longer than
                // 8 characters only shows a toast and leaves the dialog open for correction.
                jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String accountingInput = jobAccountIdEditText.getText().toString();
                        // An empty ID is handled like a cancel: the handler gets what 1 with
                        // false, the same message the Cancel button and the back key send.
                        if (accountingInput.isEmpty()) {
                            jobAccountingDialog.dismiss();
                            jobAccountingDialog = null;
                            //User has cancelled
                            //Send result to handler
                            mHandler.sendMessage(mHandler.obtainMessage(1, Boolean.valueOf(false)));
                            return;
                        }
                        if (jobAccountIdEditText.getText().toString().length() > 8) {
                            Toast.makeText(getActivity(), R.string.job_account_id_desc, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The ID is stored before the dialog is dismissed, so whatever handles the
                        // true result can read it.
                        Globals.setJobAccountID(jobAccountIdEditText.getText().toString());
                        jobAccountingDialog.dismiss();
                        jobAccountingDialog = null;
                        //Send result to handler
                        mHandler.sendMessage(mHandler.obtainMessage(1, Boolean.valueOf(true)));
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

    private void showPrintingProgressDialog() {
        mPrintingDialog = new ProgressDialog(getActivity());
        Log.d("PreviewFragment", "activity = " + getActivity() + "onOperationStarted() mPrintingDialog = " + mPrintingDialog);
        mPrintingDialog.setIndeterminate(true);
        mPrintingDialog.setMessage(getString(R.string.printing));
        // The dialog can be dismissed neither with the back key nor by touching outside it, so it
        // stays up until the printing code closes it.
        mPrintingDialog.setCancelable(false);
        mPrintingDialog.setCanceledOnTouchOutside(false);
        mPrintingDialog.show();
        Log.d("PreviewFragment", "activity = " + getActivity() + "onOperationStarted() mPrintingDialog.show()");
    }

    private void showTiffLoadingDialog() {
        // Without a Tiff instance no loading dialog is shown.
        if (mTiff != null) {
            mTiffDialog = mTiff.getProgressDialogInstance(getActivity());
            Log.d("PreviewFragment", "activity = " + getActivity() + "onOperationStarted() mTiffDialog = " + mTiffDialog);
            mTiffDialog.show();
        }


    }

    void onPhotoTransformed() {
        if(m_BmpPreview != null) {
            float[] v = new float[9];
            currentImageView.getImageMatrix().getValues(v);
            // Mapping the bitmap bounds through the current matrix gives the displayed size after
            // scaling, which is used for the allowed offset below.
            RectF boundaryF = new RectF(0, 0, m_BmpPreview.getWidth(), m_BmpPreview.getHeight());
            currentImageView.getImageMatrix().mapRect(boundaryF);
            float imageWidth = boundaryF.right - boundaryF.left;
            float imageHeight = boundaryF.bottom - boundaryF.top;
            float offsetXPrivate = currentImageView.getWidth() - imageWidth;
            float offsetYPrivate = currentImageView.getHeight() - imageHeight;
            // Indexes 2 and 5 of the 3x3 value array are the X and Y translation entries of an
            // Android Matrix.
            float translateX = v[2];
            float translateY = v[5];
            // Both bounds are tested against the original translation, so when both apply the zero
            // test runs last and wins. With a view 400 wide and an image 300 wide the offset is
            // 100: a translation of 150 becomes 100 and one of -20 becomes 0, keeping the image
            // inside the view.
            if(translateX > offsetXPrivate) {
                v[2] = offsetXPrivate;
            }
            if(translateY > offsetYPrivate) {
                v[5] = offsetYPrivate;
            }
            if(translateX < 0) {
                v[2] = 0;
            }
            if(translateY < 0) {
                v[5] = 0;
            }
            Matrix mat = new Matrix();
            mat.setValues(v);
            currentImageView.setImageMatrix(mat);
            currentImageView.invalidate();
        }
    }

    private Bitmap adjustBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, with the same sample size, and those
        // dimensions are used as the crop size below.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 2;
        BitmapFactory.decodeFile(imagePath, options);
        BitmapFactory.Options option = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension, e.g. 4000x3000 decodes to 2000x1500, which
        // cuts memory to a quarter.
        option.inSampleSize = 2;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, option);

        Bitmap rotatedBitmap = null;
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            // A file with no orientation tag is treated as normal.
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
        // This returns null when the EXIF data cannot be read.
        return rotatedBitmap;
    }

    private void showFrameLayout(boolean show){
        if(show) {
            m_frameLayout.setVisibility(View.VISIBLE);
        }else{
            m_frameLayout.setVisibility(View.GONE);
        }
    }

}
