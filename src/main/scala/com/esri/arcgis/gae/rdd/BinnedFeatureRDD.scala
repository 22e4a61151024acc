package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.binning.{Bin, Binner}
import com.esri.arcgis.gae.geometry.{Geometry, GeometryType}
import com.esri.arcgis.gae.stat.{Summarizer, SummaryStatistic, SummaryStatisticAccumulator, SummaryStatisticsCombiner}
import com.esri.arcgis.gae.time.TimeType
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.{Partition, TaskContext}

/**
  * An [[RDD]] of [[Feature]] objects associated with [[com.esri.arcgis.gae.binning.Bin]] instances.
  * @param prev a feature RDD
  * @param binner a binner
  * @param singleBin controls single or multiple associations of features with bins
  */
class BinnedFeatureRDD(@transient prev: FeatureRDD,
                       val binner: Binner,
                       singleBin: Boolean = false)
  extends RDD[(Bin, Feature)](prev) {

  /** @inheritdoc */
  override def getPartitions: Array[Partition] = firstParent[Feature].partitions

  /** @inheritdoc */
  override def compute(split: Partition, context: TaskContext): Iterator[(Bin, Feature)] = {
    // Features with null or empty geometry are dropped before binning, so they fall in no bin and
    // no summary.
    val feeder = firstParent[Feature].iterator(split, context).filter(f => !Geometry.isNullOrEmpty(f.geometry))
    // With singleBin each feature yields exactly one pair; otherwise it yields one pair per
    // returned bin, which may be none or several, so a feature can count toward more than one bin.
    if (singleBin)
      feeder.map(feat => (binner.bin1(feat), feat))
    else
      feeder.flatMap(feat => binner.bins(feat).map(gid => (gid, feat)))
  }

  /**
    * Summarize the features in each bin.
    * @param statistics summary statistics to compute for each bin
    * @return one row per bin, in which each value is the summary statistic of a feature field
    */
  def summarizeToArray(statistics: Seq[SummaryStatistic]): RDD[(Bin, Array[Any])] = {
    val summarizer = Summarizer(prev.metadata.schema, statistics)
    summarizer.summarizeToArray(this)
  }

  /**
    * Summarize the features in each bin.
    * @param statistics summary statistics to compute for each bin
    * @return one feature in each bin having attributes that include the summary statistics
    * @note The returned feature RDD will have polygon geometry and interval timestamps, regardless
    *       of whether the binned feature RDD had point or instant timestamps, respectively.
    */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    // Combine feature attributes in each bin
    val summarizer = Summarizer(prev.metadata.schema, statistics)
    val combined = summarizer.summarizeToArray(this)
    // Flatten rows by exploding values across columns
    val flattened = combined.map { case (gid, summaries) => binner.mkPolygonFeature(gid, summaries) }
    // Finish
    val newSchema: StructType = new StructType(summarizer.resultSchema)
    // Geometry type is set only when the binner has XY. Interval time and the parent's time
    // reference are kept only when it has T; otherwise both are None.
    FeatureRDD(prev.gaContext, flattened,
      FeatureMetadata(newSchema, prev.metadata.sref,
        geometryType = if (binner.hasXY) Some(GeometryType.Polygon) else None,
        timeType = if (binner.hasT) Some(TimeType.Interval) else None,
        timeReference = if (binner.hasT) prev.metadata.timeReference else None)
    )
  }

  /**
    * Summarize features in each bin with the default statistics. This is equivalent to calling
    * `summarize(SummaryStatistic.getDefaults(schema.fields))`.
    * @return one feature in each bin having attributes that include the default summary statistics
    */
  def summarizeAll(): FeatureRDD = {
    // Defaults are chosen from the parent RDD's schema fields, not the summary schema.
    summarize(SummaryStatistic.getDefaults(prev.metadata.schema.fields))
  }

  /**
    * Pre-summarizes the features in each bin.
    * @param statistics summary statistics to pre-compute for each bin
    * @return one feature in each bin having attributes that include the pre-summary statistics
    * @note Pre-summarization computes and saves the intermediate values of summary statistics that
    *       are required to compute final values. For example, the average of averages taken over
    *       a set of subsets is not the same as the average over the full set when the subsets have
    *       different numbers of members. A remedy to the problem is to save the count of members
    *       in each subset in order to perform a weighted average. Similarly, variance and standard
    *       deviation require the sum and count of subset members. In a distributed environment,
    *       viz. Spark, pre-summarization facilitates decomposition of parallelized computations.
    */
  private[gae]
  def preSummarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    // Pre-summarize feature attributes in each bin by applying accumulators
    val statisticsCombiner = SummaryStatisticsCombiner(prev.metadata.schema, statistics)
    // Shuffles by bin. createCombiner starts a bin's accumulators from its first feature in a
    // partition, mergeValue folds in later ones, and mergeCombiners joins partitions, so results
    // must not depend on merge order.
    val combined = this.combineByKey[Array[SummaryStatisticAccumulator]](
      createCombiner = (ft: Feature) => statisticsCombiner.combiner(ft),
      mergeValue = (c: Array[SummaryStatisticAccumulator], ft: Feature) => statisticsCombiner.mergeValue(c, ft),
      mergeCombiners = (c1: Array[SummaryStatisticAccumulator], c2: Array[SummaryStatisticAccumulator]) => statisticsCombiner.mergeCombiners(c1, c2)
    )
    // Pass the accumulators as the attribute values of each bin's center feature
    val flattened = combined.map { case (gid, summaries) => binner.mkCenterFeature(gid, summaries.map(x => x: Any)) }
    // Finish
    val newSchema: StructType = new StructType(statisticsCombiner.resultSchema)
    // Center features carry Point geometry, unlike the Polygon output of summarize; it is declared
    // only when the binner has XY.
    FeatureRDD(prev.gaContext, flattened,
      FeatureMetadata(newSchema, prev.metadata.sref,
        geometryType = if (binner.hasXY) Some(GeometryType.Point) else None,
        timeType = if (binner.hasT) Some(TimeType.Interval) else None,
        timeReference = if (binner.hasT) prev.metadata.timeReference else None)
    )
  }

}
