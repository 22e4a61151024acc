/*
 * Builds per-key statistic accumulators for Spark's combineByKey. combiner starts one accumulator
 * per statistic from a key's first feature, mergeValue folds in later features, and mergeCombiners
 * joins partial results by position.
 */
package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.sql.types._

/**
 * A class containing functions for the combineByKey operation that creates and merges
 * unweighted accumulators.
 */
private[gae] class SummaryStatisticsCombiner private(private val schema: StructType,
                                                     private val stats:Array[SummaryStatistic]) extends Serializable {

  def combiner(ft: Feature): Array[SummaryStatisticAccumulator] = {
    val accumulators = stats.map(_.createAccumulator(schema))
    // The first feature goes through init, and later features go through add in mergeValue.
    accumulators.foreach(_.init(ft))
    accumulators
  }

  def mergeValue(c:Array[SummaryStatisticAccumulator],
                 ft:Feature): Array[SummaryStatisticAccumulator] = {
    // Updates the accumulators in place and returns the same array.
    c.foreach(_.add(ft))
    c
  }

  def mergeCombiners(c1:Array[SummaryStatisticAccumulator],
                     c2:Array[SummaryStatisticAccumulator]): Array[SummaryStatisticAccumulator] = {
    // zip pairs accumulators by index, which relies on both arrays following the same stats order;
    // c1 is mutated and returned.
    c1.zip(c2).foreach { case (stat1, stat2) => stat1.merge(stat2) }
    c1
  }

  /**
   * Lazy, so it is computed once per instance on first access.
   */
  lazy val resultSchema = stats.map { stat =>
      val defaultField = stat.getResultField(schema)
      // Keeps the statistic's field type but passes its name through GPUtil.findUniqueName against
      // the input schema.
      defaultField.copy(name = GPUtil.findUniqueName(schema, defaultField.name))

    }
}

object SummaryStatisticsCombiner extends Serializable {
  def apply(schema: StructType, statistics:Seq[SummaryStatistic]):SummaryStatisticsCombiner = {
    new SummaryStatisticsCombiner(schema, statistics.toArray)
  }
}
