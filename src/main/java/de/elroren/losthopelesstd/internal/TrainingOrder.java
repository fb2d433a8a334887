package de.elroren.losthopelesstd.internal;

/**
 * One line of the training queue: queuedCount units of one type, paid when queued. Only the first
 * order of each producing building kind advances; remainingTime is the time left on its current
 * unit (GameSave.UnitTrainingOrder holds the same fields).
 */
public final class TrainingOrder {
    public final Unit type;
    public float remainingTime;
    public int queuedCount;
    /** Set once the "cannot deploy" notice for a finished unit was shown. */
    public boolean readyAnnounced;

    public TrainingOrder(Unit type, int queuedCount) {
        this.type = type;
        this.queuedCount = queuedCount;
        // Unit.trainingTime is the training time in seconds (2.2 for a rifleman, 55-75 for heroes).
        this.remainingTime = type.getTrainingTime();
    }
}
