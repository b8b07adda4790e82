/*
 * Show event of type 5 that carries no data beyond its type.
 */
package com.selrodor.live.viewmodel.lightshow;

/**
 * A reset event
 */
public final class ResetEvent extends ShowEvent {

    ResetEvent() {
        super(5);
    }
}
