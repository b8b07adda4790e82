package com.selrodor.live;

/**
 * Menu resource ids; each field points at the generated R class.
 */
public final class MenuRes {
    public static final int main_drawer_view = R.menu.main_drawer_view;
}
