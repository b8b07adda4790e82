/*
 * Drives CUEActivity's navigation drawer under Robolectric: it opens the drawer from the toolbar,
 * picks items and waits until the drawer has closed and the main screen is the expected fragment.
 * Because Robolectric draws no frames, every wait moves the drawer's slide on by hand. A second
 * test starts from a cached event whose custom item names a bundled icon that the build lacks. The
 * stub server starts once for the class, and each test's activity is destroyed afterwards.
 */
package com.selrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.WebViewFragment;
import com.selrodor.live.repository.datasource.LocalDataSource;
import com.selrodor.stubs.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 2: the drawer's items switch the screen when it closes; custom items open the web view. */
@RunWith(RobolectricTestRunner.class)
public class CUEDrawerTest {
    private ActivityController<CUEActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before starting an activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void select(int itemId, Class<? extends Fragment> screen) throws Exception {
        CUEActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(IdRes.cue_drawer_layout);
        // the toolbar's menu button opens the drawer
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Robolectric draws no frames: the test moves the drawer's slide on (computeScroll) itself
        CUEStartTest.await("the open drawer", () -> settled(drawer) && drawer.isDrawerOpen(GravityCompat.START));

        NavigationView navigationView = activity.findViewById(IdRes.cue_navigation_view);
        // Both conditions are awaited together, so the check passes only when the drawer is shut
        // and the new screen is in place.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        CUEStartTest.await(screen.getSimpleName() + " with the drawer closed", () -> settled(drawer)
                && !drawer.isDrawerOpen(GravityCompat.START) && screen.isInstance(CUEStartTest.mainScreen(activity)));
    }

    /**
     * Moves the drawer's slide on one step at each poll and always returns true, so it can lead an
     * && condition without changing its result.
     */
    private static boolean settled(DrawerLayout drawer) {
        drawer.computeScroll();
        return true;
    }

    @Test
    public void theDrawerSwitchesScreens() throws Exception {
        // With every permission held, the start lands on the light show screen, which the test
        // waits for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CUEStartTest.ALL_PERMISSIONS);
        Bundle extras = new Bundle();
        extras.putBoolean(CUEActivity.EXTRA_CUE_ENABLE_NAVIGATION_MENU, true);
        controller = CUEStartTest.start(extras);
        CUEActivity activity = controller.get();
        CUEStartTest.await("the light show screen", () -> CUEStartTest.mainScreen(activity) instanceof CUELightShowFragment);

        // the event data's menu: its titles, then its custom items
        Menu menu = ((NavigationView) activity.findViewById(IdRes.cue_navigation_view)).getMenu();
        // The event's items arrive after the event data loads, so the size is awaited; 6 counts
        // the fixed and custom items together.
        CUEStartTest.await("the event's menu", () -> menu.size() == 6);
        assertEquals("Live Show", menu.findItem(IdRes.nav_live).getTitle().toString());
        // Custom items are found by the numeric ids the menu gives them, here 1 for Schedule.
        assertEquals("Schedule", menu.findItem(1).getTitle().toString());

        select(IdRes.nav_help, CUEHelpFragment.class);
        select(IdRes.nav_info, CUEInfoFragment.class);
        select(IdRes.nav_demo, CUEDemoListFragment.class);
        // A custom item opens a WebViewFragment rather than one of the fixed screens.
        select(1, WebViewFragment.class);
        // the web view loads the item's url under its title
        View webScreen = CUEStartTest.mainScreen(activity).requireView();
        // The loaded url is the stub server's base url followed by the item's path.
        assertEquals(StubServer.BASE_URL + "/web/schedule.html",
                shadowOf((WebView) webScreen.findViewById(IdRes.cue_webview)).getLastLoadedUrl());
        assertEquals("Schedule", ((TextView) webScreen.findViewById(IdRes.cue_toolbar_title)).getText().toString());

        // back closes an open drawer first
        DrawerLayout drawer = activity.findViewById(IdRes.cue_drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        CUEStartTest.await("the closed drawer", () -> settled(drawer) && !drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer leaves the web view as the main screen.
        assertTrue(CUEStartTest.mainScreen(activity) instanceof WebViewFragment);
    }

    @Test
    public void aCustomItemWhoseBundledIconIsMissingKeepsTheDefaultIcon() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CUEStartTest.ALL_PERMISSIONS);
        // the event cached by an earlier start names a bundled icon that this build does not have;
        // its key is one that the server does not know, so the cached event stays
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/events/sample-event-key.json")), StandardCharsets.UTF_8);
        // Writing the cache before the start makes the app find this event on disk.
        new LocalDataSource(RuntimeEnvironment.getApplication())
                .writeData(json.replace("\"iconPath\": null", "\"iconPath\": \"bundle/cue_menu_tickets.png\""));
        Bundle extras = new Bundle();
        extras.putBoolean(CUEActivity.EXTRA_CUE_ENABLE_NAVIGATION_MENU, true);
        extras.putString(CUEActivity.EXTRA_CUE_API_KEY, "cached-event-key");
        controller = CUEStartTest.start(extras);
        Menu menu = ((NavigationView) controller.get().findViewById(IdRes.cue_navigation_view)).getMenu();
        CUEStartTest.await("the event's menu", () -> menu.size() == 6);
        // The item keeps a non-null icon even though the named bundled file is absent.
        assertEquals("Tickets", menu.findItem(2).getTitle().toString());
        assertTrue(menu.findItem(2).getIcon() != null);
    }
}
