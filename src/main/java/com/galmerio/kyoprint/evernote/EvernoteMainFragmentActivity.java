package com.galmerio.kyoprint.evernote;

import com.galmerio.kyoprint.CloudStorageStandInActivity;
import com.galmerio.kyoprint.R;

/**
 * Stand-in for the Evernote screen (see CloudStorageStandInActivity): it returns no file.
 */
public class EvernoteMainFragmentActivity extends CloudStorageStandInActivity {

    @Override
    protected int serviceName() {
        return R.string.evernote;
    }
}
