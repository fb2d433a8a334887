/*
 * Defines three drawing modes, each a fixed mix of filled faces, edge drawing and depth testing
 * with one shared colour; only WIREFRAME turns off both filling and depth testing.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;

public enum RenderMode {
	SOLID("Solid", true, false, true, Color.valueOf("d2b05aff")),
	WIREFRAME_HIDDEN("Hidden-Edge Wireframe", true, true, true, Color.valueOf("d2b05aff")),
	WIREFRAME("Wireframe", false, true, false, Color.valueOf("d2b05aff"));

	private final String displayName;
	public final boolean filled;
	public final boolean showEdges;
	public final boolean depthTest;
	public final Color color;

	RenderMode(String displayName, boolean filled, boolean showEdges, boolean depthTest, Color color) {
		this.displayName = displayName;
		this.filled = filled;
		this.showEdges = showEdges;
		this.depthTest = depthTest;
		this.color = color;
	}
}
