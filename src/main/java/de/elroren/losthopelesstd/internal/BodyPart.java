package de.elroren.losthopelesstd.internal;

/**
 * The body parts of a segmented enemy model. Each part has its own VOX file, a rig bone, a pivot
 * offset and a rest rotation.
 */
public enum BodyPart {
  /**
   * Offsets are the part's pivot; the two rotation arguments are rotationY and rotationZ.
   */
  BODY  ("body",      ModelPart.BODY,        0.00f, 0.26f,  0.000f,  0.00f,  0.00f),
  HEAD  ("head",      ModelPart.HEAD,        0.00f, 0.66f, -0.020f,  0.00f,  0.00f),
  /**
   * Left parts take a negative offsetX, right parts the mirrored positive value.
   */
  LEFT_ARM    ("arm_left",   ModelPart.LEFT_ARM,   -0.200f, 0.56f,  0.000f, -0.18f,  0.00f),
  RIGHT_ARM   ("arm_right",  ModelPart.RIGHT_ARM,   0.200f, 0.56f,  0.000f, -0.18f,  0.00f),
  LEFT_FOREARM  ("forearm_left",  ModelPart.LEFT_FOREARM,  -0.200f, 0.38f,  0.000f, -0.13f,  0.00f),
  RIGHT_FOREARM ("forearm_right", ModelPart.RIGHT_FOREARM,  0.200f, 0.38f,  0.000f, -0.13f,  0.00f),
  LEFT_LEG    ("leg_left",   ModelPart.LEFT_LEG,   -0.090f, 0.30f,  0.000f, -0.28f,  0.00f),
  RIGHT_LEG   ("leg_right",  ModelPart.RIGHT_LEG,   0.090f, 0.30f,  0.000f, -0.28f,  0.00f),
  WEAPON(
      "weapon",
      ModelPart.WEAPON,
      0.140f,
      0.44f,
      0.060f,
      -0.10f,
      0.020f),
  /**
   * Uses the BODY bone and the BODY offsets, so the shield moves with the torso.
   */
  SHIELD(
      "shield",
      ModelPart.BODY,
      0.000f,
      0.26f,
      0.000f,
      0.00f,
      0.00f),
  /**
   * Rear legs reuse the front leg bones with zero offset and rotation.
   */
  REAR_LEFT_LEG  ("rear_leg_left",  ModelPart.LEFT_LEG,  0f, 0f, 0f, 0f, 0f),
  REAR_RIGHT_LEG ("rear_leg_right", ModelPart.RIGHT_LEG, 0f, 0f, 0f, 0f, 0f);

  /** Suffix of the part's VOX file name. */
  final String partName;
  /** Rig bone this part belongs to. */
  public final ModelPart bone;

  public final float offsetX;
  public final float offsetY;
  public final float offsetZ;
  public final float rotationX;
  public final float rotationY;
  public final float rotationZ;

  /**
   * Only Y and Z rotation are passed in; rotationX is 0 for every part.
   */
  BodyPart(String partName, ModelPart bone,
           float offsetX, float offsetY, float offsetZ,
           float rotationY, float rotationZ) {
    this.partName = partName;
    this.bone = bone;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.offsetZ = offsetZ;
    this.rotationX = 0f;
    this.rotationY = rotationY;
    this.rotationZ = rotationZ;
  }
}
