/*
 * The copy runs before startMain, so each tab's first load already sees the files. Rows are
 * printed with Host.rowTexts, the same name | size form the other tests assert. The screenshot is
 * drawn from the decor view once loading has settled.
 */
package com.magdalm.unzipfiles;

import static com.magdalm.unzipfiles.Host.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import utils.FileUtils;

/**
 * Starts the app, the host's part only: copies what -Dstart.dir holds into the emulated external
 * storage, launches MainNavActivity, prints each tab's rows and writes target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dstart.dir=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("start.dir", "");
        // With no property, or a path that listFiles cannot read, given is null and nothing is
        // copied.
        File[] given = dir.isEmpty() ? null : new File(dir).listFiles();
        if (given != null) {
            for (File file : given) FileUtils.copy(file, new File(storage(), file.getName()));
        }
        // MyZipFiles is created in every case, so the zip tab has its folder.
        folder(storage(), "MyZipFiles");
        MainNavActivity activity = startMain();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        int[] pages = {R.id.pageExplorer, R.id.pageZip};
        for (int i = 0; i < pages.length; i++) {
            System.out.println("== tab " + i + ": " + tabs.getTabAt(i).getText());
            for (String row : rowTexts(list(activity, pages[i]))) System.out.println(row);
            View page = activity.findViewById(pages[i]);
            // The empty-folder text is printed only when that view shows.
            if (page.findViewById(R.id.llEmpty).getVisibility() == View.VISIBLE)
                System.out.println("(" + text(page, R.id.tvEmpty) + ")");
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size, set by the Config qualifiers: 360 by 640 dp
        // at xhdpi, or 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/start.png");
    }
}
