/*
 * Computes the spatial extent, time interval and feature count of a FeatureRDD in one Spark pass.
 * The combiner, mergeValue and mergeCombiners functions feed combineByKey; they mutate and return
 * the passed-in accumulator instead of allocating one per step. The single surviving accumulator
 * goes to the driver and becomes an immutable FeatureMetrics.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.{Envelope, ImplicitGeometryOps}
import com.esri.arcgis.gae.time.{Interval, MutableInterval}

case class FeatureMetrics(extent: Envelope, timeInterval: Interval, count: Long)

private[rdd] object FeatureMetrics {

  // Combines feature metrics into a single instance
  class FeatureMetricsCombiner extends Serializable {
    var extent = Envelope()
    var timeInterval = MutableInterval()
    var count = 0L

    def toFeatureMetrics = FeatureMetrics(extent, timeInterval, count)
  }

  // Creates an instance of FeatureMetricsCombiner
  def combiner(f: Feature): FeatureMetricsCombiner = {
    val metrics = new FeatureMetricsCombiner
    mergeValue(metrics, f)
  }

  // Computes feature metrics
  def mergeValue(metrics: FeatureMetricsCombiner, feature: Feature): FeatureMetricsCombiner = {
    // A feature with a null geometry or time still counts, but it does not widen the extent or
    // interval.
    if (feature.geometry != null) metrics.extent.merge(feature.geometry.envelope)
    if (feature.time != null) metrics.timeInterval.merge(feature.time)
    metrics.count += 1L
    metrics
  }

  // Merges feature metrics
  def mergeCombiners(metrics1: FeatureMetricsCombiner,
                     metrics2: FeatureMetricsCombiner): FeatureMetricsCombiner = {
    metrics1.extent.merge(metrics2.extent)
    metrics1.timeInterval.merge(metrics2.timeInterval)
    metrics1.count += metrics2.count
    metrics1
  }

  // Aggregates extent, time interval and count over all features; empty metrics if there are none
  def apply(features: FeatureRDD): FeatureMetrics = {
    // With a constant key, every partition's partial result merges into at most one combiner. An
    // empty RDD yields no key at all, so headOption falls back to empty metrics.
    features.keyBy(_ => true)
      .combineByKey(FeatureMetrics.combiner _, FeatureMetrics.mergeValue, FeatureMetrics.mergeCombiners)
      .map(_._2)
      .collect()
      .headOption
      .map(_.toFeatureMetrics)
      .getOrElse(FeatureMetrics(Envelope(), Interval(), count = 0))
  }
}
