/*
 * Show event of type 3 carrying an integer extension from a flash.
 */
package com.selrodor.live.viewmodel.lightshow;

public final class ExtensionEvent extends ShowEvent {

    /**
     * any integer number
     */
    public final int extension;

    ExtensionEvent(int extension) {
        super(3);
        this.extension = extension;
    }

}
