/*
 * Immutable price of gold plus an amount for each resource, made through two factories, with
 * negative inputs raised to 0. plus, half and withoutEnergy return new instances. canAfford checks
 * credits against gold and a ResourceStock for every resource except energy. deductFrom removes
 * those same resources but leaves gold to the caller. describe formats the price as compact text.
 */
package de.elroren.losthopelesstd.internal;

import java.util.EnumMap;
import java.util.Map;

public final class ResourceCost {
    public final int gold;
    private final Map<Resource, Integer> amounts = new EnumMap<>(Resource.class);

    /**
     * Each amount is floored at 0, so a cost never holds negative values.
     */
    private ResourceCost(int gold, int scrap, int iron, int oil, int concrete, int energy) {
        this.gold = Math.max(0, gold);
        amounts.put(Resource.SCRAP, Math.max(0, scrap));
        amounts.put(Resource.IRON, Math.max(0, iron));
        amounts.put(Resource.OIL, Math.max(0, oil));
        amounts.put(Resource.CONCRETE, Math.max(0, concrete));
        amounts.put(Resource.ENERGY, Math.max(0, energy));
    }

    public static ResourceCost ofResources(int gold, int scrap, int iron, int oil, int concrete) {
        return new ResourceCost(gold, scrap, iron, oil, concrete, 0);
    }

    public static ResourceCost ofWithEnergy(int gold, int scrap, int iron, int oil, int concrete, int energy) {
        return new ResourceCost(gold, scrap, iron, oil, concrete, energy);
    }

    /**
     * A null argument returns this instance unchanged; otherwise each field is summed into a new
     * cost.
     */
    public ResourceCost plus(ResourceCost other) {
        if (other == null) return this;
        return ofWithEnergy(
                gold + other.gold,
                getAmount(Resource.SCRAP) + other.getAmount(Resource.SCRAP),
                getAmount(Resource.IRON) + other.getAmount(Resource.IRON),
                getAmount(Resource.OIL) + other.getAmount(Resource.OIL),
                getAmount(Resource.CONCRETE) + other.getAmount(Resource.CONCRETE),
                getAmount(Resource.ENERGY) + other.getAmount(Resource.ENERGY));
    }

    /**
     * Math.round rounds halves up, so BARRACKS_COST (85, 12, 10, 0, 12) halves to 43 gold, 6
     * scrap, 5 iron, 0 oil and 6 concrete.
     */
    public ResourceCost half() {
        return ofWithEnergy(
                Math.round(gold * 0.5f),
                Math.round(getAmount(Resource.SCRAP) * 0.5f),
                Math.round(getAmount(Resource.IRON) * 0.5f),
                Math.round(getAmount(Resource.OIL) * 0.5f),
                Math.round(getAmount(Resource.CONCRETE) * 0.5f),
                Math.round(getAmount(Resource.ENERGY) * 0.5f));
    }

    public ResourceCost withoutEnergy() {
        return ofResources(gold, getAmount(Resource.SCRAP), getAmount(Resource.IRON),
            getAmount(Resource.OIL), getAmount(Resource.CONCRETE));
    }

    /**
     * Energy is skipped, so a cost with energy is affordable regardless of stored energy.
     */
    public boolean canAfford(int credits, ResourceStock resources) {
        if (credits < gold) return false;
        for (Resource res : Resource.values()) {
            if (res == Resource.ENERGY) continue;
            if (!resources.has(res, getAmount(res))) return false;
        }
        return true;
    }

    /**
     * Gold is not touched here. subtract floors at 0, so calling this without canAfford first
     * silently empties short resources.
     */
    public void deductFrom(ResourceStock resources) {
        for (Resource res : Resource.values()) {
            if (res == Resource.ENERGY) continue;
            resources.subtract(res, getAmount(res));
        }
    }

    public int getAmount(Resource resource) {
        return amounts.getOrDefault(resource, 0);
    }

    /**
     * Gold comes first, then resources in enum order, skipping zeros. EXTRACTOR_COST gives "30G
     * 10SC 2FE 4CON", and an all-zero cost gives "FREE".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (gold > 0) {
            sb.append(gold).append("G");
        }
        for (Resource res : Resource.values()) {
            int qty = getAmount(res);
            if (qty > 0) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(qty).append(res.code);
            }
        }
        if (sb.length() == 0) {
            return "FREE";
        }
        return sb.toString();
    }
}
