package de.elroren.losthopelesstd.internal;

/**
 * An immutable set of particle parameters; values are stored without validation. The shorter
 * constructors default loops and mirrored to false.
 */
public final class ParticleSpec {
    public final float startSize;
    public final float endSize;
    public final int frameCount;
    public final int frameRate;
    public final boolean loops;
    public final boolean mirrored;

    public ParticleSpec(float startSize, float endSize, int frameCount, int frameRate) {
        this(startSize, endSize, frameCount, frameRate, false);
    }

    public ParticleSpec(float startSize, float endSize, int frameCount, int frameRate, boolean loops) {
        this(startSize, endSize, frameCount, frameRate, loops, false);
    }

    public ParticleSpec(float startSize, float endSize, int frameCount, int frameRate, boolean loops, boolean mirrored) {
        this.startSize = startSize;
        this.endSize = endSize;
        this.frameCount = frameCount;
        this.frameRate = frameRate;
        this.loops = loops;
        this.mirrored = mirrored;
    }
}
