package de.elroren.losthopelesstd.internal;

import java.util.List;

public final class ParticleSequence {
    public final List<ParticleSpec> frames;
    public final boolean looping;

    /**
     * Keeps the caller's list reference without copying, so later changes to that list show up
     * here.
     */
    public ParticleSequence(List<ParticleSpec> frames, boolean looping) {
        this.frames = frames;
        this.looping = looping;
    }
}
