/*
 * Shows the entries of one archive in a list. The UnzipFilesAdapter is built from the archive's
 * path and drives the progress bar, and the search field filters through that adapter.
 */
package com.magdalm.unzipfiles;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.files.UnzipFilesAdapter;
import objects.FileObject;

/**
 * The entries of one archive (the "file_object" extra), to choose and extract.
 */
public class UnzipActivity extends AppCompatActivity {

    private UnzipFilesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The extra arrives through FileObject's Parcel form, so fields such as name and path come
        // across but fileHeader is null here.
        FileObject archive = getIntent().getParcelableExtra("file_object");
        setTitle(archive.name);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UnzipFilesAdapter(this, archive.path, findViewById(R.id.progressBar));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MainNavActivity.addSearch(this, menu, adapter);
        return true;
    }
}
