package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.Feature
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._

import scala.reflect.ClassTag

/**
 * A summarizer that computes the specified statistics either with or without weighting.
 * This summarizer is more computationally expensive than the unweighted version and
 * should only be used when at least one statistic is weighted.
 *
 * @param schema Schema of the features backing the statistics calculations
 * @param statistics Summary statistics to calculate
 */
class WeightedSummarizer private[stat](schema: StructType, statistics: Seq[SummaryStatistic])
  extends Summarizer {

  private val combiner = WeightedStatisticsCombiner(schema, statistics)

  override def summarizeToArray[K](rdd: RDD[(K, Feature)])(implicit kt: ClassTag[K]): RDD[(K, Array[Any])] = {
    // keyBy makes each value the whole (key, feature) pair rather than just the feature, so the
    // combiner functions can see the group key.
    rdd.keyBy(_._1).combineByKey(combiner.combiner, combiner.mergeValue, combiner.mergeCombiners)
      .map {
      // Each per-key accumulator array is reduced to plain result values, one entry per statistic.
      case (key, stats) => (key, stats.map(_.getResult))
    }
  }

  override def resultSchema: Array[StructField] = combiner.resultSchema
}
