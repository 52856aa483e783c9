/*
 * Builds the print home menu as a RecyclerView of MenuItem entries. It shows them as a grid sized
 * by R.integer.gridCount or as a list, following Globals.isListView(). Taps are handled through
 * mListener, which is the hosting activity. onAttach requires that activity to implement
 * OnListFragmentInteractionListener and throws otherwise. onDetach clears the listener.
 * setupAdapter builds the layout manager and adapter from the inflated m_view, and it can be
 * called again to rebuild them.
 */
package com.galmerio.kyoprint.print;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.adapters.PrintMainRecyclerViewAdapter;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.items.MenuItem;
import com.galmerio.kyoprint.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class PrintMenuFragment extends MenuBaseFragment
{
	public static final String TAG = "PrintMenuFragment";
	private int mColumnCount = 1;
	/**
	 * Set in onAttach, which runs before onCreateView, so it is non-null when setupAdapter passes
	 * it to the adapter. It is null again after onDetach.
	 */
	public OnListFragmentInteractionListener mListener;

	RecyclerView m_RecycleView;
	View m_view;

	/**
	 * columnCount is stored and read back into mColumnCount, while the grid width comes from a
	 * resource in setupAdapter.
	 */
	public static PrintMenuFragment newInstance(int columnCount, boolean listView) {
		PrintMenuFragment fragment = new PrintMenuFragment();
		Bundle args = new Bundle();
		args.putInt("column-count", columnCount);
		args.putBoolean("list-view", listView);
		args.putInt("print", 0);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mColumnCount = getArguments().getInt("column-count");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {

		// The base view returned here is discarded, and this fragment inflates its own layout
		// below.
		super.onCreateView(inflater,container,savedInstanceState);

		m_view = inflater.inflate(R.layout.print_main,container,false);

		setupAdapter();

		return m_view;
	}

	public void setupAdapter()
	{
		// Before onCreateView has inflated m_view there is nothing to attach to, so the call does
		// nothing.
		if (m_view == null) return;
		m_RecycleView = m_view.findViewById(R.id.print_main_list);
		if (m_RecycleView != null)
		{
			Context context = m_view.getContext();
			if (Globals.isListView() == false) {
				m_RecycleView.setLayoutManager(new GridLayoutManager(context, getResources().getInteger(R.integer.gridCount)));
			} else {
				m_RecycleView.setLayoutManager(new LinearLayoutManager(context));
			}
			m_RecycleView.setItemAnimator(new DefaultItemAnimator());
			// The menu items are rebuilt on each call, and the list or grid flag is passed along
			// so the adapter can match the chosen layout manager.
			PrintMainRecyclerViewAdapter adapter = new  PrintMainRecyclerViewAdapter(getDefaultPrintMenuItems(),mListener, Globals.isListView(), false, Common.isNewFeatureIsAccessed());
			m_RecycleView.setAdapter(adapter);
			// A fixed size is declared, so item changes do not make the RecyclerView remeasure
			// itself.
			m_RecycleView.setHasFixedSize(true);

		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setPreferenceListener(0);
		super.initToolbar(this.getString(R.string.print),100);
	}

	/**
	 * The order is documents, photos, clipboard, web, camera, then four cloud services, then
	 * shared folder, QR code, snap and print, and BLE badge. That gives thirteen entries, or nine
	 * when Globals.getType() returns 4.
	 */
	private List<MenuItem> getDefaultPrintMenuItems()
	{
		List<MenuItem> menuItemList = new ArrayList<MenuItem>();
		menuItemList.add(new MenuItem(getString(R.string.documents),R.drawable.ico_top_document_01,getString(R.string.desc_documents)));
		menuItemList.add(new MenuItem(getString(R.string.photos),R.drawable.ico_top_photo_01,getString(R.string.desc_photos)));
		menuItemList.add(new MenuItem(getString(R.string.clipboard),R.drawable.ico_top_clipped_01,getString(R.string.desc_clipboard)));
		menuItemList.add(new MenuItem(getString(R.string.web),R.drawable.ico_top_web_01, getString(R.string.desc_web)));
		menuItemList.add(new MenuItem(getString(R.string.camera),R.drawable.ico_top_camera_01,getString(R.string.desc_camera)));
		// Only when the type is 4 are the Drive, Dropbox, Evernote and OneDrive entries left out.
		if (Globals.getType() != 4)
		{
			menuItemList.add(new MenuItem(getString(R.string.drive),R.drawable.ico_list_drive,getString(R.string.desc_drive)));
			menuItemList.add(new MenuItem(getString(R.string.dropbox),R.drawable.ico_list_dropbox,getString(R.string.desc_dropbox)));
			menuItemList.add(new MenuItem(getString(R.string.evernote),R.drawable.ico_list_evernote,getString(R.string.desc_evernote)));
			menuItemList.add(new MenuItem(getString(R.string.onedrive),R.drawable.ico_list_onedrive,getString(R.string.desc_onedrive)));
		}
		menuItemList.add(new MenuItem(getString(R.string.shared_folder),R.drawable.ico_top_sharedfolder_01,getString(R.string.desc_folder)));
		menuItemList.add(new MenuItem(getString(R.string.qr_code),R.drawable.ico_top_qrcode_01, getString(R.string.desc_qr)));
		menuItemList.add(new MenuItem(getString(R.string.snap_and_print),R.drawable.ico_top_snapnprint_01,getString(R.string.desc_snap_and_print)));
		menuItemList.add(new MenuItem(getString(R.string.ble_badge),R.drawable.ico_top_badgeauth_01,getString(R.string.desc_ble)));
		return menuItemList;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface fails right away on attach, not later on
		// the first tap.
		if (context instanceof OnListFragmentInteractionListener) {
			mListener = (OnListFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnListFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener means the detached activity is no longer referenced from here.
		mListener = null;
	}


	public interface OnListFragmentInteractionListener {
		void onListFragmentInteraction(MenuItem item);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the adapter releases the old RecyclerView when the view is destroyed but the
		// fragment is not.
		if (m_RecycleView != null) {
			m_RecycleView.setAdapter(null);
		}
	}

}
