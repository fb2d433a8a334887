/*
 * Pairs a found route's waypoints with its breach flag; both fields are final and set once in the
 * constructor.
 */
package de.elroren.losthopelesstd.internal;

import java.util.List;

public final class PathResult {
    public final List<Waypoint> waypoints;
    public final boolean breach;

    public PathResult(List<Waypoint> waypoints, boolean breach) {
        this.waypoints = waypoints;
        this.breach = breach;
    }
}
