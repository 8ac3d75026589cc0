/*
 * Holds one immutable pair of world coordinates; both fields are final, so a point never changes
 * after it is built and the quad tree and clusters can share it.
 */
package app.geo;

/**
 * A point in the map's flat world coordinates (x east, y south), as the Mercator projection and
 * the quad tree use it.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point{x=" + x + ", y=" + y + "}";
    }
}
