/*
 * Helpers that open a ModelBuilder part for triangles with position and normal attributes and a
 * diffuse plus emissive material, then add boxes to it.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;

final class ShapeFactory {
	static MeshPartBuilder createPart(ModelBuilder mb, String id, String diffuse, String emissive) {
		// Unlike CarrierModels.createPart, the material gets no id here.
		return mb.part(id, GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, new Material(
				ColorAttribute.createDiffuse(Color.valueOf(diffuse)),
				ColorAttribute.createEmissive(Color.valueOf(emissive))));
	}

	static void addBox(MeshPartBuilder part, float cx, float cy, float cz, float w, float h, float d) {
		// cx, cy and cz give the box center; w, h and d are full sizes.
		BoxShapeBuilder.build(part, cx, cy, cz, w, h, d);
	}

}
