/*
 * Builds one carrier model from axis-aligned boxes grouped into named parts, each with its own
 * diffuse and emissive material. buildCarrier opens the ModelBuilder, gets each part from
 * createPart and fills it through addBox, then ends the builder into a Model; a box lands in
 * whichever part builder it is passed.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;

final class CarrierModels {
	static Model buildCarrier() {
		ModelBuilder mb = new ModelBuilder();
		mb.begin();
		MeshPartBuilder hull = createPart(mb, "foundation", "363c36", "000000");
		// addBox takes a center and full sizes, so this slab spans height 0 to 0.13, the next 0.11
		// to 0.19, and the deck below 0.19 to 0.22, each layer resting on the one under it.
		addBox(hull, 0.0f, 0.065f, 0.0f, 0.94f, 0.13f, 0.94f);
		addBox(hull, 0.0f, 0.15f, 0.0f, 0.86f, 0.08f, 0.86f);
		MeshPartBuilder pad = createPart(mb, "landing-deck", "62685a", "000000");
		addBox(pad, 0.0f, 0.205f, 0.04f, 0.74f, 0.03f, 0.66f);
		addBox(pad, -0.34f, 0.26f, -0.34f, 0.14f, 0.14f, 0.16f);
		addBox(pad, 0.31f, 0.35f, -0.34f, 0.22f, 0.32f, 0.18f);
		MeshPartBuilder paint = createPart(mb, "landing-markings", "e3b957", "171002");
		// Centered at 0.225 with height 0.012, the markings span 0.219 to 0.231, just above the
		// deck top at 0.22.
		addBox(paint, -0.13f, 0.225f, 0.04f, 0.045f, 0.012f, 0.3f);
		addBox(paint, 0.13f, 0.225f, 0.04f, 0.045f, 0.012f, 0.3f);
		addBox(paint, 0.0f, 0.225f, 0.04f, 0.26f, 0.012f, 0.045f);
		// Five stripes per edge, 0.15 apart: along x from -0.3 to 0.3, and along z from -0.28 to
		// 0.32.
		for (int i = 0; i < 5; ++i) {
			addBox(paint, -0.3f + i * 0.15f, 0.195f, 0.43f, 0.08f, 0.018f, 0.035f);
			addBox(paint, -0.43f, 0.195f, -0.28f + i * 0.15f, 0.035f, 0.018f, 0.08f);
		}
		MeshPartBuilder lights = createPart(mb, "landing-lights", "7ee6dd", "236b67");
		for (float x : new float[]{-1.0f, 1.0f}) {
			for (float z : new float[]{-1.0f, 1.0f}) {
				addBox(lights, x * 0.39f, 0.21f, z * 0.38f, 0.04f, 0.035f, 0.04f);
			}
		}
		// Sits on the box below it, whose top is 0.35 + 0.16 = 0.51.
		addBox(lights, 0.31f, 0.53f, -0.34f, 0.1f, 0.035f, 0.06f);
		// Each lamp gets its own part and material, refuel-light-0 to refuel-light-4, instead of
		// sharing one.
		for (int i = 0; i < 5; i++) {
			MeshPartBuilder lamp = createPart(mb, "refuel-light-" + i, "1c3436", "030b0c");
			addBox(lamp, 0.405f, 0.245f, -0.16f + i * 0.105f, 0.065f, 0.035f, 0.065f);
		}
		return mb.end();
	}

	static MeshPartBuilder createPart(ModelBuilder mb, String id, String diffuse, String emissive) {
		// The material shares the part id, so it can be found by that id.
		return mb.part(id, GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, new Material(id,
				ColorAttribute.createDiffuse(Color.valueOf(diffuse)),
				ColorAttribute.createEmissive(Color.valueOf(emissive))));
	}

	static void addBox(MeshPartBuilder part, float cx, float cy, float cz, float w, float h, float d) {
		BoxShapeBuilder.build(part, cx, cy, cz, w, h, d);
	}
}
