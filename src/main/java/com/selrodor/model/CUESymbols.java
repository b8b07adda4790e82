package com.selrodor.model;

/**
 * The symbols of one trigger that the engine detected.
 */
public final class CUESymbols {

    private final String indices;

    public CUESymbols(String indices) {
        this.indices = indices;
    }

    /**
     * The trigger's raw indices, the same string that CUETrigger.getRawIndices gives; null when
     * the detection carried none.
     */
    public String getIndices() {
        return indices;
    }
}
