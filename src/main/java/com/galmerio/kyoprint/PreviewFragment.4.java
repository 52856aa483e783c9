package com.galmerio.kyoprint;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.adapters.EmailListAdapter;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.jpdfutil.JPdfUtil;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.knm.KNMPolicy;
import com.galmerio.kyoprint.scan.ScanBottomSheetFragment;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Memory;
import java.io.File;
import java.util.List;

/**
 * Previews a file before a print job (m_bJobType 0) or a save job (1), with a preview mode (1) and
 * an image edit mode (2) that swap the header and footer controls.
 */
public class PreviewFragment extends MenuBaseFragment implements ITiffHandler,
																	ConnectToKNMServerTask.ConnectToKNMServerTaskListener,
																	OnFileUrlResponse,
																	OnSendJobResponse
{
	//listeners
	ImageTouchListener				imageTouchListener;
	private ImageView 				currentImageView;

	//instance variables
	private FrameLayout				m_leftSlidingPanel;
	private Toolbar 				m_deviceSelectionToolbar;
	private ImageView 				m_destinationIcon;
	private Button 					m_actionButton;
	private ImageView 				m_rotate, m_reset, m_editImg, m_crop, m_addPhoto, m_deletePhoto;
	private TextView 				m_destinationName, m_email, m_openIn, m_title;
	private RelativeLayout 			m_editHeader, m_footer, m_previewHeader;
	private SharedPreferences		sharedPrefs;
	private ImageView				m_ImageView;
	private Bitmap 					m_BmpPreview;
	private View 					m_view;
	private String 					m_fileFullPath;
	private int 					m_currentMode = 1;
	private int						m_menuOption;
	private JPdfUtil				pPdfUtil;
	private boolean 				m_bAllowPrint = false;
	// 0 = print job, 1 = save job
	private int 					m_bJobType = 1;
	boolean							IsNetManagerOn=false;

	KNMPolicy 						policy = null;
	private File[] 					mFiles = null;

	//Destination SelectListener
	View.OnClickListener selectDestinationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        ScanBottomSheetFragment destinationSelectDialog =
	        		new ScanBottomSheetFragment();
	        destinationSelectDialog.show(getActivity().getSupportFragmentManager(), destinationSelectDialog.getTag());
		}
  	};

	//Rotate Listener
	View.OnClickListener rotateListener = new View.OnClickListener()	{
		@Override
		public void onClick(View v) {
			if(Common.getPrintFileName() != null && Common.IsImageFile(Common.getPrintFileName())) {
				if(EditPhoto.getCurrentPhotoSelected() != null)
					imageTouchListener.rotate();
			}
		}
	};

	/**
	 * Sets the action button for the current mode and job. For print jobs the Net Manager switch
	 * takes precedence over cloud print, which takes precedence over direct printing. A
	 * NullPointerException from a missing view or printer is caught, and the button keeps whatever
	 * state it already had.
	 */
	private void updateActionButton() {
		try {
			if (m_actionButton != null) {
					if (m_bJobType == 0) {
						if(m_currentMode != 1) {
							m_actionButton.setText(getString(R.string.done));
							m_actionButton.setOnClickListener(editImgDoneListener);
							m_actionButton.setEnabled(true);
						}
						else {
							m_actionButton.setText(getString(R.string.print));
							m_actionButton.setOnClickListener(printListener);
			  				IsNetManagerOn  = sharedPrefs.getBoolean("netManagerSwitch", false);
			  				IsGalmerioCloudPrintOn  = sharedPrefs.getBoolean("galmerioCloudPrintSwitch", false);
							if(IsNetManagerOn) {
			                   	// Needs a real queue and a loaded policy that allows printing. A
			                   	// PDF also needs m_bAllowPrint.
			                   	if ((Globals.getCurrentQueue() == null || 
			                   					(Globals.getCurrentQueue() != null && Globals.getCurrentQueue().isDummy()) ||
			                   					(policy == null || policy.isPrintRestricted())) ||
									(Common.IsPDFFile(Common.getPrintFileName()) && !m_bAllowPrint)) {
			                   		m_actionButton.setEnabled(false);
			                   	} else {
			                   		m_actionButton.setEnabled(true);
			                   	}			
			                } else if(IsGalmerioCloudPrintOn) {
			                 	// Cloud print refuses XPS files and encrypted PDFs.
			                 	if(Common.IsXPSFile(Common.getPrintFileName()))  {
							 		m_actionButton.setEnabled(false);
							 	} else if((Common.IsPDFFile(Common.getPrintFileName()) && pPdfUtil.isPdfEncrypted())) {
							 		m_actionButton.setEnabled(false);
			                	} else {
							 		m_actionButton.setEnabled(true);                   	                		
			                	}
			                } else {
			                  	// Disabled for a dummy printer, when there is neither a print file
			                  	// name nor mFiles, or for a PDF without m_bAllowPrint.
			                  	m_actionButton.setEnabled((Globals.getCurrentPrinter().isDummy() || (((Common.getPrintFileName() == null || Common.getPrintFileName().isEmpty())
			                  				&& mFiles == null) || (Common.IsPDFFile(Common.getPrintFileName()) == true && !m_bAllowPrint)) ? false : true));                  			                
			                }
						}
					}
					else {
						m_actionButton.setOnClickListener(saveListener);
						// Disabled only when the printer is a dummy and it also has no destination
						// names.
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
	 * Removes leftover cloud browsing fragments by tag, compared case-insensitively.
	 * commitAllowingStateLoss lets the removal go through even after the activity state has been
	 * saved.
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
	 * Configures the preview header from m_menuOption. The header is hidden when neither email nor
	 * open-in ends up visible.
	 */
	private void initHeader() {
		if(m_view == null)
			return;
			
		m_previewHeader = (RelativeLayout) m_view.findViewById(R.id.previewHeader);
		m_editHeader = (RelativeLayout) m_view.findViewById(R.id.previewEditHeader);
		m_email = (TextView)m_view.findViewById(R.id.email);
		m_openIn = (TextView)m_view.findViewById(R.id.openIn);
		m_title = (TextView)m_view.findViewById(R.id.title);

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
				// Open-in needs a single file with a known path, so it is disabled when mFiles is
				// set.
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
				// Option 101 shares the setup of option 0 but shows no email action.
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

		// Type 4 never offers open-in, whatever the menu option.
		if(Globals.getType() == 4)
			m_openIn.setVisibility(View.GONE);

		if(m_email.getVisibility() != View.VISIBLE
				&& m_openIn.getVisibility() != View.VISIBLE) {
			m_previewHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds footer views and sets their first state from the job type. The enable rules here are a
	 * subset of those in updateActionButton: the Net Manager branch ignores m_bAllowPrint, and
	 * cloud print does not check for encryption.
	 */
	private void initFooter() {
		if(m_view == null)
			return;
		try	{
			m_actionButton = (Button)m_view.findViewById(R.id.action);
			m_rotate = (ImageView)m_view.findViewById(R.id.rotate);
			m_reset = (ImageView)m_view.findViewById(R.id.reset);
			m_editImg = (ImageView)m_view.findViewById(R.id.editImage);
			m_crop = (ImageView)m_view.findViewById(R.id.crop);
			m_destinationName = (TextView)m_view.findViewById(R.id.destinationName);
			m_destinationIcon = (ImageView)m_view.findViewById(R.id.destinationIcon);
			m_addPhoto = (ImageView)m_view.findViewById(R.id.add_photo);
			m_deletePhoto = (ImageView)m_view.findViewById(R.id.delete_photo);
			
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

				// With several files, reset and edit stay hidden. They are offered only for a
				// single editable image.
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
				// Falls back to the default location until one has been chosen.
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
	 * Shows a cropped image and replaces the temporary photos with it. Any failure is logged and
	 * the old preview stays.
	 */
	public void updatePreviewFromCrop(Uri imgUri) {
		try {
			String photoPath = Common.getFilePath(imgUri, getContext());
			
			Log.d("PreviewFragment", "tempImgUri" + imgUri + "\ncurrentImageView" + currentImageView);
			
			m_BmpPreview = Memory.loadScaledBitmap(imgUri , getActivity());
			currentImageView.setImageBitmap(m_BmpPreview);
			deletePhotosTemporary();
			addMorePhotos(m_BmpPreview, photoPath);
			// The new bitmap starts with no pending rotation.
			imageTouchListener.rotation = 0;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCurrentMode() {
		return m_currentMode;
	}
	
	/**
	 * Has an effect only in edit mode. The mode must be 1 before updateHeaderFooter runs, because
	 * that method and updateActionButton read m_currentMode to choose the preview layout and the
	 * Print action.
	 */
	public void editImageDone() {
		if(m_ImageView != null) {
			// Detached first so no gesture can reach the image while the layout switches back.
			m_ImageView.setOnTouchListener(null);
		}
		
		// 2 = edit image mode, 1 = preview mode
		if(m_currentMode == 2) {			
			m_currentMode = 1;
			if (m_leftSlidingPanel != null) {
				m_leftSlidingPanel.setVisibility(View.VISIBLE);
			}
			removeBlueBorder();
			updateHeaderFooter();
			showFrameLayout(false);
			showImageView(true);
			convertLayoutToBitmap();
		}
	}
	
	/**
	 * Swaps controls between preview (mode 1) and edit mode. While editing, INVISIBLE on the
	 * preview header means it was hidden before editing began, so leaving edit mode turns it back
	 * to GONE instead of showing it.
	 */
	private void updateHeaderFooter() {
		if(m_currentMode == 1) {
			if(m_email.getVisibility() == View.GONE && m_openIn.getVisibility() == View.GONE) {
				if(m_previewHeader.getVisibility() == View.INVISIBLE)
					m_previewHeader.setVisibility(View.GONE);
			}
			else {
				m_previewHeader.setVisibility(View.VISIBLE);
				RelativeLayout subLayout = (RelativeLayout) m_view.findViewById(R.id.main_docsSub);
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
			
			// The content is re-anchored below the edit header only when the preview header was
			// showing; otherwise it keeps its previous anchor.
			if(m_previewHeader.getVisibility() == View.VISIBLE){
				m_previewHeader.setVisibility(View.GONE);
				RelativeLayout subLayout = (RelativeLayout) m_view.findViewById(R.id.main_docsSub);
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
	 * Finds email apps by first querying ACTION_SENDTO with a mailto URI, which matches only mail
	 * clients. If nothing matches, it falls back to ACTION_SEND with message/rfc822.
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
			
			if(list != null)		{
				ResolveInfo defaultResolver = null;
				// A single candidate is used directly. Among several, the one flagged isDefault is
				// used, and if more than one is flagged, the last one wins.
				if(list.size() == 1)
					defaultResolver = list.get(0);
				else 	{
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
					PackageManager pm = getActivity().getPackageManager();
					
					// Both arrays are index-aligned with list, so the position of a dialog item
					// maps straight to finalList.get(item).
					String[] emailApps = new String[list.size()];
					Drawable[] emailIcons = new Drawable[list.size()];
					for(int i =0;  i < emailIcons.length; i++) {
						emailIcons[i] = pm.getApplicationIcon(list.get(i).activityInfo.applicationInfo.packageName);
						emailApps[i] = list.get(i).activityInfo.applicationInfo.loadLabel(packageManager).toString();
					}

                    EmailListAdapter emailAppsAdapter = new EmailListAdapter(getActivity(), emailApps, emailIcons);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.send_via);
                    final List finalList = list;
                    final Uri finalFileUri = fileUri;
                    builder.setAdapter(emailAppsAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            ResolveInfo resolveInfoToLaunch = (ResolveInfo) finalList.get(item);
                            sendEmailUsingSelectedEmailApp(finalFileUri, resolveInfoToLaunch);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // Dismissing the picker, whether by choosing or cancelling, resets
                    // emailListener so it can fire again.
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
	 * Sets the MIME type from the file extension. Extension matches are case-sensitive, and an
	 * unmatched extension leaves the type unset.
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
	
	private void sendEmailUsingSelectedEmailApp(Uri fileUri, ResolveInfo resolveInfoToLaunch) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);

			if(resolveInfoToLaunch!=null) {
				// A print job takes its type from the print file. A save job takes it only from
				// the first file in the send list.
				setAttachmentMimeType(intent, m_bJobType == 0 ?
						Common.getPrintFileName()
						:
						((FileItem) Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(0)).getName());
				// Targets the chosen activity explicitly, so no system chooser appears.
				intent.setComponent(new ComponentName(resolveInfoToLaunch.activityInfo.packageName, resolveInfoToLaunch.activityInfo.name));
				getActivity().startActivityForResult(intent, 0);
			}
			else	{
				intent = Intent.createChooser(intent, getString(R.string.send_via));
				setAttachmentMimeType(intent, m_bJobType == 0 ?
								Common.getPrintFileName()
								:
								((FileItem) Globals.getCurrentPrinter().getScanSettings().getSendFiles().get(0)).getName());
				getActivity().startActivityForResult(intent, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PreviewFragment", "Error sending email", e);
		}
	}
}
