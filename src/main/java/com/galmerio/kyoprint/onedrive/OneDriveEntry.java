package com.galmerio.kyoprint.onedrive;

/**
 * A file or folder of OneDrive. The OneDrive service is not in this build (see
 * OneDriveMainFragmentActivity), so no entry is ever made.
 */
public class OneDriveEntry {
}
