/*
 * Turns a slot index and count into a 2D offset: a centred row for LINE, a near-square centred
 * grid for BLOCK, and diamond rings around the origin for DIAMOND. Results go into a
 * caller-supplied Offset.
 */
package de.elroren.losthopelesstd.internal;

/** Formation presets for slot-based unit movement. */
public enum FormationShape {
	BLOCK("Block"),
	LINE("Line"),
	DIAMOND("Diamond");

	public final String label;

	FormationShape(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return label;
	}

	/** Advances diamond rings one slot at a time and builds rectangular block grids. */
	public final void computeSlot(int i, int count, Offset out) {
		int total = Math.max(1, count);
		// A count of zero is treated as one, and indices outside 0..count-1 are clamped into that
		// range.
		int idx = Math.max(0, Math.min(i, total - 1));
		switch (this) {
			case LINE:
				out.set(idx - (total - 1) * 0.5f, 0f);
				break;
			case DIAMOND:
				if (idx <= 0) {
					out.set(0f, 0f);
					break;
				}
				int k = idx - 1;
				int ring = 1;
				// Ring r holds 4r slots. Index 5 gives k 4, which leaves ring 1 with k 0, so the
				// slot lands on ring 2 at (1, -1).
				while (k >= ring * 4) {
					k -= ring * 4;
					ring++;
				}
				int edge = k / ring;
				int offset = (k % ring) + 1;
				switch (edge) {
					case 0:
						out.set(offset, offset - ring);
						break;
					case 1:
						out.set(ring - offset, offset);
						break;
					case 2:
						out.set(-offset, ring - offset);
						break;
					default:
						out.set(offset - ring, -offset);
						break;
				}
				break;
			case BLOCK:
			default:
				int cols = Math.max(1, (int) Math.ceil(Math.sqrt(total)));
				int rows = Math.max(1, (int) Math.ceil((float) total / cols));
				int col = idx % cols;
				int row = idx / cols;
				out.set(col - (cols - 1) * 0.5f, row - (rows - 1) * 0.5f);
				break;
		}
	}

	public static final class Offset {
		public float x;
		public float y;

		public final void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
}
