/*
 * Axis-aligned rectangle with inclusive point tests and strict overlap tests, which the quad tree
 * uses to route and filter points.
 */
package app.geo;

public class Bounds {

	public final double minX;

	public final double maxX;

	public final double minY;

	public final double maxY;

	public final double centerX;

	public final double centerY;

	public Bounds(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		// The midpoints are fixed at construction. For x from 0 to 10, centerX is 5, and QuadTree
		// splits its nodes along these lines.
		this.centerX = (minX + maxX) / 2;
		this.centerY = (minY + maxY) / 2;
	}
	
	public boolean contains(double x, double y) {
		return this.minX <= x && x <= this.maxX && this.minY <= y && y <= this.maxY;
	}
	
	public boolean contains(Point point) {
		return contains(point.x, point.y);
	}
	
	public boolean containsBounds(Bounds bounds) {
		return bounds.minX >= this.minX && bounds.maxX <= this.maxX &&
				bounds.minY >= this.minY && bounds.maxY <= this.maxY;
	}
	
	/**
	 * The comparisons are strict, so rectangles that only share an edge, such as 0..5 and 5..10,
	 * do not intersect.
	 */
	public boolean intersects(double minX, double maxX, double minY, double maxY) {
		return (minX < this.maxX && this.minX < maxX && minY < this.maxY && this.minY < maxY);
	}

    public boolean intersectsBounds(Bounds bounds) {
    	return intersects(bounds.minX, bounds.maxX, bounds.minY, bounds.maxY);
    }

}
