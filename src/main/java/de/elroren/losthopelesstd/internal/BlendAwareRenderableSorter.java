/*
 * Opaque pairs are ordered by the identity hash of their shader, then their environment, then by
 * material comparison, then by mesh identity, and the default comparison breaks any remaining tie.
 * A blending attribute with blended set on either renderable sends the pair straight to the
 * default sorter.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DefaultRenderableSorter;

/**
 * Default renderable sorter that groups opaque renderables by shader,
 * environment, material and mesh; any pair involving a blended renderable
 * keeps the default ordering.
 */
public final class BlendAwareRenderableSorter extends DefaultRenderableSorter {

	@Override
	public final int compare(Renderable a, Renderable b) {
		if (isBlended(a) || isBlended(b)) return super.compare(a, b);

		int c = compareIdentity(a.shader, b.shader);
		if (c != 0) return c;

		c = compareIdentity(a.environment, b.environment);
		if (c != 0) return c;

		c = a.material.compareTo(b.material);
		if (c != 0) return c;

		c = compareIdentity(a.meshPart.mesh, b.meshPart.mesh);
		if (c != 0) return c;

		return super.compare(a, b);
	}

	private static boolean isBlended(Renderable renderable) {
		BlendingAttribute attribute = (BlendingAttribute) renderable.material.get(BlendingAttribute.Type);
		return attribute != null && attribute.blended;
	}

	/**
	 * Identity hashes give an arbitrary per-object order; two distinct objects with the same hash
	 * compare as equal here and fall through to the next key.
	 */
	private static int compareIdentity(Object a, Object b) {
		return Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
	}
}
