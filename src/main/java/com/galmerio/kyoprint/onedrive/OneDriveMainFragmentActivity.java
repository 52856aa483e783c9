package com.galmerio.kyoprint.onedrive;

import com.galmerio.kyoprint.CloudStorageStandInActivity;
import com.galmerio.kyoprint.R;

/**
 * Stand-in for the OneDrive screen (see CloudStorageStandInActivity): it returns no file.
 */
public class OneDriveMainFragmentActivity extends CloudStorageStandInActivity {

    @Override
    protected int serviceName() {
        return R.string.onedrive;
    }
}
