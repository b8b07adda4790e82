package com.selrodor.live.viewmodel.lightshow;

/**
 * Carries text for display; case 33 fills it with a number.
 */
public final class TextEvent extends ShowEvent {

    /**
     * The current text to replace
     */
    public final String text;

    TextEvent(String text) {
        super(4);
        this.text = text;
    }

}
