/*
 * Reveals the FCM token after a burst of rapid clicks. recordClick posts a timestamp, and the
 * switchMap over those timestamps keeps every click time. Once ten of them fall within two
 * seconds, it clears the list and switches to the token provider's LiveData; otherwise it switches
 * to a fresh SingleLiveEvent.
 */
package com.selrodor.live.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.selrodor.live.messaging.fcm.FcmTokenProvider;
import com.selrodor.live.viewmodel.events.SingleLiveEvent;

import java.util.ArrayList;
import java.util.List;

public final class FcmClickViewModel extends ViewModel {

    /**
     * Static and without state, so one detector serves every instance.
     */
    private static final ClickDetector clickDetector = new ClickDetector();

    private static final class ClickDetector {
        private ClickDetector() {
        }

        /** True when at least 10 of the clicks happened within the last 2 seconds. */
        public final boolean hasEnoughRecentClicks(List<Long> clicks) {
            List<Long> validClicks = new ArrayList<>();
            for (long clickTime : clicks) {
                // Age is measured against the time of this check: a click 2500 ms ago no longer
                // counts, while one 1999 ms ago does.
                if (System.currentTimeMillis() - clickTime < 2000) {
                    validClicks.add(clickTime);
                }
            }
            return validClicks.size() >= 10;
        }
    }

    private final List<Long> clickTimes = new ArrayList<>();
    private final MutableLiveData<Long> fcmClick = new MutableLiveData<>();
    private final LiveData<String> token;

    public FcmClickViewModel() {
        token = Transformations.switchMap(fcmClick, time -> {
            clickTimes.add(time);

            if (clickDetector.hasEnoughRecentClicks(clickTimes)) {
                // Clearing after a hit means another ten fresh clicks are needed to fetch the
                // token again.
                clickTimes.clear();
                return FcmTokenProvider.getToken();
            } else {
                return new SingleLiveEvent<>();
            }

        });
    }

    public final void recordClick() {
        // Posted, so the click reaches the switch on the main thread; the switch only runs while
        // token is observed.
        fcmClick.postValue(System.currentTimeMillis());
    }

    public final LiveData<String> getToken() {
        return token;
    }
}
