package com.selrodor.live.viewmodel.lightshow;

import com.selrodor.live.model.lightshow.Flash;

/**
 * Convert the flashes of one type into show events and emit them
 */
abstract class FlashProcessor {

    private final FlashDispatcher.Sink listener;

    /**
     * Never read or written in the code here.
     */
    private String section = null;

    FlashProcessor(FlashDispatcher.Sink listener) {
        this.listener = listener;
    }

    /**
     * Create a controller based on its supported type
     * @param type to pick processor
     * @param listener to use
     * @return an initiated processor
     */
    static FlashProcessor create(int type, FlashDispatcher.Sink listener) {
        // Throws for any type other than 2 or 5, so the dispatcher's type list must stay within
        // these two.
        switch (type) {
            case 5:
                return new ColorProcessor(listener);

            case 2:
                return new StandardProcessor(listener);

            default:
                throw new IllegalArgumentException("Fail to create processor for type " + type);
        }
    }

    /**
     * Convert a flash into their event counterpart
     * @param flash to transform into an event
     * @return a set of event to run
     */
    protected abstract ShowEvent[] toEvents(Flash flash);

    /**
     * A null result means the flash produced nothing and nothing is emitted.
     */
    void process(Flash flash) {
        ShowEvent[] events = this.toEvents(flash);
        if (events != null) emit(events);
    }

    void emit(ShowEvent[] events) {
        for (ShowEvent event : events) listener.accept(event);
    }
}
