/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A scanline polygon fill written for it; no library offers one.
 */
package com.esri.core.geometry;

import java.util.Arrays;

/**
 * Fills the area enclosed by a set of edges on a width x height pixel grid. Pixel (x, y) is filled
 * when its centre (x + 0.5, y + 0.5) is inside. Filled runs are reported through the callback as
 * triples (x start, x end exclusive, y), batched; flush() reports the rest.
 */
public final class SimpleRasterizer {

	/** Even-odd fill rule. */
	public static final int EVEN_ODD = 0;
	/** Non-zero winding fill rule. */
	public static final int WINDING = 1;

	/** Receives filled runs. */
	public interface ScanCallback {
		/**
		 * buffer holds count ints: triples of x start, x end (exclusive) and y, clipped to the grid.
		 */
		void drawScan(int[] buffer, int count);
	}

	private static final int BATCH_TRIPLES = 256;

	private int width;
	private int height;
	private ScanCallback callback;
	private double[] edges = new double[64];
	private int edgeCount;
	private final int[] scans = new int[3 * BATCH_TRIPLES];
	private int scanCount;

	public SimpleRasterizer() {
	}

	/** Sets the grid size and the callback; drops edges and runs left from earlier use. */
	public void setup(int width, int height, ScanCallback callback) {
		this.width = width;
		this.height = height;
		this.callback = callback;
		edgeCount = 0;
		scanCount = 0;
	}

	/** Adds an edge in pixel coordinates. Horizontal edges and NaN edges are ignored. */
	public void addEdge(double x1, double y1, double x2, double y2) {
		if (y1 == y2 || Double.isNaN(x1) || Double.isNaN(y1) || Double.isNaN(x2) || Double.isNaN(y2))
			return;
		if (4 * (edgeCount + 1) > edges.length)
			edges = Arrays.copyOf(edges, 2 * edges.length);
		int k = 4 * edgeCount++;
		edges[k] = x1;
		edges[k + 1] = y1;
		edges[k + 2] = x2;
		edges[k + 3] = y2;
	}

	/**
	 * Fills the area enclosed by the edges added since the last render, by the fill rule
	 * (EVEN_ODD or WINDING), then forgets the edges.
	 */
	public void renderEdges(int fillRule) {
		int n = edgeCount;
		edgeCount = 0;
		if (n == 0 || width <= 0 || height <= 0)
			return;
		// Rows whose centre each edge crosses: centre y + 0.5 in [ylow, yhigh).
		int[] firstRow = new int[n], lastRow = new int[n];
		Integer[] order = new Integer[n];
		int rowMin = Integer.MAX_VALUE, rowMax = Integer.MIN_VALUE;
		for (int e = 0; e < n; e++) {
			double ylow = Math.min(edges[4 * e + 1], edges[4 * e + 3]);
			double yhigh = Math.max(edges[4 * e + 1], edges[4 * e + 3]);
			firstRow[e] = (int) Math.max(0, Math.min(height, Math.ceil(ylow - 0.5)));
			lastRow[e] = (int) Math.max(-1, Math.min(height - 1, Math.ceil(yhigh - 0.5) - 1));
			order[e] = e;
			if (firstRow[e] <= lastRow[e]) {
				rowMin = Math.min(rowMin, firstRow[e]);
				rowMax = Math.max(rowMax, lastRow[e]);
			}
		}
		if (rowMin > rowMax)
			return;
		Arrays.sort(order, (a, b) -> Integer.compare(firstRow[a], firstRow[b]));
		int[] active = new int[n];
		int activeCount = 0, next = 0;
		double[] xs = new double[n];
		int[] dirs = new int[n];
		Integer[] idx = new Integer[n];
		for (int y = rowMin; y <= rowMax; y++) {
			while (next < n && firstRow[order[next]] <= y) {
				if (firstRow[order[next]] <= lastRow[order[next]])
					active[activeCount++] = order[next];
				next++;
			}
			double yc = y + 0.5;
			int m = 0;
			for (int a = 0; a < activeCount;) {
				int e = active[a];
				if (lastRow[e] < y) {
					active[a] = active[--activeCount];
					continue;
				}
				double ex1 = edges[4 * e], ey1 = edges[4 * e + 1], ex2 = edges[4 * e + 2], ey2 = edges[4 * e + 3];
				xs[m] = ex1 + (yc - ey1) * (ex2 - ex1) / (ey2 - ey1);
				dirs[m] = ey2 > ey1 ? 1 : -1;
				idx[m] = m;
				m++;
				a++;
			}
			if (m < 2)
				continue;
			final double[] fxs = xs;
			Arrays.sort(idx, 0, m, (a, b) -> Double.compare(fxs[a], fxs[b]));
			int winding = 0;
			for (int k = 0; k < m - 1; k++) {
				int i = idx[k];
				winding += fillRule == WINDING ? dirs[i] : 1;
				boolean inside = fillRule == WINDING ? winding != 0 : (winding & 1) == 1;
				if (inside)
					span(xs[i], xs[idx[k + 1]], y);
			}
		}
	}

	/** Reports the pixels of row y whose centres lie in [xa, xb). */
	private void span(double xa, double xb, int y) {
		int start = (int) Math.max(0, Math.min(width, Math.ceil(xa - 0.5)));
		int end = (int) Math.max(0, Math.min(width, Math.ceil(xb - 0.5)));
		if (start >= end)
			return;
		// Join with the previous run of the same row when they touch.
		if (scanCount > 0 && scans[scanCount - 1] == y && scans[scanCount - 2] == start) {
			scans[scanCount - 2] = end;
			return;
		}
		if (scanCount == scans.length)
			flush();
		scans[scanCount++] = start;
		scans[scanCount++] = end;
		scans[scanCount++] = y;
	}

	/** Reports the runs not yet passed to the callback. */
	public void flush() {
		if (scanCount > 0 && callback != null)
			callback.drawScan(scans, scanCount);
		scanCount = 0;
	}
}
