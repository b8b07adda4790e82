/*
 * Passes a loaded drawable on to the activity: as a Kotlin one-argument function it casts its
 * argument to Drawable and hands it, with the menu item captured at construction, to
 * CUEActivity.onMenuIconLoaded, and it always returns null.
 */
package com.selrodor.live;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import kotlin.jvm.functions.Function1;

public final class MenuDrawableCallback implements Function1 {
    public final CUEActivity activity;
    public final MenuItem menuItem;

    public MenuDrawableCallback(CUEActivity activity, MenuItem menuItem) {
        this.activity = activity;
        this.menuItem = menuItem;
    }

    @Override
    public final Object invoke(Object drawable) {
        this.activity.onMenuIconLoaded(this.menuItem, (Drawable) drawable);
        return null;
    }
}
