/*
 * Holds the scene environment, its ambient and fog colors, its directional and point lights, and
 * time-driven updates for some of the point lights. time is public and is read by wave and by both
 * update methods, so callers advance it. updateFlickerLight writes lampPosition through
 * setLampPosition and then reads it back. The light arrays start with null entries, and both
 * update methods call set on entries, so those slots must be filled before the first update.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

public final class SceneLighting {
    public final Environment environment = new Environment();
    public final ColorAttribute ambientAttribute = new ColorAttribute(ColorAttribute.AmbientLight, 0.16f, 0.17f, 0.19f, 1f);
    public final ColorAttribute fogAttribute = new ColorAttribute(ColorAttribute.Fog, 0.058f, 0.07f, 0.074f, 1f);
    public final DirectionalLight sunLight = new DirectionalLight();
    public final DirectionalLight fillLight = new DirectionalLight();
    public final PointLight leadPointLight = new PointLight();
    public final PointLight secondPointLight = new PointLight();
    public final PointLight thirdPointLight = new PointLight();
    public final PointLight fourthPointLight = new PointLight();
    public final PointLight fifthPointLight = new PointLight();
    /**
     * Only flickerLights and trailLights are written by the methods here.
     */
    public final PointLight[] flickerLights = new PointLight[2];
    public final PointLight[] pulseLights = new PointLight[3];
    public final PointLight[] glowLights = new PointLight[2];
    public final PointLight[] sparkLights = new PointLight[4];
    public final PointLight[] trailLights = new PointLight[5];
    public final Vector3 lampPosition = new Vector3();
    public final Vector3 scratchPosition = new Vector3();
    public float time;
    public void updateFlickerLight(int index, float lane, float phaseOffset, float phaseScale) {
        // An index out of range is ignored rather than raising an error.
        if (index < 0 || index >= flickerLights.length) return;
        // Swaying angle in degrees, converted to radians
        float orbitAngle = (phaseOffset + MathUtils.sin(time * 0.62f + index * 1.6f) * 8f * phaseScale) * MathUtils.degreesToRadians;
        // wave returns 0 to 1, so the radius stays between 0.36 and 0.44.
        float radius = 0.36f + wave(0.7f + index * 0.2f, 2.9f, index) * 0.08f;
        // The lamp circles a point at x = lane, z = −0.92, height 0.8; an angle of 0 places it at
        // z = −0.92 + radius.
        setLampPosition(lane + MathUtils.sin(orbitAngle) * radius, 0.8f, -0.92f + MathUtils.cos(orbitAngle) * radius);
        float strength = wave(2.1f + index * 0.35f, 6.2f, index * 0.8f);
        // As strength goes from 0 to 1, green rises from 0.44 to 0.50 and intensity from 1.05 to
        // 1.40.
        flickerLights[index].set(0.55f, 0.44f + strength * 0.06f, 0.24f, lampPosition.x, lampPosition.y, lampPosition.z, 1.05f + strength * 0.35f);
    }
    public void updateTrailLights(List<SupplyMarker> markers) {
        int trailCount = 0;
        // Markers are walked from the end of the list, so later ones get lights first. At most
        // five are lit, and markers with glow at or below 0 use no slot.
        for (int i = markers.size() - 1; i >= 0 && trailCount < trailLights.length; i--) {
            SupplyMarker marker = markers.get(i);
            float intensity = marker.computeGlow(time);
            if (intensity <= 0f) continue;
            marker.getRenderPosition(scratchPosition);
            trailLights[trailCount].set(SupplyMarker.getLightRed(), SupplyMarker.getLightGreen(), SupplyMarker.getLightBlue(), scratchPosition.x, scratchPosition.y, scratchPosition.z, intensity);
            trailCount++;
        }
        // Unused slots are switched off and moved below the board
        for (; trailCount < trailLights.length; trailCount++) {
            trailLights[trailCount].set(0f, 0f, 0f, 0f, -20f, 0f, 0f);
        }
    }
    public float wave(float lowFrequency, float highFrequency, float phase) {
        float slow = MathUtils.sin(time * lowFrequency + phase) * 0.32f;
        float fast = MathUtils.sin(time * highFrequency) * 0.18f;
        // Both sines at their peak give 0.5 + 0.32 + 0.18 = 1.0, and both at their trough give
        // 0.0, so the clamp only holds the result to 0 to 1 against float rounding.
        return MathUtils.clamp(0.5f + slow + fast, 0f, 1f);
    }
    public void setLampGridPosition(int x, int y, float height) {
        // Grid cell 63 maps to world 0 on x and z; for example cell (64, 60) gives x 1 and z −3.
        lampPosition.set(x - 63, height, y - 63);
    }
    public void setLampPosition(float x, float y, float z) {
        lampPosition.set(x, y, z);
    }
}
