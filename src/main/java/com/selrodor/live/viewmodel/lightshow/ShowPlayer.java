package com.selrodor.live.viewmodel.lightshow;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.List;
import java.util.Set;

/**
 * This class in charge of scheduling all the flashes of the given show
 */
class ShowPlayer {

    private final Listener listener;

    private ShowHandler handler;
    private LightShow currentShow;

    ShowPlayer(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Allow to get the current show playing
     *
     * @return null if there is no show currently playing
     */
    LightShow getCurrentShow() {
        return this.currentShow;
    }

    /**
     * Start the controller
     *
     * @param show     as the show to play
     * @param position as current synced position
     * @param section  as the playing section
     */
    void startShow(@NonNull final LightShow show, long position, final String section) {
        // Only one handler may run at a time, so the previous show's messages are cancelled first.
        stop();

        currentShow = show;
        // Runs on the main looper, so every listener callback happens on the main thread.
        handler = new ShowHandler(show, position, section, Looper.getMainLooper(), listener);
        handler.start();
    }

    /**
     * Stop the controller
     */
    void stop() {
        // Clears the show before cancelling, so getCurrentShow returns null from here on.
        currentShow = null;
        if (handler != null) {
            handler.cancelAll();
            handler = null;
        }
    }

    public interface Listener {
        void onPlaybackChanged(PlayerEvent event);
        void onFlash(PlayerEvent event);
    }

    /**
     * Handler which schedules each flash of a show on the given looper
     */
    private static class ShowHandler extends Handler {

        private final LightShow show;
        private final long startTime;
        private final String section;
        private final Listener listener;

        /**
         * Initiate the object and run the execution directly on the looper of choice
         *
         * @param show      as the show to play
         * @param position  the reference time of the show start
         * @param looper    the looper on which this action will be played
         * @param section   as target section
         * @param listener  which contains all the callback of action happening on the controller
         */
        ShowHandler(@NonNull LightShow show, long position, String section, Looper looper, @NonNull Listener listener) {
            super(looper);
            this.show = show;
            this.startTime = position;
            this.section = section;
            this.listener = listener;
        }

        /**
         * A flash with no sections always matches. A flash with sections matches only when the
         * current section is non-null and listed among them.
         */
        private boolean matchesSection(Flash flash) {
            final Set<String> sections = flash.getSections();
            /* a flash without sections always matches, otherwise the current section must be one of them */
            return (!sections.isEmpty() && (section == null)) ? false : sections.isEmpty() || sections.contains(this.section);
        }

        private long now() {
            return System.currentTimeMillis();
        }

        /**
         * Schedule the flash at the given index, or the end of the show
         *
         * @param index as the flash index
         */
        private void scheduleFlash(int index) {
            final List<Flash> flashes = show.getSequence();
            // Past the last flash, the end of the show is signalled 200 ms later.
            if (index >= flashes.size()) {
                sendEmptyMessageDelayed(4, 200);
                return;
            }

            // get the current flash to display
            final Flash current = flashes.get(index);
            // The delay is measured against the synced start. For example, a start of 1000, a
            // flash at 500 and now at 1200 give a delay of 300 ms. A negative delay makes the
            // message run as soon as possible.
            final long delay = startTime + current.getStartTime() - now();

            // send a message and start this action
            final Message msg = obtainMessage();
            msg.what = 3;
            msg.arg1 = index;
            msg.obj = current;
            sendMessageDelayed(msg, delay);
        }

        void cancelAll() {
            removeCallbacksAndMessages(null);
        }

        /**
         * Start the controller playback
         */
        public void start() {
            // Playback begins on the looper, not in the caller's frame.
            sendEmptyMessage(1);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // playback start
                    // find the first flash which fit to our timing requirement
                    final List<Flash> flashes = show.getSequence();
                    int index = 0;

                    // Every matching flash whose end has already passed is reported as late.
                    // Scheduling resumes after the last of them, so the sequence is taken to be
                    // ordered by time.
                    for (int i = 0; i < flashes.size(); i++) {
                        final Flash flash = flashes.get(i);
                        if (!matchesSection(flash)) continue;

                        final long deadline = startTime + flash.getStartTime() + flash.getDuration();
                        if (now() > deadline) {
                            listener.onFlash(new PlayerEvent(show, PlayerEvent.EVENT_FLASH, flash));
                            index = i + 1;
                        }
                    }

                    scheduleFlash(index);
                    // This is sent after the first flash is scheduled. Since both run on the same
                    // looper, no scheduled flash can fire before EVENT_START reaches the listener.
                    listener.onPlaybackChanged(new PlayerEvent(show, PlayerEvent.EVENT_START, null));
                    break;
                }

                case 3: { // scheduled flash
                    final int index = msg.arg1;
                    final Flash flash = (Flash) msg.obj;

                    // skip the flashes which do not match our section
                    if (!matchesSection(flash)) {
                        scheduleFlash(index + 1);
                        return;
                    }

                    listener.onPlaybackChanged(new PlayerEvent(show, PlayerEvent.EVENT_FLASH, flash));
                    scheduleFlash(index + 1);
                    break;
                }

                // Posts END only; state is not cleared here, so getCurrentShow still returns the
                // show.
                case 4: { // end of show
                    listener.onPlaybackChanged(new PlayerEvent(show, PlayerEvent.EVENT_END, null));
                    break;
                }
            }
        }
    }

    /**
     * The flash is null for START and END events.
     */
    public static class PlayerEvent {

        public static final int EVENT_START = 0;
        public static final int EVENT_FLASH = 1;
        public static final int EVENT_END = 2;

        private final LightShow show;
        private final int type;
        private final Flash flash;

        private PlayerEvent(LightShow show, int type, Flash flash) {
            this.show = show;
            this.type = type;
            this.flash = flash;
        }

        public Flash getFlash() {
            return flash;
        }

        LightShow getShow() {
            return show;
        }

        public int getType() {
            return type;
        }
    }

}
