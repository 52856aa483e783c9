package com.galmerio.kyoprint.sharedfolder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galmerio.kyoprint.R;

/**
 * Signs in to a shared folder (SMB share). The share comes from the extras "host", "path",
 * "userName", "password" and "domain", and the sign-in starts at once; without them the user fills
 * in the form. SmbLoginFragment runs the sign-in; on success the input path ("inputPath", else the
 * last one kept) is kept as INPUT_PATH and RESULT_OK is returned with the share in the extras.
 */
public class SmbLoginActivity extends AppCompatActivity implements SmbLoginFragment.TaskCallbacks {

    private EditText mHost;
    private EditText mPath;
    private EditText mUserName;
    private EditText mPassword;
    private EditText mDomain;
    private TextView mMessage;
    private ProgressBar mProgress;
    private Button mSignIn;
    private String mInputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smb_login);
        mHost = findViewById(R.id.smbHost);
        mPath = findViewById(R.id.smbPath);
        mUserName = findViewById(R.id.smbUserName);
        mPassword = findViewById(R.id.smbPassword);
        mDomain = findViewById(R.id.smbDomain);
        mMessage = findViewById(R.id.smbMessage);
        mProgress = findViewById(R.id.smbProgress);
        mSignIn = findViewById(R.id.smbSignIn);
        mSignIn.setOnClickListener(v -> signIn());

        Intent intent = getIntent();
        mInputPath = intent.getStringExtra("inputPath");
        if (mInputPath == null) {
            mInputPath = getSharedPreferences(Smb.SMB_PREFERENCES, MODE_PRIVATE).getString("INPUT_PATH", "");
        }
        if (getSupportFragmentManager().findFragmentByTag(SmbLoginFragment.TAG) != null) {
            // A sign-in started before a configuration change is still running.
            showProgress(true);
        } else if (savedInstanceState == null && intent.hasExtra("host")) {
            mHost.setText(intent.getStringExtra("host"));
            mPath.setText(intent.getStringExtra("path"));
            mUserName.setText(intent.getStringExtra("userName"));
            mPassword.setText(intent.getStringExtra("password"));
            mDomain.setText(intent.getStringExtra("domain"));
            signIn();
        }
    }

    private void signIn() {
        if (getSupportFragmentManager().findFragmentByTag(SmbLoginFragment.TAG) != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("host", mHost.getText().toString());
        args.putString("path", mPath.getText().toString());
        args.putString("userName", mUserName.getText().toString());
        args.putString("password", mPassword.getText().toString());
        args.putString("domain", mDomain.getText().toString());
        SmbLoginFragment fragment = new SmbLoginFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(fragment, SmbLoginFragment.TAG).commit();
    }

    private void showProgress(boolean running) {
        mProgress.setVisibility(running ? View.VISIBLE : View.GONE);
        mSignIn.setEnabled(!running);
        if (running) {
            mMessage.setVisibility(View.GONE);
        }
    }

    /** Removes the finished fragment, so that another sign-in can be started. */
    private Bundle endTask() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SmbLoginFragment.TAG);
        Bundle share = fragment != null ? fragment.getArguments() : null;
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        showProgress(false);
        return share;
    }

    @Override
    public void onPreExecute() {
        showProgress(true);
    }

    @Override
    public void onProgressUpdate(int percent) {
        // The sign-in reports no steps; the progress bar is indeterminate.
    }

    @Override
    public void onCancelled() {
        endTask();
    }

    @Override
    public void onPostExecute(int result) {
        Bundle share = endTask();
        if (result == 0) {
            getSharedPreferences(Smb.SMB_PREFERENCES, MODE_PRIVATE).edit().putString("INPUT_PATH", mInputPath).apply();
            Intent data = new Intent();
            if (share != null) {
                data.putExtras(share);
            }
            data.putExtra("inputPath", mInputPath);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        int message = R.string.smb_error_connect;
        if (result == Smb.ERROR_LOGON) {
            message = R.string.smb_error_logon;
        } else if (result == Smb.ERROR_NO_SHARE) {
            message = R.string.smb_error_no_share;
        }
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }
}
