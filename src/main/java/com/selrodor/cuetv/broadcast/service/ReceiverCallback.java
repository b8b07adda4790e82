/*
 * Bridges engine detections to a listener and to the broadcaster. Each JSON string from the engine
 * is parsed into symbols and handed to the optional listener; when the symbols carry indices,
 * those are converted to bytes and passed to the broadcast service.
 */
package com.selrodor.cuetv.broadcast.service;

import com.selrodor.engine.CUEReceiverCallbackInterface;
import com.selrodor.model.CUESymbols;

import app.symbols.ble.codec.util.SymbolCodec;

import kotlin.jvm.internal.Intrinsics;

final class ReceiverCallback implements CUEReceiverCallbackInterface {
    final CUESymbolsCallback callback;
    final CUEBroadcastService broadcastService;

    ReceiverCallback(CUESymbolsCallback callback, CUEBroadcastService broadcastService) {
        this.callback = callback;
        this.broadcastService = broadcastService;
    }

    @Override
    public final void run(String json) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        SymbolCodec codec = SymbolCodec.INSTANCE;
        CUESymbols cueSymbols = codec.parseSymbols(json);
        if (this.callback != null) {
            this.callback.onCUESymbolDetected(cueSymbols);
        }
        // Symbols without indices are still reported to the listener, but nothing is broadcast for
        // them.
        String indices = cueSymbols.getIndices();
        if (indices != null) {
            this.broadcastService.broadcast(codec.indicesToBytes(indices));
        }
    }
}
