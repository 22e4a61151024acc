/*
 * Summarizes joined features by choosing, once at construction, between a weighted and a plain
 * statistics combiner and routing every call to it. The combiner, mergeValue and mergeCombiners
 * methods follow a create, add and merge sequence. The weighted combiner receives the target and
 * join feature pair, while the plain one sees only the join feature, so the target is ignored
 * without weighting.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.stat.{SummaryStatistic, SummaryStatisticAccumulator, SummaryStatisticsCombiner, WeightedStatisticsCombiner}
import org.apache.spark.sql.types.StructType

private class StatsCombinerUtil(featMeta: StructType, statistics: Seq[SummaryStatistic]) extends Serializable {
  /**
   * True if any single statistic has a weighting function, which sends every statistic through the
   * weighted combiner.
   */
  val bWeight = statistics.exists(_.weightingFunction.isDefined)
  // Only one combiner is built: the weighted one if any statistic has a weighting function
  val plainCombo = if (bWeight) null else SummaryStatisticsCombiner(featMeta, statistics)
  val weightedCombo = if (bWeight) WeightedStatisticsCombiner(featMeta, statistics) else null
  /**
   * Read from whichever combiner was built, since the other is null.
   */
  val resultSchema = if (bWeight) weightedCombo.resultSchema else plainCombo.resultSchema

  def combiner(targFeat: Feature, joinFeat: Feature): Array[SummaryStatisticAccumulator] = {
    if (bWeight) weightedCombo.combiner((targFeat, joinFeat)) else plainCombo.combiner(joinFeat)
  }

  def mergeValue(cb: Array[SummaryStatisticAccumulator], targFeat: Feature, joinFeat: Feature): Array[SummaryStatisticAccumulator] = {
    if (bWeight) weightedCombo.mergeValue(cb, (targFeat, joinFeat)) else plainCombo.mergeValue(cb, joinFeat)
  }

  def mergeCombiners(c1: Array[SummaryStatisticAccumulator], c2: Array[SummaryStatisticAccumulator]): Array[SummaryStatisticAccumulator] = {
    if (bWeight) weightedCombo.mergeCombiners(c1, c2) else plainCombo.mergeCombiners(c1, c2)
  }

  /**
   * Builds one new accumulator per statistic in order directly from the statistics, regardless of
   * which combiner was chosen.
   */
  def zeroValue: Array[SummaryStatisticAccumulator] = {
    statistics.toArray.map(_.createAccumulator(featMeta))
  }

}
