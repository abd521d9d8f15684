/*
 * Gives the Robolectric tests one set of helpers for driving the app's screens. It creates files
 * and folders under the emulated external storage and steps the main looper until background
 * loading settles. It also reads or clicks rows, tab titles, options menus and action-mode items.
 * Most row helpers go through rows, which forces a full layout so that every adapter position has
 * a view before any text is read. State comes from statics the app exposes (loading flags, action
 * modes, the paste item), so the helpers see whatever the last started screens left there.
 */
package com.magdalm.unzipfiles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.files.FileAdapter;
import app.files.FileExplorerAdapter;
import utils.FileUtils;

/** The host's part for tests: files, the main looper, rows and menus of the running screens. */
public final class Host {

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {
    }

    /**
     * Returns the preferences file named after the package, in private mode, from the Robolectric
     * application.
     */
    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** The drawable resource an ImageView shows. */
    public static int iconOf(View view, int id) {
        // Robolectric's drawable shadow remembers the resource id the drawable was created from,
        // so tests can compare it against R.drawable values; the view must be an ImageView with a
        // drawable set.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static String tabText(Activity activity, int index) {
        // An index past the last tab makes getTabAt return null, and this then throws.
        return String.valueOf(((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(index).getText());
    }

    public static void selectTab(Activity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(index).select();
    }

    public static File storage() {
        // The emulated storage root as FileUtils reports it; tab 0 of the main screen lists this
        // folder.
        return new File(FileUtils.getExternalStorage());
    }

    public static File folder(File parent, String name) {
        File folder = new File(parent, name);
        // The result of mkdirs is ignored, so an existing folder is returned as is, and missing
        // parents are created.
        folder.mkdirs();
        return folder;
    }

    /**
     * Writes the given number of zero bytes, so the file's length is exactly bytes; an existing
     * file is overwritten.
     */
    public static File file(File parent, String name, int bytes) throws IOException {
        File file = new File(parent, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Runs the main looper (and the frames it posts) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The 60 s limit is wall-clock time, because worker threads run in real time while the
        // looper's clock only moves when idled.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass runs 20 ms of main-looper time before checking, so even a condition that
            // is already true costs one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                // The short real sleep lets worker threads make progress between looper steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the condition never held within the limit.
        fail("timed out");
    }

    public static void idle() {
        // Runs a fixed 400 ms of looper time (20 steps of 20 ms) with no condition to wait on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Both tabs have finished loading. */
    public static boolean tabsLoaded() {
        // Both static flags must be false: the explorer tab adapter's isLoading and FileAdapter's
        // loading.
        return !MainNavActivity.fileExplorerAdapter.isLoading && !FileAdapter.loading;
    }

    public static MainNavActivity startMain() {
        // setup drives the activity through create, start and resume. The wait also requires the
        // paste item to exist, so the options menu has been built before tests use it.
        MainNavActivity activity = Robolectric.buildActivity(MainNavActivity.class).setup().get();
        idleUntil(() -> tabsLoaded() && MainNavActivity.pasteItem != null);
        return activity;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Unlike startMain, this waits a fixed idle rather than on a condition.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity the given one started, started in turn. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue of started intents, so
        // each call consumes one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(type, intent);
    }

    public static RecyclerView list(Activity activity, int pageId) {
        // Each tab page holds its own rvFiles list, so the page id picks which tab's list comes
        // back.
        return activity.findViewById(pageId).findViewById(R.id.rvFiles);
    }

    /** Lays the list out, ends its animations, and gives its rows in order. */
    public static List<View> rows(RecyclerView list) {
        // An exact 1080 by 20000 px size makes the list tall enough for every row of the tests'
        // small folders to be bound and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        list.getItemAnimator().endAnimations();
        // Rows are indexed by adapter position, not child order. Positions with no laid-out child
        // stay null, and children without a position are skipped.
        View[] rows = new View[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            if (position != RecyclerView.NO_POSITION) rows[position] = list.getChildAt(i);
        }
        return Arrays.asList(rows);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row's name and size text, "name | size". */
    public static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // The size text is trimmed before joining; for example, Docs with size 2 KB / 2 files
        // gives "Docs | 2 KB / 2 files".
        for (View row : rows(list)) texts.add(text(row, R.id.tvFileName) + " | " + text(row, R.id.tvFileSize).trim());
        return texts;
    }

    /** The text of each row's view of the given id. */
    public static List<String> names(RecyclerView list, int id) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(text(row, id));
        return names;
    }

    public static List<String> names(RecyclerView list) {
        return names(list, R.id.tvFileName);
    }

    public static View row(RecyclerView list, String name) {
        // Matches the whole name exactly and returns the first such row; tests also call it just
        // to assert that a row exists.
        for (View row : rows(list)) if (text(row, R.id.tvFileName).equals(name)) return row;
        throw new AssertionError("no row " + name);
    }

    /** The options menu the action bar shows. */
    public static Menu optionsMenu(Activity activity) {
        // The action bar's items are read from the first ActionMenuView found under the decor
        // view.
        ActionMenuView menuView = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        if (menuView == null) throw new AssertionError("no options menu");
        return menuView.getMenu();
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, checking a parent before its children and children in index order;
        // the first match in that order wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void clickOption(Activity activity, int id) {
        // Fires the item's action as the menu would, then idles so the result is in place before
        // asserting.
        optionsMenu(activity).performIdentifierAction(id, 0);
        idle();
    }

    /** The action mode of a tab's adapter. */
    public static ActionMode modeOf(int tab) {
        // Tab 0's mode is a static of FileExplorerAdapter; any other value reads the zip tab
        // adapter's field, so callers pass 0 or 1.
        return tab == 0 ? FileExplorerAdapter.actionMode : MainNavActivity.myZipFolderAdapter.actionMode;
    }

    /** The ids of the action mode's items that show. */
    public static List<Integer> shownItems(ActionMode mode) {
        List<Integer> ids = new ArrayList<>();
        // Ids come out in menu order, which the tests compare against their expected lists.
        for (int i = 0; i < mode.getMenu().size(); i++) {
            if (mode.getMenu().getItem(i).isVisible()) ids.add(mode.getMenu().getItem(i).getItemId());
        }
        return ids;
    }

    /** Clicks an item of the action mode, as a user can only when it shows. */
    public static void act(ActionMode mode, int id) {
        // Refuses hidden items, so a test cannot trigger an action the menu would not offer.
        if (!shownItems(mode).contains(id)) throw new AssertionError("item not shown");
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses the first name and taps the others. */
    public static ActionMode select(RecyclerView list, int tab, String... names) {
        // The first name takes a long press to start the action mode; later names are single taps
        // that toggle selection. At least one name must be given.
        row(list, names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) row(list, names[i]).performClick();
        return modeOf(tab);
    }
}
