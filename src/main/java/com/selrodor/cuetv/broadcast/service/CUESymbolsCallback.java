package com.selrodor.cuetv.broadcast.service;

import com.selrodor.model.CUESymbols;

/**
 * Told of each symbol set that the engine detects, before it is rebroadcast over BLE.
 */
public interface CUESymbolsCallback {
    void onCUESymbolDetected(CUESymbols symbols);
}
