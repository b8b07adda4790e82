/*
 * Turns one kind of service list of a CUEData into a lookup from trigger symbol to item;
 * subclasses choose the list through select, and map walks it.
 */
package com.selrodor.live.utils.content.parser;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps one kind of service of a CUEData by every trigger symbol (service.triggers[].symbolString).
 */
abstract class TriggerMapper<T extends CUETriggerable> {

    abstract List<T> select(CUEServices services);

    public Map<String, T> map(CUEData data) {
        final Map<String, T> map = new LinkedHashMap<>();
        // Null data, or a null list from select, gives an empty map rather than null.
        final List<T> items = data != null ? select(data.getServices()) : null;
        if (items == null) return map;
        for (T item : items) {
            final CUEService service = item.getService();
            if (service == null || service.getTriggers() == null) continue;
            for (CUETrigger trigger : service.getTriggers()) {
                if (trigger.getSymbol() != null) {
                    // A symbol declared twice keeps the later item, while the key keeps its first
                    // position in the order.
                    map.put(trigger.getSymbol(), item);
                }
            }
        }
        return map;
    }
}
