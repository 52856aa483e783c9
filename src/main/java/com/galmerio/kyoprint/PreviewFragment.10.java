package com.galmerio.kyoprint;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.Layer;
import com.galmerio.kyoprint.editphotos.MultiplePhoto;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Memory;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Display all photos selected for print and allow user to perform following actions
 *    -> Add more Photos
 *    -> Delete Photos
 *    -> Edit Photos(Rotate/Move)
 * **/
public class PreviewFragment extends MenuBaseFragment implements ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse  {

    private ImageView m_ImageView;
    private String m_fileFullPath;
    private View m_view;
    private String mScanLocationTempFilePath;

    private ImageView m_deletePhoto;
    private ImageView m_addPhoto;

    private FrameLayout m_frameLayout;
    private ViewPort images;
    private int mIndexEditPhoto = 0;

    /** composite disposable collector for RX */
    private final CompositeDisposable mCompositeDisposables = new CompositeDisposable();

    private int canvasWidth;
    private int canvasHeight;

    private void showImageView(boolean isVisible){
        if(isVisible){
            m_ImageView.setVisibility(View.VISIBLE);
        }else{
            m_ImageView.setVisibility(View.GONE);
        }
    }

    private void movePhotos() {
        FrameLayout.LayoutParams layoutParams;
        showFrameLayout(true);
        showImageView(false);

        // The first call wraps the single previewed bitmap in a new ViewPort as layer 0; later
        // calls only refresh the border and the add button.
        if (images == null){
            // disabled Delete Photos option first
            m_deletePhoto.setEnabled(false);
            m_deletePhoto.setAlpha((float)0.5);

            Bitmap bmp = ((BitmapDrawable)m_ImageView.getDrawable()).getBitmap();
            // create a new container for the image layers
            images = new ViewPort(getContext(), m_fileFullPath, m_frameLayout); //Parent Container
            Log.d("PreviewFragment", "Canvas width:" +canvasWidth + "canvasHeight:" +canvasHeight);
            // Falls back to the ImageView size when either canvas dimension is 0.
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
            if(images.layers.size() >1)
                addBlueBorder();

            // 8 is the layer cap used throughout this class; below it adding stays enabled.
            if(images.layers.size() <8){
                m_addPhoto.setEnabled(true);
                m_addPhoto.setAlpha((float) 1.0);
            }
        }
    }

    /**
     * load photo from gallery or camera to view window in the fragment
     * @param bmp image to be loaded
     */
    private void addMorePhotos(Bitmap bmp, String filePath) {
        if(images.layers.size() < 8) {

            // The border on the previously selected layer is cleared first so only the new layer
            // ends up bordered.
            removeBlueBorderBeforeAddingNewImage();

            Log.d("PreviewFragment", "addMorePhotos layers: " + images.layers.size());
            Layer layer = new Layer(getContext(), images, bmp, filePath, m_frameLayout, 0f);
            images.layers.add(layer);

            // set the image currently being edited
            setCurrentImage(bmp, layer);
            EditPhoto.setCurrentLayer(layer);

            // The border marks the current layer only when there is more than one to choose from,
            // and delete stays disabled for a single layer.
            if (images.layers.size() > 1) {
                addBlueBorder(); /*Blue Border */
                m_deletePhoto.setEnabled(true);
                m_deletePhoto.setAlpha((float)1.0);
            } else {
                m_deletePhoto.setEnabled(false);
                m_deletePhoto.setAlpha((float)0.5);
            }

            if (images.layers.size() == 8) { //disable add option once the layer count is equal to 8
                m_addPhoto.setEnabled(false);
                m_addPhoto.setAlpha((float) 0.5);
            }
            Log.d("PreviewFragment", "setCurrentLayer: " + layer);
        }else{
            m_addPhoto.setEnabled(false);
            m_addPhoto.setAlpha((float) 0.5);

            // show the snack bar with the photo limit error
            showSnackbarError(getResources().getString(R.string.photo_limit_error));
        }
    }

    private void addMultiplePhotos(List<MultiplePhoto> multiplephoto) {
        // Delete is enabled up front because this path only runs with two or more photos picked.
        m_deletePhoto.setEnabled(true);
        m_deletePhoto.setAlpha((float)1.0);
        Bitmap bmp;
        String filePath;
        int i = 0;
        boolean isFirstIteration = false;
        for (MultiplePhoto m: multiplephoto) {
            bmp = m.getBitmap();
            filePath = m.getFilePath();

            // The cap of 8 layers counts layers already on screen, so the loop stops at the first
            // photo over the cap.
            if(images.layers.size() >= 8){
                m_addPhoto.setEnabled(false);
                m_addPhoto.setAlpha((float)0.5);
                showSnackbarError(getResources().getString(R.string.photo_limit_error));
                break;
            }
            else {
                // The flag becomes true after the first photo, so the previous border is removed
                // once per batch and not once per photo.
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

                // The border goes only on the layer from the last list entry; earlier layers from
                // this batch stay unbordered.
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
        // At least one layer is always kept; with one layer nothing is removed and false is
        // returned.
        if(images.layers.size() > 1) { /*Keep at least 1 image*/
            Log.d("PreviewFragment", "deletePhotos Size:"+ images.layers.size());
            images.layers.remove(EditPhoto.getCurrentLayer());
            Log.d("PreviewFragment", "deletePhotos Size:"+ images.layers.size());
            // After removal the topmost remaining layer becomes the current one.
            Layer layer = images.layers.get(images.layers.size()-1);
            if (layer != null){
                setCurrentImage(layer.bitmap, layer);
            }

            if(images.layers.size() == 1){
                m_deletePhoto.setEnabled(false);
                m_deletePhoto.setAlpha((float)0.5);
            } else {
                addBlueBorder(); /*Blue Border */
            }

            if(images.layers.size() < 8){
                m_addPhoto.setEnabled(true);
                m_addPhoto.setAlpha((float) 1.0);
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
            // The counter advances after each fallback call, so the next call gets a different
            // index.
            filePath = Common.getImagePath(getContext(), data.getData(), mIndexEditPhoto);
            mIndexEditPhoto++;
        }

        Log.d("PreviewFragment", "single file - image path: " + filePath);

        //Set print name
        Common.setPrintFileName(filePath);

        return filePath;
    }

    private void convertLayoutToBitmap(){
        try {
            FrameLayout framelayout = m_view.findViewById(R.id.frameLayoutImages);
            // The drawing cache captures the FrameLayout as currently rendered, so the printed
            // file matches what is on screen; any failure is only logged.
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
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Request code 25 is handled by onActivityResult as a gallery pick, and 30 as the save
            // location for the temp file.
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
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp;
        switch (requestCode) {
            case 25:
                if (null != data) {
                    int layerCount = images.layers.size();

                    // Only a selection of two or more items takes this branch; a single pick,
                    // whether in getData or in a one-item ClipData, goes through the single-file
                    // path below.
                    if(data.getClipData() != null && data.getClipData().getItemCount() > 1){
                        List<MultiplePhoto> list = new ArrayList<MultiplePhoto>();
                        Uri fileURI;
                        ClipData clipData = data.getClipData();
                        if(clipData != null){
                            List<String> extensionList = new ArrayList<String>();

                            boolean isFilesNotSupported = false;
                            // The bound counts layers already on screen, so with 6 photos shown
                            // only the first 2 picked items are read, and the rest of the
                            // selection is ignored.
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
                                    // If the bitmap load throws, the item never reaches list or
                                    // extensionList, but it is still counted in layerCount when
                                    // IsImageFile accepts its path.
                                    m.setBitmap(Memory.loadBitmapFromFile(new File(filePath)));
                                    m.setFilePath(filePath);

                                    list.add(m);

                                    //Add file extension to list
                                    int indexPost  = filePath.lastIndexOf(".");
                                    // A path without a dot gives lastIndexOf of -1 and
                                    // substring(-1) throws; the catch logs it and the IsImageFile
                                    // check below still runs on that path.
                                    String fileExtension = filePath.substring(indexPost).toLowerCase();
                                    extensionList.add(fileExtension);

                                }catch (Exception e){
                                    Log.d("PreviewFragment", e.toString());
                                }

                                if(!Common.IsImageFile(filePath)) {
                                    Log.d("PreviewFragment", filePath);
                                    isFilesNotSupported = true;
                                    break;
                                }
                                layerCount++;
                            }

                            // The limit message also shows when the selection stops exactly at 8,
                            // even though all picked photos fit.
                            if(layerCount == 8) { // We disable and add buttons
                                m_addPhoto.setEnabled(false);
                                m_addPhoto.setAlpha((float) 0.5);

                                // show the snack bar with the photo limit error
                                showSnackbarError(getResources().getString(R.string.photo_limit_error));
                            }

                            // Errors are checked in this order: unsupported file, TIFF mixed with
                            // other types, more than one TIFF; photos are added only when none
                            // applies.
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
                        if(data.getData() == null){
                            //Single item delivered through ClipData
                            filePath = Common.getFilePath(data.getClipData().getItemAt(0).getUri(), requireActivity());
                        }else {
                            //Single Image is selected
                            filePath = Common.getFilePath(data.getData(), requireActivity());

                        }
                        try {
                            if (Common.IsImageFile(filePath)) {
                                // A lone TIFF is rejected here with the same message used for TIFF
                                // mixed with other types.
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
                            Log.d("PreviewFragment", e.toString());
                        }catch (Exception e) {
                            Log.d("PreviewFragment", e.toString());
                        }
                    }
                }
                break;
            case 30:
                if (null != data) {
                    final Observable<Object> rxFileCreate = getCreateFileObservable(data);
                    final DisposableObserver<Object> fileCreateObserver = getCreateFileObserver();
                    mCompositeDisposables.add(rxFileCreate.subscribeWith(fileCreateObserver));

                }
                break;
        }

    }


    // Observer for creating file
    // consumed by <code>rxFileCreate</code>
    private DisposableObserver<Object> getCreateFileObserver() {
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
    private Observable<Object> getCreateFileObservable(Intent data){
        // The copy runs on the io scheduler and the toasts on the main thread; the disposable goes
        // into mCompositeDisposables so it can be disposed together with the others.
        return Observable.fromRunnable(() -> Common.copySavedFileToFileSystem(mScanLocationTempFilePath, data.getData(), (AppCompatActivity) requireActivity()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Show alert of File error with a Select new files option
     */
    private void showSelectImageErrorSnackBar(String snackbarMessage){
        View view = m_view;
        // The action reopens the gallery with request code 25, so a new selection goes through the
        // same checks again.
        @SuppressLint("WrongConstant") Snackbar snackBar = Snackbar.make(view, snackbarMessage, 0);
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
        ContextWrapper cw = new ContextWrapper(getContext());
        // private app directory "app_imageDir"
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // The name is fixed, so every save overwrites the previous file. PNG output is also
        // written under the .jpg name, and PNG ignores the quality value of 100.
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
        Activity activity = getActivity();
        // 0 is the value of Snackbar.LENGTH_LONG; the lint suppression is needed because a literal
        // is passed instead of the constant.
        @SuppressLint("WrongConstant") Snackbar snackBar = Snackbar.make(activity.findViewById(android.R.id.content), text, 0);

        View snackbarView = snackBar.getView();
        TextView textView = (TextView) snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        snackBar.show();
    }

    private void removeBlueBorder(){
        Log.d("PreviewFragment", "removeBlueBorder()");
        // Restores only when a saved bitmap exists and a border is marked as present, so repeated
        // calls leave the layer unchanged.
        if (EditPhoto.getOriginalBitmap() != null && EditPhoto.isBlueBorderPresent){
            Layer layer = EditPhoto.getCurrentLayer();
            layer.bitmap = EditPhoto.getOriginalBitmap();

            EditPhoto.setCurrentLayer(layer);
            EditPhoto.isBlueBorderPresent = false;
        }
    }

    /**
     * Finds the highest selected layer, restores the bitmap saved by addBlueBorder, and moves that
     * layer to the end of the list. Does nothing with a single layer.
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

        Layer layer = EditPhoto.getCurrentLayer();
        layer.isSelected = true;
        Log.d("PreviewFragment", "Add blue border");
        // The unbordered bitmap is saved before being replaced so the border removers can restore
        // it. Call this only when no border is present, otherwise the saved bitmap already carries
        // a border.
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
        // The border goes on both sides, so a 100x50 bitmap with borderSize 10 becomes 120x70,
        // with the source drawn at (10,10).
        int offset = borderSize * 2;
        Bitmap bmpWithBorder = Bitmap.createBitmap(bm.getWidth() + offset, bm.getHeight() + offset, bm.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        // The whole canvas is filled blue first; the source then covers all but the outer
        // borderSize pixels.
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
        // Values other than 6, 3 and 8 give 0, so an unrecognized value leaves the image
        // unrotated.
        int rotation = 0;
        if (exifOrientation == 6)//Orientation: rotate 90
            rotation = 90;
        else if (exifOrientation == 3)//Orientation: rotate 180
            rotation = 180;
        else if (exifOrientation == 8) //Orientation: rotate 270
            rotation = 270;

        return rotation;
    }

    /**
     * Static so the task holds no reference to the fragment; AsyncTask calls onPreExecute and
     * onPostExecute on the UI thread. The params passed to execute are ignored.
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
    private float getScaleBitmapImageView(int a, int b, float x, float y){
        // The larger of x and y is divided by its own reference size, and ties use y/b. For
        // a=1000, b=800, x=500, y=300 the result is 500/1000 = 0.5. A zero a or b gives an
        // infinite or NaN result.
        float val = (x > y)?  x/a: y/b;
        return val;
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
            // Only scale and translation are read, so skew and rotation in the matrix are ignored.
            // Call this before any getter; until then all values are 0.
            float[] f = new float[9];
            layer.getMatrix().getValues(f);
            float scaleX = f[Matrix.MSCALE_X];
            float scaleY = f[Matrix.MSCALE_Y];

            transX = f[Matrix.MTRANS_X];
            transY = f[Matrix.MTRANS_Y];

            // The shown size is scale times bitmap size; for scaleX 0.5 and a 400 px wide bitmap,
            // imageViewWidth is 200.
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
}
