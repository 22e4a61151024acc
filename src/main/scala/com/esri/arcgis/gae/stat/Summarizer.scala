package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.Feature
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._

import scala.reflect.ClassTag

trait Summarizer extends Serializable {

  def summarizeToArray[K](rdd: RDD[(K, Feature)])(implicit kt: ClassTag[K]): RDD[(K, Array[Any])]

  def resultSchema: Array[StructField]
}

object Summarizer extends Serializable {
  /**
   * Creates an unweighted summarizer for computing statistics. If any of the statistics
   * specify a weighting function, a weighted summarizer is returned.
   * @param schema Schema of the features backing the statistics calculations
   * @param statistics Summary statistics to calculate
   * @return Summarizer
   */
  def apply(schema: StructType, statistics: Seq[SummaryStatistic]): Summarizer = {
    // A single weighted statistic sends every statistic through the weighted path. An empty list,
    // or one with no weighting, uses the cheaper unweighted summarizer.
    if (statistics.exists(_.weightingFunction.isDefined)) {
      new WeightedSummarizer(schema, statistics)
    } else {
      new UnweightedSummarizer(schema, statistics)
    }
  }
}
