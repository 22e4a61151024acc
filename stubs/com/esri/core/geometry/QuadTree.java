/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. The spatial index is a JTS quadtree (org.locationtech.jts.index.quadtree).
 */
package com.esri.core.geometry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * An index of integer elements by box. insert returns a handle (0, 1, 2, ... in insertion order);
 * iterators return the handles of elements whose boxes meet a query box, then -1. Boxes may be
 * empty (never returned) or lie outside the extent. Only the element and box arrays are
 * serialized; the JTS index is rebuilt on demand.
 */
public final class QuadTree implements Serializable {
	private static final long serialVersionUID = 1L;

	private int[] elements = new int[16];
	private double[] boxes = new double[64];
	private int count;

	private transient Quadtree index;
	private transient int indexed;

	/** An empty tree. The extent and the height are hints the JTS index does not need. */
	public QuadTree(Envelope2D extent, int height) {
	}

	/** Adds an element with its box; returns its handle. */
	public int insert(int element, Envelope2D box) {
		if (count == elements.length) {
			elements = Arrays.copyOf(elements, 2 * count);
			boxes = Arrays.copyOf(boxes, 8 * count);
		}
		elements[count] = element;
		boxes[4 * count] = box.xmin;
		boxes[4 * count + 1] = box.ymin;
		boxes[4 * count + 2] = box.xmax;
		boxes[4 * count + 3] = box.ymax;
		return count++;
	}

	/** The element stored under the handle. */
	public int getElement(int handle) {
		checkHandle(handle);
		return elements[handle];
	}

	private void checkHandle(int handle) {
		if (handle < 0 || handle >= count)
			throw new IndexOutOfBoundsException("handle " + handle);
	}

	private boolean isBoxEmpty(int h) {
		return Double.isNaN(boxes[4 * h]) || Double.isNaN(boxes[4 * h + 1]) || Double.isNaN(boxes[4 * h + 2])
				|| Double.isNaN(boxes[4 * h + 3]);
	}

	/** Brings the JTS index up to date with the inserted elements. */
	private synchronized Quadtree index() {
		if (index == null) {
			index = new Quadtree();
			indexed = 0;
		}
		for (; indexed < count; indexed++) {
			int h = indexed;
			if (!isBoxEmpty(h))
				index.insert(new org.locationtech.jts.geom.Envelope(boxes[4 * h], boxes[4 * h + 2], boxes[4 * h + 1],
						boxes[4 * h + 3]), h);
		}
		return index;
	}

	/** Handles of the elements whose boxes meet the query box inflated by tolerance, sorted. */
	private int[] query(Envelope2D query, double tolerance) {
		if (query == null || query.isEmpty())
			return new int[0];
		double t = Double.isNaN(tolerance) ? 0 : Math.abs(tolerance);
		double qxmin = query.xmin - t, qymin = query.ymin - t, qxmax = query.xmax + t, qymax = query.ymax + t;
		@SuppressWarnings("unchecked")
		List<Object> candidates = index().query(new org.locationtech.jts.geom.Envelope(qxmin, qxmax, qymin, qymax));
		int[] out = new int[candidates.size()];
		int n = 0;
		for (Object o : candidates) {
			int h = (Integer) o;
			if (boxes[4 * h] <= qxmax && boxes[4 * h + 2] >= qxmin && boxes[4 * h + 1] <= qymax
					&& boxes[4 * h + 3] >= qymin)
				out[n++] = h;
		}
		out = Arrays.copyOf(out, n);
		Arrays.sort(out);
		return out;
	}

	/** An iterator with no query yet; call resetIterator before use. */
	public QuadTreeIterator getIterator() {
		return new QuadTreeIterator(this);
	}

	/** An iterator over the elements whose boxes meet the query box inflated by tolerance. */
	public QuadTreeIterator getIterator(Envelope2D query, double tolerance) {
		QuadTreeIterator it = new QuadTreeIterator(this);
		it.resetIterator(query, tolerance);
		return it;
	}

	/** Iterator over query results; next() returns handles, then -1. */
	public static final class QuadTreeIterator implements Serializable {
		private static final long serialVersionUID = 1L;

		private final QuadTree tree;
		private int[] handles = new int[0];
		private int pos;

		QuadTreeIterator(QuadTree tree) {
			this.tree = tree;
		}

		/** Starts a new query: elements whose boxes meet the query box inflated by tolerance. */
		public void resetIterator(Envelope2D query, double tolerance) {
			handles = tree.query(query, tolerance);
			pos = 0;
		}

		/** The next handle, or -1 when exhausted. */
		public int next() {
			return pos < handles.length ? handles[pos++] : -1;
		}
	}
}
