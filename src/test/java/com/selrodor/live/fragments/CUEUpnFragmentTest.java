/*
 * Drives the UPN screens through the same path the app uses. setUp starts the stub server, builds
 * a Host activity and waits until CUEDataViewModel holds the event data. Each test then builds a
 * tone for one UPN, hands it to CUEFragmentManager and puts the returned fragment in the host's
 * container under the MAIN tag. The helpers main() and view() find that screen again by its tag.
 * Time passes only by idling the main looper, which runs the screens' timers.
 */
package com.selrodor.live.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selrodor.live.repository.datasource.DataTestUtils.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.selrodor.live.CUEController;
import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEFragmentManager;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpnContainer;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.view.IndicatorView;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;
import com.selrodor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The UPN screen as the app shows it: a type-1 tone handed on by CUEFragmentManager, the sample
 * event data from the stub server (201 images, 202 web page, 203 map).
 */
@RunWith(RobolectricTestRunner.class)
public class CUEUpnFragmentTest {

    /**
     * The event key passed to CUEController. MAIN is the tag that show() places the screen under
     * and that main() looks it up by.
     */
    private static final String KEY = "sample-event-key";
    private static final String MAIN = "cue-main";
    /**
     * Id of the host's frame layout, which replaceFragment needs to find the container.
     */
    private static final int CONTAINER = 0x7f7f0003;

    /** What CUEFragment gives the screens: data, permissions and tone listening. */
    public static class Host extends AppCompatActivity implements CUEPermissionController, CUEControllerHolder {
        /**
         * The theme is set before super.onCreate, so the screens' layouts inflate with the app's
         * theme. The container gets CONTAINER as its id so show() can put a screen in it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            final FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            new CUEController(this, this, KEY);
        }

        /**
         * These callbacks do nothing: the tests build their tones directly and never request
         * permissions or start listening.
         */
        @Override public void onPermissionsAccepted() { }
        @Override public void requestPermissions(String[] permissions) { }
        @Override public void setMode(int mode) { }
        @Override public void startToneListening() { }
        @Override public void stopToneListening() { }
    }

    private Host host;
    private CUEFragmentManager manager;
    private CUEDataViewModel dataViewModel;
    private CUEData data;

    @Before
    public void setUp() throws Exception {
        // Serves the sample event data that setUp waits for below.
        StubServer.start();
        // lifecycle 2.2's AndroidViewModelFactory keeps the first Application it is given in a
        // static; each test has an Application of its own
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // setup() takes the activity through create, start and resume, so onCreate has already run
        // when the manager and view model are fetched.
        host = Robolectric.buildActivity(Host.class).setup().get();
        manager = new CUEFragmentManager(host.getSupportFragmentManager(), MAIN);
        dataViewModel = ViewModelProviders.of(host).get(CUEDataViewModel.class);
        // Polls until the LiveData has a value; upn() searches the data read on the next line.
        await("the event data", () -> dataViewModel.getCueData().getValue() != null);
        data = dataViewModel.getCueData().getValue();
    }

    @Test
    public void anImageUpnPagesAndAutoSwipes() {
        show(upn(201), "4.1.1");
        final ViewPager pager = (ViewPager) view(R.id.cue_upn_images);
        final IndicatorView indicators = (IndicatorView) view(R.id.cue_upn_indicators);
        // In the sample data, image UPN 201 has two images, so the pager and the indicators each
        // hold one entry per image.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, indicators.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(indicators.getChildAt(0).isSelected());
        assertEquals("Menu", ((TextView) view(R.id.cue_upn_button_01)).getText().toString());
        assertEquals(View.GONE, view(R.id.cue_upn_button_03).getVisibility());

        // autoSwipeDuration_seconds is 4: the pager turns every 4 s, round to the first page
        idle(3900);
        assertEquals(0, pager.getCurrentItem());
        // Traced: at 3.9 s the pager is still on page 0, at 4.1 s it is on page 1, and 4 s after
        // that (8.1 s) it has wrapped back to page 0.
        idle(200);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicators.getActive());
        idle(4000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aWebUpnLoadsItsUrl() {
        show(upn(202), "4.2.1");
        final WebView web = (WebView) view(R.id.cue_upn_webview);
        assertEquals("http://127.0.0.1:8089/web/info.html", shadowOf(web).getLastLoadedUrl());
        view(R.id.cue_upn_webview_refresh).performClick();
        // Gives the web view history before the back button is clicked, so a goBack call has
        // something to act on.
        shadowOf(web).setCanGoBack(true);
        view(R.id.cue_upn_webview_back).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void aMapUpnMarksItsPlaceAndFramesTheCameraAroundIt() {
        show(upn(203), "4.3.1");
        final SupportMapFragment mapFragment = (SupportMapFragment)
                main().getChildFragmentManager().findFragmentById(R.id.cue_upn_map);
        final GoogleMap map = mapFragment.getMap();
        assertEquals(1, map.getMarkers().size());
        final Marker marker = map.getMarkers().get(0);
        assertEquals("Fan shop", marker.getTitle());
        assertEquals("Gate B, level 1", marker.getSnippet());
        assertEquals(35.4634, marker.getPosition().latitude, 1e-9);
        assertEquals(-97.5151, marker.getPosition().longitude, 1e-9);
        // 2000 m on each side of the place
        final LatLngBounds bounds = map.getCameraUpdate().getBounds();
        // 2000 m is about 2000 / 111,320 ≈ 0.018° of latitude. In longitude the same distance is
        // wider by 1 / cos(35.4634°) ≈ 1.228, which gives about 0.022°.
        assertEquals(35.4634 - 0.018, bounds.southwest.latitude, 0.001);
        assertEquals(35.4634 + 0.018, bounds.northeast.latitude, 0.001);
        assertEquals(-97.5151 - 0.022, bounds.southwest.longitude, 0.001);
        assertEquals(-97.5151 + 0.022, bounds.northeast.longitude, 0.001);
    }

    @Test
    public void theButtonsOpenTheirLinkOrPlaceOrClose() {
        show(upn(201), "4.1.1");
        view(R.id.cue_upn_button_01).performClick();
        // For image UPN 201, button 01 opens its link through a chooser that wraps an ACTION_VIEW
        // intent.
        final Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8089/web/menu.html", link.getDataString());

        view(R.id.cue_upn_button_02).performClick();
        // Runs the pending fragment transaction, so main() no longer finds a fragment under MAIN
        // once button 02 has closed the screen.
        idle(0);
        assertNull(main());

        show(upn(203), "4.3.1");
        view(R.id.cue_upn_button_01).performClick();
        final Intent geo = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The place name is percent-encoded, so its space becomes %20.
        assertEquals("geo:0,0?q=35.4634,-97.5151(Fan%20shop)", geo.getDataString());
    }

    @Test
    public void aSecondTriggerWithinTheCooldownShowsNothing() throws Exception {
        // the tone view model as CUEFragment makes it
        final CUEToneViewModel tones = ViewModelProviders.of(host, new CUEViewModelFactory(dataViewModel))
                .get(CUEToneViewModel.class);
        // observeForever needs no lifecycle owner, so every trigger the view model emits is
        // collected here.
        final List<CUETone> heard = new ArrayList<>();
        tones.getTrigger().observeForever(heard::add);

        // The trigger arrives on its own schedule, hence the await that follows.
        tones.processTone("4.1.1");
        await("the first trigger", () -> heard.size() == 1);
        final Fragment first = manager.triggerTone(heard.get(0));
        assertTrue(first instanceof CUEUpnFragment);

        // cooldown_seconds is 60
        idle(30_000);
        // 30 s after the first trigger is still inside the 60 s cooldown. The view model emits the
        // trigger again, but the manager returns no screen for it.
        tones.processTone("4.1.1");
        await("the second trigger", () -> heard.size() == 2);
        assertNull(manager.triggerTone(heard.get(1)));
    }

    // ------------------------------------------------------------------ helpers

    private CUEUpnContainer upn(int serviceId) {
        // Linear search by service id. A missing id fails the test with that id in the message.
        for (CUEUpnContainer upn : data.getServices().getUpns()) {
            if (upn.getService().getId() == serviceId) return upn;
        }
        throw new AssertionError("no UPN " + serviceId);
    }

    /** Hands the tone to CUEFragmentManager and switches to its screen as CUEFragment does. */
    private void show(CUEUpnContainer upn, String symbol) {
        // The tone is stamped with the current time, so the screen treats it as just heard.
        final Fragment screen = manager.triggerTone(CUETone.fromTrigger(upn, symbol, 0, System.currentTimeMillis()));
        assertTrue(screen instanceof CUEUpnFragment);
        SupportFragmentUtils.replaceFragment(host.getSupportFragmentManager(), CONTAINER, screen, MAIN, true);
        // Runs only the tasks already due, which commits the transaction so that view() can find
        // the screen.
        idle(0);
    }

    private Fragment main() {
        return host.getSupportFragmentManager().findFragmentByTag(MAIN);
    }

    private View view(int id) {
        return main().requireView().findViewById(id);
    }

    /**
     * Moves the clock on by ms in a single step and runs every task that falls due within that
     * time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
