/*
 * Static helpers for fragment hosting: checking permissions, finding arguments by walking up from
 * a fragment to its parents and then to the activity intent, and showing, hiding or fetching the
 * support action bar. They also resolve a callback interface from the parent fragment or the
 * activity, send back presses to visible fragments' children, and replace fragments in a
 * container. No state is kept; every method works only on the fragment or manager passed in.
 */
package com.selrodor.live.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.Keep
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.selrodor.live.fragments.BackPressListener

@Keep
object SupportFragmentUtils {
    /**
     * @return Permissions that are not granted, or null if all are granted.
     */
    @Keep
    @JvmStatic
    fun checkPermissions(context: Context, permissions: Array<String>): Array<String>? {
        // Capacity matches the input, so the list never grows; denied permissions keep their input
        // order.
        val permissionsList = ArrayList<String>(permissions.size)

        for (permission in permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission)
            }
        }

        // An empty result becomes null, so callers test for "all granted" with a null check; an
        // empty input array also gives null.
        return if (permissionsList.isEmpty()) {
            null
        } else {
            permissionsList.toTypedArray()
        }

    }

    /**
     * Search extra in fragment and parent fragments and activity
     *
     * @return Bundle with extra
     */
    @Keep
    @JvmStatic
    fun findExtraInBundle(fragment: Fragment, name: String): Bundle? {
        var current: Fragment? = fragment
        var bundle: Bundle?

        do {
            // The first bundle that contains the key wins, even if the value stored there is null.
            // For example, a child without the key and a parent with it gives the parent's
            // arguments.
            bundle = current?.arguments
            if (bundle != null && bundle.containsKey(name)) {
                return bundle
            }

            current = current?.parentFragment
        } while (current != null)

        // The activity's intent extras are only checked after the whole parent chain misses; the
        // whole bundle is returned, not the value.
        bundle = fragment.activity?.intent?.extras
        if (bundle != null && bundle.containsKey(name)) {
            return bundle
        }

        return null
    }

    @Keep
    @JvmStatic
    fun getActionBar(fragment: Fragment): ActionBar? {
        // A detached fragment gives null, but a host that is not an AppCompatActivity makes this
        // cast throw.
        val activity: AppCompatActivity? = fragment.activity as AppCompatActivity?

        if (activity != null) {
            return activity.supportActionBar
        }

        return null
    }

    @Keep
    @JvmStatic
    fun <T> getListener(fragment: Fragment, clazz: Class<T>): T {
        var listenerInstance: T? = null
        getOptionalListener(fragment, clazz)?.let {
            listenerInstance = it;
        }

        // Throws when neither the direct parent fragment nor the activity implements clazz.
        return listenerInstance ?: throw RuntimeException("Activity must implement the interface")
    }

    @Keep
    @JvmStatic
    fun <T> getOptionalListener(fragment: Fragment, clazz: Class<T>): T? {
        var listenerInstance: T? = null
        // Only the direct parent is checked, not grandparents, and it is preferred over the
        // activity; requireActivity throws if the fragment is not attached.
        val nearest = fragment.parentFragment
        if (nearest != null && clazz.isInstance(nearest)) {
            listenerInstance = clazz.cast(nearest)
        } else if (clazz.isInstance(fragment.requireActivity())) {
            listenerInstance = clazz.cast(fragment.requireActivity())
        }

        return listenerInstance;
    }

    /**
     * @return True if event handled, and false otherwise.
     */
    @Keep
    @JvmStatic
    fun handleBackPress(fm: FragmentManager): Boolean {
        for (frag in fm.fragments) {
            if (!frag.isVisible) {
                continue
            }

            val childFragmentManager = frag.childFragmentManager
            if (childFragmentManager.fragments.size > 0) {
                // Only the most recently added child gets the callback; if it declines, the child
                // back stack is popped instead, and if that is empty the loop moves on to the next
                // visible fragment.
                val child = childFragmentManager.fragments.last()
                if (child is BackPressListener && child.onBackPressed()) {
                    return true
                }
            }

            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack()
                return true
            }
        }

        // False lets the caller fall back to the default back behaviour.
        return false;
    }

    @Keep
    @JvmStatic
    fun replaceFragment(
        fm: FragmentManager, container: Int, fragment: Fragment,
        tag: String?, addToBackStack: Boolean
    ) {
        @Suppress("Recycle") val transaction = fm.beginTransaction()
        transaction.replace(container, fragment, tag)
        // The tag doubles as the back stack entry name; commit only schedules the transaction, so
        // it runs asynchronously.
        if (addToBackStack) transaction.addToBackStack(tag)
        transaction.commit()
    }

    @Keep
    fun setActionBarVisible(fragment: Fragment, visible: Boolean) {
        // A fragment that is not added is ignored, so no action bar change happens before
        // attachment.
        if (!fragment.isAdded) return

        val activity: AppCompatActivity? = fragment.activity as AppCompatActivity?

        if (activity != null) {
            activity.supportActionBar?.run {
                if (visible) {
                    show()
                } else {
                    hide()
                }
            }
        }
    }
}
