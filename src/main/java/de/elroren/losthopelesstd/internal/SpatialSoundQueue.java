/*
 * Collects positional sound requests during a frame for AudioManager to rank and play, merging
 * near-duplicates and capping the list at 256 entries.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public final class SpatialSoundQueue {
    final List<SoundRequest> requests = new ArrayList<>();

    public void requestSound(SoundEffect effect, Vector3 position) {
        requestSoundWithVolume(effect, position, 1f);
    }

    public void requestSoundWithVolume(SoundEffect effect, Vector3 position, float volume) {
        // Invalid requests are ignored without notice, and a volume above 1 is clamped to 1.
        if (effect == null || position == null || !Float.isFinite(volume) || volume <= 0f) return;
        // Requests of the same effect at nearly the same spot merge into the loudest one.
        for (SoundRequest request : requests) if (request.effect == effect && request.position.dst2(position) < 0.04f) {
            request.volume = Math.max(request.volume, Math.min(1f, volume));
            return;
        }
        // Once 256 distinct requests exist, further ones are dropped for the frame.
        if (requests.size() < 256) requests.add(new SoundRequest(effect, position, Math.min(1f, volume)));
    }

    public void clear() {
        requests.clear();
    }

    static final class SoundRequest {
        final SoundEffect effect;
        final Vector3 position;
        float volume;
        /**
         * AudioManager.update fills in gain and pan before sorting.
         */
        float gain;
        float pan;

        SoundRequest(SoundEffect effect, Vector3 position, float volume) {
            this.effect = effect;
            // The position is copied, so the caller may reuse its vector.
            this.position = new Vector3(position);
            this.volume = volume;
        }
    }
}
