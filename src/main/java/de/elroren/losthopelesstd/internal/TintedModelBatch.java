/*
 * A ModelBatch that skips ModelInstances outside the camera frustum and, while tintEnabled is set,
 * draws everything darkened. In tint mode, render gives the base batch a provider that collects
 * the real renderables and swaps each material for a cached copy with scaled-down colours. The
 * copies are keyed by the identity of their source material and kept until clearCache or dispose
 * runs.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

import java.util.IdentityHashMap;
import java.util.Map;

public final class TintedModelBatch extends ModelBatch {

    /**
     * Uses identity keys, so materials that look equal still get separate copies; each copy is
     * shared by every renderable that uses the same source material.
     */
    private final Map<Material, Material> tintedMaterials = new IdentityHashMap<>();
    public boolean tintEnabled;
    private final Array<Renderable> renderables = new Array<>();
    private RenderableProvider currentProvider;
    private final RenderableProvider tintProvider = this::collectTinted;

    public TintedModelBatch(ShaderProvider shaderProvider) {
        super(null, shaderProvider, new BlendAwareRenderableSorter());
    }

    @Override
    public void render(RenderableProvider provider) {
        render(provider, (Environment) null);
    }

    @Override
    public void render(RenderableProvider provider, Environment environment) {
        // With no camera set, or for a provider that isn't a ModelInstance, no culling is done.
        boolean visible = getCamera() == null || !(provider instanceof ModelInstance)
            || BoundingBoxCache.isInFrustum(getCamera(), (ModelInstance) provider);
        if (!visible) {
            return;
        }
        if (!tintEnabled) {
            super.render(provider, environment);
            return;
        }
        // The provider is kept in a field because super.render calls back into collectTinted; the
        // finally block clears it and the scratch list even if rendering throws.
        currentProvider = provider;
        try {
            super.render(tintProvider, environment);
        } finally {
            currentProvider = null;
            renderables.clear();
        }
    }

    public void clearCache() {
        tintedMaterials.clear();
    }

    @Override
    public void dispose() {
        clearCache();
        super.dispose();
    }

    private void collectTinted(Array<Renderable> output, Pool<Renderable> pool) {
        currentProvider.getRenderables(renderables, pool);
        for (Renderable source : renderables) {
            Renderable tinted = pool.obtain().set(source);
            // Colours are taken again from the source on every call, so changes to the source
            // material show up in its tinted copy.
            Material tintMaterial = tintedMaterials.computeIfAbsent(source.material, material -> {
                Material copy = material.copy();
                // A copy without a diffuse colour gets one, so the darkening below has something
                // to write to.
                if (!copy.has(ColorAttribute.Diffuse)) {
                    copy.set(ColorAttribute.createDiffuse(1f, 1f, 1f, 1f));
                }
                return copy;
            });
            ColorAttribute diffuse = tintMaterial.get(ColorAttribute.class, ColorAttribute.Diffuse);
            ColorAttribute sourceDiffuse = source.material.get(ColorAttribute.class, ColorAttribute.Diffuse);
            if (sourceDiffuse == null) {
                diffuse.color.set(1f, 1f, 1f, 1f);
            } else {
                diffuse.color.set(sourceDiffuse.color);
            }
            // Example: a source diffuse of (1, 0.5, 0.2, 1) becomes (0.45, 0.225, 0.09, 1). Alpha
            // is left alone, and a material with no diffuse renders as 0.45 grey.
            diffuse.color.r *= 0.45f;
            diffuse.color.g *= 0.45f;
            diffuse.color.b *= 0.45f;
            ColorAttribute emissive = tintMaterial.get(ColorAttribute.class, ColorAttribute.Emissive);
            ColorAttribute sourceEmissive = source.material.get(ColorAttribute.class, ColorAttribute.Emissive);
            // Emissive is scaled to a fifth only when both the copy and the source have one.
            if (emissive != null && sourceEmissive != null) {
                emissive.color.set(sourceEmissive.color);
                emissive.color.r *= 0.2f;
                emissive.color.g *= 0.2f;
                emissive.color.b *= 0.2f;
            }
            tinted.material = tintMaterial;
            output.add(tinted);
        }
    }
}
