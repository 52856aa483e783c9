package com.galmerio.kyoprint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.Layer;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.utils.Common;
import java.io.File;
import java.util.ArrayList;

/**
 *
 * {@link PreviewFragment} handle menu section preview fragment.
 * From here user can rotate and zoom photos.
 *
 */
public class PreviewFragment  extends MenuBaseFragment implements ITiffHandler , ConnectToKNMServerTask.ConnectToKNMServerTaskListener, OnFileUrlResponse, OnSendJobResponse{
	
	private ArrayList<File> convertedFiles;
	private ArrayList<String> convertedStrings;
	private ImageView currentImageView;
	private ViewPort images;
	private Bitmap m_BmpPreview;
	private ImageView m_ImageView;
	private FrameLayout m_frameLayout;

	class ImageTouchListener implements View.OnTouchListener {
		PhotoPinchListener pinchListener = new PhotoPinchListener();
		ScaleGestureDetector pinchDetector = new ScaleGestureDetector(getActivity(), pinchListener);

		float rotation = 0;
		TouchMode mode = TouchMode.NONE;
	    
		void reset() {
			
			if (null != m_BmpPreview) {
				// The view is detached from the bitmap before recycling it, so it never draws a
				// recycled bitmap.
				m_ImageView.setImageBitmap(null);
				m_BmpPreview.recycle();
				m_BmpPreview = null;
			}
			// Loading is asynchronous; the viewport and frame are cleared below before the new
			// bitmap arrives.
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
								
				switch (mode) {
				// The first scroll enters DRAG; in ZOOM scrolls are ignored so a pinch does not
				// also pan.
				case NONE:
					mode = TouchMode.DRAG;
					// fall through
				case DRAG:	
					currentImageView.setScaleType(ImageView.ScaleType.MATRIX);
					Matrix matrix = new Matrix(currentImageView.getImageMatrix());
					// Scroll distances are previous minus current position, so they are negated to
					// follow the finger.
					matrix.postTranslate(-distanceX, -distanceY);
					currentImageView.setImageMatrix(matrix);
					onPhotoTransformed();
					break;
				}	
				return true;
			}
		}
		
		void rotate() {
			try {
				currentImageView = EditPhoto.getCurrentPhotoSelected();
				m_BmpPreview = EditPhoto.getCurrentBitmapSelected();
				Matrix matrix = new Matrix();
				// Rotating about the bitmap centre by 90 degrees; createBitmap places the result
				// in its own bounds, so width and height swap.
				matrix.postRotate(90, (m_BmpPreview.getWidth())/2.0f, (m_BmpPreview.getHeight())/2.0f);
				Log.d("PreviewFragment", "rotation: "+ rotation);
				// Kept in 0..359: a layer at 270 goes to 0.
				rotation = (EditPhoto.getCurrentLayer().getRotation()+90)%360;
				Bitmap rotated = Bitmap.createBitmap(m_BmpPreview, 0, 0,
						m_BmpPreview.getWidth(), m_BmpPreview.getHeight(), matrix,
						true);

				Log.d("PreviewFragment", "rotation: "+rotation);

				// Recycled only after createBitmap has read it.
				m_BmpPreview.recycle();
				m_BmpPreview = rotated;
				currentImageView.setImageBitmap(m_BmpPreview);
				Layer layer = EditPhoto.getCurrentLayer();
				if (layer != null) {
					layer.onChange(matrix);
					// The layer uri is read before the temporary photos are deleted and replaced
					// by the rotated bitmap.
					String oldUuri = EditPhoto.getCurrentLayer().uri;
					deletePhotosTemporary();
					addMorePhotos(m_BmpPreview, oldUuri);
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
			// Always returns true so the view keeps receiving the rest of the gesture.
			pinchDetector.onTouchEvent(event);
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
			// Indexed by the masked action code to name each event in the log.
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
		      try {
		        float[] values = new float[9];
		        // Limits are relative to the fit-to-view scale: a 1000 px wide view showing a 2000
		        // px wide bitmap gives minScaleX 0.05 and maxScaleX 0.5, so the photo can shrink
		        // to a tenth of fitting but never grow past fitting.
		        float minScaleX = 0.1f * currentImageView.getWidth() / m_BmpPreview.getWidth();
				float maxScaleX = 1.0f*currentImageView.getWidth() / m_BmpPreview.getWidth();
				float minScaleY =0.1f*currentImageView.getHeight() / m_BmpPreview.getHeight();
				float maxScaleY = 1.0f*currentImageView.getHeight() / m_BmpPreview.getHeight();
		        switch (mode) {
		        case DRAG:
		        // A pinch overrides a drag in progress; the mode stays ZOOM until ACTION_UP.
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
		        	  
		        	  if(detector.getScaleFactor() > 1) {
		        		  // if new scale factor is going to be bigger then actual photo
		        		  // calculate center and post scale so photo won't move possibly
		        		  // outside the layer
		        		  float imageFocusX = values[Matrix.MTRANS_X] + ((m_BmpPreview.getWidth() * scaleFactorX)/2);
		        		  float imageFocusY = values[Matrix.MTRANS_Y] + ((m_BmpPreview.getHeight() * scaleFactorY)/2);
		        		  matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), imageFocusX, imageFocusY);
		        	  } else {
		        		  // Shrinking follows the fingers' focus point.
		        		  matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		        	  }
		        	  
		        	  matrix.getValues(values);
		        	  float newScaleFactorX = values[Matrix.MSCALE_X];
		        	  float newScaleFactorY = values[Matrix.MSCALE_Y];
		        	  
		        	  // Both axes get the same value so the aspect ratio is kept; the Y checks run
		        	  // last and win when both axes are out of range. Translation is not adjusted.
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
		        // Returning false makes the detector keep accumulating the scale factor until an
		        // event is handled.
		        return false;
		      }

		      return true;
		    }	    
		}
				    

	}
	
	private class AddToMapTask extends AsyncTask<Void, Void, Void> 
	{
		private File[] toAdd;
		
		public AddToMapTask(File[] toAdd) {
			this.toAdd = toAdd;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (toAdd == null || convertedStrings == null || convertedFiles == null) return null;
			
			// Files are deduplicated by absolute path; null entries are skipped, and both lists
			// grow together so their indices stay paired.
			for (int i=0; i< toAdd.length; i++) {
				if (toAdd[i]!=null && !convertedStrings.contains(toAdd[i].getAbsolutePath())) {
					convertedStrings.add(toAdd[i].getAbsolutePath());
					convertedFiles.add(toAdd[i]);
				}
			}

			return null;
		}


	}

	/**
	 * Current gesture state shared by the drag and pinch listeners; reset to NONE on ACTION_UP.
	 */
	enum TouchMode { 
		NONE, DRAG, ZOOM
	}
    
}
