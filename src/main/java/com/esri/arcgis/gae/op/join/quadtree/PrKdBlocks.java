package com.esri.arcgis.gae.op.join.quadtree;

import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Employs a TreeMap (key-value map sorted by keys), where key is the long
 * Morton code and value is the kd-depth of the block starting at that code.
 * 
 * Each quadtree level corresponds to two kd-tree levels, so the lowest level
 * of subdivision of the kd-tree associated with the quadtree is of double
 * depth, or PrKdBlock.kdDepth.
 * 
 * Locating the next value in the TreeMap by ceilingKey has a search time of
 * O(log n).
 * 
 *
 */
public class PrKdBlocks extends TreeMap<Long,Integer> {
	private static final long serialVersionUID = 1L;
	private int kdDepth; // number of levels

	/**
	 * Creates a quadtree partition set by repeatedly splitting the existing
	 * blocks in key order, employing Morton code subdivisions, until the
	 * requested number of blocks exists.
	 * 
	 * The collection always holds the root block; if more partitions are
	 * requested than the depth allows, only the root block is kept.
	 * 
	 * @param depth
	 * @param numPartitions
	 */
	public PrKdBlocks(int depth, int numPartitions) {
		super();

		int numBlocks = numPartitions;

		this.kdDepth = 2 * depth;
		// Key 0 is never removed, so queryRank of a non-negative code is at least 0.
		put(0L, 0);

		// A count above the number of full-depth kd cells cannot be reached, so only the root is
		// kept.
		if (numBlocks > (1L << kdDepth))
			return;

		// The root already counts as one block, and each subdivide adds one.
		for (numBlocks--; numBlocks > 0;) {
			// Keys are copied because subdivide inserts into the map being walked. Splitting in
			// key order pass by pass keeps block depths within one of each other; e.g. depth 1
			// with 3 partitions gives {0=2, 1=2, 2=1}.
			LinkedList<Long> queue = new LinkedList<Long>();
			for (long keyCode : keySet()) {
				queue.add(keyCode);
			}
			// The size test comes first so numBlocks is not decremented when the queue is empty.
			while (queue.size() > 0 && numBlocks-- > 0) {
				long keyCode = queue.poll();

				subdivide(keyCode);
			}
		}
	}

	/**
	 * Returns the quadtree depth of the given block, derived from its kd-depth
	 * (rounded up to the next quadtree level).
	 * 
	 * @param blockNum
	 * @return int
	 */
	public int depthAsQuadtreeByBlock(int blockNum) {
		int ix = 0;
		int maxDepth = 0;
		for (long key : keySet())
			if (++ix > blockNum) {
				maxDepth = get(key);
				break;
			}
		// Two kd levels make one quadtree level, rounded up, so kd-depth 3 gives 2. A blockNum
		// past the last block gives 0.
		return (maxDepth + 1) >>> 1;
	}

	/**
	 * Returns the ordinal rank of the block whose start is the greatest key
	 * not exceeding the value given.
	 * 
	 * @param keyCode
	 * @return int
	 */
	public int queryRank(long keyCode) {
		return headMap(keyCode, true).size() - 1;
	}

	/**
	 * Returns the starting keyCode for the partition number.
	 * 
	 * @param part
	 * @return long
	 */
	public long blockStart(int part) {
		long keyCode = firstKey();
		// part must be below size(): past the last key, ceilingKey returns null and unboxing it
		// throws.
		while (part-- > 0)
			keyCode = ceilingKey(1 + keyCode);

		return keyCode;
	}

	/**
	 * Each kd level splits one Morton bit from the top down, column bit first. E.g. with kdDepth
	 * 4, key 0 at depth 0 becomes keys 0 and 8 at depth 1.
	 */
	private void subdivide(long keyCode) {
		int currentDepth = get(keyCode);
		put(keyCode, ++currentDepth);
		// subdivide upper
		keyCode |= 1L << (kdDepth - currentDepth);
		put(keyCode, currentDepth);
	}

	public String toString() {
		return "PrKdBlocks: " + kdDepth + ", " + size() + ": "
				+ super.toString();
	}
}
