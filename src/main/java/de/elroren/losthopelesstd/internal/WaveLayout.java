/*
 * Builds a wave's spawn list from a Random seeded by map seed and wave, filling slots left to
 * right with single units from WaveComposer or whole EnemyGroup packages. Each Spawn records its
 * distance along the path, and its offsets place group members in formation around a leader in
 * slot 0.
 */
package de.elroren.losthopelesstd.internal;

import java.util.Random;

public final class WaveLayout {

  public static final class Spawn {
    public final EnemyType type;
    /** Group id; 0 for single spawns. */
    public final int group;
    public final int slot;
    public final float distance;
    Spawn(EnemyType type, int group, int slot, float distance) { this.type = type; this.group = group; this.slot = slot; this.distance = distance; }
    /**
     * Leader, single spawns and medics stay centred; odd slots shift to -0.22 and even slots to
     * +0.22.
     */
    public float lateralOffset() { return group == 0 || slot == 0 || type.isMedic() ? 0 : (slot % 2 == 1 ? -0.22f : 0.22f); }
    /**
     * Slots 1 and 2 sit at -0.12, slots 3 and 4 at -0.34; the leader is 0.28 ahead.
     */
    public float depthOffset() { return slot == 0 ? 0.28f : type.isMedic() ? -0.38f : -0.12f - (slot / 3) * 0.22f; }
  }

  public final Spawn[] spawns;
  public final int tier;
  private WaveLayout(Spawn[] spawns, int tier) { this.spawns = spawns; this.tier = tier; }

  /**
   * Builds the spawn list of a wave. After at least four single spawns a tactical group may be
   * inserted instead of a single unit.
   */
  public static WaveLayout generate(
      long mapSeed, int wave, int totalCount, float entryDistance, int tier) {
    final Spawn[] out = new Spawn[Math.max(0, totalCount)];
    final Random rng = new Random(mapSeed ^ ((long) wave * 7146057691288625177L) ^ 0x51a7c0deL);
    // A non-finite entry distance falls back to 0.56; others are raised to at least 0.1.
    final float gap = Float.isFinite(entryDistance) ? Math.max(0.1f, entryDistance) : 0.56f;

    int i = 0;
    int singlesSinceGroup = 0;
    int tactical = 0;
    while (i < out.length) {
      EnemyGroup group = null;
      // From wave 4, while no group has spawned one is taken once four singles have passed and any
      // fits; after that each chance is 14%.
      if (wave >= 4 && singlesSinceGroup >= 4 && (tactical == 0 || rng.nextFloat() < 0.14f)) {
        int available = 0;
        for (EnemyGroup candidate : EnemyGroup.values()) {
          // Strict <, so a group must leave at least one slot after it: with 10 slots at i = 6, a
          // four-member group fails since 6 + 4 is not below 10.
          if (wave >= candidate.firstWaveAt(tier) && i + candidate.members.length < out.length) available++;
        }
        if (available > 0) {
          int selected = rng.nextInt(available);
          for (EnemyGroup candidate : EnemyGroup.values()) {
            if (wave < candidate.firstWaveAt(tier) || i + candidate.members.length >= out.length) continue;
            if (selected-- == 0) { group = candidate; break; }
          }
        }
      }
      if (group == null) {
        out[i] = new Spawn(
            WaveComposer.pickUnitType(
                wave, i, rng, tier >= 2, tier >= 3, tier >= 4, tier), 0, 0, i * gap);
        singlesSinceGroup++;
        i++;
        continue;
      }
      int groupId = i + 1;
      for (int m = 0; m < group.members.length; m++) {
        out[i + m] =
            new Spawn(group.members[m], groupId, m, i * gap + m * Math.min(0.28f, gap * 0.45f));
      }
      i += group.members.length;
      singlesSinceGroup = 0;
      tactical++;
    }

    return new WaveLayout(out, tier);
  }

  public Spawn getSpawn(int index) {
    return spawns[index];
  }

  /** Distance from the given spawn to the last spawn of the wave. */
  public float distanceToEnd(int index) {
    if (index >= spawns.length || spawns.length == 0) return 0f;
    // A negative index counts from the first spawn; with the last spawn at 5.6 and index 3 at 1.68
    // the result is 3.92.
    return Math.max(0f, spawns[spawns.length - 1].distance - spawns[Math.max(0, index)].distance);
  }
}
