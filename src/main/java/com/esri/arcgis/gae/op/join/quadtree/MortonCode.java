package com.esri.arcgis.gae.op.join.quadtree;

/**
 * Implements Z-order or Morton encoding that combines positive integer row and
 * column position within a quadtree quadrant at the specified depth into a
 * single linear encoding.
 * 
 * Morton encoding two columns and two rows at depth 1 (row 0 at the bottom):
 * 
 * <code>
 * 1|3
 * -+-
 * 0|2
 * </code>
 * 
 * The terminology referred to as "Morton code", "z-order curve", "z-code", or
 * Morton index.
 * 
 * A z-curve is formed by following the Z-Order (i.e. connecting the points
 * along the curve of the spatial index starting at 0.
 * 
 * A properly implemented Morton Code is invertible in that encoding to Morton
 * value and decoding back to (x,y) delivers the original (x,y).
 * 
 */
public class MortonCode {
	/**
	 * Indices into the long[] cell array filled by decode.
	 */
	final public static short MORTONCELLCOLUMN = 0;
	final public static short MORTONCELLROW = 1;

	/**
	 * Indices into the double[] bbox array filled by decode.
	 */
	final public static short MORTONCELLLEFT = 0;
	final public static short MORTONCELLBOTTOM = 1;
	final public static short MORTONCELLRIGHT = 2;
	final public static short MORTONCELLTOP = 3;

	/**
	 * Morton code encoder for integral column and row positions at a specified
	 * depth within a maximum depth of the quadtree.
	 * 
	 * @param ckhcell
	 * @param ckvcell
	 * @param depth
	 * @param maxdepth
	 * @return
	 */
	public static long encode(long ckhcell, long ckvcell, int depth,
			int maxdepth) {
		assert depth <= maxdepth;
		long mortoncode = 0L;
		// Column bit ix goes to bit 2*ix+1 and row bit ix to bit 2*ix, both raised by
		// 2*(maxdepth-depth) so the code is aligned to maxdepth resolution. The shift drops by one
		// per iteration because ix also drops by one. E.g. maxdepth 2, depth 1, column 1, row 0
		// gives 8 (binary 1000).
		int shift = 2 * maxdepth - depth;

		for (int ix = depth - 1; ix >= 0; ix--) {
			long ckbit = (1L << ix);
			mortoncode |= (ckhcell & ckbit) << shift;
			mortoncode |= (ckvcell & ckbit) << --shift;
		}
		return mortoncode;
	}

	/**
	 * Morton Code encoder that provides the Morton encoding of a pair of
	 * coordinates normalized to a quadtree depth and a projected quadtree
	 * number of levels.
	 * 
	 * @param ckhnorm
	 * @param ckvnorm
	 * @param depth
	 *            at which to encode Morton
	 * @param maxdepth
	 *            maximum depth of the quadtree
	 * @return Morton Code value
	 */
	private static long encode(double ckhnorm, double ckvnorm, int depth,
			int maxdepth) {
		// The cast truncates, so with depth 2 a value of 0.6 gives cell 2. A value of 1.0, a point
		// on the right or top edge, maps to divisions and is clamped into the last cell.
		long divisions = (1L << depth);
		long ckhcell = (long) (divisions * ckhnorm);
		long ckvcell = (long) (divisions * ckvnorm);

		if (ckhcell < 0 || ckhcell >= divisions) { // clamp to the grid
			ckhcell = ckhcell < 0 ? 0 : divisions - 1;
		}
		if (ckvcell < 0 || ckvcell >= divisions) {
			ckvcell = ckvcell < 0 ? 0 : divisions - 1;
		}
		return encode(ckhcell, ckvcell, depth, maxdepth);
	}

	/**
	 * Quadtree Morton code encoder that provides the Morton encoding of a pair
	 * of coordinates normalized to the quadtree depth and a projected quadtree
	 * number of levels deep.
	 * 
	 * Coordinates will be clipped to the extent bounds provided (if they are
	 * outside of the quadtree extent.)
	 * 
	 * @param longitude
	 *            (x) coordinate
	 * @param latitude
	 *            (y) coordinate
	 * @param depth
	 *            at which to encode Morton
	 * @param maxdepth
	 *            maximum depth of the quadtree
	 * @param absLeft
	 *            normalized left boundary value
	 * @param absBottom
	 *            normalized bottom boundary value
	 * @param absRight
	 *            normalized right boundary value
	 * @param absTop
	 *            normalized top boundary value
	 * @return Morton Code value
	 */
	public static long encode(double longitude, double latitude, int depth,
			int maxdepth, double absLeft, double absBottom, double absRight,
			double absTop) {
		// A zero-width or zero-height extent divides to infinity or NaN. The cast to long turns
		// these into the long extremes or 0, and the clamps still keep the cell on the grid.
		double nCKHCenterNormal = (longitude - absLeft)
				/ (absRight - absLeft);
		double nCKVCenterNormal = (latitude - absBottom)
				/ (absTop - absBottom);
		return encode(nCKHCenterNormal, nCKVCenterNormal, depth, maxdepth);
	}

	/**
	 * Decode a Morton code into its column and row encoding at a specified
	 * depth.
	 * 
	 * @param mortoncode
	 * @param depth
	 * @param maxdepth
	 * @return
	 */
	public static long[] decode(long mortoncode, int depth, int maxdepth) {
		long[] decodedcell = new long[2];

		decode(decodedcell, mortoncode, depth, maxdepth);

		return decodedcell;
	}

	/**
	 * Decode a Morton code into its column and row encoding at a specified
	 * depth.
	 * 
	 * @param decodedcell
	 * @param mortoncode
	 * @param depth
	 * @param maxdepth
	 */
	public static void decode(long[] decodedcell, long mortoncode, int depth,
			int maxdepth) {
		decodedcell[MORTONCELLCOLUMN] = 0L;
		decodedcell[MORTONCELLROW] = 0L;
		// This reverses encode: row bit ix is read from bit 2*(maxdepth-depth)+2*ix and column bit
		// ix from the bit above it. On each line the mask is evaluated before the postfix shift++,
		// so each line reads one bit and then advances.
		int shift = 2 * (maxdepth - depth);
		for (int ix = 0; ix < depth; ix++) {
			decodedcell[MORTONCELLROW] |= (mortoncode & (1L << (shift))) >>> (shift++ - ix);
			decodedcell[MORTONCELLCOLUMN] |= (mortoncode & (1L << (shift))) >>> (shift++ - ix);
		}

	}

	/**
	 * Decode a Morton code into its bounding extents.
	 * 
	 * @param mortoncode
	 * @param depth
	 * @param maxdepth
	 * @param absLo1
	 *            lower left X coordinate of the quadtree region
	 * @param absLo2
	 *            lower left Y coordinate of the quadtree region
	 * @param absHi1
	 *            upper right X coordinate of the quadtree region
	 * @param absHi2
	 *            upper right Y coordinate of the quadtree region
	 * @return double[]
	 */
	public static double[] decode(long mortoncode, int depth, int maxdepth,
			double absLo1, double absLo2, double absHi1, double absHi2) {
		double[] bbox = new double[4];
		decode(bbox, mortoncode, depth, maxdepth, absLo1, absLo2, absHi1, absHi2);
		return bbox;
	}

	/**
	 * Decode a Morton code into its bounding extents.
	 * 
	 * @param bbox
	 *            extent of the Morton code cell
	 * @param mortoncode
	 * @param depth
	 * @param maxdepth
	 * @param absLeft
	 *            lower left X coordinate of the quadtree region
	 * @param absBottom
	 *            lower left Y coordinate of the quadtree region
	 * @param absRight
	 *            upper right X coordinate of the quadtree region
	 * @param absTop
	 *            upper right Y coordinate of the quadtree region
	 */
	public static void decode(double bbox[], long mortoncode, int depth,
			int maxdepth, double absLeft, double absBottom, double absRight,
			double absTop) {
		// E.g. an extent of 0..100 at depth 2 gives 25-unit cells, and column 3 spans 75 to 100.
		long divisions = (1L << depth);

		double cellWidth = (absRight - absLeft) / divisions;
		double cellHeight = (absTop - absBottom) / divisions;

		long[] decodedcell = decode(mortoncode, depth, maxdepth);

		double extentLeft = absLeft + decodedcell[MORTONCELLCOLUMN]
				* cellWidth;
		double extentBottom = absBottom + decodedcell[MORTONCELLROW]
				* cellHeight;
		double extentRight = extentLeft + cellWidth;
		double extentTop = extentBottom + cellHeight;

		bbox[MORTONCELLLEFT] = extentLeft;
		bbox[MORTONCELLBOTTOM] = extentBottom;
		bbox[MORTONCELLRIGHT] = extentRight;
		bbox[MORTONCELLTOP] = extentTop;
	}

	/**
	 * Computes the BIGMIN value: the smallest Morton code inside the range
	 * spanned by minCode and maxCode that follows the dividerCode.
	 * 
	 * Bits are tested from the most significant to the least significant; where
	 * min and max differ, the range is split and either the minimum or the
	 * maximum is narrowed depending on the divider bit.
	 * 
	 * @param dividerCode
	 * @param minCode
	 * @param maxCode
	 * @param maxDepth
	 * @return long
	 */
	public static long bigMin(long dividerCode, long minCode, long maxCode,
			int maxDepth) {

		// Column bits of every level, at odd positions 1, 3, .., 2*maxDepth-1. It is shifted right
		// once per bit, so it always marks bit bx and the lower bits of the same dimension. E.g.
		// with maxDepth 2 it is 1010 at bx 3 and 0101 at bx 2.
		long ldmask = encode((1L << maxDepth) - 1, 0, maxDepth, maxDepth);
		long bigMinCode = 0L; // unsigned
		// Expects minCode <= maxCode. At each bit at most one of the two branches runs, since they
		// test opposite divider bits.
		for (int bx = (maxDepth << 1) - 1; bx >= 0; bx--) {
			long bitVal = (1L << bx); // unsigned long
			long dividerBit = dividerCode & bitVal;
			long minBit = minCode & bitVal;
			long maxBit = maxCode & bitVal;

			if (dividerBit == 0L && maxBit != 0L) {
				if (minBit != 0L) {
					bigMinCode = minCode;
					break;
				}

				// lowest code of the upper half of the range
				bigMinCode = (minCode & ~ldmask) | bitVal;
				// highest code of the lower half of the range
				maxCode = (maxCode & ~ldmask) | ((~(bitVal)) & ldmask);
			}

			if (dividerBit != 0L && minBit == 0L) {
				// The divider lies above the remaining range, so the last saved upper-half start
				// is returned, or 0 if none was saved.
				if (maxBit == 0L)
					break;

				// continue within the upper half of the range
				minCode = (minCode & ~ldmask) | bitVal;
			}

			ldmask >>>= 1;
		}

		return bigMinCode;
	}

	/**
	 * Get the end of the geometric region covered by the depth d (maxDepth
	 * based) hash subdivision of the quadtree covered by maxDepth; the maximum
	 * code (in 0 order at the d depth) for a given code at depth d.
	 * 
	 * The term end is used loosely since subsequent hash values are possible
	 * for intersections based on input geometry.
	 * 
	 * Alternative implementation: (code & ~((1L << (2 * (maxDepth - depth))) -
	 * 1L)) | ((1L << (2 * (maxDepth - depth))) - 1L)
	 * 
	 * @param code
	 * @param depth
	 * @param maxDepth
	 * @return long
	 */
	public static long blockEnd(long code, int depth, int maxDepth) {
		// Sets every bit below the depth prefix, e.g. maxDepth 3, depth 1, code 16 gives 31. The
		// shift 2*(maxDepth-depth) must stay below 64, as Java takes long shift counts mod 64.
		long mask = -1L << (2 * (maxDepth - depth));
		return (code | ~mask);

	}

	/**
	 * Get the beginning of the geometric region covered by the depth d (maxDepth
	 * based) hash subdivision of the quadtree covered by maxDepth; the minimum
	 * code (in 0 order at the d depth) for a given code at depth d.
	 * 
	 * The term start is used loosely since subsequent hash values are possible
	 * for intersections based on input geometry.
	 * 
	 * Alternative implementation: (code & ~((1L << (2 * (maxDepth - depth))) -
	 * 1L))
	 * 
	 * @param code
	 * @param depth
	 * @param maxDepth
	 * @return long
	 */
	public static long blockStart(long code, int depth, int maxDepth) {
		// Clears those bits, so at maxDepth 3, depth 1 the start for 31 is 16.
		long mask = -1L << (2 * (maxDepth - depth));
		return (code & mask);
	}

	/**
	 * Returns the shallowest depth at which the code is the start of a
	 * quadtree block, i.e. the code has no bits set below that depth.
	 * 
	 * @param code
	 * @param maxDepth
	 * @return int
	 */
	public static int shallowestDepthForCode(long code, int maxDepth) {
		int nonDepth = 0;
		// The first pass always counts because its mask is empty, and each further pass needs two
		// more low bits to be zero. E.g. at maxDepth 3, code 16 stops at nonDepth 3 and gives
		// depth 1, while code 0 runs past maxDepth and gives depth 0.
		while (nonDepth<=maxDepth && ((code & ~(-1L << (2 * nonDepth))) == 0))
			nonDepth++;		

		return maxDepth + 1 - nonDepth;
	}
	
	/**
	 * Gets the code subdivision of the parent's code at the quadrant index
	 * provided.
	 * 
	 * @param code
	 * @param depth
	 * @param maxdepth
	 * @param whichQuadrant
	 * @return long
	 */
	public static long subQuadrant(long code,int depth, int maxdepth,int whichQuadrant) {
		// ORs the quadrant into the two bits of level depth+1. Those bits must be zero in code,
		// and whichQuadrant must be 0..3, numbered as in the class diagram. E.g. maxdepth 2, depth
		// 0, quadrant 2 gives 8.
		return code|((long)whichQuadrant << (2 * (maxdepth - (depth+1L))));
	}
}
