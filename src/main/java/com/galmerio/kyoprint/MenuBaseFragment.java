package com.galmerio.kyoprint;

import androidx.fragment.app.Fragment;

/**
 * Base of the menu screens' fragments: the shared toolbar and the settings listener.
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
}
