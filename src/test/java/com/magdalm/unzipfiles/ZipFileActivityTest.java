/*
 * Robolectric tests for archiving a selection through the zip chooser screen. Each test starts the
 * main activity, selects Docs, a.txt and b.txt in the explorer tab, runs the zip action and takes
 * the ZipFileActivity that opens. The chooser tests navigation: it starts in MyZipFiles, lists
 * only folders and can step up to the root. The archive test checks that a name is required, then
 * reads the written archive's entries.
 */
package com.magdalm.unzipfiles;

import static com.magdalm.unzipfiles.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZipFileActivityTest {

    private File zips;
    private MainNavActivity main;

    @Before
    public void makeFolders() throws IOException {
        file(folder(storage(), "Docs"), "one.txt", 10);
        file(storage(), "a.txt", 20);
        file(storage(), "b.txt", 30);
        // Kept as a field because the chooser opens in this folder and both tests resolve paths
        // against it.
        zips = folder(storage(), "MyZipFiles");
        folder(zips, "Archives");
        // The chooser lists only Archives here, so this file shows that plain files are hidden.
        file(zips, "x.txt", 5);
    }

    /** Docs, a.txt and b.txt chosen in tab 0, then action_zip. */
    private ZipFileActivity openWithSelection() {
        main = startMain();
        // Docs is a folder, so the archive must hold a directory entry as well as the two loose
        // files.
        act(select(list(main, R.id.pageExplorer), 0, "Docs", "a.txt", "b.txt"), R.id.action_zip);
        return startNext(main, ZipFileActivity.class);
    }


    @Test
    public void chooserBrowsesFoldersOnly() {
        ZipFileActivity activity = openWithSelection();
        RecyclerView list = activity.findViewById(R.id.rvFiles);
        assertEquals(zips.getPath(), text(activity.getWindow().getDecorView(), R.id.tvPath));
        assertEquals(R.drawable.ic_folder, iconOf(activity.getWindow().getDecorView(), R.id.ivHome));
        assertEquals(Arrays.asList("Archives"), names(list));

        activity.findViewById(R.id.llPath).performClick();
        assertEquals(R.drawable.ic_home, iconOf(activity.getWindow().getDecorView(), R.id.ivHome));
        List<String> root = names(list);
        Collections.sort(root);
        // Sorted because listing order is not checked. Only the two folders remain at the root,
        // since a.txt and b.txt are files.
        assertEquals(Arrays.asList("Docs", "MyZipFiles"), root);

        row(list, "MyZipFiles").performClick();
        row(list, "Archives").performClick();
        assertEquals(new File(zips, "Archives").getPath(), text(activity.getWindow().getDecorView(), R.id.tvPath));
        // Archives was created empty in the fixture, so the empty-state view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmpty).getVisibility());
    }

    @Test
    public void zipButtonMakesTheNamedArchiveInTheChosenFolder() throws Exception {
        ZipFileActivity activity = openWithSelection();
        RecyclerView list = activity.findViewById(R.id.rvFiles);
        row(list, "Archives").performClick();
        View button = activity.findViewById(R.id.btnZip);
        button.performClick();
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        // With no name entered, nothing is written and the activity stays open.
        assertEquals(0, new File(zips, "Archives").list().length);
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.etZipName)).setText("bundle");
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // Archiving runs in the background, so the test waits until the activity finishes and the
        // tabs reload before it opens the zip.
        idleUntil(() -> activity.isFinishing() && tabsLoaded());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(zips, "Archives/bundle.zip"))) {
            for (FileHeader header : zip.getFileHeaders()) entries.add(header.getFileName());
        }
        Collections.sort(entries);
        // Entry paths are relative to the selection's parent, so Docs contributes "Docs/" and
        // "Docs/one.txt".
        assertEquals(Arrays.asList("Docs/", "Docs/one.txt", "a.txt", "b.txt"), entries);
        assertTrue(rowTexts(list(main, R.id.pageZip)).get(0).endsWith("/ 1 element"));
    }
}
