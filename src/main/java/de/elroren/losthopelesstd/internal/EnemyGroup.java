package de.elroren.losthopelesstd.internal;

/** A small tactical package spawned as adjacent path members. */
public enum EnemyGroup {
  SHIELD_PUSH(4, EnemyType.SHIELDBEARER, EnemyType.PARAMILITARY, EnemyType.PARAMILITARY),
  SUPPORTED_PUSH(6, EnemyType.SHIELDBEARER, EnemyType.PARAMILITARY, EnemyType.PARAMILITARY,
      EnemyType.FIELD_MEDIC),
  ARMORED_ESCORT(8, EnemyType.BULWARK, EnemyType.PARAMILITARY, EnemyType.PARAMILITARY,
      EnemyType.FIELD_MEDIC),
  DISRUPTION_TEAM(10, EnemyType.DISRUPTOR, EnemyType.RIOTER, EnemyType.RIOTER),
  REINFORCED_PUSH(12, EnemyType.SHIELDBEARER, EnemyType.SHIELDBEARER, EnemyType.PARAMILITARY,
      EnemyType.PARAMILITARY, EnemyType.FIELD_MEDIC);

  private final int firstWave;
  final EnemyType[] members;

  EnemyGroup(int firstWave, EnemyType... members) {
    this.firstWave = firstWave;
    this.members = members;
  }

  /**
   * Below version 5 this is firstWave; otherwise the highest of firstWave, the REINFORCED_PUSH
   * floor and each member's firstWaveAt, e.g. SHIELD_PUSH at version 6 gives max(4, 13, 7, 7) = 13.
   */
  public final int firstWaveAt(int version) {
    if (version < 5) return firstWave;
    int limit = this == REINFORCED_PUSH ? (version >= 6 ? 33 : 23) : firstWave;
    for (EnemyType type : members) limit = Math.max(limit, type.firstWaveAt(version));
    return limit;
  }
}
