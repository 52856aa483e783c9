package com.galmerio.kyoprint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galmerio.kcl.tiff.Tiff;
import com.galmerio.kcl.tiff.TiffGalleryAdapter;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kcl.tiff.tasks.TiffSingleLoaderTask;
import com.galmerio.kyoprint.adapters.JpegGalleryAdapter;
import com.galmerio.kyoprint.adapters.MultipleSelectFileRecyclerViewAdapter;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.Layer;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.jpdflib.PdfDefs;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Mappings;
import com.galmerio.kyoprint.utils.Pages;
import com.neutobo.timelinesample.view.TimelineGallery;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewFragment extends MenuBaseFragment implements
       ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse
{

    @Override
    public void onPreExecute() {
        // Non-cancelable and indeterminate, shown while policies are fetched.
        knmDialog = new ProgressDialog(getActivity());
        if (null != knmDialog) {
            knmDialog.setMessage(getActivity().getString(R.string.get_policies));
            knmDialog.setIndeterminate(true);
            knmDialog.setCancelable(false);
            knmDialog.show();
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment.
     */
    private static ProgressDialog knmDialog;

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

            // Does nothing if the array or either list is null. Null entries are skipped.
            if (this.toAdd != null && convertedStrings != null && convertedFiles != null)
            {
                for (int i = 0; i < toAdd.length; i++)
                {
                    // Duplicates are detected by absolute path. convertedStrings and
                    // convertedFiles always grow together, so their indexes stay in step.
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

    private Tiff mTiff;
    private TimelineGallery mTiffGallery;
    private TiffGalleryAdapter tiffAdapter;
    private JpegGalleryAdapter jpgAdapter;

    private boolean isInterrupted = false;
    private boolean isTaskRunning = false;
    private TiffSingleLoaderTask mTiffLoaderTask;

    private Bitmap m_BmpPreview;
    private ImageView m_ImageView;
    private WebView m_WebView;
    private SharedPreferences sharedPrefs;
    /**
     * Static, so the TIFF progress dialog outlives a single fragment instance.
     */
    private static ProgressDialog mTiffDialog;

    private MultipleSelectFileRecyclerViewAdapter m_filesRecycleViewAdapter;
    private ViewPort images;
    private FrameLayout m_frameLayout;
    private Tracker mTracker = null;
    private File mFile = null;

    /**
     * Reads the translation and the scaled size of a layer from its matrix.
     */
    private class MatrixValues {

        private Layer layer;
        private float transX, transY, imageViewWidth, imageViewHeight;

        public MatrixValues(Layer layer) {
            this.layer = layer;
        }

        public float getTransX() {
            return transX;
        }

        public float getTransY() {
            return transY;
        }

        public float getImageViewWidth() {
            return imageViewWidth;
        }

        public float getImageViewHeight() {
            return imageViewHeight;
        }

        /**
         * Only the scale and translate entries are read. The size is the bitmap size times scale,
         * so 0.5 x 2000 gives 1000.
         */
        public MatrixValues setMatrixValues() {
            float[] values = new float[9];
            layer.getMatrix().getValues(values);
            float scaleX = values[Matrix.MSCALE_X];
            float scaleY = values[Matrix.MSCALE_Y];
            transX = values[Matrix.MTRANS_X];
            transY = values[Matrix.MTRANS_Y];
            float dx = scaleX * layer.bitmap.getWidth();
            float dy = scaleY * layer.bitmap.getHeight();
            imageViewWidth = dx;
            imageViewHeight = dy;
            return this;
        }
    }

    private void setClipBoardFileEncoding() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String defaultEncoding = AdvancedSettingsActivity.getDefaultTextEncodingClipBoard(getActivity());
        // A stored "textEncoding" preference wins over the default. The same value goes to the
        // WebView and to Common, so preview and print use one encoding.
        String textEncoding = sharedPrefs.getString("textEncoding", defaultEncoding);
        m_WebView.getSettings().setDefaultTextEncodingName(textEncoding);
        Common.setFileEncoding(textEncoding);
    }

    private void updateAdapter(List<FileItem> files) {
        // Replaces every item and refreshes the whole list.
        m_filesRecycleViewAdapter.setItems(files);
        m_filesRecycleViewAdapter.notifyDataSetChanged();
    }

    private int getCorrectImageRotation(String absFileName) {
        int tempRotation = 0;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(absFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Log.d("PreviewFragment", "render() - orientation(ORIENTATION_UNDEFINED): " + orientation);

        // Catching here keeps whatever rotation was already computed if the current layer lookup
        // throws.
        try {
            if (EditPhoto.getCurrentLayer() != null) {
                tempRotation = (int) EditPhoto.getCurrentLayer().getRotation();
            }
            Log.d("PreviewFragment", "render() - tempRotation(imageTouchListener.rotation): " + tempRotation);

            // With no EXIF orientation, the layer rotation alone is used. Otherwise the EXIF
            // degrees are added to the layer rotation and reduced mod 360, so 90 + 270 gives 0.
            // Java's % keeps the sign, so a negative sum such as -90 stays negative and reaches
            // the default branch of the caller's switch.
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

    private int getCorrectImageRotationEditFiles(Layer layer) {
        int tempRotation = 0;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(layer.uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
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


    @SuppressWarnings("deprecation")
    private void render(String absFileName) {
        Log.d("PreviewFragment", "render() - absFileName: " + absFileName);
        try {
            //set file name as strJobName from user selected filename
            Globals.getCurrentPrinter().getDevMode().strJobName = absFileName.substring(absFileName.lastIndexOf("/") + 1);

            //set WebView Preview page numbers
            if (absFileName.toLowerCase().contains("webview.jpg")) {
                Pages.getWebPages(Common.webView);
            }

            // The job name and the web page count are already set before this early return, even
            // for non-image and TIFF files.
            if (!Common.IsImageFile(absFileName) || Common.IsTIFFFile(absFileName))
                return;

            Devmode devmode = Globals.getCurrentPrinter().getDevMode();
            Matrix mat = new Matrix();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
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
            // Rotating about (transX, transY) and then translating by the negative puts the
            // rotated image back at the origin. Example: a 4000x3000 image at 90 degrees is
            // rotated about (0, 3000) and shifted up by 3000, so it covers x 0..3000 and y
            // 0..4000, and its width becomes outHeight. Any angle other than 90, 180 or 270
            // rotates about the origin with no shift back.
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
            // Each post call applies after the ones before it, so the chain runs rotate, then move
            // back to the origin, then fit to the preview, then the image view matrix, then paper
            // scale. Reordering these calls changes the printed placement.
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
                scale = (float) (mediaSize.getPrintableX()
                        / m_ImageView.getWidth());
            } else { // landscape
                scale = (float) (mediaSize.getPrintableX()
                        / m_ImageView.getHeight());
            }
            mat.postScale(scale, scale);

            // CodeToPrint.png ignores the computed matrix and prints with a fixed 2.5x scale. A
            // fresh matrix is made each time, so the scale never accumulates across calls.
            if (!absFileName.contains("CodeToPrint.png")) {
                Common.setPrintFileName(absFileName, mat);
            } else {
                Common.setMatrixBlt(new Matrix());
                Common.getMatrixBlt().postScale((float) 2.5, (float) 2.5);

                Common.setPrintFileName(absFileName, Common.getMatrixBlt());
            }
            Log.d("render()", "rotation: " + m_ImageView.getRotation() + " orientation: " + devmode.dmOrientation);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void renderEditedFiles() {

        Log.d("PreviewFragment", "renderEditedFiles()");

        // Requires at least one layer. Unlike render, the job name is the full uri with no
        // trimming.
        Globals.getCurrentPrinter().getDevMode().strJobName = images.layers.get(0).uri;
        // The layers are copied before the shared lists are cleared. The loop then works on a
        // fixed snapshot.
        List<Layer> layers = new ArrayList<Layer>();
        layers.addAll(images.layers);

        clearCommonEditFiles();

        for (Layer layer : layers) {

            if (!Common.IsImageFile(layer.uri) || Common.IsTIFFFile(layer.uri)) {
                continue;
            }

            // Rewrites the layer's uri in place, so layers pointing into "my_external_cache" keep
            // the mFile path after this call.
            if (mFile != null && layer.uri.contains("my_external_cache")) {
                layer.uri = mFile.getAbsolutePath();
            }

            Devmode devmode = Globals.getCurrentPrinter().getDevMode();
            Matrix mat = new Matrix();

            BitmapFactory.Options opt = getOptions(layer.uri);

            int rotation = getCorrectImageRotationEditFiles(layer);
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


            // The on-screen size is clamped to the frame, so the fit scale and the translation
            // offsets never exceed the visible area.
            if (imageViewWidth > m_frameLayout.getWidth())
                imageViewWidth = m_frameLayout.getWidth();
            if (imageViewHeight > m_frameLayout.getHeight())
                imageViewHeight = m_frameLayout.getHeight();

            float scale = getScaleBitmapImageView(rot_width, rot_height, imageViewWidth, imageViewHeight);

            mat.postConcat(m_frameLayout.getMatrix());
            mat.postScale(scale, scale);
            mat.postRotate(rotation);

            if (devmode.dmOrientation == 1) { // portrait
                scaleX = ((float) mediaSize.getPrintableX()) / m_frameLayout.getWidth();
                scaleY = ((float) mediaSize.getPrintableY()) / m_frameLayout.getHeight();
            } else { // landscape
                scaleX = ((float) mediaSize.getPrintableX()) / m_frameLayout.getHeight();
                scaleY = ((float) mediaSize.getPrintableY()) / m_frameLayout.getWidth();
            }
            // Both axes use scaleX, which keeps the aspect ratio. scaleY only feeds the vertical
            // translation.
            mat.postScale(scaleX, scaleX);

            // set image rect to translate
            float[] values = new float[9];
            mat.getValues(values);

            // Overwrites the translation the matrix chain produced. Only the translate entries
            // change; scale and rotation stay.
            setMatrixTrans(rotation, transX, transY, imageViewWidth, imageViewHeight, scaleX, scaleY, values);

            mat.setValues(values);

            // Paths and matrices are added together, so index i in one list matches index i in the
            // other. CodeToPrint.png is never added to either list.
            if (!layer.uri.contains("CodeToPrint.png")) {
                Common.setPrintFileName(layer.uri, mat);
                Common.getmFilesPath().add(layer.uri);
                Common.getmMatrixes().add(mat);
            } else {
                Common.setMatrixBlt(new Matrix());
                Common.getMatrixBlt().postScale((float) 2.5, (float) 2.5);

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
        // Rotation about the origin pushes the image to the negative side. The on-screen width is
        // added back for 90 and 180 and the height for 180 and 270, then the offset is scaled to
        // paper. Example: rotation 90, transX 100, width 500 and scaleX 2 give MTRANS_X = 1200.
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
     * Bounds-only decode: no pixels are allocated, and only outWidth and outHeight are filled.
     * They are -1 if the file cannot be decoded.
     */
    private BitmapFactory.Options getOptions(String absFileName) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absFileName, opt);
        return opt;
    }

    /**
     * Both lists are cleared together so their indexes stay paired.
     */
    private void clearCommonEditFiles() {
        Common.getmFilesPath().clear();
        Common.getmMatrixes().clear();
    }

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
                scale = (float) (mediaSize.getPrintableX()
                        / m_ImageView.getWidth());
            } else { // landscape
                scale = (float) (mediaSize.getPrintableX()
                        / m_ImageView.getHeight());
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
        // The tracker is built once and reused. The method is synchronized so concurrent callers
        // share one instance.
        if (mTracker == null) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());

            // The app type selects the tracker id. Any type other than 1 to 3 leaves the tracker
            // null, and the next call tries again.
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

    public void displayJPGFiles(File[] jpegs) {
        if (mTiffGallery != null) {
            mTiffGallery.setVisibility(View.VISIBLE);
            // A new adapter is set only when a print file name exists or files were passed. The
            // gallery is made visible either way.
            if (Common.getPrintFileName() != null || jpegs != null) {
                jpgAdapter = new JpegGalleryAdapter(getActivity(), jpegs);
                mTiffGallery.setAdapter(jpgAdapter);
                mTiffGallery.setSelection(0);
            }
        }
    }


    @Override
    public void displayTiffViewer(File[] jpegs) {
        // A result is acted on only while a load is running and not cancelled; otherwise it is
        // dropped.
        if (isTaskRunning && !mTiffLoaderTask.isCancelled()) {
            new AddToMapTask(jpegs).execute();

            isTaskRunning = false;
            isInterrupted = false;
            if (mTiffDialog != null) {
                if (mTiffDialog.isShowing())
                    mTiffDialog.dismiss();
                // Clearing the static field lets displayTiffProgressDialog create a new dialog for
                // the next load.
                mTiffDialog = null;
            }

            if (mTiffGallery != null) {
                mTiffGallery.setVisibility(View.VISIBLE);

                if (Common.getPrintFileName() != null) {
                    tiffAdapter = new TiffGalleryAdapter(getActivity(), jpegs,
                            mTiff);
                    mTiffGallery.setAdapter(tiffAdapter);
                    mTiffGallery.setSelection(0);
                    // Gallery position 0 and page 1 both refer to the first page here.
                    mTiff.setCurrentPage(1);
                }
            }

        }
    }


    @Override
    public void displayTiffProgressDialog() {
        // The gallery stays hidden while a TIFF loads, and displayTiffViewer shows it again.
        if (mTiffGallery.getVisibility() == View.VISIBLE) {
            mTiffGallery.setVisibility(View.GONE);
        }

        // A dialog is created only when none exists and the fragment is attached to an activity.
        if (mTiffDialog == null && isAdded()) {
            mTiffDialog = mTiff.getProgressDialogInstance(getActivity());
            if (!mTiffDialog.isShowing()) {
                mTiffDialog.show();
            }
        }

    }


    @Override
    public void displayTiffProgressUpdate(int progress_value) {

        // Updates are dropped once the dialog is gone or hidden.
        if (mTiffDialog != null && mTiffDialog.isShowing()) {
            mTiffDialog.setMessage(mTiff.getTiffProgress(getActivity(), progress_value));
        }

    }


    @Override
    public void onTiffLoadingFailed() {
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


    @Override
    public void onCancelledTask() {
        m_ImageView.setVisibility(View.VISIBLE);
        m_ImageView.setImageResource(R.drawable.tiff_placeholder);

        Toast.makeText(
                getActivity(),
                getResources().getString(R.string.preview_unavailable),
                Toast.LENGTH_SHORT).show();

        // Cleared the same way as on failure so a new load can start.
        isInterrupted = false;
        isTaskRunning = false;
    }


}
