/*
 * Same part and box helpers as the other factories, except that the part carries a vertex
 * transform, so boxes given in local coordinates are baked into the mesh already moved.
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
import com.badlogic.gdx.math.Matrix4;

final class TransformedShapeFactory {
	static MeshPartBuilder createPartWithTransform(ModelBuilder mb, Matrix4 transform, String id, String diffuse, String emissive) {
		MeshPartBuilder part = mb.part(id, GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, new Material(id,
				ColorAttribute.createDiffuse(Color.valueOf(diffuse)),
				ColorAttribute.createEmissive(Color.valueOf(emissive))));
		// The transform applies to vertices added after this call, so every box added through the
		// returned part comes out transformed.
		part.setVertexTransform(transform);
		return part;
	}

	static void addBox(MeshPartBuilder part, float cx, float cy, float cz, float w, float h, float d) {
		BoxShapeBuilder.build(part, cx, cy, cz, w, h, d);
	}
}
