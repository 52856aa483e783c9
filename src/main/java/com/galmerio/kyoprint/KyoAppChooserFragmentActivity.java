package com.galmerio.kyoprint;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the app that opens a file: lists the apps that take the intents given in the extra
 * "intents" (an Intent[]) and starts the chosen one. This app itself is listed only after
 * setIncludeLocalApp(true).
 */
public class KyoAppChooserFragmentActivity extends FragmentActivity {

    private static boolean sIncludeLocalApp = false;

    public static void setIncludeLocalApp(boolean include) {
        sIncludeLocalApp = include;
    }

    // How many of the apps would be listed.
    public static int sizeAfterBlacklist(List<ResolveInfo> apps) {
        int size = 0;
        for (ResolveInfo app : apps) {
            if (sIncludeLocalApp || !KyoAppChooserFragmentActivity.class.getPackage().getName()
                    .equals(app.activityInfo.packageName)) {
                size++;
            }
        }
        return size;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Intent> targets = new ArrayList<Intent>();
        List<String> labels = new ArrayList<String>();
        Parcelable[] intents = getIntent().getParcelableArrayExtra("intents");
        if (intents != null) {
            for (Parcelable p : intents) {
                Intent intent = (Intent) p;
                for (ResolveInfo app : getPackageManager().queryIntentActivities(intent, 0)) {
                    List<ResolveInfo> one = new ArrayList<ResolveInfo>();
                    one.add(app);
                    if (sizeAfterBlacklist(one) > 0) {
                        targets.add(new Intent(intent).setClassName(app.activityInfo.packageName,
                                app.activityInfo.name));
                        labels.add(String.valueOf(app.loadLabel(getPackageManager())));
                    }
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(targets.get(position));
                finish();
            }
        });
        setContentView(list);
    }
}
