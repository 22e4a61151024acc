package com.esri.arcgis.gae.util;

import com.esri.core.geometry.SimpleRasterizer;

/**
 * RasterizerCanvas accepts polygon rasterization, drawn as fill.
 * 
 * Rasterization is done using the SimpleRasterizer of the geometry API, though
 * other techniques may be employed.
 * 
 */
public class RasterizerCanvas {
	byte[][] canvas;

	public static class HitType {

		/**
		 * No hit.
		 */
		static public final byte None = 0;
		/**
		 * The hit point is inside the fill area of the geometry.
		 */
		static public final byte Fill = 1;
		/**
		 * The hit point is on the stroke of the geometry.
		 */
		static public final byte Stroke = 2;

		/**
		 * The hit point is within the buffer area of the geometry.
		 */
		static public final byte Buffer = 4;
		
		/**
		 * The hit point is within the buffer distance from the edge
		 * in image pixel terms.
		 */
		static public final byte BufferEdge = 8;
	}

	int width = 0;
	int height = 0;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void reset(int width, int height) {
		// Indices are [x][y]. The array is reallocated only when a dimension grows. Otherwise only
		// the width by height region is cleared, and cells beyond it keep earlier flags but lie
		// outside the reported size.
		if (canvas == null || width > this.width || height > this.height) { // grows
																			// or
																			// creates
			canvas = new byte[width][height];
		} else {
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					canvas[x][y] = HitType.None;
				}
			}
		}

		this.width = width;
		this.height = height;
	}

	/**
	 * Flags accumulate, and only reset clears them.
	 */
	public void or(int x, int y, byte orValue) { // an 'and' is not applied,
													// that's for implementer
		canvas[x][y] |= orValue;
	}

	public boolean has(int x, int y, byte orValue) { // a flag check
		// True only when every bit of orValue is set.
		return (canvas[x][y] & orValue) == orValue;
	}

	public int get(int x, int y) { // get all flags value
		return canvas[x][y];
	}

	/**
	 * Distance to the farthest corner of the box: each axis keeps the more negative of its two
	 * edge offsets.
	 */
	private double maxDistance(double xmin, double ymin, double xmax,
			double ymax, double x, double y) {
		double dx = 0;
		double dy = 0;
		double nn;
		if ((nn = xmin - x) < dx)
			dx = nn;
		if ((nn = ymin - y) < dy)
			dy = nn;
		if ((nn = x - xmax) < dx)
			dx = nn;
		if ((nn = y - ymax) < dy)
			dy = nn;
		return Math.sqrt((dx * dx + dy * dy));
	}

	/**
	 * Distance to the nearest point of the box, 0 when (x,y) is inside it.
	 */
	private double minDistance(double xmin, double ymin, double xmax,
			double ymax, double x, double y) {
		double dx = 0;
		double dy = 0;
		double nn;
		if ((nn = xmin - x) > dx)
			dx = nn;
		if ((nn = ymin - y) > dy)
			dy = nn;
		if ((nn = x - xmax) > dx)
			dx = nn;
		if ((nn = y - ymax) > dy)
			dy = nn;
		return Math.sqrt((dx * dx + dy * dy));
	}

	/**
	 * Draws a point in the raster image, optionally with a buffer around it.
	 * 
	 * A 0.0 bufferDistance implies the point's pixel is drawn as buffer edge.
	 * 
	 * The bufferDistance value is in pixel measurement. Pixels lying entirely
	 * within the buffer distance are drawn buffer (4); pixels lying partly
	 * within it are drawn buffer edge (8).
	 * 
	 * @param x
	 * @param y
	 * @param bufferDistance
	 */
	public void drawPoint(double x, double y, double bufferDistance) {
		if (bufferDistance == 0.) {
			or((int) x, (int) y, HitType.BufferEdge);
		} else {
			// E.g. a point at (5.5, 5.5) with buffer 1 scans columns and rows 4 to 6. Pixel (5,5)
			// has its farthest corner 0.71 away and becomes Buffer. Pixel (4,5) is at best 0.5
			// away and becomes BufferEdge.
			// The scan is clipped to the canvas, so a buffer reaching past an edge draws only its
			// part on the canvas.
			for (int ix = Math.max(0, (int) (x - bufferDistance)); ix < Math.min(width, (int) Math
					.ceil(x + bufferDistance)); ix++) {
				for (int iy = Math.max(0, (int) (y - bufferDistance)); iy < Math.min(height, (int) Math
						.ceil(y + bufferDistance)); iy++) {
					// Pixels already Buffer are skipped, but a BufferEdge pixel can still gain
					// Buffer from a later point.
					if (!has(ix, iy, HitType.Buffer)) {
						if ((maxDistance(ix, iy, ix + 1, iy + 1, x, y) < bufferDistance)) {
							// inside distance
							or(ix, iy, HitType.Buffer);
						} else if ((minDistance(ix, iy, ix + 1, iy + 1, x, y) < bufferDistance)) {
							// partly inside distance
							or(ix, iy, HitType.BufferEdge);
						}
					}
				}
			}
		}
	}

	public class ScanCallback implements SimpleRasterizer.ScanCallback {

		@Override
		public void drawScan(int[] buffer, int count) {
			// The first count ints of buffer are triples of start x, end x (exclusive) and y.
			for (int i = 0; i < count; i += 3) {
				int y = buffer[i + 2];
				for (int ix = buffer[i]; ix < buffer[i + 1]; ix++) {
					or(ix, y, HitType.Fill);
				}
			}
		}
	}

}
