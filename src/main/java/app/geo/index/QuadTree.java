/*
 * Point index that keeps items in leaf lists and splits a leaf into four equal quadrants once it
 * holds more than 50 items. insert routes each item down the tree by comparing its location with
 * node centres. search visits only nodes that overlap the query, and it checks single points only
 * in leaves the query partly covers. A node holds either children or items, never both.
 */
package app.geo.index;

import app.geo.Bounds;
import app.geo.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QuadTree<T extends QuadTree.QuadTreeItem> {

	private final Bounds bounds;

	private final int depth;

	/**
	 * Child order is 0 low x low y, 1 high x low y, 2 low x high y, 3 high x high y, and both
	 * insertAt and subdivide rely on it.
	 */
	private List<QuadTree<T>> children = null;

	private List<T> items;

	public interface QuadTreeItem {
		Point getLocation();
	}

	private QuadTree(Bounds bounds, int depth) {
		this.bounds = bounds;
		this.depth = depth;
	}

	public QuadTree(double minX, double maxX, double minY, double maxY) {
		this(new Bounds(minX, maxX, minY, maxY), 0);
	}

	public QuadTree(Bounds bounds) {
		this(bounds, 0);
	}

	private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
		this(new Bounds(minX, maxX, minY, maxY), depth);
	}

	public void insert(T quadTreeItem) {
		final Point pt = quadTreeItem.getLocation();
		// An item whose location lies outside the root bounds is dropped without notice.
		if (bounds.contains(pt.x, pt.y)) {
			insertAt(pt.x, pt.y, quadTreeItem);
		}
	}

	private void insertAt(double x, double y, T quadTreeItem) {
		if (children != null) {
			// A point that lies exactly on a centre line goes to the higher-coordinate quadrant.
			if (y < bounds.centerY) {
				if (x < bounds.centerX) {
					children.get(0).insertAt(x, y, quadTreeItem);
				} else {
					children.get(1).insertAt(x, y, quadTreeItem);
				}
			} else {
				if (x < bounds.centerX) {
					children.get(2).insertAt(x, y, quadTreeItem);
				} else {
					children.get(3).insertAt(x, y, quadTreeItem);
				}
			}

		} else {

			if (items == null) {
				items = new ArrayList<T>();
			}
			items.add(quadTreeItem);
			// The 51st item triggers a split. At depth 40 a leaf keeps growing instead.
			if (items.size() > 50 && depth < 40) {
				subdivide();
			}
		}
	}

	private void subdivide() {
		children = new ArrayList<QuadTree<T>>(4);
		children.add(new QuadTree<T>(bounds.minX, bounds.centerX, bounds.minY, bounds.centerY, depth + 1));
		children.add(new QuadTree<T>(bounds.centerX, bounds.maxX, bounds.minY, bounds.centerY, depth + 1));
		children.add(new QuadTree<T>(bounds.minX, bounds.centerX, bounds.centerY, bounds.maxY, depth + 1));
		children.add(new QuadTree<T>(bounds.centerX, bounds.maxX, bounds.centerY, bounds.maxY, depth + 1));
		// Because children is now set, insertAt routes each old item to a child, and this node
		// keeps none.
		final List<T> oldItems = items;
		items = null;
		for (T item : oldItems) {
			insertAt(item.getLocation().x, item.getLocation().y, item);
		}
	}

	public void clear() {
		children = null;
		if (items != null) {
			items.clear();
		}
	}

	public Collection<T> search(Bounds bounds) {
		final Collection<T> result = new ArrayList<T>();
		collectInto(bounds, result);
		return result;
	}

	private void collectInto(Bounds bounds, Collection<T> result) {
		
		if (!this.bounds.intersectsBounds(bounds)) {
			return;
		}

		if (children != null) {
			for (QuadTree<T> quadTree : children) {
				quadTree.collectInto(bounds, result);
			}
		} else if (items != null) {
			// When the leaf lies wholly inside the query, all its items are copied without
			// checking each point.
			if (bounds.containsBounds(this.bounds)) {
				result.addAll(items);
			} else {
				for (T item : items) {
					if (bounds.contains(item.getLocation())) {
						result.add(item);
					}
				}
			}
		}
	}
}
