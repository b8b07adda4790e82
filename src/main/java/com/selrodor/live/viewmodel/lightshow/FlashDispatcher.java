package com.selrodor.live.viewmodel.lightshow;

import android.util.SparseArray;

import com.selrodor.live.model.lightshow.Flash;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Dispatch flashes to the processor of their type and forward the resulting events
 */
class FlashDispatcher {

    /**
     * A processor exists only for these receiver types, and the constructor creates one for each.
     */
    private static final int[] processedTypes = new int[]{2, 5};
    private static final Set<Integer> supportedTypes;

    static {
        // Any other event types produced while queueing are dropped.
        Set<Integer> set = new HashSet<>();

        /* event types kept from the flashes enqueued before the playback starts */
        set.add(7);
        set.add(8);
        set.add(10);
        set.add(9);

        supportedTypes = Collections.unmodifiableSet(set);
    }

    /**
     * Keyed by event type, so a later flash overwrites an earlier event of the same type.
     */
    private SparseArray<ShowEvent> pending = new SparseArray<>();
    private final SparseArray<FlashProcessor> processors = new SparseArray<>();
    private final Sink listener;

    FlashDispatcher(Sink listener) {
        this.listener = listener;
        for (int type : FlashDispatcher.processedTypes) {
            processors.put(type, FlashProcessor.create(type, this.listener));
        }
    }

    /**
     * Process a flash and emit its events right away
     *
     * @param receiver the worker type on which this processing is bound to
     * @param flash    the flash to process
     */
    synchronized void processFlash(int receiver, Flash flash) {
        final FlashProcessor processor = processors.get(receiver);
        // Receivers without a processor are ignored.
        if (processor != null) processor.process(flash);
    }

    /**
     * Keep the latest event of each supported type until {@link #flushPending()}, url events are emitted right away
     *
     * @param receiver the worker type on which this processing is bound to
     * @param flash    the flash to process
     */
    synchronized void enqueueFlash(int receiver, Flash flash) {
        // Only receiver 2 is queued; late flashes for any other receiver are dropped.
        if (receiver != 2) return;

        final FlashProcessor processor = processors.get(receiver);
        if (processor == null) return;

        final ShowEvent[] events = processor.toEvents(flash);
        if (events == null) return;

        for (ShowEvent event : events) {
            if (supportedTypes.contains(event.type)) {
                switch (event.type) {
                    // Url events bypass the queue and are emitted at once.
                    case 10:
                        listener.accept(event);
                        break;
                    default:
                        this.pending.put(event.type, event);
                        break;
                }
            }
        }
    }

    /**
     * Emit all the pending events and clear them
     */
    synchronized void flushPending() {
        // The set is a HashSet, so the order across event types is not defined.
        for (int type : supportedTypes) {
            final ShowEvent value = this.pending.get(type);
            if (value != null) this.listener.accept(value);
        }

        // Cleared after emitting, so a second flush emits nothing.
        this.pending.clear();
    }

    public interface Sink {
        void accept(ShowEvent event);
    }

}
