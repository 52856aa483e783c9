package com.galmerio.kyoprint.dropbox;

import com.galmerio.kyoprint.CloudStorageStandInActivity;
import com.galmerio.kyoprint.R;

/**
 * Stand-in for the Dropbox screen (see CloudStorageStandInActivity): it returns no file.
 */
public class DropboxMainFragmentActivity extends CloudStorageStandInActivity {

    @Override
    protected int serviceName() {
        return R.string.dropbox;
    }
}
