/*
 * Holds a single view identifier constant, referenced by name as main_drawer_view.
 */
package com.selrodor.live;

public final class IdRes2 {
    public static final int main_drawer_view = 0x7f0d0000;
}
