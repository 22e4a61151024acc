package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.Feature
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._

import scala.reflect.ClassTag

/**
 * A summarizer that ignores any weighting functions. This summarizer is more computationally
 * efficient than the weighted version and should be used when no weighting is required.
 *
 * @param schema Schema of the features backing the statistics calculations
 * @param statistics Summary statistics to calculate
 */
class UnweightedSummarizer private[stat](schema: StructType, statistics: Seq[SummaryStatistic])
  extends Summarizer {

  private val combiner = SummaryStatisticsCombiner(schema, statistics)

  override def summarizeToArray[K](rdd: RDD[(K, Feature)])(implicit kt: ClassTag[K]): RDD[(K, Array[Any])] = {
    // Features are combined directly under their existing key. No weighting function is consulted,
    // even if a statistic defines one.
    rdd.combineByKey(combiner.combiner, combiner.mergeValue, combiner.mergeCombiners)
      .map {
      // The result values keep the order of the statistics, which is the same order resultSchema
      // uses.
      case (key, stats) => (key, stats.map(_.getResult))
    }
  }

  override def resultSchema: Array[StructField] = combiner.resultSchema
}
