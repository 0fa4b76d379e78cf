/*
 * Lists installed apps that have entries in their external cache folders, with a total size per
 * app, and deletes the files of the apps the user checks. onCreate walks every installed package,
 * sums the sizes it finds into a map keyed by package name, then turns each map entry into a
 * BoosterAppInfo for the BoosterAdapter. The boost button is wired to JunkFilesPermissionListener;
 * a granted result for request code 1 calls clearJunkFiles, which deletes the files and recreates
 * the activity so onCreate scans again.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import app.adapter.BoosterAdapter;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.BoosterAppInfo;
import com.dorrevex.secureaplus.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JunkFilesActivity extends AppCompatActivity {

    // The listed apps, whose boxes the boost reads.
    private List<BoosterAppInfo> boosterAppInfoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(JunkFilesActivity.this);
        setContentView(R.layout.activity_boost);
        setTitle(R.string.title_activity_junk_files);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        Button boostButton = (Button) findViewById(R.id.boost_button);
        boostButton.setOnClickListener(new JunkFilesPermissionListener(this,JunkFilesActivity.this));

        // 1. scan junk files
        Map<String, Long> fileSize = new HashMap<>();
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                // Each package's context is opened only to resolve its cache folder paths; a
                // package that cannot be found is skipped without notice.
                Context ctx = createPackageContext(applicationInfo.packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                List<File> cacheFiles = new ArrayList<File>();
                // From KitKat on there is one external cache folder per storage volume and all are
                // counted; older versions expose just one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Collections.addAll(cacheFiles, ctx.getExternalCacheDirs());
                } else {
                    cacheFiles.add(ctx.getExternalCacheDir());
                }
                for (File file : cacheFiles) {
                    if (file != null) {
                        File[] files = file.listFiles();
                        if (files != null) {
                            System.out.println("directory name: " + file.getParentFile().getName());
                            // Keyed by the package whose cache folders these are; the folder's
                            // parent need not be named after it.
                            String packageName = applicationInfo.packageName;
                            // Sizes are summed over the direct entries of each cache folder;
                            // nested folders are not walked.
                            for (File junkFile : files) {
                                if (junkFile != null) {
                                    long fileSizeVal = junkFile.length();
                                    // Running total per package across all its cache folders:
                                    // entries of 100 and 250 bytes in one folder and 50 in another
                                    // give 400. A package gets a key only once an entry is found,
                                    // so apps with empty or missing cache folders never appear in
                                    // the list.
                                    if (fileSize.containsKey(packageName))
                                        fileSizeVal += fileSize.get(packageName);
                                    fileSize.put(packageName, fileSizeVal);
                                }
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        // 2. load list of apps with junk files
        for (String packageName : fileSize.keySet()) {
            // A package that is gone by now still keeps its entry, labelled "(unknown)".
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            final String name = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
            boosterAppInfoList.add(new BoosterAppInfo(name, packageName, fileSize.get(packageName)));
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.boost_app_list);
        recyclerView.setHasFixedSize(true);
        TextView cacheSizeTextView = (TextView) findViewById(R.id.cache_to_clear);
        // The total starts at zero, the same starting value passed to the adapter along with this
        // text view.
        cacheSizeTextView.setText(AppUtils.formatSize(0L));
        BoosterAdapter adapter = new BoosterAdapter(boosterAppInfoList, getApplicationContext(), cacheSizeTextView,0L);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 is handled. An empty result array, as from a cancelled request,
        // counts as a refusal and sends the user back to MainActivity.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearJunkFiles();
                } else {
                    finish();
                    Intent i = new Intent(JunkFilesActivity.this, MainActivity.class);
                    startActivity(i);
                }
                break;
        }
    }

    /**
     * Deletes the external cache files of every checked app, then rebuilds the screen so the list
     * and the total show what is left.
     */
    public void clearJunkFiles(){
        for (BoosterAppInfo info : boosterAppInfoList) {
            if (info.isChecked()) {
                try {
                    // The cache folders are found again from the package name rather than kept
                    // from the scan.
                    Context ctx = createPackageContext(info.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
                    for (File dir : ctx.getExternalCacheDirs()) {
                        File[] files = dir != null ? dir.listFiles() : null;
                        if (files != null) {
                            for (File junkFile : files) {
                                // File.delete removes only files and empty folders and its result
                                // is ignored, so a folder that still has contents stays and shows
                                // up again after the rescan.
                                junkFile.delete();
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        // recreate runs onCreate again, which rescans the folders and rebuilds the list from
        // scratch.
        recreate();
    }

}
