/*
 * Lists the activities that can handle the first intent in the "intents" extra, filtered by
 * offered(). The one the user picks is started with a copy of that intent aimed at its component,
 * and the chooser closes. With no intent, or no app left after filtering, a message is shown
 * instead. The static flag sIncludeLocalApp is shared by every instance and by sizeAfterBlacklist,
 * so it must be set before either runs, and it stays set until changed.
 */
package com.galmerio.kyoprint;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the app that opens a file: the apps that take the first intent of the
 * "intents" extra, this app left out unless setIncludeLocalApp(true) was called.
 */
public class KyoAppChooserFragmentActivity extends AppCompatActivity {

    private static final String PACKAGE = "com.galmerio.kyoprint";
    /**
     * Static, so a value set once holds for every later chooser and count in the process.
     */
    private static boolean sIncludeLocalApp = false;

    public static void setIncludeLocalApp(boolean include) {
        sIncludeLocalApp = include;
    }

    /** How many of the apps are offered: all of them, or all but this app. */
    public static int sizeAfterBlacklist(List<ResolveInfo> apps) {
        // Counts with the same filter as the list: three apps of which one is this package give 2,
        // or 3 once local apps are included.
        return offered(apps).size();
    }

    private static List<ResolveInfo> offered(List<ResolveInfo> apps) {
        List<ResolveInfo> offered = new ArrayList<>();
        for (ResolveInfo app : apps) {
            // Filters by package name only, so every activity of this package drops out together.
            if (sIncludeLocalApp || !PACKAGE.equals(app.activityInfo.packageName)) {
                offered.add(app);
            }
        }
        return offered;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable[] intents = getIntent().getParcelableArrayExtra("intents");
        List<ResolveInfo> apps = new ArrayList<>();
        if (intents != null && intents.length > 0) {
            // Only the first intent is queried; any further ones in the array are not looked at.
            apps = offered(getPackageManager().queryIntentActivities((Intent) intents[0], 0));
        }
        if (apps.isEmpty()) {
            TextView none = new TextView(this);
            none.setPadding(32, 32, 32, 32);
            none.setText(R.string.no_app_to_open);
            setContentView(none);
            return;
        }
        // intents is non-null and non-empty here, since an empty apps list has already returned
        // above.
        final Intent target = (Intent) intents[0];
        final List<ResolveInfo> choices = apps;
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo app : choices) {
            labels.add(app.loadLabel(getPackageManager()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ResolveInfo app = choices.get(position);
            // new Intent(target) copies the intent before the component is set on it, so the
            // choice goes straight to the picked activity; finish() then closes the chooser.
            startActivity(new Intent(target).setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name)));
            finish();
        });
        setContentView(list);
    }
}
