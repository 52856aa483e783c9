package com.galmerio.kyoprint.fax;

import android.os.Bundle;

import com.galmerio.kyoprint.MenuBaseActivity;
import com.galmerio.kyoprint.R;

/**
 * The fax screens, chosen by the int extra "fax-menu": 12 scan to fax, 13 fax notifications.
 * Their content lies outside this app; the screen shows its title.
 */
public class FaxMenuActivity extends MenuBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        int position = getIntent().getIntExtra("fax-menu", 12);
        initToolbar(getString(position == 13 ? R.string.fax_notifications : R.string.scan_to_fax));
    }
}
