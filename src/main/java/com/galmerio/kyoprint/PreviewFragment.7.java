package com.galmerio.kyoprint;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.galmerio.kcl.tiff.Tiff;
import com.galmerio.kcl.tiff.exceptions.InvalidTiffFileException;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kcl.tiff.tasks.TiffSingleLoaderTask;
import com.galmerio.kyoprint.adapters.MultipleSelectFileRecyclerViewAdapter;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.jpdfutil.JPdfUtil;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Memory;
import com.qoppa.viewer.QPDFViewerView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewFragment extends MenuBaseFragment implements
        OnFileUrlResponse, OnSendJobResponse, ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener
{
    private View m_view;
    private ImageView m_ImageView;

    private WebView m_WebView;

    private Bitmap m_BmpPreview;
    private JPdfUtil pPdfUtil;

    private QPDFViewerView m_PDFViewer;

    private boolean m_bAllowPrint = false;

    /**
     * The values 1 and 0 are the job types tested here. They choose between the PDF and JPG
     * file-list branches and the multi-image branch.
     */
    private int m_bJobType = 1;
    private RecyclerView m_filesRecycleView;
    private MultipleSelectFileRecyclerViewAdapter m_filesRecycleViewAdapter;
    /**
     * Filled from the files argument only while empty.
     */
    private List<FileItem> m_FileItems = new ArrayList<>();

    private Uri mUri = null;
    private File mFile = null;

    private Button m_actionButton;

    // TIFF
    private Tiff mTiff;
    private TiffSingleLoaderTask mTiffLoaderTask ;
    /**
     * Set when a TIFF loader starts; while true, no new loader is created.
     */
    private boolean isTaskRunning = false;
    ImageTouchListener imageTouchListener;
    private ImageView m_editImg;
    private ImageView m_reset;
    private int canvasWidth;
    private int canvasHeight;


    /**
     *
     * Function takes preview file path/name and updates preview pane to display it; if both the name and the files are null, the preview is cleared
     *
     */
    private void updatePreview(String absFileName, File[] files){
        // Branch order matters: text, PDF, XPS, TIFF, JPG, multi-image, then single image. A file
        // that matches an earlier test never reaches a later one.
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
                // The ImageView lets go of the bitmap before it is recycled, because drawing a
                // recycled bitmap throws.
                m_ImageView.setImageBitmap(null);
                m_BmpPreview.recycle();
                m_BmpPreview = null;
            }

            // Printing is allowed by default. Only the PDF branch can turn it off, from the
            // document's print permission.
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

                // List of possible encoding in the order they are tried
                String[] encodeArray = {"Latin-1", "ISO-2022-JP", "EUC-JP", "Shift_JIS", "UTF-8"};

                // Try to detect a UTF file, if not get the right encoding for the default webview
                if( !(absFileName.equalsIgnoreCase( Defines.DATA_FILES_DIR + "clipboard.txt" ) ) ){

                    String encode = null;
                    try {
                        encode = Common.checkUTFFileEncoding(absFileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Candidates are tried in array order until one returns non-null. An
                    // IOException on one candidate just moves on to the next.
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
                        // If nothing matched, the WebView and the stored file encoding fall back
                        // to the saved default.
                        m_WebView.getSettings().setDefaultTextEncodingName(Common.getOriginalWebEncoding() );
                        Common.setFileEncoding( Common.getOriginalWebEncoding() );
                    }
                }
                else{
                    setClipBoardFileEncoding();
                }

                // Load urls containing # like symbols
                String encodedURL = absFileName;

                // In a file URL an unescaped '#' starts the fragment, so the path would be cut off
                // there. Only '#' is escaped; other reserved characters pass through unchanged.
                if (absFileName.contains("#")) {
                    encodedURL = absFileName.replaceAll("#", "%23");
                }

                m_WebView.loadUrl("file:////" + encodedURL);
                Common.setPrintFileName( absFileName );
                Common.setWebView(m_WebView);

                // Detect number of print pages for text file.
                pPdfUtil = new JPdfUtil();
                pPdfUtil.openTxtFile(Common.getPrintFileName());
                // The page count depends on the current printer's paper size and orientation and
                // on the detected encoding. It holds only for the printer selected at preview
                // time.
                Common.setNumPrintPages(pPdfUtil.getTxtPageCount(10,
                        Globals.getCurrentPrinter().getDevMode().dmPaperSize,
                        Globals.getCurrentPrinter().getDevMode().dmOrientation,
                        PreviewFragment.this.getEncoding(Common.getFileEncoding())));
            }

            else if (Common.IsPDFFile(absFileName) || (m_bJobType == 1 && files != null && Common.IsPDFFile(files[0].getName()))){
                try {
                    m_ImageView.setVisibility(View.GONE);
                    m_WebView.setVisibility(View.GONE);

                    if (files != null && m_bJobType == 1) {

                        if (isAdded()) {
                            m_PDFViewer.setVisibility(View.GONE);
                            // Items are added only to an empty list, so calling this again keeps
                            // the existing entries and their selection instead of appending
                            // duplicates.
                            if(m_FileItems != null && m_FileItems.isEmpty())
                                for (File file : files) {
                                    m_FileItems.add(new FileItem(file.getAbsolutePath(), true));
                                }

                            m_filesRecycleViewAdapter = new MultipleSelectFileRecyclerViewAdapter(m_FileItems, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String selectedFile = ((TextView) view.findViewById(R.id.listItemID)).getText().toString();
                                    m_filesRecycleView.setVisibility(View.GONE);
                                    // Clears preview and loads new
                                    loadPreview(selectedFile, 101, true);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CheckBox cb = (CheckBox) view;
                                    // The checkbox tag carries the item position, and the same
                                    // index is used for m_FileItems and for the send files in the
                                    // scan settings. Both lists have to keep the same order and
                                    // length.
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
                            // An encrypted PDF is refused in this mode and the action button is
                            // disabled, so it cannot be sent.
                            if (IsGalmerioCloudPrintOn && (pdfUtil.isPdfEncrypted())) {
                                Snackbar.make( m_view, PreviewFragment.this.getString(R.string.unsupported_file_type), Snackbar.LENGTH_LONG ).setGestureInsetBottomIgnored(true).show();
                                m_actionButton.setEnabled(false);
                            }
                            else {
                                m_PDFViewer.setVisibility(View.VISIBLE);
                                m_PDFViewer.setActivity(getActivity());
                                m_PDFViewer.getToolbar().removeAllViews();
                                m_PDFViewer.addDocumentListener(documentListener);
                                // The previous document is released before the new one is loaded
                                // into the viewer.
                                m_PDFViewer.releaseDocument();
                                m_PDFViewer.loadDocument(absFileName);
                            }
                        }
                    }
                    Common.setPrintFileName( absFileName );

                    // Detect number of print pages for pdf file.
                    pPdfUtil = new JPdfUtil();
                    pPdfUtil.openPdfFile(absFileName);
                    // This overwrites the true set above, so a PDF that forbids printing turns
                    // printing off.
                    m_bAllowPrint = pPdfUtil.isPdfPrintAllowed();
                    Common.setNumPrintPages( pPdfUtil.getPdfPageCount() );

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            else if (Common.IsXPSFile(absFileName)){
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

                // Only one TIFF loader runs at a time. While the flag is set, a new TIFF request
                // updates the print file name but starts no loader. The flag stays false when the
                // Tiff constructor throws, so the next request tries again.
                if( !isTaskRunning ) {
                    try {
                        mTiff = new Tiff(getActivity(), new File(Common.getPrintFileName()), true);

                        mTiffLoaderTask = new TiffSingleLoaderTask(mTiff, PreviewFragment.this);
                        mTiffLoaderTask.execute();
                        isTaskRunning = true;
                        // The page count is read from the Tiff right after the loader starts, not
                        // from the loader's result.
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
                // Editing and reset are hidden for TIFF whether or not the load succeeded.
                m_editImg.setVisibility(View.GONE);
                m_reset.setVisibility(View.GONE);
            }

            else if ((Common.IsJPGFile(absFileName) || (files != null && Common.IsJPGFile(files[0].getName()))) && m_bJobType == 1){
                Log.d("PreviewFragment", "updatePreview() - it's an image file");
                m_ImageView.setVisibility(View.GONE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();

                // This branch ignores the files argument and lists every send file from the
                // current printer's scan settings instead.
                File[] mFiles = new File[Globals.getCurrentPrinter().getScanSettings().getSendFiles().size()];
                int i = 0;
                for (FileItem fileItem : Globals.getCurrentPrinter().getScanSettings().getSendFiles()) {
                    mFiles[i] = new File(fileItem.getName());
                    i++;
                }

                displayJPGFiles(mFiles);

            }
            else if(files != null && m_bJobType == 0){
                Log.d("PreviewFragment", "updatePreview() - multiple image files");
                m_ImageView.setVisibility(View.GONE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();

                // Set number of pages to print
                Common.setNumPrintPages(files.length);

                for(int i =0; i < files.length; i++) {
                    // Each non-null file replaces the shown bitmap, so the ImageView ends on the
                    // last one.
                    if (files[i] != null) {
                        m_BmpPreview = Memory.loadBitmapFromFile(files[i]);
                        // A PNG is written to a temporary file, the bitmap is recycled, and the
                        // file is then drawn over a white fill, so transparent areas show as
                        // white. The temporary path is fixed, so each PNG overwrites the previous
                        // one.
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
                                // The file copy is what gets drawn, because the bitmap itself is
                                // recycled before the redraw.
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

                                // Here the fields hold the bitmap's pixel size; the single-file
                                // branch stores the ImageView's size instead.
                                this.canvasWidth = canvasWidth;
                                this.canvasHeight = canvasHeight;

                                FileInputStream in = new FileInputStream(f);
                                Drawable d1 = Drawable.createFromStream(in, "savedPreview");
                                d1.setBounds(0, 0, canvasWidth, canvasHeight);
                                d1.draw(canvas);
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
                Log.d("PreviewFragment", "updatePreview() - else after if(mFiles != null && m_bJobType)");
                m_ImageView.setVisibility(View.VISIBLE);
                m_WebView.setVisibility(View.GONE);
                m_PDFViewer.setVisibility(View.GONE);
                m_PDFViewer.releaseDocument();

                // Set number of pages to print
                Common.setNumPrintPages(1);

                // A set mFile takes precedence over absFileName. In both cases a progress dialog
                // that cannot be cancelled covers the screen until the image arrives.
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
                                // For the CodeToPrint image, edit and reset are hidden as soon as
                                // loading starts and again after it ends.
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
                            // absFileName is read inside this listener after the method has
                            // returned, so it has to stay effectively final. Assigning to the
                            // parameter anywhere in this method would stop it compiling.
                            if(absFileName.toLowerCase().endsWith(".png")) {
                                if(absFileName.contains("CodeToPrint.png")) {
                                    m_editImg.setVisibility(View.GONE);
                                    m_reset.setVisibility(View.GONE);
                                    // This also removes the pinch-zoom listener attached earlier
                                    // in this method, since this file name passes the image test.
                                    m_ImageView.setOnTouchListener(null);
                                }
                                try {
                                    // A null result throws here. The exception is shown as a
                                    // toast, and the null check below then clears the print file
                                    // name.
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
                                    Drawable d1 = Drawable.createFromStream(in, "savedPreview");
                                    d1.setBounds(0, 0, canvasWidth, canvasHeight);
                                    d1.draw(canvas);
                                    in.close();
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }

                            if(m_BmpPreview != null) {
                                m_ImageView.setImageBitmap(m_BmpPreview);
                                Log.d("PreviewFragment", "Canvas width: " + m_ImageView.getWidth() + "\n Canvas height: " + m_ImageView.getHeight());
                                // These fields take the view's size, not the bitmap's; before the
                                // view has been laid out both are 0.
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

}
