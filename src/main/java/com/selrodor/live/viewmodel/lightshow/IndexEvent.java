/*
 * Show event of type 11 carrying an integer index from a flash.
 */
package com.selrodor.live.viewmodel.lightshow;

public final class IndexEvent extends ShowEvent {

    /**
     * any integer number
     */
    public final int index;

    IndexEvent(int index) {
        super(11);
        this.index = index;
    }

}
