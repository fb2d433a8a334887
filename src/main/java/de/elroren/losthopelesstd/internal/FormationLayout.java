/*
 * Builds slot offsets for a selection and keeps them until the shape or the ordered list of alive
 * units changes. Alive non-support units fill slotUnits first and support units follow, so slot i
 * always belongs to slotUnits.get(i). For a mixed selection, the front units get a shape of their
 * own size. Support units take reserved targets, either rows behind the front or the
 * lowest-scoring spots of the full shape, and each picks the nearest target to the centroid of the
 * front units it pairs with.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds formation slots for the alive units of a selection and assigns support units to spare slots. */
public final class FormationLayout {
	private final List<Soldier> selectedUnits = new ArrayList<>();
	private final List<Soldier> slotUnits = new ArrayList<>();
	private final FormationShape.Offset slotOffset = new FormationShape.Offset();
	private FormationShape shape;
	private float[] slotX = new float[0];
	private float[] slotY = new float[0];
	private float[] targetX = new float[0];
	private float[] targetY = new float[0];
	private boolean[] occupied = new boolean[0];

	public final void updateSlots(List<Soldier> units, FormationShape requested) {
		FormationShape resolvedShape = requested == null ? FormationShape.BLOCK : requested;
		// The cache check compares alive units by reference and order, so reordering the same
		// units still rebuilds.
		if (shape == resolvedShape && sameSelection(units)) return;
		shape = resolvedShape;
		selectedUnits.clear();
		slotUnits.clear();
		for (Soldier unit : units) {
			if (!unit.alive) continue;
			selectedUnits.add(unit);
			if (!unit.type.isSupport()) {
				slotUnits.add(unit);
			}
		}
		// slotCount is the index where support units begin in slotUnits.
		int slotCount = slotUnits.size();
		for (Soldier unit : selectedUnits) {
			if (unit.type.isSupport()) {
				slotUnits.add(unit);
			}
		}
		int size = slotUnits.size();
		ensureCapacity(size);
		Arrays.fill(occupied, 0, size, false);
		// With no support units, or only support units, every unit is placed directly on the
		// shape.
		if (slotCount == 0 || slotCount == size) {
			for (int i = 0; i < size; ++i) {
				shape.computeSlot(i, size, slotOffset);
				slotX[i] = slotOffset.x;
				slotY[i] = slotOffset.y;
			}
			return;
		}

		int targetCount;
		if (shape == FormationShape.LINE || slotCount <= 2) {
			// Support slots form extra rows behind the front units
			float minY = Float.MAX_VALUE;
			float centerX = 0f;
			for (int i = 0; i < slotCount; i += 1) {
				shape.computeSlot(i, slotCount, slotOffset);
				slotX[i] = slotOffset.x;
				slotY[i] = slotOffset.y;
				minY = Math.min(minY, slotOffset.y);
				centerX += slotOffset.x;
			}
			centerX /= slotCount;
			// Rounds the support count up to whole rows of slotCount width: 5 front and 3 support
			// units give (3 + 4) / 5 = 1 row, so 5 targets.
			targetCount = ((size - slotCount + slotCount - 1) / slotCount) * slotCount;
			for (int i = 0; i < targetCount; ++i) {
				// Rows are centred on the front's mean x at unit spacing and start one unit below
				// its lowest y.
				targetX[i] = centerX + i % slotCount - (slotCount - 1) * 0.5f;
				targetY[i] = minY - 1f - i / slotCount;
				occupied[i] = true;
			}
		} else {
			// Reserve the best-scoring slots of the full shape for support units
			targetCount = size;
			for (int i = 0; i < targetCount; ++i) {
				shape.computeSlot(i, size, slotOffset);
				targetX[i] = slotOffset.x;
				targetY[i] = slotOffset.y;
			}
			for (int i = slotCount; i < size; ++i) {
				int best = -1;
				float bestScore = Float.MAX_VALUE;
				for (int target = 0; target < targetCount; ++target) {
					if (occupied[target]) continue;
					float score = shape == FormationShape.DIAMOND
							? Math.abs(targetX[target]) * 0.9f + Math.abs(targetY[target]) * 0.6f + targetY[target] * 0.45f
							: targetY[target] * 2.5f + Math.abs(targetX[target]);
					if (score < bestScore) {
						bestScore = score;
						best = target;
					}
				}
				// Here occupied marks targets reserved for support units. Fewer than size targets
				// are taken before each search, so best is always found.
				occupied[best] = true;
			}
			// Unreserved targets are packed in order into the first slotCount slots for the front
			// units.
			int write = 0;
			for (int target = 0; target < targetCount; ++target) {
				if (!occupied[target]) {
					slotX[write] = targetX[target];
					slotY[write++] = targetY[target];
				}
			}
		}

		int medics = 0;
		for (int i = slotCount; i < size; ++i) {
			if (slotUnits.get(i).type.isMedic()) medics++;
		}
		int mechanics = size - slotCount - medics;
		int medicIndex = 0;
		int mechanicIndex = 0;
		for (int i = slotCount; i < size; ++i) {
			boolean mechanic = slotUnits.get(i).type.isMechanic();
			float x = 0f;
			float y = 0f;
			float minX = Float.MAX_VALUE;
			float maxX = -Float.MAX_VALUE;
			int count = 0;
			for (int j = 0; j < slotCount; ++j) {
				// Mechanics anchor on vehicle slots and other support units on non-vehicle slots;
				// if none match, all front slots are used.
				if (slotUnits.get(j).type.isVehicle() != mechanic) continue;
				x += slotX[j];
				y += slotY[j];
				minX = Math.min(minX, slotX[j]);
				maxX = Math.max(maxX, slotX[j]);
				count++;
			}
			if (count == 0) {
				for (int j = 0; j < slotCount; ++j) {
					x += slotX[j];
					y += slotY[j];
					minX = Math.min(minX, slotX[j]);
					maxX = Math.max(maxX, slotX[j]);
				}
				count = slotCount;
			}
			x /= count;
			y /= count;
			int index = mechanic ? mechanicIndex++ : medicIndex++;
			int roleCount = mechanic ? mechanics : medics;
			if (shape == FormationShape.LINE) {
				// On a line, each role spreads evenly over the matched x span: two medics over x
				// -2..2 sit at -1 and 1.
				x = minX + (maxX - minX) * (index + 0.5f) / roleCount;
			}

			int best = -1;
			float bestScore = Float.MAX_VALUE;
			for (int target = 0; target < targetCount; ++target) {
				if (!occupied[target]) continue;
				float dx = targetX[target] - x;
				float dy = targetY[target] - y;
				// Vertical distance is weighted at 0.2, so horizontal closeness dominates the
				// choice.
				float score = dx * dx + dy * dy * 0.2f;
				if (score < bestScore) {
					bestScore = score;
					best = target;
				}
			}
			slotX[i] = targetX[best];
			slotY[i] = targetY[best];
			// Clearing the flag consumes the target, so no two support units share one.
			occupied[best] = false;
		}
	}

	private boolean sameSelection(List<Soldier> units) {
		int i = 0;
		for (Soldier unit : units) {
			if (!unit.alive) continue;
			if (i >= selectedUnits.size() || selectedUnits.get(i) != unit) return false;
			i++;
		}
		return i == selectedUnits.size();
	}

	private void ensureCapacity(int required) {
		if (slotX.length >= required) return;
		// Grows to twice the need with a floor of 16, dropping old contents; updateSlots rewrites
		// every entry it reads.
		int capacity = Math.max(16, required << 1);
		slotX = new float[capacity];
		slotY = new float[capacity];
		targetX = new float[capacity];
		targetY = new float[capacity];
		occupied = new boolean[capacity];
	}

	public final int getUnitCount() {
		return slotUnits.size();
	}

	public final Soldier getUnit(int index) {
		return slotUnits.get(index);
	}

	public final void getSlot(int index, FormationShape.Offset out) {
		out.set(slotX[index], slotY[index]);
	}

	public final void clear() {
		selectedUnits.clear();
		slotUnits.clear();
		shape = null;
	}
}
