/*
 * Resolves a demo trigger symbol for a mode (2 light show, 3 selfie cam, 4 trivia) and applies the
 * resources of the matching service. loadDemoTrigger moves the work to the network executor. There
 * getDemoTrigger picks the symbol, and applyTriggerSet searches the mode's service list through
 * findTriggerable and matchesSymbol. It then has ResourceUrls gather and apply that service's
 * URLs. The caller gets the symbol, or null, through a single-event LiveData once that work ends.
 */
package com.selrodor.live.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.selrodor.live.StringRes;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.ResourceUrls;
import com.selrodor.live.viewmodel.events.SingleLiveEvent;

import java.util.List;
import java.util.Set;

public class DemoTriggerRepository {
    /**
     * The application context lets the repository outlive the Activity that created it, and it is
     * used for string lookups and resource URLs.
     */
    private final Context appContext;

    /**
     * Carries the CUEData and the mode number together into loadDemoTrigger. The mode must be 2, 3
     * or 4 to resolve anything.
     */
    public static class DemoRequest {
        private final CUEData data;
        private final int kind;

        public DemoRequest(CUEData data, int kind) {
            this.data = data;
            this.kind = kind;
        }
    }

    public DemoTriggerRepository(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The returned event gets null for an unknown mode, otherwise the resolved symbol for the mode,
     * the one whose resources were applied.
     */
    public LiveData<String> loadDemoTrigger(DemoRequest request) {
        // The request fields are read on the caller's thread and captured as final locals for the
        // background Runnable.
        final CUEData data = request.data;
        final int kind = request.kind;
        // postValue is used below because run executes on the network executor, not the main
        // thread.
        final SingleLiveEvent<String> result = new SingleLiveEvent<>();
        AppExecutors.getInstance().getNetworkIO().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        String symbol = getDemoTrigger(data, kind);
                        if (symbol == null) {
                            // Null is posted only for a mode other than 2, 3 or 4, since each of
                            // those modes always resolves to a symbol.
                            result.postValue(null);
                        } else {
                            // Runs on the network executor; if no service matches the symbol,
                            // nothing is applied but the symbol is still posted.
                            applyTriggerSet(data, kind, symbol);
                            result.postValue(symbol);
                        }
                    }
                }
        );
        return result;
    }

    /**
     * The nested checks act as a switch on mode, and each known mode prefers the symbol carried in
     * the data over its bundled _03 string. For example, mode 3 with getDemoTriggerSelfieCam()
     * null returns the cue_demo_sc_trigger_03 string. Mode 5 returns null.
     */
    private String getDemoTrigger(CUEData data, int mode) {
        if (mode != 2) {
            if (mode != 3) {
                if (mode != 4) {
                    return null;
                }
                String symbol = data.getDemoTriggerTrivia();
                if (symbol != null) {
                    return symbol;
                }
                return appContext.getString(StringRes.cue_demo_trivia_trigger_03);
            }
            String symbol = data.getDemoTriggerSelfieCam();
            if (symbol != null) {
                return symbol;
            }
            return appContext.getString(StringRes.cue_demo_sc_trigger_03);
        }
        String symbol = data.getDemoTriggerLightShow();
        if (symbol != null) {
            return symbol;
        }
        return appContext.getString(StringRes.cue_demo_ls_trigger_03);
    }

    /**
     * Any mode other than 3 or 4 maps to the light show string. Nothing calls it: the demo posts
     * the symbol that getDemoTrigger resolves.
     */
    private String getFallbackTrigger(CUEData data, int mode) {
        if (mode == 3) {
            return appContext.getString(StringRes.cue_demo_sc_trigger_03);
        }
        if (mode == 4) {
            return appContext.getString(StringRes.cue_demo_trivia_trigger_03);
        }
        return appContext.getString(StringRes.cue_demo_ls_trigger_03);
    }

    /**
     * Chooses the service list by mode and returns the first entry whose service has a trigger
     * with exactly this symbol. Null services, an unknown mode, a null list or no match each give
     * null. With duplicate symbols, the earlier entry in the list wins.
     */
    private CUETriggerable findTriggerable(CUEData data, int mode, String demoSymbol) {
        CUEServices services = data.getServices();
        if (services == null) {
            return null;
        }
        List<?> triggerables;
        if (mode == 2) {
            triggerables = services.getLightShows();
        } else if (mode == 3) {
            triggerables = services.getSelfieCams();
        } else if (mode == 4) {
            triggerables = services.getTriviaGames();
        } else {
            triggerables = null;
        }

        if (triggerables == null) {
            return null;
        }

        // The unchecked cast relies on every entry of these lists being a CUETriggerable.
        // Otherwise the loop throws ClassCastException.
        for (CUETriggerable triggerable : (List<CUETriggerable>) triggerables) {
            CUEService service = triggerable.getService();
            if (matchesSymbol(service, demoSymbol)) {
                return triggerable;
            }
        }
        return null;
    }

    /**
     * The comparison is exact and case-sensitive, and it stops at the first matching trigger.
     */
    private boolean matchesSymbol(CUEService service, String demoSymbol) {
        for (CUETrigger trigger : service.getTriggers()) {
            if (trigger.getSymbol().equals(demoSymbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The runtime type of the match picks which ResourceUrls builder collects its URLs. With no
     * match or any other type, the method returns before applyUrls, so nothing is applied.
     */
    private void applyTriggerSet(CUEData data, int mode, String demoSymbol) {
        Set<String> urls;
        CUETriggerable triggerable = findTriggerable(data, mode, demoSymbol);
        if (triggerable instanceof LightShow) {
            urls = ResourceUrls.lightShowUrls(appContext, (LightShow) triggerable);
        } else if (triggerable instanceof SelfieCam) {
            urls = ResourceUrls.selfieCamUrls(appContext, (SelfieCam) triggerable);
        } else if (triggerable instanceof TriviaGame) {
            urls = ResourceUrls.triviaGameUrls(appContext, (TriviaGame) triggerable);
        } else {
            return;
        }
        ResourceUrls.applyUrls(appContext, urls);
    }
}
