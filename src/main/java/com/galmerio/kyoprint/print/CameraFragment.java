package com.galmerio.kyoprint.print;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.utils.PermissionsUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraFragment extends MenuBaseFragment
{
	public static final String TAG = "CameraFragment";

	public static CameraFragment newInstance() {
		CameraFragment fragment = new CameraFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives configuration changes, and onCreate is not run again on the
		// same object.
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View m_ChildView = inflater.inflate(R.layout.frame,container,false);
		// After a rotation or a restore, savedInstanceState is non-null, so the camera is not
		// launched a second time.
		if (savedInstanceState == null)
		{
			PermissionsUtil.requestPermission(getActivity(), new String[]{Manifest.permission.CAMERA},
					1, new PermissionsUtil.PermissionFunction() {
                        @Override
                        public void allowedFunction() {
                            loadPhotos();
                        }
                    });
		}

		return m_ChildView;
	}

	private void dispatchTakePictureIntent()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// If the image file cannot be created, f stays null and nothing is launched, with no
			// message to the user.
			File f = null;
			try
			{
				f = createCameraImageFile();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (f != null)
			{
				// The authority is the package name plus ".provider", and it must match a
				// FileProvider declared for the app, or getUriForFile throws.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.getActivity(),getActivity().getApplicationContext().getPackageName() + ".provider",f));
				getActivity().startActivityForResult(takePictureIntent, 3);
			}
		} catch (ActivityNotFoundException e) {
			Snackbar.make(getActivity().findViewById(android.R.id.content),R.string.camera_not_available, Snackbar.LENGTH_LONG).show();
		}
	}

	public void loadPhotos()
	{
		dispatchTakePictureIntent();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setPreferenceListener(0);
		super.initToolbar(this.getString(R.string.camera),4);
	}

	private File createCameraImageFile() throws IOException
	{
		// The prefix is "JPEG_", then the date as yyyy-MM-dd, then "_". createTempFile appends
		// random digits and ".jpg" to it, so repeated shots on the same day get distinct files.
		String imageFileName = "JPEG_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "_";
		File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// "%3s" only pads strings shorter than three characters. The prefix is always longer, so
		// it passes through unchanged and meets createTempFile's three-character minimum.
		File image = File.createTempFile(
				String.format("%3s", imageFileName),
				".jpg",
				storageDir
		);
		if (image != null) {
			image.deleteOnExit();
		}
		Defines.TEMP_CAMERA_FILE = "file://" + image.getAbsolutePath();
		return image;
	}
}
