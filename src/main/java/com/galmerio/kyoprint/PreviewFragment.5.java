package com.galmerio.kyoprint;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.snackbar.Snackbar;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.adapters.EmailListAdapter;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.device.Destination;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.jpdfutil.JPdfUtil;
import com.galmerio.kyoprint.kcps.kcps_impl.KcpsSendController;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.knm.KNMPolicy;
import com.galmerio.kyoprint.knm.KNManager;
import com.galmerio.kyoprint.sharedfolder.Smb;
import com.galmerio.kyoprint.sharedfolder.SmbLoginActivity;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Memory;
import com.galmerio.kyoprint.utils.PermissionsUtil;
import com.galmerio.kyoprint.utils.Print;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview screen that prints, shares, emails or saves the current job. It also takes the TIFF, KNM
 * connection and cloud upload and send callbacks.
 */
public class PreviewFragment extends MenuBaseFragment implements ITiffHandler,
        ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse {
    private Button m_actionButton;
    /**
     * 0 takes the attachment type from the print file; any other value takes it from the first
     * scan send file.
     */
    private int m_bJobType = 1;
    private View m_view;
    private TextView m_destinationName;
    private ImageView m_destinationIcon;
    private Bitmap m_BmpPreview;
    private ImageView m_ImageView;
    boolean IsNetManagerOn = false; //KM_NetManager
    KNMPolicy policy = null; //KM_NetManager
    private JPdfUtil pPdfUtil;
    /**
     * Holding more than one entry selects the multi-file print and cloud paths.
     */
    private File[] mFiles = null;
    private KcpsSendController mKcpsSendController;
    private String mToken;
    private String mOrgID;
    private String fileToPrint;
    private String mScanLocationTempFilePath;
    boolean IsPrivatePrintOn = false;
    private boolean mIsEditPhoto = false;

    private void sendEmailMultipleAttachments(final ArrayList<Uri> uris) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> emailActivities;

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // The mailto URI is only used to find apps that handle mail. The intent actually sent
            // is built fresh in sendEmailWithMultipleAttachments.
            sendIntent.setData(Uri.parse("mailto:" + "someone@mail.example"));
            emailActivities = pm.queryIntentActivities(sendIntent, 0);

            if (emailActivities == null || emailActivities.size() == 0) {
                // setType clears the mailto data, so this second query matches on the rfc822 type
                // alone.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("message/rfc822");
                emailActivities = pm.queryIntentActivities(sendIntent, 0);
            }

            if (emailActivities != null) {
                ResolveInfo preferredEmailActivity = null;

                // A single handler is used directly, with no picker.
                if (emailActivities.size() == 1) {
                    preferredEmailActivity = emailActivities.get(0);
                } else {
                    // The loop does not stop at the first match, so when several entries are
                    // flagged isDefault the last one wins.
                    for (ResolveInfo info : emailActivities) {
                        if (info.isDefault) {
                            preferredEmailActivity = info;
                        }
                    }
                }

                if (preferredEmailActivity == null) {
                    PackageManager packageManager = getActivity().getPackageManager();
                    ArrayList<String> appsList = new ArrayList<>();
                    // icons and appsList are filled in the same order as emailActivities, so the
                    // clicked position maps straight back to its ResolveInfo.
                    Drawable icons[] = new Drawable[emailActivities.size()];
                    for (int i = 0; i < emailActivities.size(); i++) {
                        icons[i] = packageManager.getApplicationIcon(emailActivities.get(i).activityInfo.applicationInfo.packageName);
                        appsList.add(emailActivities.get(i).activityInfo.applicationInfo.loadLabel(pm).toString());
                    }

                    EmailListAdapter adapters = new EmailListAdapter(getActivity(), appsList.toArray(new String[appsList.size()]), icons);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.send_via);

                    // A final copy is needed for the click listener, because emailActivities is
                    // reassigned above and cannot be captured.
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
                            // Runs whenever the picker closes, whether or not an app was picked.
                            emailListener.reset();
                        }
                    });
                    alert.show();
                } else {
                    sendEmailWithMultipleAttachments(uris, preferredEmailActivity);
                }
            } else {
                // A null list goes to the system chooser.
                sendEmailWithMultipleAttachments(uris, null);
            }
        } catch (Exception e) {
            Log.e("PreviewFragment", "Can't send email", e);
        }
    }

    private void sendEmailWithMultipleAttachments(ArrayList<Uri> fileUris, ResolveInfo componentInfo) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            if (componentInfo != null) {
                // Only one name sets the type for every attachment: the print file for job type 0,
                // otherwise the first send file. An empty send list throws here and is caught
                // below.
                setAttachmentMimeType(sendIntent, m_bJobType == 0 ? Common.getPrintFileName() : Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(0).getName());
                sendIntent.setComponent(new ComponentName(componentInfo.activityInfo.packageName, componentInfo.activityInfo.name));
                // Started from the activity, so the result for request code 0 goes to the
                // activity, not this fragment.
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

            // On Android 10 and later the plain system chooser is used; earlier versions go
            // through a list that leaves out this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivity(intent.createChooser(intent, getResources().getText(R.string.open_in)));
            } else {
                shareExcludingApp(intent);
            }

        } catch (NullPointerException ex) {
            Log.d("PreviewFragment", ex.getMessage());
        }

    }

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
            List<ResolveInfo> resInfo = manager.queryIntentActivities(intent, 0);

            if (!resInfo.isEmpty()) {
                for (final ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName;

                    if (!packageName.equalsIgnoreCase(getActivity().getPackageName())) {

                        Intent targetIntent = new Intent();
                        targetIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        targetIntent.setAction(intent.getAction());
                        // A multi-send carries a list of streams and a single send carries one;
                        // copying the wrong form would drop the attachment.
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
                // If every match is this app, the list is empty and a chooser over a blank intent
                // is shown. No matches at all shows nothing.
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
            chooserIntent = Intent.createChooser(new Intent(), getString(R.string.open_in));
        }
        startActivity(chooserIntent);
    }

    public static void sendFile(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String album = Common.getAlbumName();
        String filePath = Defines.DATA_FILES_DIR + File.separator + "MobilePrint" + File.separator + album;
        Uri path = FileProvider.getUriForFile(context,
                "com.package.name.fileprovider", new File(filePath + File.separator + "scan1" + ".pdf"));
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setDataAndType replaces the "text/plain" type set above, so the intent goes out as
        // application/pdf.
        intent.setDataAndType(path, "application/pdf");
        // Started only if some app can handle it; otherwise nothing happens.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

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
                // A shared folder shows its SMB path instead of the destination name.
                m_destinationName.setText(destination.getSmbPath());
                m_destinationIcon.setImageResource(R.drawable.ico_top_sharedfolder_01);
                break;
            case 11:
                m_destinationIcon.setImageResource(R.drawable.ico_top_document_01);
                break;
            // An unknown type keeps the name but leaves the icon as it was.
            default:
                Log.e("PreviewFragment", "Unknown destination " + destination.getType());
        }
    }

    private void saveToSharedFolder() {
        Intent intent = new Intent(getActivity(), SmbLoginActivity.class);

        // Only the first destination is used.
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

                        // A null or empty input path falls back to the saved INPUT_PATH, which
                        // defaults to "".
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
        // Request code 17 is delivered to the activity. With no type 4 first destination, the
        // login screen opens with no extras.
        getActivity().startActivityForResult(intent, 17);
    }

    private void saveToDocuments() {
        // Below Android 13 write access is requested, from 13 on image read access;
        // saveFileToDestination runs only once granted.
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

    public void saveFileToDestination() {
        File fileLocation;

        // With no destination, the saved fileLocation is used. Otherwise the first destination's
        // name is taken as the target directory.
        if (Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().isEmpty()) {
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            fileLocation = new File(myPrefs.getString("fileLocation", Defines.DEFAULT_FILE_LOCATION));
        } else {
            fileLocation = new File(Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().get(0).getName());
        }

        // Each selected file has its own try, so one failed copy does not stop the rest. A toast
        // is shown per file.
        for (FileItem file : Globals.getCurrentPrinter().getScanSettings().getSendFiles()) {
            if (!file.isSelected()) {
                continue;
            }

            try {
                String fileName = file.getName();

                // Android 11 and later save through the document picker, one request per file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    createScanFile(fileName);
                } else {
                    File fileFrom = new File(fileName);
                    // The substring keeps the leading "/". For example, "/data/x/scan1.pdf" copied
                    // to location "/sdcard/Docs" gives "/sdcard/Docs/scan1.pdf". fileName must
                    // contain a "/".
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

    private void createScanFile(String filePath) {
        // Holds the source path until request 30 returns. Each call overwrites it, so only the
        // most recent file is kept.
        mScanLocationTempFilePath = filePath;
        String fileName = Common.getFileNameFromFullPath(filePath);
        String fileMimeType = Common.getFileExtensionForScanCreateFile(fileName);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(fileMimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String path = prefs.getString("fileLocation", Defines.DEFAULT_FILE_LOCATION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Common.getLocationPathContentUri(path));
        // Started from the fragment, not the activity, so request code 30 comes back to this
        // fragment.
        startActivityForResult(intent, 30);
    }

    public void print() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        IsNetManagerOn = myPrefs.getBoolean("netManagerSwitch", false);   // KM_NetManager
        IsGalmerioCloudPrintOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("galmerioCloudPrintSwitch", false);

        Printer printer = Globals.getCurrentPrinter();
        printer.getDevMode().bKMPM = IsNetManagerOn;

        //KM_NetManager
        //Set policy to devmode
        policy = KNManager.getPolicies();
        // Policy values go into the devmode only when a policy exists and the switch is on.
        if (policy != null && IsNetManagerOn) {
            printer.getDevMode().szPassword = policy.getMobileAccessToken().toCharArray();
            printer.getDevMode().szQueueName = Globals.getCurrentQueue().getQueueName().toCharArray();
            printer.getDevMode().szMobileDeviceName = Globals.getMobileDeviceName().toCharArray();

            // Only this early return refreshes the action button; the credit and quota returns
            // leave it as it is.
            if (policy.isPrintRestricted()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.print_restricted), Toast.LENGTH_LONG).show();
                updateActionButton();
                return;
            }

            // Credit accounting takes precedence; quota is checked only when credit accounting is
            // off.
            if (policy.isCreditAccountingOn()) {
                if (isCreditLow(printer) == true) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.credit_print_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (policy.isQuotaAccountingOn()) {
                boolean isDisablePrint = policy.isDisablePrint();
                // Colour is blocked only when dmColor is 2.
                boolean isDisableColor = policy.isDisablePrintColorCopy() && printer.getDevMode().dmColor == 2;

                if (isDisablePrint || isDisableColor) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.quota_reached_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            forcePoliciesOnSettings(policy);
        }

        //KM_NetManager end

        if (IsGalmerioCloudPrintOn) {
            pPdfUtil = new JPdfUtil();
            pPdfUtil.openPdfFile(Common.getPrintFileName());
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mToken = mPreferences.getString("cloudToken", null);
            mOrgID = mPreferences.getString("cloudOrgId", null);
            boolean fileConverted = true;

            if (mIsEditPhoto) {
                convertLayoutToBitmap();
            }

            fileToPrint = Common.getPrintFileName();
            // An XPS file returns here with no message.
            if (Common.IsXPSFile(fileToPrint)) {
                return;
            } else if (Common.IsPDFFile(fileToPrint) && pPdfUtil.isPdfEncrypted()) {
                Snackbar.make(m_view, getString(R.string.unsupported_file_type), Snackbar.LENGTH_LONG).setGestureInsetBottomIgnored(true).show();
                return;
            }

            Common.showProgressIndicator(R.string.sending, requireActivity());

            // More than one file is merged into a single PDF, a lone PNG or BMP becomes JPEG, and
            // text becomes PDF. Any other file is sent as it is, with fileConverted still true.
            if (mFiles != null && mFiles.length > 1) {
                fileConverted = convertImagesToPDF(fileToPrint);
            } else if (Common.IsPNGFile(fileToPrint) || Common.IsBMPFile(fileToPrint)) {
                fileConverted = convertImageToJpeg(fileToPrint);
            } else if (Common.IsTextFile(fileToPrint)) {
                fileConverted = convertTXTToPDFBox(fileToPrint);
            }

            if (!fileConverted) {
                onSendJobResponseFailed(R.string.print_error);
                m_actionButton.setEnabled(true);
                return;
            }

            // PJL is embedded only when the current print file is a PDF.
            if (Common.IsPDFFile(Common.getPrintFileName())) {
                fileConverted = embedPJL();
            }

            if (fileConverted) {
                mKcpsSendController.uploadFile(this, mToken, mOrgID, Common.getPrintFileName(), true);
            } else {
                onSendJobResponseFailed(R.string.print_error);
            }
            // Re-enabled once uploadFile returns.
            m_actionButton.setEnabled(true);
            return;
        }

        IsPrivatePrintOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("privatePrintSwitch", false);
        // Turning the switch off does not reset these fields here, so earlier values stay on the
        // printer's devmode.
        if (IsPrivatePrintOn) {
            printer.getDevMode().bJobRetention = IsPrivatePrintOn;
            // Mode 3 goes with private print.
            printer.getDevMode().nJobRetentionMode = 3;
            printer.getDevMode().szMobileDeviceName = Globals.getMobileDeviceName().toCharArray();
        }

        if (Globals.isAnalyticsOn()) {
            SendPrintAnalytics();
        }

        setPageRange();

        // Pictor devices reject XPS. This check runs after analytics and the page range are
        // already set.
        if ((Globals.getCurrentPrinter().isPictorDevice()) && (Common.IsXPSFile(Common.getPrintFileName()))) {
            Snackbar.make(m_view, getString(R.string.unsupported_file_type), Snackbar.LENGTH_LONG).setGestureInsetBottomIgnored(true).show();
            m_actionButton.setEnabled(true);
            return;
        }

        callAsynchronousTask();

        if (Common.IsPDFFile(Common.getPrintFileName())) {
            if (pPdfUtil != null && pPdfUtil.isPdfEncrypted()) {
                encryptedPdfPrint();
            } else {
                Globals.getCurrentPrinter().isPictorDevice();
                Print.proceedWithPrinting(getActivity(), printJobListener, false);
            }
        } else {
            if (Globals.getCurrentPrinter().isPictorDevice() && Common.IsTIFFFile(Common.getPrintFileName())) {
                // The TIFF is converted only for Pictor devices.
                convertTIFFToJpeg(Common.getPrintFileName()); //converts only for pictor
            }

            if (mFiles != null) {
                Common.resetPrintFileList();
                for (int i = 0; i < mFiles.length; i++) {
                    if (mFiles[i] != null) {
                        Bitmap tem = null;
                        if (m_BmpPreview != null) {
                            // Clear the view before recycling so it never draws a recycled bitmap;
                            // only one preview bitmap is held while the files are rendered in
                            // turn.
                            m_ImageView.setImageBitmap(null);
                            m_BmpPreview.recycle();
                            m_BmpPreview = null;
                        }
                        tem = Memory.loadBitmapFromFile(mFiles[i]);
                        m_BmpPreview = tem;
                    }
                    String fName = mFiles[i].toString();
                    // A file whose bitmap fails to load is not rendered.
                    if (m_BmpPreview != null) {
                        renderMultipleFiles(fName);
                    }
                }
                // true marks a job built from several files.
                Print.proceedWithPrinting(getActivity(), printJobListener, true);
            } else {
                // Set before rendering so the render step sees the edit mode.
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
}
