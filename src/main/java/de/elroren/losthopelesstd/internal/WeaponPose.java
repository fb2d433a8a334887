/*
 * Supplies weapon and arm pose values for three holding styles, each blended from a rest value to
 * an aimed value by aimT clamped to 0..1. The constructor holds base translations, rotations,
 * forward and side offsets and sway amounts. Per-part arm and hand adjustments are fixed per style
 * inside the methods. Sway inputs such as swayPhase and up are added on top through per-style
 * factors, several of which shrink to 22 percent as aim completes.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.Vector3;

/** Per-weapon-style holding pose, blended between a rest and an aimed state. */
public enum WeaponPose {
	/** Two-handed rifle pose. */
	RIFLE(-34f, -30f, 7f, -56f, -52f, -6f, -50f, 24f, -56f, 8f, -5f, 0f,
			28f, -26f, 34f, -30f,
			0.42f, 0.42f, 0.30f, 1.00f, -1.00f, -0.55f, 1.00f),
	/** Shoulder-carried weapon pose. */
	SHOULDER(-54f, -50f, -8f, -72f, -66f, -3f, 4f, 2f, 0f, 2f, 1f, 0f,
			12f, -8f, 10f, -6f,
			0.12f, 0.12f, 0.08f, 0.10f, 0.06f, 0.02f, 0.28f),
	/** One-handed weapon pose. */
	ONE_HANDED(-22f, -26f, 76f, -30f, -54f, 54f, 8f, -12f, -8f, -2f, -26f, -12f,
			18f, -12f, 14f, -8f,
			0.16f, 0.18f, 0.08f, 0.55f, -0.20f, 0.10f, 0.18f);

	private final float startX;
	private final float startY;
	private final float startZ;
	private final float endX;
	private final float endY;
	private final float endZ;
	private final float pitchFrom;
	private final float yawFrom;
	private final float rollFrom;
	private final float pitchTo;
	private final float yawTo;
	private final float rollTo;
	private final float forwardFrom;
	private final float sideFrom;
	private final float forwardTo;
	private final float sideTo;
	private final float forwardSway;
	private final float sideSway;
	public final float reach;
	private final float depthSway;
	private final float heightSway;
	private final float lateralSway;
	private final float tiltSway;

	/**
	 * Arguments bind by position: for RIFLE the last seven values 0.42, 0.42, 0.30, 1.00, -1.00,
	 * -0.55 and 1.00 become forwardSway, sideSway, reach, depthSway, heightSway, lateralSway and
	 * tiltSway.
	 */
	private WeaponPose(float startX, float startY, float startZ,
					   float endX, float endY, float endZ,
					   float pitchFrom, float yawFrom, float rollFrom,
					   float pitchTo, float yawTo, float rollTo,
					   float forwardFrom, float sideFrom,
					   float forwardTo, float sideTo, float forwardSway, float sideSway,
					   float reach,
					   float depthSway, float heightSway,
					   float lateralSway, float tiltSway) {
		this.startX = startX;
		this.startY = startY;
		this.startZ = startZ;
		this.endX = endX;
		this.endY = endY;
		this.endZ = endZ;
		this.pitchFrom = pitchFrom;
		this.yawFrom = yawFrom;
		this.rollFrom = rollFrom;
		this.pitchTo = pitchTo;
		this.yawTo = yawTo;
		this.rollTo = rollTo;
		this.forwardFrom = forwardFrom;
		this.sideFrom = sideFrom;
		this.forwardTo = forwardTo;
		this.sideTo = sideTo;
		this.forwardSway = forwardSway;
		this.sideSway = sideSway;
		this.reach = reach;
		this.depthSway = depthSway;
		this.heightSway = heightSway;
		this.lateralSway = lateralSway;
		this.tiltSway = tiltSway;
	}

	/** Forward offset blended by aim progress, plus sway. */
	public final float forwardPosition(float swayPhase, float aimT) {
		aimT = clamp01(aimT);
		// For RIFLE at aimT 0.5 with swayPhase 1 this gives lerp(28, 34, 0.5) + 0.42 = 31.42.
		return lerp(this.forwardFrom, this.forwardTo, aimT) + swayPhase * this.forwardSway;
	}

	/** Side offset blended by aim progress, plus sway. */
	public final float sidePosition(float swayPhase, float aimT) {
		aimT = clamp01(aimT);
		return lerp(this.sideFrom, this.sideTo, aimT) + swayPhase * this.sideSway;
	}

	public final float pitch(float aimT) {
		// There is no explicit clamp here, but lerp clamps alpha itself, so results match the
		// clamped methods.
		return lerp(this.pitchFrom, this.pitchTo, aimT);
	}

	public final float yaw(float aimT) {
		return lerp(this.yawFrom, this.yawTo, aimT);
	}

	public final float roll(float aimT) {
		return lerp(this.rollFrom, this.rollTo, aimT);
	}

	public final float offsetX(float side, float swayPhase, float aimT) {
		aimT = clamp01(aimT);
		// Depth sway fades as aim rises, since scaledBy keeps all of depthSway at rest and 22
		// percent at full aim.
		return side + lerp(this.startX, this.endX, aimT) + swayPhase * scaledBy(this.depthSway, aimT);
	}

	public final float offsetY(float weaponCenterY, float up, float swayPhase, float aimT) {
		aimT = clamp01(aimT);
		// Sway from up is damped by scaledBy, while swayPhase adds a quarter of its value at rest
		// and its full value when aimed.
		return weaponCenterY + lerp(this.startY, this.endY, aimT) + up * scaledBy(this.heightSway, aimT)
				+ swayPhase * lerp(0.25f, 1f, aimT);
	}

	public final float offsetZ(float side, float swayPhase, float up, float aimT) {
		aimT = clamp01(aimT);
		// The up term scales tiltSway from 15 percent at rest to its full amount at full aim, the
		// opposite trend to the lateral sway term.
		return side + lerp(this.startZ, this.endZ, aimT) + swayPhase * scaledBy(this.lateralSway, aimT)
				+ up * this.tiltSway * lerp(0.15f, 1f, aimT);
	}

	public final float armPitch(ModelPart part, float aimT) {
		aimT = clamp01(aimT);
		// Parts a style does not list, such as WEAPON for SHOULDER, fall through to 0.
		if (this == SHOULDER) {
			switch (part) {
				case LEFT_ARM: return lerp(0.04f, 0.07f, aimT);
				case RIGHT_ARM: return lerp(0.01f, 0.02f, aimT);
			}
		} else if (this == ONE_HANDED) {
			switch (part) {
				case LEFT_ARM: return lerp(0.02f, 0.015f, aimT);
				case RIGHT_ARM: return lerp(0.03f, 0.05f, aimT);
				case WEAPON: return lerp(0.105f, 0.12f, aimT);
			}
		} else {
			switch (part) {
				case LEFT_ARM: return lerp(0.06f, 0.065f, aimT);
				case RIGHT_ARM: return lerp(-0.02f, 0.01f, aimT);
				case WEAPON: return lerp(0f, 0.045f, aimT);
			}
		}
		return 0f;
	}

	public final float armYaw(ModelPart part, float aimT) {
		aimT = clamp01(aimT);
		if (this == ONE_HANDED) {
			switch (part) {
				case LEFT_ARM: return lerp(0f, 0.005f, aimT);
				case RIGHT_ARM: return lerp(-0.01f, 0.012f, aimT);
				case WEAPON: return lerp(-0.055f, 0.01f, aimT);
			}
		} else {
			switch (part) {
				case LEFT_ARM:
				case RIGHT_ARM:
					if (this == SHOULDER) return lerp(-0.005f, 0.005f, aimT);
					return lerp(0.018f, 0.028f, aimT);
				// SHOULDER weapon yaw stays 0 for every aim value.
				case WEAPON: return this == SHOULDER ? 0f : lerp(0.006f, 0.09f, aimT);
			}
		}
		return 0f;
	}

	public final float armOffset(ModelPart part, float aimT) {
		aimT = clamp01(aimT);
		if (this == SHOULDER) {
			switch (part) {
				case LEFT_ARM: return lerp(0.005f, 0.015f, aimT);
				case RIGHT_ARM: return lerp(0f, 0.01f, aimT);
				case WEAPON: return lerp(-0.015f, 0f, aimT);
			}
		} else if (this == ONE_HANDED) {
			switch (part) {
				case LEFT_ARM: return lerp(-0.03f, -0.015f, aimT);
				case RIGHT_ARM: return lerp(-0.05f, -0.015f, aimT);
				case WEAPON: return lerp(-0.085f, -0.015f, aimT);
			}
		} else {
			switch (part) {
				case LEFT_ARM: case RIGHT_ARM: return lerp(-0.03f, 0.01f, aimT);
				case WEAPON: return lerp(-0.035f, -0.02f, aimT);
			}
		}
		return 0f;
	}

	/**
	 * Writes into target instead of returning a vector; x, y and z form the base point that the
	 * per-style hand offset is added to.
	 */
	public final void setLeftHandPosition(float aimT, float x, float y, float z, Vector3 target) {
		aimT = clamp01(aimT);
		if (this == SHOULDER) {
			target.set(
					x + lerp(0.035f, 0.03f, aimT),
					y + lerp(-0.01f, -0.006f, aimT),
					z + lerp(0.075f, 0.085f, aimT));
		} else if (this == ONE_HANDED) {
			target.set(
					x + lerp(-0.235f, -0.23f, aimT),
					y + lerp(-0.035f, -0.01f, aimT),
					z + lerp(-0.015f, 0.015f, aimT));
		} else {
			target.set(
					x + lerp(-0.075f, -0.02f, aimT),
					y + lerp(-0.025f, -0.032f, aimT),
					z + lerp(0.04f, 0.095f, aimT));
		}
	}

	public final void setRightHandPosition(float aimT, float x, float y, float z, Vector3 target) {
		aimT = clamp01(aimT);
		if (this == SHOULDER) {
			target.set(
					x + lerp(0.02f, 0.018f, aimT),
					y + lerp(-0.018f, -0.012f, aimT),
					z + lerp(-0.03f, -0.015f, aimT));
		} else if (this == ONE_HANDED) {
			target.set(
					x + lerp(0.004f, 0.012f, aimT),
					y + lerp(-0.01f, -0.004f, aimT),
					z + lerp(0.004f, 0.012f, aimT));
		} else {
			target.set(
					x + lerp(0.055f, 0.06f, aimT),
					y + lerp(-0.03f, -0.006f, aimT),
					z + lerp(-0.02f, -0.03f, aimT));
		}
	}

	private static float scaledBy(float value, float aimT) {
		// Falls linearly from the full value at aimT 0 to 22 percent at aimT 1; at aimT 0.5 a
		// value of 1 becomes 0.61.
		return value * lerp(1f, 0.22f, aimT);
	}

	private static float lerp(float from, float to, float alpha) {
		// Clamping here keeps every blended term between its from and to values, even when aimT is
		// outside 0..1.
		return from + (to - from) * clamp01(alpha);
	}

	private static float clamp01(float value) {
		if (value < 0f) return 0f;
		if (value > 1f) return 1f;
		return value;
	}
}
