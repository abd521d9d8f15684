/*
 * Checks what the main screen lists on start: both tabs' rows with their size texts, and the
 * empty-folder text when the zip tab's folder holds nothing.
 */
package com.magdalm.unzipfiles;

import static com.magdalm.unzipfiles.Host.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class MainNavActivityTest {

    @Test
    public void startsWithBothTabsListed() throws Exception {
        File docs = folder(storage(), "Docs");
        file(docs, "one.txt", 1024);
        file(docs, "two.txt", 1024);
        file(storage(), "a.txt", 1536);
        File zips = folder(storage(), "MyZipFiles");
        file(folder(zips, "Old"), "note.txt", 100);
        file(zips, "x.zip", 2048);

        MainNavActivity activity = startMain();

        // Folder sizes add up nested content. MyZipFiles holds Old/note.txt (100 B) and x.zip
        // (2048 B), so 2148 / 1024 shows as 2.1 KB, and its count is its two direct entries.
        assertEquals(Arrays.asList("Docs | 2 KB / 2 files", "MyZipFiles | 2.1 KB / 2 files", "a.txt | 1.5 KB"),
                rowTexts(list(activity, R.id.pageExplorer)));
        assertEquals(Arrays.asList("Old | 100 B / 1 element", "x.zip | 2 KB"), rowTexts(list(activity, R.id.pageZip)));
        // The zip tab's folder is MyZipFiles under the storage root.
        assertEquals(zips.getPath(), FileUtils.getMyZipFilesPath());
    }

    @Test
    public void emptyFolderShowsEmptyText() {
        folder(storage(), "MyZipFiles");
        MainNavActivity activity = startMain();
        View page = activity.findViewById(R.id.pageZip);
        assertEquals(View.VISIBLE, page.findViewById(R.id.llEmpty).getVisibility());
        assertEquals("This folder is empty", text(page, R.id.tvEmpty));
    }
}
