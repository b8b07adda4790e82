package com.selrodor.live.viewmodel.lightshow;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.live.CUELiveTrigger;
import com.selrodor.live.model.live.LiveController;
import com.selrodor.live.utils.content.TriggerFilter;
import com.selrodor.live.viewmodel.events.SingleLiveEvent;

import java.util.List;

/**
 * The utility controller which apply all the light shows actions to the interested event receiver
 */
public class LightShowViewModel extends AndroidViewModel {

    /**
     * Observing the flash On/Off as state
     */
    private final MutableLiveData<Boolean> flashOn = new SingleLiveEvent<>();

    /**
     * Observing the actions for the current playing show
     */
    private final MutableLiveData<ShowEvent> actions = new SingleLiveEvent<>();

    /**
     * The current show controller
     */
    private final ShowPlayer controller;

    /**
     * Turns the flashes into show events
     */
    private final FlashDispatcher dispatcher;

    public LightShowViewModel(Application application) {
        super(application);

        // The player reports two streams: flashes that were already late when playback started
        // (onFlash), and live playback changes (onPlaybackChanged).
        ShowPlayer.Listener listener = new ShowPlayer.Listener() {
            @Override
            public void onFlash(ShowPlayer.PlayerEvent event) {
                onFlashEvent(event);
            }

            @Override
            public void onPlaybackChanged(ShowPlayer.PlayerEvent event) {
                onPlaybackEvent(event);
            }
        };

        this.controller = new ShowPlayer(listener);
        // Every event produced by the processors is pushed into the single-delivery actions
        // stream.
        this.dispatcher = new FlashDispatcher(this.actions::setValue);
    }

    /**
     * Handle a playback state event
     *
     * @param event to process
     */
    private void onPlaybackEvent(ShowPlayer.PlayerEvent event) {
        switch (event.getType()) {
            // The late flashes arrive before EVENT_START, so the pending events they left are
            // flushed only once playback has started.
            case ShowPlayer.PlayerEvent.EVENT_START:
                this.flashOn.postValue(true);
                this.dispatcher.flushPending();
                break;
            // On-time flashes are converted and emitted right away, without going through the
            // pending queue.
            case ShowPlayer.PlayerEvent.EVENT_FLASH:
                final Flash flash = event.getFlash();
                if (flash != null) {
                    final int type = event.getShow().getType();
                    this.dispatcher.processFlash(type, flash);
                }
                break;
            case ShowPlayer.PlayerEvent.EVENT_END:
                this.flashOn.postValue(false);
                break;
        }
    }

    /**
     * Handle a flash event
     *
     * @param event The flash to process
     */
    private void onFlashEvent(ShowPlayer.PlayerEvent event) {
        // Late flashes are only queued. The dispatcher keeps the last event of each kind until the
        // show start flushes them.
        final Flash flash = event.getFlash();
        if (flash != null) {
            final int type = event.getShow().getType();
            this.dispatcher.enqueueFlash(type, flash);
        }
    }

    /**
     * Try to start a light show depending on a given number of parameters
     *
     * @param show     as the light show content resolved from the services
     * @param position as current position reference time
     * @param section  filter all the events found on light show which are not related to this section
     */
    private void startShow(@NonNull LightShow show, long position, @Nullable String section) {
        // Replaces any show already playing.
        this.controller.startShow(show, position, section);
    }

    /**
     * Get the current show showing
     *
     * @return the playing show
     */
    public LightShow getCurrentShow() {
        return this.controller.getCurrentShow();
    }

    @NonNull
    public LiveData<ShowEvent> getActions() {
        return actions;
    }

    /**
     * Allow to update the fragment with the current Flash On/Off state
     *
     * @return the underlying showing state
     */
    public LiveData<Boolean> getFlashOn() {
        return this.flashOn;
    }

    /**
     * Play a tonal trigger against the given services
     *
     * @param data      as services to load
     * @param tone      as current tone to be played
     * @param sectionId as the current section
     * @return true if a light show or a single flash is available and fit the requirement to be playable
     */
    @SuppressLint("SwitchIntDef")
    public boolean playTone(CUEData data, CUETone tone, String sectionId) {
        final String symbol = tone.getTrigger();
        switch (tone.getType()) {
            // The first show that matches the trigger wins. Its position is the tone timestamp
            // minus the latency offset. For example, a timestamp of 10000 and an offset of 250
            // give a position of 9750.
            case 2: { // light show trigger
                final List<LightShow> shows = data.getServices().getLightShows();
                // With no shows there is nothing to play.
                if (shows == null) return false;

                for (LightShow show : shows) {
                    if (TriggerFilter.findTrigger(show, symbol) != null) {
                        /* first we need to fix the offset */
                        long offset = TriggerFilter.getTriggerOffset(show, tone.getTrigger(), tone.getDetectionLatency());
                        long position = tone.getTimestamp() - offset;

                        startShow(show, position, sectionId);
                        return true;
                    }
                }

                break;
            }

            // Searches each controller in order and fires the first trigger whose symbol matches.
            // Controllers without triggers are skipped.
            case 5: { // live flash trigger
                final List<LiveController> services = data.getServices().getLiveControllers();
                if (services == null) return false;

                for (LiveController service : services) {
                    final List<CUELiveTrigger> liveTriggers = service.getTriggers();
                    if (liveTriggers == null) continue;

                    for (CUELiveTrigger trigger : liveTriggers) {
                        if (trigger.getSymbol().equals(symbol)) {
                            this.dispatcher.processFlash(service.getType(), trigger.getFlash());
                            return true;
                        }
                    }
                }

                break;
            }

        }

        // Also reached for any tone type other than 2 or 5, and when nothing matched.
        return false; /* not played ... */
    }

    /**
     * Stop the current show if any
     */
    public void stopShow() {
        controller.stop();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels every scheduled message so the handler stops calling back into a cleared model.
        this.stopShow();
    }
}
