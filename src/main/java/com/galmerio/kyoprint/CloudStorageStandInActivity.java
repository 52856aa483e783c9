package com.galmerio.kyoprint;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the cloud storage screens (Drive, Dropbox, Evernote, OneDrive): those services
 * need a sign-in to their servers, which this build does not have. The screen says so and
 * returns no file (RESULT_CANCELED) to whoever started it.
 */
public abstract class CloudStorageStandInActivity extends AppCompatActivity {

    /** The service's name, as the menu shows it. */
    protected abstract int serviceName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setPadding(32, 32, 32, 32);
        message.setText(getString(R.string.cloud_storage_unavailable, getString(serviceName())));
        setContentView(message);
        setResult(Activity.RESULT_CANCELED);
    }
}
