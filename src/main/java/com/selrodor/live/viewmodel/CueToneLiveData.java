/*
 * Turns CUEData updates and heard tone strings into CUETone values posted to observers.
 * attachSource routes each update to onDataUpdated, which forwards the data to the three
 * ToneSource instances, rebuilds the tone-keyed lookup maps, indexes services by id, rebuilds the
 * demo triggers and replays any saved trigger. The sources run only while the LiveData is active,
 * and they report heard tones through HeardTriggerListener into resolveTone. resolveTone reads the
 * maps as they stand at call time, so a tone heard before the first data update resolves to an
 * empty tone.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.selrodor.live.ArrayRes;
import com.selrodor.live.StringRes;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.upn.CUEUpnContainer;
import com.selrodor.live.repository.RestoreTriggerStore;
import com.selrodor.live.repository.ToneWatcher;
import com.selrodor.live.utils.content.TriggerFilter;
import com.selrodor.live.utils.content.parser.LightShowMapper;
import com.selrodor.live.utils.content.parser.SelfieCamParser;
import com.selrodor.live.utils.content.parser.TriviaGameMapper;
import com.selrodor.live.utils.content.parser.UpnParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

/**
 * Merges CUEData updates and heard triggers into one stream of resolved CUETone values; every
 * trigger path ends in postValue(...) with the result of resolveTone or a CUETone.fromLightShow.
 */
public final class CueToneLiveData extends MediatorLiveData<CUETone> {

  /**
   * A compile-time false value, so the Log.d blocks it guards do not run; isDebug exposes it.
   */
  private static final boolean DEBUG_LOG = false;

  private static final String TAG = "CUEToneLiveData";

  private final Context appContext;
  private final HeardTriggerListener listener = new HeardTriggerListener();
  /**
   * The three sources are fixed at construction and share one listener; onActive starts them all
   * and onInactive stops them all.
   */
  private final List<ToneSource> handlers;
  private final ToneWatcher toneWatcher;
  private final RestoreTriggerStore triggerStore;
  private final LightShowMapper lightShowParser;
  private final SelfieCamParser selfieCamParser;
  private final TriviaGameMapper triviaGameParser;
  private final UpnParser upnParser;

  /**
   * Maps keyed by tone string. They start empty and are replaced, not merged, on each data update,
   * so tones from an older update stop resolving.
   */
  private Map<String, ? extends LightShow> lightShows = MapsKt.emptyMap();
  private Map<String, ? extends SelfieCam> selfieCams = MapsKt.emptyMap();
  private Map<String, ? extends TriviaGame> triviaGames = MapsKt.emptyMap();
  private Map<String, ? extends CUEUpnContainer> upnContainers = MapsKt.emptyMap();

  /**
   * Maps a service id to its triggerable. It is never cleared, so ids from earlier updates stay
   * unless a later update reuses the id.
   */
  private final SparseArray<CUETriggerable> triggerablesById = new SparseArray<>();
  /**
   * Maps a demo tone to its service. It is cleared and rebuilt on every data update, and it holds
   * only non-null values.
   */
  private final Map<String, CUETriggerable> demoTriggers = new HashMap<>();
  /**
   * Demo tones taken from a resource array. A tone in this set with no entry in demoTriggers
   * resolves to an empty tone.
   */
  private final Set<String> demoTones;

  private CUEData currentData;

  public CueToneLiveData(Context context) {
    this.appContext = context.getApplicationContext();
    this.toneWatcher = new ToneWatcher(context);
    this.triggerStore = new RestoreTriggerStore(context);
    this.lightShowParser = new LightShowMapper();
    this.selfieCamParser = new SelfieCamParser();
    this.triviaGameParser = new TriviaGameMapper();
    this.upnParser = new UpnParser();
    final String[] demoTriggers = this.appContext.getResources().getStringArray(ArrayRes.cue_demo_triggers);
    // Copying into a set collapses duplicate resource entries.
    this.demoTones = SetsKt.setOf(Arrays.copyOf(demoTriggers, demoTriggers.length));
    this.handlers = CollectionsKt.listOf(
      new EngineToneSource(context, this.listener),
      new BroadcastToneSource(context, this.listener),
      new MqttToneSource(context, this.listener));
  }

  /**
   * A single observer instance, so every source passed to attachSource reports to the same
   * handler.
   */
  private final Observer<CUEData> dataObserver = this::onDataUpdated;

  public final void attachSource(LiveData<CUEData> source) {
    addSource(source, dataObserver);
  }

  private void onDataUpdated(final CUEData data) {
    if (DEBUG_LOG) {
      Log.d(TAG, "CUEData update " + (data != null ? "successful" : "failed"));
    }
    // A failed update is ignored, and the previous maps stay in use.
    if (data == null) return;
    this.currentData = data;
    final CUEServices services = data.getServices();
    // Data without services is stored, but the sources, maps and indexes keep their previous
    // state.
    if (services == null) return;
    for (final ToneSource source : this.handlers) {
      source.onCueDataUpdated(data);
    }
    this.toneWatcher.updateFlags(data);

    final Map<String, LightShow> lightShowMap = this.lightShowParser.map(data);
    // A null parser result becomes an empty map, so the containsKey and get calls in resolveTone
    // never run against null.
    this.lightShows = lightShowMap == null ? MapsKt.emptyMap() : lightShowMap;

    final Map<String, SelfieCam> selfieCamMap = this.selfieCamParser.map(data);
    this.selfieCams = selfieCamMap == null ? MapsKt.emptyMap() : selfieCamMap;

    final Map<String, TriviaGame> triviaGameMap = this.triviaGameParser.map(data);
    this.triviaGames = triviaGameMap == null ? MapsKt.emptyMap() : triviaGameMap;

    final Map<String, CUEUpnContainer> upnMap = this.upnParser.map(data);
    this.upnContainers = upnMap == null ? MapsKt.emptyMap() : upnMap;

    // Indexing runs in this order, so a UPN that shares an id with an earlier service type
    // overwrites it.
    indexTriggerables(services.getLightShows());
    indexTriggerables(services.getSelfieCams());
    indexTriggerables(services.getTriviaGames());
    indexTriggerables(services.getUpns());

    // This must follow the map rebuild, because demo lookups search the freshly parsed maps.
    registerDemoTriggers(data);
    // process the trigger saved before an app restart
    final RestoreTriggerStore.TriggerSource trigger = this.triggerStore.getTrigger();
    // The null source lets resolveTone publish the replayed tone. An expired trigger is cleared
    // there instead of being replayed again.
    if (trigger != null) {
      postValue(resolveTone(trigger, null));
    }
  }

  private void registerDemoTriggers(final CUEData data) {
    demoTriggers.clear();
    final Resources resources = this.appContext.getResources();
    final String demoLsTrigger03 = resources.getString(StringRes.cue_demo_ls_trigger_03);
    // Each type reads its own demo tone, falling back to its own resource tone.
    registerDemoTrigger(2, data.getDemoTriggerLightShow(), demoLsTrigger03);
    final String demoScTrigger03 = resources.getString(StringRes.cue_demo_sc_trigger_03);
    registerDemoTrigger(3, data.getDemoTriggerSelfieCam(), demoScTrigger03);
    final String demoTriviaTrigger03 = resources.getString(StringRes.cue_demo_trivia_trigger_03);
    registerDemoTrigger(4, data.getDemoTriggerTrivia(), demoTriviaTrigger03);
  }

  // type: 2 = light show, 3 = selfie cam, 4 = trivia game
  private void registerDemoTrigger(final int type, final String tone, final String fallbackTone) {
    // With no tone, the fallback is tried once with a null fallback. For example, if the tone is
    // null and the fallback is "A", the method recurses with "A"; if "A" is not in the map for
    // that type, nothing is registered. A type other than 2, 3 or 4 registers nothing.
    if (tone == null) {
      if (fallbackTone != null) {
        registerDemoTrigger(type, fallbackTone, null);
      }
      return;
    }
    CUETriggerable value = null;
    switch (type) {
      case 2:
        value = this.lightShows.get(tone);
        break;
      case 3:
        value = this.selfieCams.get(tone);
        break;
      case 4:
        value = this.triviaGames.get(tone);
        break;
      default:
        return;
    }
    if (value != null) {
      this.demoTriggers.put(tone, value);
    } else if (fallbackTone != null) {
      registerDemoTrigger(type, fallbackTone, null);
    }
  }

  private void indexTriggerables(final List<? extends CUETriggerable> collection) {
    if (collection == null) return;
    for (final CUETriggerable triggerable : collection) {
      // A later entry with the same service id replaces the earlier one.
      this.triggerablesById.put(triggerable.getService().getId(), triggerable);
    }
  }

  @Override
  protected void onActive() {
    if (DEBUG_LOG) Log.d(TAG, "onActive()");
    // Sources start only after LiveData marks itself active. In onInactive they are stopped before
    // the super call, which mirrors this order.
    super.onActive();
    for (final ToneSource handler : this.handlers) {
      handler.start();
    }
  }

  @Override
  protected void onInactive() {
    if (DEBUG_LOG) Log.d(TAG, "onInactive()");
    for (final ToneSource handler : this.handlers) {
      handler.stop();
    }
    super.onInactive();
  }

  public final void processTone(final String tone) {
    if (DEBUG_LOG) Log.d(TAG, "processTone(" + tone + ")");
    // A manual tone uses mode 0, so it is never treated as live, and it has zero latency.
    postValue(this.resolveTone(new RestoreTriggerStore.TriggerSource(0, tone, 0L, System.currentTimeMillis()), null));
  }

  public final void processLightShowTrigger(final String tone) {
    if (DEBUG_LOG) Log.d(TAG, "processTriggerFromLightShow(" + tone + ")");
    // This goes through resolveTone first, so the cooldown, publishing and saving side effects
    // still happen. Only the id and type are kept for the light-show tone that is posted.
    final CUETone resolvedTone = this.resolveTone(new RestoreTriggerStore.TriggerSource(0, tone, 0L, System.currentTimeMillis()), null);
    postValue(CUETone.fromLightShow(resolvedTone.getId(), "", resolvedTone.getType()));
  }

  public final void processToneFromLightShow(final int serviceId) {
    if (DEBUG_LOG) Log.d(TAG, "processToneFromLightShow(" + serviceId + ")");
    // An unknown service id posts nothing.
    final CUETriggerable triggerable = this.triggerablesById.get(serviceId);
    if (triggerable == null) return;
    if (DEBUG_LOG) Log.d(TAG, "start service from LS (" + serviceId + ")");
    postValue(CUETone.fromLightShow(triggerable.getService().getId(), "", triggerable.getType()));
  }

  /**
   * Checks run in a fixed order: empty, live mode, demo trigger, demo tone, UPN, trivia, light
   * show, selfie cam. A tone present in several maps therefore resolves to the first match.
   */
  private CUETone resolveTone(final RestoreTriggerStore.TriggerSource trigger, final ToneSource toneSource) {
    final String tone = trigger.getTone();
    if (TextUtils.isEmpty(tone)) return CUETone.empty(CUETone.EMPTY_TONE);
    // mode 2 is a live tone
    if (2 == trigger.getMode()) return CUETone.live(tone);
    final long triggerLatency = trigger.getDetectionLatency();
    final long triggerTime = trigger.getTimestamp();
    final CUETriggerable triggerable;
    final CUETone cueTone;
    if (demoTriggers.containsKey(tone)) {
      final CUETriggerable demoTriggerable = demoTriggers.get(tone);
      if (demoTriggerable == null) {
        // A demo key without a service yields an empty tone rather than a demo tone.
        return CUETone.empty(tone);
      }
      return CUETone.demo(demoTriggerable, tone, triggerLatency, triggerTime);
    } else if (demoTones.contains(tone)) {
      return CUETone.empty(tone);
    } else if (upnContainers.containsKey(tone)) {
      final CUEUpnContainer upnContainer = upnContainers.get(tone);
      if (upnContainer == null) {
        throw new RuntimeException("Fail to find service for tone=" + tone);
      }
      final long cooldownDuration = upnContainer.getUpn().getCooldown();
      final long now = System.currentTimeMillis();
      final boolean cooldownSet = cooldownDuration > 0;
      final long triggerCooldown = this.triggerStore.getCooldown(tone);
      // For example, with a cooldown of 60000 and a stored time of 100000, a trigger at 130000
      // gives 30000 < 60000 and returns empty without restamping. A trigger at 170000 passes and
      // stamps 170000.
      if (triggerCooldown > 0 && cooldownSet && now - triggerCooldown < cooldownDuration) {
        return CUETone.empty(tone);
      }
      // The time is stored only for UPNs that have a cooldown, so a zero cooldown never blocks
      // repeats.
      if (cooldownSet) {
        this.triggerStore.setCooldown(tone, now);
      }
      cueTone = CUETone.fromTrigger(upnContainer, tone, triggerLatency, triggerTime);
      triggerable = upnContainer;
    } else if (triviaGames.containsKey(tone)) {
      final TriviaGame triviaGame = triviaGames.get(tone);
      if (triviaGame == null) {
        throw new RuntimeException("Fail to find service for tone=" + tone);
      }
      cueTone = CUETone.fromTrigger(triviaGame, tone, triggerLatency, triggerTime);
      triggerable = triviaGame;
    } else if (lightShows.containsKey(tone)) {
      final LightShow lightShow = lightShows.get(tone);
      if (lightShow == null) {
        throw new RuntimeException("Fail to find service for tone=" + tone);
      }
      cueTone = CUETone.fromTrigger(lightShow, tone, triggerLatency, triggerTime);
      triggerable = lightShow;
    } else if (selfieCams.containsKey(tone)) {
      final SelfieCam selfieCam = selfieCams.get(tone);
      if (selfieCam == null) {
        throw new RuntimeException("Fail to find service for tone=" + tone);
      }
      cueTone = CUETone.fromTrigger(selfieCam, tone, triggerLatency, triggerTime);
      triggerable = selfieCam;
    } else {
      return CUETone.empty(tone);
    }
    final TriggerFilter filter = TriggerFilter.INSTANCE;
    // An expired trigger also clears the saved trigger, so a restart will not replay it.
    if (filter.isToneExpired(triggerable, cueTone)) {
      Log.i(TAG, "Trigger is ignored as far it is ourside the show time");
      this.triggerStore.clearTrigger();

      return CUETone.ignore(triggerable, tone);
    }
    // Demo tones are neither published nor saved for restore.
    if (!cueTone.isDemo()) {
      // A null source, as used by processTone and restore, counts as non-MQTT and is published.
      if (!(toneSource instanceof MqttToneSource)) {
        // SKIP 'trigger' from MQTT
        this.toneWatcher.publishTone(cueTone);
      }
      // Only services with a finite length are saved. After a restart, onDataUpdated replays them.
      if (filter.hasFiniteLength(triggerable)) {
        Log.i(TAG, "Save trigger in case of app restart");
        this.triggerStore.saveTrigger(trigger);
      }
    }
    return cueTone;
  }

  private final class HeardTriggerListener implements TriggerCallback {

    @Override
    public void onTriggerHeard(final int mode, final String tone, final long latency, final ToneSource source) {
      if (DEBUG_LOG) Log.d(TAG, "heardTrigger(" + tone + ", mode=" + mode + ", latency=" + latency + ", source=" + (source == null ? null : source.getSourceName()) + ')');
      // The timestamp is taken on arrival, and the heard mode is kept, so mode 2 yields a live
      // tone.
      final RestoreTriggerStore.TriggerSource trigger = new RestoreTriggerStore.TriggerSource(mode, tone, latency, System.currentTimeMillis());
      postValue(resolveTone(trigger, source));
    }
  }

  /**
   * The sources call this to report a heard tone, along with its mode, its detection latency and
   * the source itself.
   */
  public interface TriggerCallback {
    void onTriggerHeard(final int mode, final String tone, final long detectionLatency, final ToneSource source);
  }

  @SuppressWarnings("SameReturnValue")
  public static boolean isDebug() {
    return DEBUG_LOG;
  }

  public static final Companion Companion = new Companion();
  public static final class Companion { private Companion() { } }
}
