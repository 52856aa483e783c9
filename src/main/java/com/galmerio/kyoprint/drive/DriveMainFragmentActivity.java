package com.galmerio.kyoprint.drive;

import com.galmerio.kyoprint.CloudStorageStandInActivity;
import com.galmerio.kyoprint.R;

/**
 * Stand-in for the Drive screen (see CloudStorageStandInActivity): it returns no file.
 */
public class DriveMainFragmentActivity extends CloudStorageStandInActivity {

    @Override
    protected int serviceName() {
        return R.string.drive;
    }
}
