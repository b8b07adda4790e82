/*
 * Builds the list of demo entries a screen can show from the flags in a CUEData, one DemoItem for
 * each flag that is exactly true. Each entry is an immutable value holding a numeric type id and
 * four Android resource ids. The list always keeps the order light show, selfie cam, trivia,
 * messaging, DJ mode, whichever flags are set.
 */
package com.selrodor.live.utils.content;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;

import java.util.ArrayList;
import java.util.List;

public final class DemoItems {

    public static final DemoItems INSTANCE = new DemoItems();

    private DemoItems() {
    }
    /**
     * Flags are checked with Boolean.TRUE.equals, so a null flag counts as off; with every flag
     * off or null the result is an empty, modifiable list. Type ids are 2, 3, 4, 6 and 7, so 1 and
     * 5 never come from here. The first three entries share one description and person icon, and
     * the last two share another pair.
     */
    public static List<DemoItem> buildDemoItems(CUEData cueData) {
        // Capacity matches the five flags checked below, so the list never needs to grow.
        final int count = 5; // Maximum possible items.
        final List<DemoItem> items = new ArrayList<>(count);

        if (Boolean.TRUE.equals(cueData.getDemoLightShow())) {
            items.add(
                new DemoItem(
                    2,
                    R.string.cue_demo_lightshow_title,
                    R.string.cue_demo_one_player,
                    R.drawable.cue_demo_ic_lightshows,
                    R.drawable.cue_demo_ic_one_player
                )
            );
        }
        if (Boolean.TRUE.equals(cueData.getDemoSelfieCam())) {
            items.add(
                new DemoItem(
                    3,
                    R.string.cue_demo_selfiecam_title,
                    R.string.cue_demo_one_player,
                    R.drawable.cue_demo_ic_selfiecam,
                    R.drawable.cue_demo_ic_one_player
                )
            );
        }
        if (Boolean.TRUE.equals(cueData.getDemoTrivia())) {
            items.add(
                new DemoItem(
                    4,
                    R.string.cue_demo_trivia_title,
                    R.string.cue_demo_one_player,
                    R.drawable.cue_demo_ic_trivia,
                    R.drawable.cue_demo_ic_one_player
                )
            );
        }
        if (Boolean.TRUE.equals(cueData.getDemoMessaging())) {
            items.add(
                new DemoItem(
                    6,
                    R.string.cue_demo_messaging_title,
                    R.string.cue_demo_two_players,
                    R.drawable.cue_demo_ic_message,
                    R.drawable.cue_demo_ic_two_player
                )
            );
        }
        if (Boolean.TRUE.equals(cueData.getDemoDJMode())) {
            items.add(
                new DemoItem(
                    7,
                    R.string.cue_demo_dj_title,
                    R.string.cue_demo_two_players,
                    R.drawable.cue_demo_ic_dj,
                    R.drawable.cue_demo_ic_two_player
                )
            );
        }

        return items;
    }

    /**
     * CUE Demo type item.
     */
    public static final class DemoItem {
        /**
         * Numeric demo id set by buildDemoItems; unlike the four fields after it, this is not a
         * resource id.
         */
        private final int type;
        private final int title;
        private final int description;
        private final int icon;
        private final int personIcon;

        public DemoItem(
            int type,
            @StringRes int title,
            @StringRes int description,
            @DrawableRes int icon,
            @DrawableRes int personIcon
        ) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.personIcon = personIcon;
        }

        public int getDescription() {
            return description;
        }

        public int getIcon() {
            return icon;
        }

        public int getPersonIcon() {
            return personIcon;
        }

        public int getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        /**
         * Two items are equal only when all five ids match; every field is a primitive int, so no
         * null handling is needed.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DemoItem)) return false;

            DemoItem item = (DemoItem) o;

            if (type != item.type) return false;
            if (title != item.title) return false;
            if (description != item.description) return false;
            if (icon != item.icon) return false;
            return personIcon == item.personIcon;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier fold over the five ints in field order. For example, type 1
            // with all other ids 0 gives 31^4 = 923521, and int overflow simply wraps.
            int result = type;
            result = 31 * result + title;
            result = 31 * result + description;
            result = 31 * result + icon;
            result = 31 * result + personIcon;
            return result;
        }

        @Override
        public String toString() {
            // Prints the raw integer ids, so resource ids appear as numbers rather than names.
            return "CUEDemoItem(" +
                "type=" + type +
                ", title=" + title +
                ", description=" + description +
                ", icon=" + icon +
                ", personIcon=" + personIcon +
                ')';
        }
    }
}
