/*
 * Creates and holds the textures for UI icons, stored per enum constant in EnumMaps plus a
 * separate gold icon. loadTextures fills every map and must run before the getters, which return
 * null until then. Some icons are read from image files under ui/icons, while the rest are painted
 * rectangle by rectangle into 24×24 Pixmaps and uploaded as textures. All icons use nearest
 * filtering, so their pixel edges stay sharp when scaled.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public final class UiTextures {
    /**
     * File names come from the lower-cased constant name, so a constant FOO loads
     * ui/icons/foo.png; Locale.ROOT keeps that lower-casing the same whatever the default locale.
     */
    public final Map<Resource, Texture> resourceIcons = new EnumMap<>(Resource.class);
    public final Map<GameSpeed, Texture> speedIcons = new EnumMap<>(GameSpeed.class);
    public final Map<Category, Texture> buildTabIcons = new EnumMap<>(Category.class);
    public final Map<UnitCategory2, Texture> unitCategoryIcons = new EnumMap<>(UnitCategory2.class);
    /**
     * speedIcons and targetPriorityIcons have no getter and are read through these public fields.
     */
    public final Map<TargetPriority, Texture> targetPriorityIcons = new EnumMap<>(TargetPriority.class);
    public Texture goldIcon;

    /**
     * Each Texture is uploaded to the GPU, so this must run on the thread that owns the OpenGL
     * context. Any Category or TargetPriority constant without a drawing branch throws
     * IllegalArgumentException partway through, leaving the maps partly filled.
     */
    public final void loadTextures() {
        goldIcon = loadIcon("gold.png");
        for (Resource resource : Resource.values()) {
            resourceIcons.put(resource, loadIcon(resource.name().toLowerCase(Locale.ROOT) + ".png"));
        }
        for (GameSpeed speed : GameSpeed.values()) {
            speedIcons.put(speed, loadIcon(speed.iconFile));
        }
        for (Category category : Category.values()) {
            buildTabIcons.put(category, createBuildTabTexture(category));
        }
        for (UnitCategory2 category : UnitCategory2.values()) {
            // INFANTRY reuses the UNITS build-tab drawing as its own texture instance, VEHICLES
            // gets its own drawing, and any other constant gets the else branch of
            // createUnitCategoryTexture.
            unitCategoryIcons.put(category, category == UnitCategory2.INFANTRY
                    ? createBuildTabTexture(Category.UNITS)
                    : createUnitCategoryTexture(category));
        }
        for (TargetPriority priority : TargetPriority.values()) {
            targetPriorityIcons.put(priority, createTargetPriorityTexture(priority));
        }
    }

    public final Texture getGoldIcon() {
        return goldIcon;
    }

    /**
     * Returns null for a key with no entry, which is the case for every key before loadTextures
     * has run.
     */
    public final Texture getResourceIcon(Resource resource) {
        return resourceIcons.get(resource);
    }

    public final Texture getBuildTabIcon(Category category) {
        return buildTabIcons.get(category);
    }

    public final Texture getUnitCategoryIcon(UnitCategory2 category) {
        return unitCategoryIcons.get(category);
    }

    private static Texture createBuildTabTexture(Category category) {
        Pixmap pixmap = new Pixmap(24, 24, Pixmap.Format.RGBA8888);
        switch (category) {
            // Later fills paint over earlier ones, so order matters: the dim base at (4,19,16,3)
            // covers rows 19–21, the light strip at (4,18,16,2) covers rows 18–19, leaving only
            // rows 20–21 dim.
            case TOWERS -> {
                pixmap.setColor(Palette.textDim);
                pixmap.fillRectangle(9, 12, 7, 7);
                pixmap.fillRectangle(4, 19, 16, 3);
                pixmap.setColor(Palette.textLight);
                pixmap.fillRectangle(5, 6, 12, 8);
                pixmap.fillRectangle(15, 8, 8, 3);
                pixmap.fillRectangle(4, 18, 16, 2);
                pixmap.setColor(Palette.iron);
                pixmap.fillRectangle(5, 12, 12, 2);
                pixmap.setColor(Palette.cyan);
                pixmap.fillRectangle(8, 8, 3, 3);
            }
            case BUILDINGS -> {
                pixmap.setColor(Palette.textDim);
                pixmap.fillRectangle(3, 10, 19, 12);
                pixmap.fillRectangle(17, 2, 4, 9);
                pixmap.setColor(Palette.textLight);
                pixmap.fillRectangle(3, 7, 5, 4);
                pixmap.fillRectangle(9, 5, 5, 6);
                pixmap.fillRectangle(3, 11, 19, 2);
                pixmap.fillRectangle(16, 2, 6, 2);
                pixmap.setColor(Palette.steel);
                pixmap.fillRectangle(11, 16, 5, 6);
                pixmap.setColor(Palette.accent);
                pixmap.fillRectangle(5, 15, 3, 3);
                pixmap.setColor(Palette.cyan);
                pixmap.fillRectangle(18, 15, 2, 3);
            }
            case UNITS -> {
                pixmap.setColor(Palette.textDim);
                pixmap.fillRectangle(8, 7, 8, 6);
                pixmap.fillRectangle(3, 15, 4, 6);
                pixmap.fillRectangle(17, 15, 4, 6);
                pixmap.setColor(Palette.textLight);
                pixmap.fillRectangle(7, 3, 10, 4);
                pixmap.fillRectangle(5, 7, 14, 2);
                pixmap.fillRectangle(7, 14, 10, 8);
                pixmap.setColor(Palette.iron);
                pixmap.fillRectangle(7, 20, 10, 2);
                pixmap.setColor(Palette.cyan);
                pixmap.fillRectangle(9, 9, 6, 2);
                pixmap.setColor(Palette.accent);
                pixmap.fillRectangle(11, 16, 2, 2);
            }
            // Only TOWERS, BUILDINGS and UNITS have drawings; any other category is rejected.
            default -> throw new IllegalArgumentException("Unsupported build tab: " + category);
        }
        // The Texture takes its own copy of the pixels on the GPU, so the Pixmap can be disposed
        // straight after.
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        pixmap.dispose();
        return texture;
    }

    private static Texture createUnitCategoryTexture(UnitCategory2 category) {
        Pixmap pixmap = new Pixmap(24, 24, Pixmap.Format.RGBA8888);
        if (category == UnitCategory2.VEHICLES) {
            pixmap.setColor(Palette.textDim);
            pixmap.fillRectangle(2, 15, 20, 7);
            pixmap.setColor(Palette.textLight);
            pixmap.fillRectangle(3, 11, 18, 6);
            pixmap.fillRectangle(8, 6, 9, 6);
            pixmap.fillRectangle(15, 7, 9, 3);
            pixmap.setColor(Palette.steel);
            pixmap.fillRectangle(4, 18, 16, 2);
            // Draws blocks at x = 5, 10 and 15; the x < 20 bound stops before a fourth.
            for (int x = 5; x < 20; x += 5) pixmap.fillRectangle(x, 17, 2, 4);
            pixmap.setColor(Palette.accent);
            pixmap.fillRectangle(5, 12, 3, 2);
            pixmap.setColor(Palette.cyan);
            pixmap.fillRectangle(10, 7, 3, 2);
        } else {
            pixmap.setColor(Palette.accent);
            pixmap.fillRectangle(3, 2, 18, 12);
            pixmap.fillRectangle(5, 14, 14, 4);
            pixmap.fillRectangle(8, 18, 8, 3);
            pixmap.fillRectangle(10, 21, 4, 2);
            pixmap.setColor(Palette.steel);
            pixmap.fillRectangle(5, 4, 14, 9);
            pixmap.fillRectangle(7, 13, 10, 3);
            pixmap.fillRectangle(10, 16, 4, 3);
            pixmap.setColor(Palette.textLight);
            pixmap.fillRectangle(10, 5, 4, 10);
            pixmap.fillRectangle(7, 8, 10, 4);
            pixmap.setColor(Palette.cyan);
            pixmap.fillRectangle(10, 8, 4, 4);
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        pixmap.dispose();
        return texture;
    }

    private static Texture createTargetPriorityTexture(TargetPriority priority) {
        Pixmap pixmap = new Pixmap(24, 24, Pixmap.Format.RGBA8888);
        switch (priority) {
            case FIRST -> {
                pixmap.setColor(Palette.textLight);
                pixmap.fillRectangle(14, 9, 8, 11);
                pixmap.fillRectangle(12, 7, 12, 3);
                pixmap.fillRectangle(16, 5, 4, 2);
                pixmap.setColor(Palette.cyan);
                pixmap.fillRectangle(17, 12, 2, 3);
                pixmap.setColor(Palette.accent);
                pixmap.fillRectangle(1, 13, 10, 3);
                pixmap.fillRectangle(7, 10, 2, 9);
                pixmap.fillRectangle(9, 12, 2, 5);
            }
            case NEAREST -> {
                pixmap.setColor(Palette.textLight);
                pixmap.fillRectangle(4, 4, 6, 2);
                pixmap.fillRectangle(4, 4, 2, 6);
                pixmap.fillRectangle(14, 4, 6, 2);
                pixmap.fillRectangle(18, 4, 2, 6);
                pixmap.fillRectangle(4, 18, 6, 2);
                pixmap.fillRectangle(4, 14, 2, 6);
                pixmap.fillRectangle(14, 18, 6, 2);
                pixmap.fillRectangle(18, 14, 2, 6);
                pixmap.setColor(Palette.cyan);
                pixmap.fillRectangle(10, 8, 4, 8);
                pixmap.fillRectangle(8, 10, 8, 4);
            }
            case STRONGEST -> {
                pixmap.setColor(Palette.textLight);
                pixmap.fillRectangle(4, 3, 16, 12);
                pixmap.fillRectangle(6, 15, 12, 3);
                pixmap.fillRectangle(8, 18, 8, 2);
                pixmap.fillRectangle(10, 20, 4, 2);
                pixmap.setColor(Palette.iron);
                pixmap.fillRectangle(6, 5, 12, 9);
                pixmap.setColor(Palette.accent);
                pixmap.fillRectangle(8, 7, 8, 2);
                pixmap.fillRectangle(8, 11, 8, 2);
            }
            // Both cases share one frame and a steel track over x = 4–19; MOST_HP then covers the
            // whole 16-pixel track in cyan, while LOW_HP fills only the first 4 pixels in the
            // alert color.
            case MOST_HP, LOW_HP -> {
                pixmap.setColor(Palette.textLight);
                pixmap.fillRectangle(10, 2, 4, 10);
                pixmap.fillRectangle(7, 5, 10, 4);
                pixmap.fillRectangle(2, 15, 20, 7);
                pixmap.setColor(Palette.steel);
                pixmap.fillRectangle(4, 17, 16, 3);
                pixmap.setColor(priority == TargetPriority.MOST_HP ? Palette.cyan : Palette.alert);
                pixmap.fillRectangle(4, 17, priority == TargetPriority.MOST_HP ? 16 : 4, 3);
            }
            // Any priority outside the five handled cases is rejected with
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unsupported target priority: " + priority);
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        pixmap.dispose();
        return texture;
    }


    /**
     * Paths are relative to the internal assets under ui/icons/; libGDX throws when the file is
     * missing or cannot be decoded. These textures are loaded without mipmaps.
     */
    private static Texture loadIcon(String fileName) {
        Texture texture = new Texture(Gdx.files.internal("ui/icons/" + fileName));
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return texture;
    }

}
