/*
 * Lists one kind of installed app in a RecyclerView. Its AppListAdapter loads the items and drives
 * the progress bar, and the search field filters through that same adapter. When another screen
 * sets appsChanged, the next onResume clears the flag and reloads the list.
 */
package com.magdalm.unzipfiles;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.files.AppListAdapter;

/**
 * The installed apps of one type (the "type" extra: 0 not system apps, 1 system apps).
 */
public class AppsActivity extends AppCompatActivity {

    /** Set when an uninstall was asked for: the list reloads when the screen shows again. */
    public static boolean appsChanged;

    private AppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        // A missing extra reads as 0, and any value other than 0 gets the system apps title.
        int type = getIntent().getIntExtra("type", 0);
        setTitle(type == 0 ? R.string.installed_apps : R.string.system_apps);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppListAdapter(this, findViewById(R.id.progressBar), type);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appsChanged) {
            // The flag is cleared before the reload, so one request triggers exactly one reload.
            appsChanged = false;
            adapter.refreshData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MainNavActivity.addSearch(this, menu, adapter);
        return true;
    }
}
