package com.galmerio.kyoprint;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.galmerio.kyoprint.utils.Common;

import java.nio.charset.Charset;

/**
 * Base of the menu screens' fragments: the shared toolbar, the settings listener, the footer
 * controls and the way to the preview.
 */
public class MenuBaseFragment extends Fragment {

    /**
     * Told when the print or scan settings close, with whether they changed.
     */
    public interface PreferencesListener {
        void onPreferenceClosed(boolean changed);
    }

    // 0 for print settings, 1 for scan settings.
    protected int mJobType;
    protected PreferencesListener mPreferencesListener;
    // The MenuBaseActivity position of this screen.
    protected int mMenuPosition;

    protected boolean IsGalmerioCloudPrintOn = false;
    protected SharedPreferences mPreferences;
    protected SharedPreferences.Editor mEditor;
    // The settings button of the host, when it has one.
    protected View m_preferences;
    // On tablets, the pane that holds the settings beside the screen.
    protected SlidingPaneLayout m_slidingPaneLayout;
    // True while a preview is showing.
    protected boolean mIsInPreview = false;
    // The footer controls of the screen's layout, when it has them.
    protected View m_rotateButton;
    protected View m_resetButton;
    protected View m_actionButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_rotateButton = view.findViewById(R.id.rotate);
        m_resetButton = view.findViewById(R.id.reset);
        m_actionButton = view.findViewById(R.id.action);
    }

    public void setPreferenceListener(int jobType) {
        setPreferenceListener(jobType, null);
    }

    public void setPreferenceListener(int jobType, PreferencesListener listener) {
        mJobType = jobType;
        mPreferencesListener = listener;
    }

    public void initToolbar(String title, int menuPosition) {
        mMenuPosition = menuPosition;
        ((MenuBaseActivity) getActivity()).initToolbar(title);
    }

    /**
     * Shows the file at path in the preview in place of this screen. menuPosition is the
     * MenuBaseActivity position the file comes from (101: scan results, which are saved instead
     * of printed). A file of a type the preview cannot show is refused with a message.
     */
    public void loadPreview(String path, int menuPosition, boolean addToBackStack) {
        if (!(Common.IsPDFFile(path) || Common.IsTextFile(path) || Common.IsXPSFile(path) || Common.IsImageFile(path))) {
            Toast.makeText(getActivity(), R.string.unsupported_file_type, Toast.LENGTH_LONG).show();
            return;
        }
        PreviewFragment preview = PreviewFragment.newInstance();
        Bundle args = preview.getArguments();
        args.putInt("print", menuPosition == 101 ? 1 : 0);
        args.putString("file-fullPath", path);
        args.putInt("menu-option", menuPosition);
        args.putInt("print-menu", requireActivity().getIntent().getIntExtra("print-menu", menuPosition));

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, preview, PreviewFragment.TAG);
        if (addToBackStack) {
            transaction.addToBackStack(PreviewFragment.TAG);
        }
        transaction.commit();
    }

    /** The charset name of a text file's encoding; the platform's default for an unknown one. */
    public String getEncoding(String encoding) {
        try {
            return Charset.forName(Common.charsetName(encoding)).name();
        } catch (IllegalArgumentException e) {
            return Charset.defaultCharset().name();
        }
    }
}
