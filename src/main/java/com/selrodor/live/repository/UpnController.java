/*
 * Drives one UPN screen. start picks the first UPN whose trigger matches a tone and tells the
 * listener to prepare images, a web page or a map, plus any buttons. mCurrentUpn, set by showUpn,
 * is the state the rest depends on: it blocks a second start and lets onButtonClicked turn a
 * button into an intent or a dismissal. For auto-swiping image UPNs, a Handler loops delayed
 * messages that advance the images until release, on the owner's ON_DESTROY, removes them.
 */
package com.selrodor.live.repository;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpn;
import com.selrodor.live.model.upn.CUEUpnButton;
import com.selrodor.live.model.upn.CUEUpnContainer;
import com.selrodor.live.utils.IntentUtils;
import com.selrodor.live.utils.content.TriggerFilter;

import java.util.List;

public final class UpnController implements LifecycleObserver {

    public interface UpnListener {
        void showNextImage();

        void prepareImages(final List<String> images);

        void prepareWebview(final String url);

        void prepareMap(final double lat, final double lng, final String title, final String description);

        void prepareButtons(final List<? extends CUEUpnButton> buttons);

        void startIntent(final Intent intent);

        void cancelUpn();
    }

    private final UpnListener mListener;
    private CUEUpn mCurrentUpn;
    /**
     * Set only for auto-swiping image UPNs; while it is null, restartAutoSwipe and release do
     * nothing.
     */
    private AutoSwipeHandler mAutoSwipeHandler;

    public UpnController(final UpnListener listener) {
        this.mListener = listener;
    }

    private final void advance() {
        this.mListener.showNextImage();
    }

    private final boolean showUpn(final CUEUpn currentUpn) {
        // Stored before any check, so even a UPN that returns false here counts as current and
        // makes later start calls return false.
        this.mCurrentUpn = currentUpn;
        final String type = currentUpn.getType();
        if (type == null) {
            return false;
        }

        switch (type) {
            default: {
                return false;
            }
            case "Map View": {
                this.mListener.prepareMap(currentUpn.getLat(), currentUpn.getLng(), currentUpn.getLocationTitle(), currentUpn.getLocationSubtitle());
                break;
            }
            case "Web View": {
                final String url = currentUpn.getUrl();
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                this.mListener.prepareWebview(url);
                break;
            }
            // A null list fails the UPN, while an empty list is still handed to the listener.
            case "Image": {
                final List<String> images = currentUpn.getImages();
                if (images == null) {
                    return false;
                }
                if (currentUpn.isAutoSwipe()) {
                    // The delay is in milliseconds from CUEUpn: 3 seconds in the JSON gives 3000.
                    this.mAutoSwipeHandler = new AutoSwipeHandler(currentUpn.getAutoSwipeDuration());
                }
                this.mListener.prepareImages(images);
                final AutoSwipeHandler autoSwipeHandler = this.mAutoSwipeHandler;
                if (autoSwipeHandler != null) {
                    // Started after prepareImages, so the first swipe is timed from when the
                    // images were handed over.
                    autoSwipeHandler.restart();
                }
                break;
            }
        }
        if (currentUpn.getButtons() != null) {
            this.mListener.prepareButtons(currentUpn.getButtons());
        }
        return true;
    }

    public final boolean start(final CUEData cueData, final CUETone cueTone) {
        if (this.mCurrentUpn != null) {
            return false;
        }
        // Type 1 is the value CUEUpnContainer reports, so only tones of that type can open a UPN.
        if (cueTone.getType() != 1) {
            return false;
        }
        final CUEServices services = cueData.getServices();
        final List<CUEUpnContainer> upns = services.getUpns();
        // Containers are checked in list order and only the first match is used, even if showUpn
        // then rejects it.
        for (final CUEUpnContainer cueUpnContainer : upns) {
            if (TriggerFilter.INSTANCE.isToneTriggered(cueUpnContainer, cueTone)) {
                final CUEUpn upn = cueUpnContainer.getUpn();
                return this.showUpn(upn);
            }
        }
        return false;
    }

    /**
     * The index must lie within the current UPN's button list. Calling this with no UPN running
     * throws, and a null button list or null action makes the click do nothing.
     */
    public final void onButtonClicked(final int index) {
        final CUEUpn cueUpn = this.mCurrentUpn;
        if (cueUpn != null) {
            CUEUpnButton button = null;
            final List<CUEUpnButton> buttons = cueUpn.getButtons();
            if (buttons != null) {
                button = buttons.get(index);
            }
            if (button == null) {
                return;
            }
            final String action = button.getAction();
            if (action != null) {
                switch (action) {
                    case "openUrl": {
                        final String url = button.getUrl();
                        final Intent linkIntent = IntentUtils.createLinkIntent(url, button.getTitle());
                        // No intent is started when IntentUtils cannot build one from the button's
                        // URL and title.
                        if (linkIntent == null) {
                            break;
                        }
                        this.mListener.startIntent(linkIntent);
                        break;
                    }
                    case "openMaps": {
                        this.mListener.startIntent(IntentUtils.createMapIntent(button.getLat(), button.getLng(), button.getLocationTitle(), button.getLocationSubtitle()));
                        break;
                    }
                    case "dismiss": {
                        this.mListener.cancelUpn();
                        break;
                    }
                }
            }
            return;
        }
        throw new IllegalStateException("UPN is not running");
    }

    /**
     * Cancels the pending swipe and waits a full duration again.
     */
    public final void restartAutoSwipe() {
        final AutoSwipeHandler mAutoSwipeHandler = this.mAutoSwipeHandler;
        if (mAutoSwipeHandler != null) {
            mAutoSwipeHandler.restart();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void release() {
        // Removing all messages stops the swipe loop, so showNextImage is not called after
        // destroy; mCurrentUpn stays set.
        final AutoSwipeHandler mAutoSwipeHandler = this.mAutoSwipeHandler;
        if (mAutoSwipeHandler != null) {
            mAutoSwipeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that called start.
     */
    @SuppressLint({"HandlerLeak"})
    private final class AutoSwipeHandler extends Handler
    {
        private final long duration;
        private final int swipeMessage;

        public AutoSwipeHandler(final long duration) {
            this.duration = duration;
            this.swipeMessage = 1;
        }

        public final void restart() {
            // Clearing first keeps a single pending swipe, however often restart is called.
            this.removeCallbacksAndMessages(null);
            this.sendEmptyMessageDelayed(this.swipeMessage, this.duration);
        }

        @Override
        public void handleMessage(final Message message) {
            if (message.what == this.swipeMessage) {
                // Drops any duplicate pending swipe, then advances and schedules the next one, so
                // swiping repeats every duration until the messages are removed.
                this.removeMessages(this.swipeMessage);
                UpnController.this.advance();
                this.sendEmptyMessageDelayed(this.swipeMessage, this.duration);
            }
        }
    }
}
