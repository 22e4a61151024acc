package com.esri.arcgis.gae.op.join.quadtree

import org.apache.spark.Partitioner

/**
 * Partition by spatial blocks; the blocks are made from a PR-KD-tree
 * decomposition of space.
 *
 * @param numParts number of partitions
 * @param blocks the PR-KD blocks, whose rank of a code is its partition
 */
class SpatialBlockPartitioner(val numParts: Int, blocks: PrKdBlocks) extends Partitioner {

  /**
   * Each feature is assigned to a block by the code packed in its key.
   *
   * @param key packed 64-bit integer whose code represents the path to the block
   *            in which the feature lies.
   * @return partition number assigned
   */
  override def getPartition(key: Any): Int = key match {
    // The depth is stripped from the key, and the block rank of the remaining code is the
    // partition number.
    case packedKey: Long => blocks.queryRank(PeanoPacked.getCode(packedKey))
    // A null key matches neither case and raises a MatchError rather than this exception.
    case other: AnyRef => throw new Exception("internal error - " + other.getClass)
  }

  /**
   * One partition per block
   * @return number of partitions
   */
  override def numPartitions(): Int = numParts
}

object SpatialBlockPartitioner extends Serializable {
  def apply(numParts: Int, qtp: QuadtreeMeta): SpatialBlockPartitioner = {
    // The minimum depth has 4^minDepth cells. For example, minDepth 3 gives 64, so at most 64
    // partitions.
    if (numParts > (1 << (2 * qtp.minDepth))) {
      // cannot have more blocks than cells at the minimum depth
      throw new RuntimeException(s"incompatible arguments $numParts > ${1 << (2 * qtp.minDepth)}")
    }
    val blocks = new PrKdBlocks(qtp.maxDepth, numParts)
    new SpatialBlockPartitioner(numParts, blocks)
  }
}
