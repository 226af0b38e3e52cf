/*
 * Drives the real activity under Robolectric with AsyncTask work held on a paused executor, so
 * each test decides when background work and main-looper timers run. Setup builds the activity
 * through resume, drains the background queue, then idles the looper so the grid is laid out and
 * filled before any assertion. Grid tests read each cell's drawable resource id. Menu tests click
 * the action bar's apply item, walk the popup list and its nested submenu, and check the intent,
 * broadcast or toast that the chosen row produced. Package-manager shadows add fake activities and
 * intent filters to control which launchers count as installed.
 */
package org.calnevia.snackpack;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected in every apply intent's extras, and the package that drawable ids are resolved in.
     */
    private static final String PACK = "org.calnevia.snackpack";
    /**
     * Fourteen names for twelve cells; since the shown icons are asserted distinct, two names are
     * always off-screen, which is what lets a flip bring in an icon not shown before.
     */
    private static final List<String> GENERAL = Arrays.asList("apple", "banana", "cherry", "donut",
            "egg", "fries", "grapes", "honey", "icecream", "jelly", "kiwi", "lemon", "mango", "nachos");
    /**
     * Expected rows under "More launchers...", compared as exact strings and in this order.
     */
    private static final List<String> LAUNCHERS = Arrays.asList("Action Laucher Pro", "ADW", "Apex",
            "Go", "Nova", "Smart");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private PausedExecutorService background;
    private ActivityController<MainActivity> controller;
    private IconGridView grid;

    @Before
    public void startApp() {
        // A fresh paused executor per test, installed as AsyncTask's executor before the activity
        // is built, keeps any background task queued until runAll is called.
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Background tasks run first; idling the looper afterwards delivers their results posted
        // back to the main thread, in that order.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        grid = controller.get().findViewById(R.id.icon_grid);
    }

    @After
    public void stopBackground() {
        // Shut down so tasks still queued do not carry into the next test.
        background.shutdown();
    }

    @Test
    public void gridShowsGeneralIconsInSquareCellsRowByRow() {
        // Four rows of three columns.
        assertEquals(4 * 3, grid.getChildCount());
        // The cell side is the smaller of the padded width over 3 and padded height over 4, e.g.
        // 300 by 500 gives min(100, 125) = 100, so square cells fit both ways.
        int size = Math.min((grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3,
                (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 4);
        assertTrue(size > 0);
        List<Integer> general = new ArrayList<Integer>();
        for (String name : GENERAL) {
            general.add(app.getResources().getIdentifier(name, "drawable", PACK));
        }
        List<Integer> shown = shownIcons();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Row-major placement: cell 7 sits at column 7 % 3 = 1 and row 7 / 3 = 2, so left is
            // paddingLeft + size and top is paddingTop + 2 * size.
            assertEquals(grid.getPaddingLeft() + (i % 3) * size, cell.getLeft());
            assertEquals(grid.getPaddingTop() + (i / 3) * size, cell.getTop());
            assertEquals(size, cell.getWidth());
            assertEquals(size, cell.getHeight());
            assertTrue(general.contains(shown.get(i)));
        }
        // the rotating list hands every cell its own icon
        assertEquals(shown.size(), new HashSet<Integer>(shown).size());
    }

    @Test
    public void iconsFlipWhileInFrontAndStopOnPause() {
        List<Integer> before = shownIcons();
        // Nothing may change by 2.9 s, but something must by 3.6 s in total.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(before, shownIcons());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        List<Integer> flipped = shownIcons();
        assertNotEquals(before, flipped);
        // A plain reshuffle would pass assertNotEquals; this requires at least one icon that was
        // not on screen before.
        assertFalse(before.containsAll(flipped));

        controller.pause();
        // Ten seconds of looper time after pause must bring no flip.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(flipped, shownIcons());
    }

    @Test
    public void applyMenuListsInstalledLaunchersAndMoreLaunchers() {
        // With only this package installed, the top level is expected to hold just its launcher's
        // row plus the overflow row.
        PackageInfo novaPrime = new PackageInfo();
        novaPrime.packageName = "com.teslacoilsw.launcher.prime";
        packages.installPackage(novaPrime);

        assertEquals(Arrays.asList("Nova", "More launchers..."), titles(openApplyMenu()));
        List<MenuItem> more = openMoreLaunchers();
        assertEquals(LAUNCHERS, titles(more));
        for (MenuItem item : more) {
            assertNotNull(item.getIcon());
        }
        // opened again, the submenu is rebuilt, not added to
        assertEquals(2, openApplyMenu().size());
    }

    @Test
    public void installedLaunchersGetTheirApplyIntents() throws Exception {
        // These activities make their packages resolve through the package manager, so their rows
        // take the apply path rather than the store-page path.
        addActivity("com.actionlauncher.playstore", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        addActivity("org.adw.launcher", "org.adw.launcher.SET_THEME", Intent.CATEGORY_DEFAULT);
        addActivity("com.gau.go.launcherex", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        addActivity("ginlemon.flowerfree", "ginlemon.smartlauncher.setGSLTHEME", Intent.CATEGORY_DEFAULT);

        Intent al = chooseLauncher("Action Laucher Pro");
        assertEquals("com.actionlauncher.playstore", al.getComponent().getPackageName());
        assertEquals(PACK, al.getStringExtra("apply_icon_pack"));

        // This row's intent comes back wrapped in a system chooser, so the apply intent is read
        // from EXTRA_INTENT.
        Intent chooser = chooseLauncher("ADW");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent adw = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.adw.launcher.SET_THEME", adw.getAction());
        assertEquals(PACK, adw.getStringExtra("org.adw.launcher.theme.NAME"));

        Intent apex = chooseLauncher("Apex");
        assertEquals("com.anddoes.launcher.SET_THEME", apex.getAction());
        assertEquals(PACK, apex.getStringExtra("com.anddoes.launcher.THEME_PACKAGE_NAME"));
        assertEquals(app.getString(R.string.finish_apply), ShadowToast.getTextOfLatestToast());

        // No activity is started for this row; a broadcast is sent instead, taken as the last one
        // recorded.
        assertEquals(null, chooseLauncher("Go"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent go = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.gau.go.launcherex.MyThemes.mythemeaction", go.getAction());
        assertEquals(1, go.getIntExtra("type", 0));
        assertEquals(PACK, go.getStringExtra("pkgname"));
        assertEquals(app.getString(R.string.go_applied), ShadowToast.getTextOfLatestToast());

        // The target is pinned with setPackage, not with an explicit component.
        Intent nova = chooseLauncher("Nova");
        assertEquals("com.teslacoilsw.launcher.APPLY_ICON_THEME", nova.getAction());
        assertEquals("com.teslacoilsw.launcher", nova.getPackage());
        assertEquals("GO", nova.getStringExtra("com.teslacoilsw.launcher.extra.ICON_THEME_TYPE"));
        assertEquals(PACK, nova.getStringExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE"));

        Intent smart = chooseLauncher("Smart");
        assertEquals("ginlemon.smartlauncher.setGSLTHEME", smart.getAction());
        assertEquals(PACK, smart.getStringExtra("package"));
        // only Apex and GO tell that the pack was applied
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void missingLaunchersOpenTheirStorePages() throws Exception {
        // With activity checking on, startActivity fails when no activity resolves the intent,
        // hence the fake store below.
        shadowOf(app).checkActivities(true);
        // A fake store activity whose filter accepts VIEW intents on the market scheme, so every
        // store-page intent resolves.
        ComponentName store = addActivity("com.example.store", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        packages.addIntentFilterForActivity(store, market);

        // Each case holds the row title, the package id expected in the store URL, and the toast
        // expected after opening it.
        String[][] cases = {
                {"Action Laucher Pro", "com.chrislacy.actionlauncher.pro", app.getString(R.string.al_market)},
                {"ADW", "org.adw.launcher", app.getString(R.string.adw_market)},
                {"Apex", "com.anddoes.launcher", app.getString(R.string.apex_market)},
                {"Go", "com.gau.go.launcherex", app.getString(R.string.go_market)},
                {"Nova", "com.teslacoilsw.launcher", app.getString(R.string.nova_market)},
                {"Smart", "ginlemon.flowerfree", app.getString(R.string.smart_market)}};
        for (String[] c : cases) {
            // Nothing is installed here, so every row must fall back to its store page.
            Intent opened = chooseLauncher(c[0]);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("market://details?id=" + c[1], opened.getDataString());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    private List<Integer> shownIcons() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The shadow reports the resource id the drawable was loaded from, which is what the
            // tests compare.
            ids.add(shadowOf(((ImageView) grid.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return ids;
    }

    private ComponentName addActivity(String pkg, String action, String category) throws Exception {
        // The component's class name is just the package plus ".Main"; only the package and filter
        // matter to resolution.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Taps the action bar's apply item and returns the rows of the submenu that opens. */
    private List<MenuItem> openApplyMenu() {
        ViewGroup actionBar = controller.get().findViewById(R.id.action_bar);
        // The first ActionMenuItemView found depth-first is taken as the apply item.
        find(actionBar, ActionMenuItemView.class).performClick();
        // Idling lets the popup actually open before it is read.
        shadowOf(getMainLooper()).idle();
        return popupRows();
    }

    private ListView popupList() {
        // Always the most recent popup, so after a nested row is chosen this reads the submenu's
        // list instead of the top level.
        return find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
    }

    private List<MenuItem> popupRows() {
        ListView list = popupList();
        List<MenuItem> rows = new ArrayList<MenuItem>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // a nested submenu's title row has no item
            if (list.getAdapter().getItem(i) != null) {
                rows.add((MenuItem) list.getAdapter().getItem(i));
            }
        }
        return rows;
    }

    /**
     * Depth-first, pre-order: the view itself is checked before its children, and null comes back
     * when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test inside the loop condition makes leaf views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the row titled title in the open popup. */
    private void chooseRow(String title) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && title.equals(((MenuItem) item).getTitle().toString())) {
                // A null view is passed; the position and id are enough for the list to dispatch
                // the click.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // The failure lists the rows that were present, to show what the popup held.
        throw new AssertionError(title + " not in " + titles(popupRows()));
    }

    /** Opens the apply menu, then "More launchers...", and returns the rows of the nested menu. */
    private List<MenuItem> openMoreLaunchers() {
        // Every call reopens from the action bar, so each choice starts from a fresh two-level
        // menu.
        openApplyMenu();
        chooseRow("More launchers...");
        return popupRows();
    }

    /** Chooses the launcher under "More launchers..." and returns the activity it started. */
    private Intent chooseLauncher(String name) {
        openMoreLaunchers();
        chooseRow(name);
        // Takes the next started activity off the queue, or null when the row started none, as for
        // the broadcast row.
        return shadowOf(app).getNextStartedActivity();
    }

    private static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<String>();
        for (MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }
}
