package com.selrodor.live.model;

/**
 * A service entry that a trigger symbol can start: light show, selfie cam, trivia game, UPN or
 * live manager.
 */
public interface CUETriggerable {
    CUEService getService();

    int getType();

    long getLength();
}
