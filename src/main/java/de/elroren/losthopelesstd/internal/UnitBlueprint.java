/*
 * Describes a unit's order panel: its texts, slot labels, resource costs and capability flags, set
 * once through a chain of constructors that each fill defaults and hand on to a private full
 * constructor. The chained setters change mutable action, flag and pending-order fields in place.
 * asBusy builds a new blueprint for a unit that is working on an order: it replaces the
 * description and slot names, turns off upgrade, sell, range and targeting, and turns the
 * remaining and total time into a progress value.
 */
package de.elroren.losthopelesstd.internal;

public final class UnitBlueprint {

    public final String id;
    public final String name;
    public final String description;
    public final String baseSlotLabel;
    public final String turretSlotLabel;
    public final String baseSlotName;
    public final String turretSlotName;
    public final String targetLabel;
    public final TargetPriority defaultPriority;
    public final ResourceCost stats;
    public final ResourceCost upgradeStats;
    public final ResourceCost turretStats;
    public final boolean canUpgrade, canSell, showsRange, canTarget, canRepeat, canRecall, canGuard, canStrike;
    /**
     * Defaults to the two upgrade orders; setActions changes them in place and returns this.
     */
    public OrderType primaryAction = OrderType.UPGRADE_BASE, secondaryAction = OrderType.UPGRADE_TURRET;
    public OrderType getPrimaryAction() { return primaryAction; }
    public OrderType getSecondaryAction() { return secondaryAction; }
    public UnitBlueprint setActions(OrderType primary, OrderType secondary) { this.primaryAction = primary; this.secondaryAction = secondary; return this; }
    public final float remainingTime;
    /**
     * Fraction done, from 0 to 1, worked out once in the private constructor.
     */
    public final float progress;
    public boolean customized, suspended, paused;
    public OrderType pendingAction;
    public String pendingTitle, pendingSubtitle;
    public boolean pendingEnabled;

    /**
     * Any call marks the blueprint as customized, whatever flag values are passed.
     */
    public UnitBlueprint setFlags(boolean suspended, boolean paused) {
        this.customized = true;
        this.suspended = suspended;
        this.paused = paused;
        return this;
    }

    /**
     * Stores the order and its texts as given, without checks.
     */
    public UnitBlueprint setPending(OrderType action, String title, String subtitle, boolean enabled) {
        this.pendingAction = action;
        this.pendingTitle = title;
        this.pendingSubtitle = subtitle;
        this.pendingEnabled = enabled;
        return this;
    }

    public UnitBlueprint(String id, String name, String description, String baseSlotName, String turretSlotName, ResourceCost upgradeStats) {
        // Uses the BASE and TURRET labels and turns off upgrade, sell, range and targeting. The
        // argument named upgradeStats lands in turretStats, while stats and upgradeStats stay
        // null; recall is on.
        this(id, name, description, "BASE", baseSlotName, "TURRET", turretSlotName, null, false, false, null, false, false, upgradeStats, true);
    }
    public UnitBlueprint(String id, String name, String description, String baseSlotLabel, String baseSlotName, String turretSlotLabel, String turretSlotName, ResourceCost fixedStats, boolean canUpgrade, boolean canSell, ResourceCost upgradeStats, boolean showsRange, boolean canTarget, ResourceCost turretStats, boolean canRecall) {
        // Adds the label TARGET, no default priority and no repeat.
        this(id, name, description, baseSlotLabel, baseSlotName, turretSlotLabel, turretSlotName, fixedStats, canUpgrade, canSell, upgradeStats, showsRange, canTarget, turretStats, canRecall, "TARGET", null, false);
    }
    /**
     * Adds no guard and no strike.
     */
    public UnitBlueprint(String id, String name, String description, String baseSlotLabel, String baseSlotName, String turretSlotLabel, String turretSlotName, ResourceCost fixedStats, boolean canUpgrade, boolean canSell, ResourceCost upgradeStats, boolean showsRange, boolean canTarget, ResourceCost turretStats, boolean canRecall, String targetLabel, TargetPriority defaultPriority, boolean canRepeat) { this(id, name, description, baseSlotLabel, baseSlotName, turretSlotLabel, turretSlotName, fixedStats, canUpgrade, canSell, upgradeStats, showsRange, canTarget, turretStats, canRecall, targetLabel, defaultPriority, canRepeat, false, false); }
    public UnitBlueprint(String id, String name, String description, String baseSlotLabel, String baseSlotName, String turretSlotLabel, String turretSlotName, ResourceCost fixedStats, boolean canUpgrade, boolean canSell, ResourceCost upgradeStats, boolean showsRange, boolean canTarget, ResourceCost turretStats, boolean canRecall, String targetLabel, TargetPriority defaultPriority, boolean canRepeat, boolean canGuard, boolean canStrike) {
        // Passes zero remaining and total time, which makes progress 0.
        this(id, name, description, baseSlotLabel, baseSlotName, turretSlotLabel, turretSlotName, fixedStats, canUpgrade, canSell, upgradeStats, showsRange, canTarget, turretStats, canRecall, targetLabel, defaultPriority, canRepeat, canGuard, canStrike, 0, 0);
    }
    private UnitBlueprint(String id, String name, String description, String baseSlotLabel, String baseSlotName, String turretSlotLabel, String turretSlotName, ResourceCost fixedStats, boolean canUpgrade, boolean canSell, ResourceCost upgradeStats, boolean showsRange, boolean canTarget, ResourceCost turretStats, boolean canRecall, String targetLabel, TargetPriority defaultPriority, boolean canRepeat, boolean canGuard, boolean canStrike, float remaining, float total) {
        // progress = 1 - remaining / total, clamped to 0..1: remaining 3 of total 12 gives 0.75. A
        // total of 0 or less gives 0, and remaining above total gives 0.
        this.id=id; this.name=name; this.description=description; this.baseSlotLabel=baseSlotLabel; this.turretSlotLabel=turretSlotLabel; this.baseSlotName=baseSlotName; this.turretSlotName=turretSlotName; this.targetLabel=targetLabel; this.defaultPriority=defaultPriority; this.stats=fixedStats; this.upgradeStats=upgradeStats; this.turretStats=turretStats; this.canUpgrade=canUpgrade; this.canSell=canSell; this.showsRange=showsRange; this.canTarget=canTarget; this.canRepeat=canRepeat; this.canRecall=canRecall; this.canGuard=canGuard; this.canStrike=canStrike; this.remainingTime=remaining; this.progress=total>0?Math.max(0,Math.min(1,1-remaining/total)):0;
    }

    public UnitBlueprint asBusy(float remaining, float total, OrderType pending)
    { return this.asBusy(remaining, total, pending, "UPGRADING / OFFLINE"); }

    public UnitBlueprint asBusy(float remaining, float total, OrderType pending, String text) {
        // The slot matching pending shows IN PROGRESS and the other shows BUILDING BUSY; any other
        // pending order marks both busy. As a new object, the copy has the default actions,
        // customized and the flags off, and no pending order.
        return new UnitBlueprint(id, name, text, baseSlotLabel,
                pending==OrderType.UPGRADE_BASE?"IN PROGRESS":"BUILDING BUSY", turretSlotLabel,
                pending==OrderType.UPGRADE_TURRET?"IN PROGRESS":"BUILDING BUSY",
                stats, false, false, upgradeStats, false, false, turretStats, canRecall,
                targetLabel, defaultPriority, canRepeat, canGuard, canStrike, remaining, total);
    }
}
