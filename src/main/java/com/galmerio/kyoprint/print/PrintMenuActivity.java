package com.galmerio.kyoprint.print;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galmerio.kyoprint.MenuBaseActivity;
import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.PreviewFragment;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.utils.DeviceBoxUpdater;
import com.galmerio.kyoprint.utils.PermissionsUtil;
import com.galmerio.kyoprint.ble.BleFragment;
import com.galmerio.kyoprint.sharedfolder.SmbLoginActivity;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Shows the screen of one print source, chosen by the int extra "print-menu" (the
 * MenuBaseActivity.switchToMenu position). A source whose screen this app does not have opens
 * nothing.
 */
public class PrintMenuActivity extends MenuBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        if (savedInstanceState == null) {
            Fragment screen = screenFor(getIntent().getIntExtra("print-menu", -1));
            if (screen == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout, screen)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device box shows the current printer (or queue, or cloud print) each time.
        DeviceBoxUpdater.updateDeviceBox(this);
    }

    private Fragment screenFor(int position) {
        switch (position) {
            case 0:
                return DocumentsFragment.newInstance(false, null, null);
            case 4:
                return CameraFragment.newInstance();
            case 3:
                return WebFragment.newInstance(false, null);
            case 14:
                return BleFragment.newInstance();
            case 9: // Shared folder: its sign-in is an activity of its own
                startActivity(new Intent(this, SmbLoginActivity.class));
                return null;
            default:
                return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The preview's fragment requests (photo pick 25, save 30) reach it through super; the
     * cropper answers here and its picture goes to the preview. The e-mail (0), cloud save
     * (14, 15, 16, 23) and shared folder (17) screens need nothing back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3: CameraFragment started the camera on this activity; the photo opens in the preview.
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (requestCode == 3 && resultCode == RESULT_OK && screen instanceof MenuBaseFragment) {
            ((MenuBaseFragment) screen).loadPreview(Defines.TEMP_CAMERA_FILE.replace("file://", ""), 4, false);
        }
        Fragment preview = getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK
                && preview instanceof PreviewFragment) {
            ((PreviewFragment) preview).updatePreviewFromCrop(CropImage.getActivityResult(data).getUri());
        }
    }
}
