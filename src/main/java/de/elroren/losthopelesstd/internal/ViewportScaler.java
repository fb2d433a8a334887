/*
 * Maps physical window pixels to a smaller virtual resolution. resize picks a scale in quarter
 * steps against a 1920x1080 reference, never below 1. mapX, mapY and mapVector turn physical
 * points into virtual ones, and mapRect turns a virtual rectangle back into physical pixels.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

public final class ViewportScaler {
    private int viewWidth = 1;
    private int viewHeight = 1;
    int scaledWidth = 1;
    int scaledHeight = 1;
    float scale = 1f;

    public final void resize(int width, int height) {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        float rawScale = Math.min(viewWidth / 1920f, viewHeight / 1080f);
        // Rounds to the nearest quarter: 2560x1440 gives raw 1.333, then 1.25 and a virtual
        // 2048x1152. Windows smaller than the reference keep scale 1.
        scale = Math.max(1f, Math.round(rawScale * 4f) / 4f);
        scaledWidth = Math.max(1, Math.round(viewWidth / scale));
        scaledHeight = Math.max(1, Math.round(viewHeight / scale));
    }

    public final int mapX(int physicalX) {
        // The double cast keeps the product from overflowing int, and floor keeps the edge pixel
        // inside the virtual width.
        return (int) Math.floor(physicalX * (double) scaledWidth / viewWidth);
    }

    public final int mapY(int physicalY) {
        return (int) Math.floor(physicalY * (double) scaledHeight / viewHeight);
    }

    public final Vector3 mapVector(Vector3 point) {
        point.x *= (float) scaledWidth / viewWidth;
        point.y *= (float) scaledHeight / viewHeight;
        return point;
    }

    /**
     * Rounds each edge separately, so touching rectangles still share an edge after mapping.
     */
    public final Rectangle mapRect(Rectangle source, Rectangle destination) {
        float left = Math.round(source.x * viewWidth / scaledWidth);
        float bottom = Math.round(source.y * viewHeight / scaledHeight);
        float right = Math.round((source.x + source.width) * viewWidth / scaledWidth);
        float top = Math.round((source.y + source.height) * viewHeight / scaledHeight);
        return destination.set(left, bottom, right - left, top - bottom);
    }
}
