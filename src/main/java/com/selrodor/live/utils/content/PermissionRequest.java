/*
 * Decides which runtime permissions the onboarding flow asks for and groups them into pages, using
 * resource flags for the microphone, onboarding event and BLE screens plus a private "settings"
 * SharedPreferences file. The constructor fixes the ordered permission list, the page groups and
 * whether each key counts as enabled. getMissingPermissions adds the lifecycle-required
 * permissions and drops skipped ones, and buildPermissionGroups maps that result onto pages. The
 * same preferences also hold the terms flag, the skipped set and the current section.
 */
package com.selrodor.live.utils.content;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.broadcast.CUEBroadcastLifecycle;
import com.selrodor.live.utils.CommonUtils;
import com.selrodor.live.utils.SupportFragmentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Manage runtime permissions request process and storage. */
public class PermissionRequest {

    /**
     * These keys are not real permissions: a group containing one always becomes a page, and the
     * key is never removed from the requested set.
     */
    public static final HashSet<String> eventKeys = new HashSet<>(1);

    static {
        eventKeys.add("event");
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Maps each key to whether its page counts as enabled; location maps to false, and any key
     * missing here reads as disabled.
     */
    private final Map<String, Boolean> permissionStates = new HashMap<>();

    private final String[] permissions;
    private final List<String[]> permissionGroups;

    private PermissionRequest(final Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        final Resources resources = context.getResources();
        final boolean showMicrophoneScreen = resources.getBoolean(R.bool.cue_show_microphone_screen);
        final boolean showOnboardingEvent = resources.getBoolean(R.bool.cue_show_onboarding_event_screen);
        final boolean isBLEEnabled =  resources.getBoolean(R.bool.cue_ble_notifications);

        permissionStates.put("event", showOnboardingEvent);
        permissionStates.put(Manifest.permission.RECORD_AUDIO, showMicrophoneScreen);
        permissionStates.put(Manifest.permission.CAMERA, true);
        permissionStates.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        permissionStates.put(Manifest.permission.ACCESS_FINE_LOCATION, false);

        final List<String> permissions = new ArrayList<>();
        if (showMicrophoneScreen) permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isBLEEnabled) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        this.permissions = new String[permissions.size()];
        permissions.toArray(this.permissions);

        permissionGroups = new ArrayList<>();

        // The order of groups here sets the page order: event, microphone, camera with storage,
        // then location.
        if (showOnboardingEvent) permissionGroups.add(new String[]{"event"});

        if (showMicrophoneScreen) permissionGroups.add(new String[] {Manifest.permission.RECORD_AUDIO});
        permissionGroups.add(
            new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
        );

        if (isBLEEnabled) permissionGroups.add(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});

    }

    public static PermissionRequest create(final Context context) {
        return new PermissionRequest(context);
    }

    @NonNull
    private Set<String> getSkippedPermissions() {
        return prefs.getStringSet("pref:skipped_permissions", Collections.emptySet());
    }

    /**
     * The identity comparison with Boolean.TRUE matches because autoboxed values are the cached
     * Boolean constants; a missing key gives null and so false.
     */
    private boolean anyPermissionEnabled(final String[] expecting) {
        for (final String permission : expecting) {
            if (permissionStates.get(permission) == Boolean.TRUE) return true;
        }

        return false;
    }

    /**
     * Returns the configured permissions followed by the lifecycle's required ones when BLE is on,
     * then removes any stored as skipped. Duplicates between the two lists are kept. With nothing
     * skipped, the concatenated array is returned unfiltered.
     */
    @NonNull
    public String[] getMissingPermissions(final Context context) {
        // Get required permissions.
        final boolean isBLEEnabled =  context.getResources().getBoolean(R.bool.cue_ble_notifications);
        final String[] missingNotify = isBLEEnabled ? new CUEBroadcastLifecycle(context).getRequiredPermissions() : new String[0];
        final String[] permissions = CommonUtils.concat(this.permissions, missingNotify);

        // Drop skipped permissions.
        final Set<String> skippedPermissions = this.getSkippedPermissions();
        if (skippedPermissions.isEmpty()) return permissions;

        final List<String> missingPermissions = new ArrayList<>(permissions.length);
        for (final String permission : permissions) {
            if (!skippedPermissions.contains(permission)) missingPermissions.add(permission);
        }
        final String[] permissionsToRequest = new String[missingPermissions.size()];
        missingPermissions.toArray(permissionsToRequest);

        return permissionsToRequest;
    }

    @Nullable
    public String getSection() {
        return prefs.getString("pref:section", null);
    }

    public boolean hasMissingPermissions() {
        final String[] diff = getMissingPermissions(context);
        return SupportFragmentUtils.checkPermissions(context, diff) != null;
    }

    public boolean hasAcceptedTerms() {
        return prefs.getBoolean("pref:terms", false);
    }

    /**
     * Walks the configured groups in order and emits a page for each group with at least one
     * requested permission, plus each group holding an event key, even though that key is never
     * requested. Example with event and BLE on: input {CAMERA, ACCESS_FINE_LOCATION, X} gives
     * [event], [CAMERA, WRITE_EXTERNAL_STORAGE], [ACCESS_FINE_LOCATION, X], with X merged into the
     * last page. Null or empty input gives no pages at all, so the event page is dropped too.
     */
    public PermissionGroup[] buildPermissionGroups(final String[] permissions) {
        if (permissions == null || permissions.length == 0) return new PermissionGroup[0];

        final Set<String> permissionSet = new HashSet<>(Arrays.asList(permissions));
        final List<PermissionGroup> permissionGroups = new ArrayList<>(this.permissionGroups.size());

        for (final String[] groupPermissions : this.permissionGroups) {
            boolean permissionProcessed = false;

            for (final String permission : groupPermissions) {

                if (eventKeys.contains(permission)) {
                    permissionGroups.add(new PermissionGroup(groupPermissions));
                    continue;
                }

                // permissionProcessed keeps a group with two requested members, such as camera and
                // storage, from being added twice. Every member is then removed, so only unmatched
                // permissions remain in the set.
                if (!permissionProcessed && permissionSet.contains(permission)) {
                    permissionGroups.add(new PermissionGroup(groupPermissions));
                    permissionProcessed = true;
                }
                permissionSet.remove(permission);
            }
        }

        // Leftovers that matched no group are merged into the last group built. With no group built
        // they get no page, since a page shows one of the groups above.
        if (!permissionSet.isEmpty() && !permissionGroups.isEmpty()) {
            // The rebuilt page recomputes enabled over the merged array, so an extra key mapped to
            // true can turn a disabled page into an enabled one.
            final PermissionGroup lastGroup = permissionGroups.remove(permissionGroups.size() - 1);

            final String[] missingPermissions = new String[permissionSet.size()];
            permissionSet.toArray(missingPermissions);

            final String[] groupPermissions = CommonUtils.concat(lastGroup.permissions, missingPermissions);
            permissionGroups.add(new PermissionGroup(groupPermissions));
        }

        final PermissionGroup[] data = new PermissionGroup[permissionGroups.size()];
        permissionGroups.toArray(data);

        return data;
    }

    /**
     * Null or empty clears both the section and its timestamp; any other value is stored with the
     * current wall-clock time. apply writes asynchronously.
     */
    public void setSection(@Nullable final String section) {
        if (TextUtils.isEmpty(section)) {
            prefs
                .edit()
                .remove("pref:section")
                .remove("pref:section_timestamp")
                .apply();
        } else {
            prefs
                .edit()
                .putString("pref:section", section)
                .putLong("pref:section_timestamp", System.currentTimeMillis())
                .apply();
        }
    }

    /**
     * Replaces the whole stored set rather than adding to it; later calls to getMissingPermissions
     * filter against this set.
     */
    public void setSkippedPermissions(final String[] permissions) {
        prefs.edit().putStringSet("pref:skipped_permissions", new HashSet<>(Arrays.asList(permissions))).apply();
    }

    /**
     * As an inner class, each group reads the enabled states of the PermissionRequest that built
     * it; enabled is fixed at construction.
     */
    public class PermissionGroup {
        public final String[] permissions;
        public final boolean enabled;

        private PermissionGroup(final String[] permissions) {
            this.enabled = PermissionRequest.this.anyPermissionEnabled(permissions);
            this.permissions = permissions;
        }
    }
}
