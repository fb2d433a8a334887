/*
 * Mutable holding of each resource, kept non-negative. The constructor and reset put a 0 for every
 * kind. set clamps to 0, add ignores non-positive amounts, and subtract floors at 0.
 */
package de.elroren.losthopelesstd.internal;

import java.util.EnumMap;
import java.util.Map;

public final class ResourceStock {
    private final Map<Resource, Integer> amounts = new EnumMap<>(Resource.class);

    public ResourceStock() {
        reset();
    }

    public void reset() {
        for (Resource res : Resource.values()) {
            amounts.put(res, 0);
        }
    }

    public void set(Resource resource, int amount) {
        amounts.put(resource, Math.max(0, amount));
    }

    public void add(Resource resource, int amount) {
        // Zero or negative amounts are ignored, so add never lowers a stock.
        if (amount <= 0) return;
        int current = get(resource);
        amounts.put(resource, current + amount);
    }

    public int get(Resource resource) {
        return amounts.getOrDefault(resource, 0);
    }

    public boolean has(Resource resource, int amount) {
        return get(resource) >= amount;
    }

    public void subtract(Resource resource, int amount) {
        if (amount <= 0) return;
        int current = get(resource);
        // Removing more than is held leaves 0 rather than a negative amount.
        amounts.put(resource, Math.max(0, current - amount));
    }
}
