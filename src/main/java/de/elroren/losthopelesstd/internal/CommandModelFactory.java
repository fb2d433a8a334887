/*
 * Assembles two small command-building models for libGDX out of coloured boxes. Each public method
 * opens a ModelBuilder, lays the shared two-step foundation, adds one part per material, adds
 * three rank lamps and ends the builder. The returned Model belongs to the caller and, being a
 * libGDX Disposable, should be disposed. Every part gets its own material with a diffuse and an
 * emissive colour. Vertices carry only positions and normals, so colour comes from the materials
 * and shading from lighting.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;

/** Builds the two compact command-center models out of boxes. */
final class CommandModelFactory {
  /**
   * The walls box is centred at y 0.35 with height 0.42, so it starts at 0.14, just inside the
   * foundation top at 0.15. Each wall block is then capped by a slightly wider trim slab.
   */
  static Model createInfantryCommandModel() {
    ModelBuilder builder;
    (builder = new ModelBuilder()).begin();
    addFoundation(builder);
    var body = createPart(builder, "command-walls", "66775d", "000000");
    addBox(body, 0, 0.35f, 0, 0.78f, 0.42f, 0.72f);
    addBox(body, -0.23f, 0.64f, -0.12f, 0.28f, 0.26f, 0.42f);
    addBox(body, 0.20f, 0.61f, -0.18f, 0.40f, 0.20f, 0.30f);
    var trim = createPart(builder, "command-trim", "779c78", "000000");
    addBox(trim, 0, 0.55f, 0, 0.84f, 0.08f, 0.78f);
    addBox(trim, -0.23f, 0.80f, -0.12f, 0.34f, 0.06f, 0.48f);
    addBox(trim, 0.20f, 0.74f, -0.18f, 0.44f, 0.06f, 0.34f);
    var recess = createPart(builder, "command-recesses", "202d2c", "000000");
    addBox(recess, 0, 0.31f, 0.366f, 0.20f, 0.32f, 0.025f);
    addBox(recess, -0.395f, 0.35f, -0.06f, 0.025f, 0.18f, 0.40f);
    // The windows use a non-black emissive colour, which adds brightness independent of scene
    // lighting.
    var windows = createPart(builder, "command-windows", "72c4b8", "183f38");
    // Windows sit at x -0.23, 0 and 0.23 and at z 0.37, just in front of the wall face at z 0.36
    // (half of the 0.72 depth).
    for (var index = 0; index < 3; index++)
      addBox(windows, -0.23f + index * 0.23f, 0.45f, 0.37f, 0.12f, 0.06f, 0.025f);
    var antenna = createPart(builder, "command-radio", "a8b3a1", "000000");
    addBox(antenna, -0.23f, 0.96f, -0.18f, 0.035f, 0.28f, 0.035f);
    addBox(antenna, -0.23f, 1.05f, -0.18f, 0.27f, 0.035f, 0.035f);
    addBox(antenna, -0.23f, 0.97f, -0.18f, 0.18f, 0.025f, 0.025f);
    addBox(antenna, 0.20f, 0.81f, -0.18f, 0.18f, 0.08f, 0.18f);
    // Lamps sit at x 0.26 and z 0.386, in front of the wall face.
    addRankLights(builder, 0.36f, 0.386f, "779c78", 0.26f);
    return builder.end();
  }

  static Model createVehicleCommandModel() {
    ModelBuilder builder;
    (builder = new ModelBuilder()).begin();
    addFoundation(builder);
    var body = createPart(builder, "command-walls", "6b7377", "000000");
    addBox(body, 0, 0.33f, -0.08f, 0.82f, 0.38f, 0.60f);
    addBox(body, -0.30f, 0.59f, -0.15f, 0.22f, 0.46f, 0.38f);
    addBox(body, 0.30f, 0.36f, 0.28f, 0.20f, 0.44f, 0.24f);
    var trim = createPart(builder, "command-trim", "cfa15b", "000000");
    addBox(trim, 0, 0.53f, -0.06f, 0.88f, 0.08f, 0.66f);
    addBox(trim, -0.30f, 0.84f, -0.15f, 0.28f, 0.06f, 0.44f);
    addBox(trim, 0.30f, 0.60f, 0.28f, 0.22f, 0.06f, 0.26f);
    var recess = createPart(builder, "command-recesses", "20292e", "000000");
    addBox(recess, -0.07f, 0.32f, 0.23f, 0.48f, 0.32f, 0.035f);
    addBox(recess, 0.16f, 0.59f, -0.12f, 0.24f, 0.05f, 0.34f);
    var steel = createPart(builder, "command-steel", "a4afb0", "000000");
    // Each pass adds one bar across the front recess at y 0.21, 0.28, 0.35 and 0.42, and one rail
    // running along z over the upper recess at x 0.07, 0.13, 0.19 and 0.25.
    for (var index = 0; index < 4; index++) {
      addBox(steel, -0.07f, 0.21f + index * 0.07f, 0.255f, 0.44f, 0.018f, 0.025f);
      addBox(steel, 0.07f + index * 0.06f, 0.63f, -0.12f, 0.025f, 0.025f, 0.30f);
    }
    addBox(steel, -0.30f, 0.96f, -0.15f, 0.035f, 0.20f, 0.035f);
    addBox(steel, -0.30f, 1.06f, -0.15f, 0.24f, 0.08f, 0.14f);
    addBox(steel, -0.30f, 1.11f, -0.15f, 0.32f, 0.025f, 0.20f);
    var windows = createPart(builder, "command-windows", "79bfd4", "173b50");
    addBox(windows, -0.30f, 0.74f, 0.05f, 0.16f, 0.08f, 0.025f);
    addBox(windows, -0.415f, 0.74f, -0.15f, 0.025f, 0.08f, 0.24f);
    var marking = createPart(builder, "command-lane-markings", "d9c77b", "000000");
    addBox(marking, -0.22f, 0.155f, 0.35f, 0.035f, 0.025f, 0.20f);
    addBox(marking, 0.08f, 0.155f, 0.35f, 0.035f, 0.025f, 0.20f);
    // Here the lamps sit at x 0.30 and step down y 0.43, 0.375 and 0.32.
    addRankLights(builder, 0.43f, 0.414f, "cfa15b", 0.30f);
    return builder.end();
  }

  /**
   * The base slab spans y 0 to 0.12 and the narrower 0.88 step spans 0.11 to 0.15, overlapping it
   * by 0.01.
   */
  private static void addFoundation(ModelBuilder builder) {
    var foundation = createPart(builder, "command-foundation", "343c3c", "000000");
    addBox(foundation, 0, 0.06f, 0, 0.94f, 0.12f, 0.94f);
    addBox(foundation, 0, 0.13f, 0, 0.88f, 0.04f, 0.88f);
  }

  private static void addRankLights(ModelBuilder builder, float y, float z, String active,
      float right) {
    // Three lamps step down 0.055 each, giving 0.36, 0.305 and 0.25 for infantry. Only the first
    // uses the active colour and glows.
    for (var index = 1; index <= 3; index++) {
      var light =
          createPart(
              builder,
              "command-rank-" + index,
              index == 1 ? active : "283234",
              index == 1 ? "263a30" : "000000");
      addBox(light, right, y - (index - 1) * 0.055f, z, 0.12f, 0.025f, 0.025f);
    }
  }

  /**
   * ModelBuilder shares one mesh builder among parts with the same vertex attributes, and starting
   * a part ends the previous one. So all boxes for a part must be added before the next createPart
   * call. Colours are six-digit hex strings parsed by Color.valueOf; a black emissive adds no
   * glow.
   */
  private static MeshPartBuilder createPart(
      ModelBuilder builder, String id, String color, String emissive) {
    return builder.part(
        id,
        GL20.GL_TRIANGLES,
        Usage.Position | Usage.Normal,
        new Material(
            id, ColorAttribute.createDiffuse(Color.valueOf(color)),
            ColorAttribute.createEmissive(Color.valueOf(emissive))));
  }

  /**
   * Arguments are the box centre followed by its full width, height and depth, as BoxShapeBuilder
   * takes them.
   */
  private static void addBox(
      MeshPartBuilder parts, float x, float y, float z, float w, float h, float d) {
    BoxShapeBuilder.build(parts, x, y, z, w, h, d);
  }
}
