/*
 * Hosts the light-show screen inside a navigation drawer and rebuilds that drawer whenever the
 * view model publishes CUE data. onCreate builds the drawer from resource defaults, then observes
 * CUEDataViewModel. Each non-null update re-runs initNavigationDrawer with the data's theme color,
 * header image, menu texts and custom web-link items, and then signals the test idling resource if
 * one exists. Picking a built-in item only records the target and closes the drawer; the fragment
 * swap into the hosted CUEFragment happens later, in onDrawerClosed. Custom items use menu ids
 * starting at 1 and open a WebViewFragment right away.
 */
package com.selrodor.live;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.WebViewFragment;
import com.selrodor.live.idling.DataIdlingResource;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEMenuItem;
import com.selrodor.live.utils.BitmapUtils;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.LottieColorUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.CUEResourcesUtils;
import com.selrodor.live.utils.content.HelpContent;
import com.selrodor.live.view.TypefaceHelper;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.google.android.material.navigation.NavigationView;

import kotlin.Unit;

@Keep
public class CUEActivity extends AppCompatActivity implements DrawerLayout.DrawerListener,
        NavigationView.OnNavigationItemSelectedListener, LifecycleObserver {
    private static final String TAG = "CUEMainActivity";

    public static final String EXTRA_CUE_API_KEY = "arg:api_key";
    /**
     * Read by hasNavigationMenu; when this extra is absent or false, the drawer is locked closed.
     */
    public static final String EXTRA_CUE_ENABLE_NAVIGATION_MENU = "arg:enable_navigation_menu";

    public static final String EXTRA_CUE_TRIGGER = "arg:trigger";

    public static final String EXTRA_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";
    public static final String EXTRA_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";

    private DrawerLayout mDrawerLayout;
    /**
     * Set by onNavigationItemSelected when the chosen item differs from the current one, and
     * cleared by onDrawerClosed after the swap.
     */
    private boolean mSwitchLayout = false;
    /**
     * Container fragment taken from the layout; every fragment switch in this activity goes
     * through it.
     */
    private CUEFragment mCUEFragment;
    /**
     * Last data passed to initNavigationDrawer, and null until data arrives;
     * onNavigationItemSelected reads the custom menu entries from it.
     */
    private CUEData mCueData;

    /* The current navigation position */
    private int mCurrentNavPosition = IdRes.nav_live;

    private final DataIdlingResource mDataIdlingResource;

    /**
     * A single method reference to handleCueData, created once in the constructor and reused
     * whenever the data is observed.
     */
    private final Observer<CUEData> mDataObserver;

    public CUEActivity() {
        super();
        // The idling resource is created only when InitState.testMode is set; otherwise it
        // stays null and every use must check for null.
        mDataIdlingResource = InitState.testMode.get() ? new DataIdlingResource() : null;
        mDataObserver = this::handleCueData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.cue_activity_main);
        // Builds the drawer before any data exists, so color, header image and titles come from
        // resources.
        initNavigationDrawer(null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The cast requires the layout's cue_fragment to be a CUEFragment, otherwise it throws
        // ClassCastException.
        mCUEFragment = (CUEFragment) getSupportFragmentManager().findFragmentById(IdRes.cue_fragment);

        // The view model is scoped to this activity, and every value it emits goes to
        // handleCueData.
        LiveDataUtils.reObserve(ViewModelProviders.of(this).get(CUEDataViewModel.class).getCueData(), this, mDataObserver);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Clears the image cache only at critical trim level, only when the resource flag enables
        // it, and only when Fresco has been initialized.
        if(level == TRIM_MEMORY_RUNNING_CRITICAL && getResources().getBoolean(BoolRes.cue_clean_fresco_cache_on_low_memory)
                && com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();
        }
    }

    /**
     * Provides a data idling resource for testing
     *
     * @return the data idling resource
     */
    public androidx.test.espresso.IdlingResource getDataIdlingResource() {
        return mDataIdlingResource;
    }

    /**
     * Called with null from onCreate and again for each non-null data update; because both callers
     * run on the main thread, the view work here is done there.
     */
    private void initNavigationDrawer(CUEData cueData) {
        mCueData = cueData;
        mDrawerLayout = findViewById(IdRes.cue_drawer_layout);
        mDrawerLayout.addDrawerListener(this);
        NavigationView navigationView = findViewById(IdRes.cue_navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        // There is no unlocking branch, so once the drawer is locked closed here it stays locked.
        if(!hasNavigationMenu()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        int colorInt = HelpContent.getThemeColor(this, cueData);

        View headerView = findViewById(IdRes.cue_navigation_header);
        // The null check lets layouts without a header view skip the coloring.
        if(headerView != null) {
            headerView.setBackgroundColor(colorInt);
        }

        LottieAnimationView navigationAnimation = findViewById(IdRes.cue_navigation_animation);
        LottieColorUtils.setColorFilter(navigationAnimation, colorInt);

        ImageView navigationImage = findViewById(IdRes.cue_navigation_image);
        String clientImageUrl = cueData != null ? cueData.getClientImageUrl() : null;
        // TextUtils.isEmpty treats both a null and an empty URL as missing, so both fall back to
        // the bundled header drawable.
        if(!TextUtils.isEmpty(clientImageUrl)) {
            BitmapUtils.loadImage(navigationImage, clientImageUrl);
        } else if(navigationImage != null) {
            navigationImage.setImageResource(MenuDrawableRes.cue_header);
        }

        String[] customMenuTitle = getResources().getStringArray(ArrayRes.cue_menu);
        Menu menu = navigationView.getMenu();
        // The menu is cleared and re-inflated on every call, so custom items added by earlier data
        // do not pile up.
        menu.clear();
        getMenuInflater().inflate(MenuRes.main_drawer_view, menu);
        // Data texts are used when data is present, and each null entry falls back to the resource
        // title at the same index. Both arrays must be at least as long as the inflated menu, or
        // indexing throws ArrayIndexOutOfBoundsException.
        String[] menuText = (cueData != null) ? cueData.getMenuTexts() : customMenuTitle;
        // Each inflated item's icon must be a LayerDrawable holding a ColorDrawable layer with id
        // cue_menu_color, or the casts below throw.
        for(int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (menuText[i] != null)
                item.setTitle(menuText[i]);
            else
                item.setTitle(customMenuTitle[i]);

            // retrieve the layer list
            LayerDrawable layerDrawable = (LayerDrawable) item.getIcon();
            // find the color layer
            Drawable colorLayer = layerDrawable.findDrawableByLayerId(IdRes.cue_menu_color);
            ((ColorDrawable) colorLayer).setColor(colorInt);
        }

        // Hides the demo entry when the microphone screen is switched off in resources.
        if(!getResources().getBoolean(BoolRes.cue_show_microphone_screen)) {
            menu.findItem(IdRes.nav_demo).setVisible(false);
        }

        // Custom items get ids 1, 2, 3 and so on in array order and are added after the built-in
        // items. For example, two entries become ids 1 and 2, and onNavigationItemSelected maps id
        // 2 back to index 1.
        CUEMenuItem[] customMenuItems = (cueData != null) ? cueData.getCustomMenu() : null;
        if(customMenuItems != null) {
            for(int i = 0, id = 1, n = customMenuItems.length; i < n; ++i, ++id) {
                final CUEMenuItem customMenuItem = customMenuItems[i];
                MenuItem item = menu.add(IdRes.navigation_group, id, menu.size(), customMenuItem.getTitle());
                // A placeholder icon stays until an icon URL, if there is one, finishes loading
                // through MenuDrawableCallback.
                item.setIcon(MenuDrawableRes.cue_menu_live);

                String iconUrl = customMenuItem.getIcon();
                if(!TextUtils.isEmpty(iconUrl)) {
                    CUEResourcesUtils.loadDrawable(this, iconUrl, new MenuDrawableCallback(this, item));
                }
            }
        }
        // The font is applied only after every item exists, so custom entries get it too.
        for(int i = 0; i < menu.size(); ++i) {
            TypefaceHelper.applyToMenuItem(this, menu.getItem(i), 6);
        }
    }

    /**
     * Posts to the UI thread so the drawable can be delivered from any thread; a null drawable
     * leaves the placeholder icon in place.
     */
    private void applyMenuIcon(final MenuItem item, final Drawable drawable) {
        if(drawable != null) {
            runOnUiThread(() -> item.setIcon(drawable));
        }
    }

    /**
     * Null values are ignored, so the drawer keeps whatever it was built with last.
     */
    private void handleCueData(CUEData cueData) {
        if(cueData != null) {
            onCueData(cueData);
        }
    }

    private void onCueData(CUEData cueData) {
        initNavigationDrawer(cueData);
        // The drawer is rebuilt before the idling resource is told the data has loaded, so tests
        // see the finished menu.
        if(mDataIdlingResource != null) {
            mDataIdlingResource.onDataLoaded(cueData);
        }
    }

    /**
     * Callback for loaded menu icons; it returns null in place of Unit.
     */
    public Unit onMenuIconLoaded(final MenuItem item, Drawable drawable) {
        applyMenuIcon(item, drawable);
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then lets the fragment manager consume it, and only if
        // neither happens falls through to the default handling.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (!SupportFragmentUtils.handleBackPress(getSupportFragmentManager())) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // NO-OP
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // NO-OP
    }

    @Override
    public void onDrawerClosed(View drawerView) {

        // Does nothing unless a selection changed the position, so plain drawer closes leave the
        // content alone.
        if (!mSwitchLayout) return;

        // Custom item ids match none of these branches, so no built-in fragment is swapped in for
        // them.
        if ( mCurrentNavPosition == IdRes.nav_live )
            mCUEFragment.switchFragment(CUELightShowFragment.newInstance());
        else if ( mCurrentNavPosition == IdRes.nav_demo )
            mCUEFragment.switchFragment(CUEDemoListFragment.newInstance());
        else if ( mCurrentNavPosition == IdRes.nav_help )
            mCUEFragment.switchFragment(CUEHelpFragment.newInstance());
        else if ( mCurrentNavPosition == IdRes.nav_info )
            mCUEFragment.switchFragment(CUEInfoFragment.newInstance());

        mSwitchLayout = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // NO-OP
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        try {
            final int menuItemId = menuItem.getItemId();
            CUEMenuItem customMenu[] = mCueData != null ? mCueData.getCustomMenu() : null;
            // Because custom ids start at 1, any id up to the array length is treated as a custom
            // item and turned into a zero-based index; for example, id 2 opens customMenu[1].
            if(customMenu != null && menuItemId <= customMenu.length) {
                int customMenuIndex = menuItemId - 1;
                String title = customMenu[customMenuIndex].getTitle(),
                    url = customMenu[customMenuIndex].getUrl();
                // Web content is switched in immediately, unlike built-in items, which wait for
                // the drawer to close.
                mCUEFragment.switchFragment(WebViewFragment.newInstance(url, title));
            }

            // update highlighted item in the navigation menu
            menuItem.setChecked(true);

            // the fragment switch happens in onDrawerClosed
            mSwitchLayout = mCurrentNavPosition != menuItem.getItemId();
            mCurrentNavPosition = menuItem.getItemId();

        } finally {
            // Closes the drawer even if the custom-item lookup throws.
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        // Returning true keeps the selected item shown as highlighted.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button opens the drawer from the start edge.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasNavigationMenu() {
        // Extras are null when the activity was started without any, and that case counts as the
        // menu being disabled.
        Bundle args = getIntent().getExtras();
        return args != null && args.getBoolean(EXTRA_CUE_ENABLE_NAVIGATION_MENU, false);
    }
}
