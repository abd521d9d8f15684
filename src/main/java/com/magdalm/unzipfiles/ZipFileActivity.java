/*
 * Builds a zip4j archive from the entries passed in. A folder chooser adapter picks the target
 * folder, the text field gives the archive name, and the zip button starts a background task. That
 * task shows the progress bar and adds each entry. It then hides the bar, reloads
 * MainNavActivity's tabs and closes this screen.
 */
package com.magdalm.unzipfiles;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.files.FileExplorerAdapter2;
import objects.FileObject;

/**
 * Makes one archive of the "file_objects" extra: its name from the field, its folder from the
 * chooser (FileExplorerAdapter2).
 */
public class ZipFileActivity extends AppCompatActivity {

    private ArrayList<FileObject> fileObjects;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zip_file);
        setSupportActionBar(findViewById(R.id.toolbar));
        fileObjects = (ArrayList<FileObject>) getIntent().getSerializableExtra("file_objects");
        progressBar = findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.tvEmpty)).setText(R.string.this_folder_is_empty);
        // The chooser's currentPath, read at the moment the button is pressed, is the folder the
        // archive goes into.
        FileExplorerAdapter2 chooser = new FileExplorerAdapter2(this, findViewById(R.id.llEmpty), findViewById(R.id.tvPath),
                findViewById(R.id.ivHome));
        RecyclerView recyclerView = findViewById(R.id.rvFiles);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(chooser);
        // Tapping the path bar moves the chooser one folder up.
        findViewById(R.id.llPath).setOnClickListener(v -> chooser.upDirectory());

        EditText nameText = findViewById(R.id.etZipName);
        findViewById(R.id.btnZip).setOnClickListener(v -> {
            // The name is trimmed so that a name of only spaces counts as empty and is refused.
            String name = nameText.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.enter_a_name, Toast.LENGTH_SHORT).show();
                return;
            }
            // The check ignores case: "Photos.ZIP" stays as it is, and "photos" becomes
            // "photos.zip".
            if (!name.toLowerCase().endsWith(".zip"))
                name += ".zip";
            // Runs on the thread pool so it doesn't queue behind other AsyncTasks.
            new ZipTask(new File(chooser.currentPath, name)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    @SuppressLint("StaticFieldLeak")
    private class ZipTask extends AsyncTask<Void, Void, Void> {
        private final File archive;

        ZipTask(File archive) {
            this.archive = archive;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // try-with-resources closes the ZipFile whether every entry was added or one threw. An
            // IOException ends the loop at that entry.
            try (ZipFile zipFile = new ZipFile(archive)) {
                for (FileObject fileObject : fileObjects) {
                    // Folders go in with their contents; everything else goes in as a single file.
                    if (fileObject.isFolder)
                        zipFile.addFolder(new File(fileObject.path));
                    else
                        zipFile.addFile(new File(fileObject.path));
                }
            } catch (IOException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setVisibility(View.GONE);
            // Both tabs reload so the new archive appears if it lies in a folder they show.
            MainNavActivity.refreshTabs();
            finish();
        }
    }
}
