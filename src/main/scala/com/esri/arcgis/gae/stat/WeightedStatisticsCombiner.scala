/*
 * Computes per-key summary statistics using the three functions of Spark's combineByKey pattern,
 * with per-feature weights. combiner builds one accumulator array from a key's first (key,
 * feature) pair, mergeValue folds later pairs into that array, and mergeCombiners joins two arrays
 * position by position. Each distinct weighting function is evaluated once per pair, and
 * statistics using the same function share the result.
 */
package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.sql.types.{StructField, StructType}

private[gae] class WeightedStatisticsCombiner private(private val schema: StructType,
                                                      private val stats: Array[SummaryStatistic]) extends Serializable {

  /**
   * Equal weighting functions collapse into one entry, kept in order of first appearance.
   */
  private val distinctWeightings = stats
    .flatMap(_.weightingFunction)
    .distinct

  // index into distinctWeightings for each statistic, -1 when it is unweighted
  private val statToWeightingIndex = stats.map(c =>
    c.weightingFunction.map(distinctWeightings.indexOf(_)).getOrElse(-1))

  def combiner(pair: (Any, Feature)): Array[SummaryStatisticAccumulator] = {
    val (key, ft) = pair
    val accumulators = stats.map(_.createAccumulator(schema))
    // The -1 index for unweighted statistics is never read, since weights are only looked up when
    // weightingFunction is defined.
    val weights = distinctWeightings.map(_.apply(key, ft))
    for (i <- accumulators.indices) {
      val accumulator = accumulators(i)
      val stat = stats(i)
      if (stat.weightingFunction.isDefined) {
        val weight = weights(statToWeightingIndex(i))
        accumulator.init(ft, weight)
      } else {
        accumulator.init(ft)
      }
    }
    accumulators
  }

  def mergeValue(cb: Array[SummaryStatisticAccumulator], pair: (Any, Feature)): Array[SummaryStatisticAccumulator] = {
    val (key, ft) = pair
    val weights = distinctWeightings.map(_.apply(key, ft))
    for (i <- cb.indices) {
      val accumulator = cb(i)
      val stat = stats(i)
      if (stat.weightingFunction.isDefined) {
        val weight = weights(statToWeightingIndex(i))
        accumulator.add(ft, weight)
      } else {
        accumulator.add(ft)
      }
    }
    cb
  }

  /**
   * Mutates and returns c1, so index i must be the same statistic in both arrays.
   */
  def mergeCombiners(c1: Array[SummaryStatisticAccumulator], c2: Array[SummaryStatisticAccumulator]): Array[SummaryStatisticAccumulator] = {
    for (i <- c1.indices) {
      c1(i).merge(c2(i))
    }
    c1
  }

  /**
   * Lazy, so the name lookup runs once.
   */
  lazy val resultSchema: Array[StructField] = {
    stats.map { stat =>
      val defaultField = stat.getResultField(schema)
      defaultField.copy(name = GPUtil.findUniqueName(schema, defaultField.name))
    }
  }
}

object WeightedStatisticsCombiner extends Serializable {
  def apply(schema: StructType, statistics: Seq[SummaryStatistic]) =
    new WeightedStatisticsCombiner(schema, statistics.toArray)
}
