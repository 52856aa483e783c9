/*
 * Lets the user pick a document to print and opens it in the preview. Below Android R, once
 * storage permission (request code 2) is granted, it scans the folder named by the "fileLocation"
 * preference for PDF, text, XPS and image files and lists them. It does the same on each onResume.
 * On R and later it opens the system picker (request code 29) at that folder and copies the picked
 * content into the cache dir. A file handed over by an external app skips both paths and goes
 * straight to loadPreview. The sort order lives in m_docsSortIndex; it is read from preferences in
 * onResume and written back in onPause.
 */
package com.galmerio.kyoprint.print;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.util.IOUtils;
import com.galmerio.customui.QuickPopupWindow;
import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.adapters.FileRecyclerViewAdapter;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.PermissionsUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentsFragment extends MenuBaseFragment
{
	public static final String TAG = "DocumentsFragment";

	private RecyclerView m_RecycleView;
	private FileRecyclerViewAdapter m_RecycleViewAdapter;
	/**
	 * The same list object is given to the adapter. populateDocsList and sort change it in place,
	 * and notifyDataSetChanged then redraws it.
	 */
	List<File> m_docsList = new ArrayList<File>();
	ImageView m_sortIcon;
	TextView m_sortText;
	QuickPopupWindow m_popup;
	// 0: date new to old, 1: date old to new, 2: name A to Z, 3: name Z to A
	int m_docsSortIndex = 0;

	/**
	 * These three come from the newInstance arguments. mFile is used only when mbFromExtApp is
	 * true.
	 */
	private boolean mbFromExtApp = false;
	private Uri mUri = null;
	private File mFile = null;

	public static DocumentsFragment newInstance(boolean isFromExtApp, Uri loadURI, File loadFile) {
		DocumentsFragment fragment = new DocumentsFragment();
		Bundle args = new Bundle();
		args.putBoolean("fromExtApp", isFromExtApp);
		args.putParcelable("loadURI",loadURI);
		args.putSerializable("loadFile", loadFile);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mbFromExtApp = getArguments().getBoolean("fromExtApp");
			mUri = getArguments().getParcelable("loadURI");
			// A File is passed as a Serializable, so it must be cast back here.
			mFile = (File) getArguments().getSerializable("loadFile");
		}

		setRetainInstance(true);

	}
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {

		View m_ChildView = inflater.inflate(R.layout.documents_main,container,false);

		return m_ChildView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		m_RecycleView = view.findViewById(R.id.fileRecycleView);
		m_RecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
		m_RecycleView.setItemAnimator(new DefaultItemAnimator());
		m_RecycleViewAdapter = new FileRecyclerViewAdapter(m_docsList,itemOnClickListener);
		m_RecycleView.setAdapter(m_RecycleViewAdapter);

		m_sortIcon = view.findViewById(R.id.sortIcon);
		m_sortText = view.findViewById(R.id.sortText);
		m_sortIcon.setOnClickListener(sortListener);
		super.setPreferenceListener(0);
		super.initToolbar(this.getString(R.string.documents),0);

		// Below R the app reads the folder directly and needs the storage permission. From R on it
		// uses the system picker instead and asks for no permission.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			PermissionsUtil.requestPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					2, () -> {
						if(mbFromExtApp && mFile != null) {
							Common.setPrintFileName(mFile.toString());
							loadPreview(Common.getPrintFileName(), 0, false);
						} else {
							loadDocuments();
						}
					});
		}
		else{
			if(mbFromExtApp && mFile != null) {
				Common.setPrintFileName(mFile.toString());
				loadPreview(Common.getPrintFileName(), 0, false);
			} else {
				routeSystemFileManagement();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The stored order is read before loadDocuments, so the first listing after a resume
			// already uses it.
			m_docsSortIndex = prefs.getInt("docsSortIndex", 0);
		}
		// A file handed over by an external app is previewed once, from onViewCreated; back from
		// the preview, this screen lists the documents.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			loadDocuments();
		}
	}

	public void loadDocuments()
	{
		// A missing preference falls back to Defines.DEFAULT_FILE_LOCATION.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String fileLocation = prefs.getString("fileLocation", Defines.DEFAULT_FILE_LOCATION);
		File dir = new File(fileLocation);
		// The scan leaves the list in name order, and the sort in updateAdapter then reorders it
		// by the stored index.
		populateDocsList(dir);
		updateAdapter(m_docsSortIndex);
	}

	public void routeSystemFileManagement() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		String[] mimeTypes =
				{"image/bmp", "image/jpeg", "application/pdf", "image/png", "image/tiff", "application/vnd.ms-xpsdocument", "text/plain", "application/octet-stream", "image/x-ms-bmp"};
		intent.setType("*/*");

		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Uri uri = Common.getLocationPathContentUri(prefs.getString(
				"fileLocation", Defines.DEFAULT_FILE_LOCATION));
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

		// The picker is started from the fragment, so its result returns to this fragment's
		// onActivityResult with code 29.
		startActivityForResult(intent, 29);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancel, or any other request code, leaves this screen. A null result or a failed copy
		// just stays here.
		if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
			File file = null;
			if(data != null) {
				file = getPreviewFile(data);
			}
			if(file != null) {
				Common.setPrintFileName(file.getAbsolutePath());
				loadPreview(Common.getPrintFileName(), 0, false);
			}
		} else {
			requireActivity().onBackPressed();
		}
	}

	/**
	 * Copies the picked content into the cache dir under its display name, because a content URI
	 * has no path the preview can open. Returns null if it has no display name, cannot be opened
	 * or the name escapes the cache. A later pick with the same name overwrites the earlier copy.
	 */
	public File getPreviewFile(Intent data) {
		ParcelFileDescriptor parcelFileDescriptor;
		Uri dataUri = data.getData();
		String file_name;

		try {
			file_name = getFileName(dataUri);
			if (file_name == null) {
				return null;
			}
			parcelFileDescriptor = requireActivity().getContentResolver().openFileDescriptor(dataUri, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(getClass().getName(), "File not found.");
			return null;
		}
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		FileInputStream inputStream = new FileInputStream(fileDescriptor);
		File cacheDir = requireContext().getCacheDir();
		// getName keeps only the last path part of the display name, so "a/b/report.pdf" becomes
		// "report.pdf" inside the cache dir.
		File file = new File(cacheDir, new File(file_name).getName());
		FileOutputStream outputStream;

		try {
			// A name such as ".." survives getName. new File(cacheDir, "..") resolves to the cache
			// dir's parent, and its parent is not the cache dir, so such a name is rejected here.
			if (!cacheDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
				Log.e(getClass().getName(), "Invalid file name.");
				return null;
			}
			outputStream = new FileOutputStream(file);
			// The whole stream is copied before returning. The parcel descriptor is closed in
			// finally whether the copy succeeds or fails.
			IOUtils.copy(inputStream, outputStream);
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				parcelFileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * Queries the provider for all columns and reads DISPLAY_NAME from the first row. It returns
	 * null if there is no cursor or no row, or if any exception occurs while reading. The cursor
	 * is closed in every case.
	 */
	public String getFileName(Uri contentUri){
		String displayName = null;
		Cursor cursor = requireActivity().getContentResolver().query(contentUri, null, null, null,
					null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

				displayName = cursor.getString(displayNameColumn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return displayName;
	}

	/**
	 * Rebuilds m_docsList from the matching regular files in dir, with subfolders dropped by
	 * isFile. If listFiles returns null, for example because the folder is missing or unreadable,
	 * the list stays empty. Each file is inserted before the first entry that the PRIMARY collator
	 * ranks equal or higher, which ignores case and accents. For example, with [b.pdf, d.pdf] in
	 * the list, "C.pdf" ranks above b and not above d, so it lands at index 1. This ordering
	 * survives in sort() only among files that compare as equal, since Collections.sort is stable.
	 */
	void populateDocsList(File dir)
	{
		m_docsList.clear();

		Collator c = Collator.getInstance();
		c.setStrength(Collator.PRIMARY);


		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (Common.IsPDFFile(name) || Common.IsTextFile(name) || Common.IsXPSFile(name) || Common.IsImageFile(name));
			}
		});
		if(files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					boolean fileAdded = false;
					for(int j = 0; j < m_docsList.size();j++)
					{
						if(c.compare(files[i].getName(), m_docsList.get(j).getName()) <= 0)
						{
							m_docsList.add(j,files[i]);
							fileAdded = true;
							break;
						}
					}
					if(fileAdded == false)
					{
						m_docsList.add(files[i]);
					}
				}
			}
		}

	}

	/**
	 * Indexes 0 and 1 show the "date" label, and 2 and 3 show "name". The down arrow marks 0
	 * (newest first) and 3 (Z to A), and the up arrow marks 1 and 2. Any other index shows "name"
	 * with the up arrow.
	 */
	private void updateSortTitle()
	{
		if (m_sortText != null)
		{
			switch(m_docsSortIndex)
			{
				case 0:
				case 1:
					m_sortText.setText(R.string.date);
					break;

				default:
					m_sortText.setText(R.string.name);
					break;
			}
		}
		if (m_sortIcon != null)
		{
			switch(m_docsSortIndex)
			{
				case 0:
				case 3:
					m_sortIcon.setImageResource(R.drawable.icon_arrow_down);
					break;

				default:
					m_sortIcon.setImageResource(R.drawable.icon_arrow_up);
					break;
			}
		}
	}


	/**
	 * Compares lastModified for the date orders and compareToIgnoreCase for the name orders. An
	 * index outside 0..3 leaves the list untouched. Case 0 compares file2 to file1, so newer files
	 * come first.
	 */
	private void sort()
	{
		switch(m_docsSortIndex)
		{
			case 0:
				Collections.sort(m_docsList, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						return Long.valueOf(file2.lastModified()).compareTo(Long.valueOf(file1.lastModified()));}
				});
				break;

			case 1:
				Collections.sort(m_docsList, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						return Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()));}
				});
				break;

			case 2:
			{
				Collections.sort(m_docsList, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						return file1.getName().compareToIgnoreCase(file2.getName());}
				});
			}
			break;

			case 3:
			{
				Collections.sort(m_docsList, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						return file2.getName().compareToIgnoreCase(file1.getName());}
				});
			}
			break;
		}
	}

	/**
	 * This relies on onViewCreated having created m_RecycleViewAdapter and on the list already
	 * being filled.
	 */
	private void updateAdapter() {
		sort();
		updateSortTitle();
		m_RecycleViewAdapter.notifyDataSetChanged();
	}

	/**
	 * The new index is kept and later saved in onPause, so the choice persists across visits.
	 */
	public void updateAdapter(int sortType)
	{
		m_docsSortIndex = sortType;
		updateAdapter();
	}

	View.OnClickListener sortListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			// The bottom sheet gets no reference to this fragment here.
			DocsSortBottomSheetFragment docsSortBottomSheetFragment = new DocsSortBottomSheetFragment();
			docsSortBottomSheetFragment.show(getActivity().getSupportFragmentManager(), docsSortBottomSheetFragment.getTag());
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		if (getActivity() != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// commit writes synchronously, so the order is stored before the fragment goes further
			// down its lifecycle.
			prefs.edit().putInt("docsSortIndex",m_docsSortIndex).commit();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Because the fragment is retained, this drops the link between the adapter and the old
		// RecyclerView when the view is torn down.
		if (m_RecycleView != null) {
			m_RecycleView.setAdapter(null);
		}
	}

	private View.OnClickListener itemOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row's listItemID text holds the file's absolute path. It is matched ignoring
			// case, and if several entries match, the last one wins.
			TextView textView = (TextView)  v.findViewById(R.id.listItemID);
			String id =  textView.getText().toString();
			File currFile = null;
			// find the selected file by its path
			for(File file : m_docsList)
			{
				if(file.getAbsolutePath().equalsIgnoreCase(id))
					currFile = file;
			}

			// A missing entry or an empty file shows a toast instead of opening the preview.
			if (currFile != null && currFile.length() > 0) {
				Common.setPrintFileName(currFile.getAbsolutePath());
				loadPreview(Common.getPrintFileName(), 0, true);
			} else {
				Toast.makeText(getActivity(), getString(R.string.preview_unavailable), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
