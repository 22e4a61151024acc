/*
 * Groups features by the values of chosen fields and produces, for each group, the convex hull of
 * its geometries along with summary statistics. Spark's combineByKey drives the work: combiner
 * starts a CompositeCombiner for each key, mergeValue pushes further features into it, and
 * mergeCombiners folds together the results from different partitions. Each group's hull then
 * becomes a feature whose attributes are the key values followed by the statistic results. A Kryo
 * serializer ships a ConvexHullCombiner as its spatial reference plus a partial result.
 */
package com.esri.arcgis.gae.op

import com.esotericsoftware.kryo.io.{Input, Output}
import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.rdd._
import com.esri.arcgis.gae.stat.{SummaryStatistic, SummaryStatisticAccumulator, SummaryStatisticsCombiner}
import com.esri.arcgis.gae.util.GPUtil.fieldIndexes
import com.esri.core.geometry.OperatorConvexHull
import org.apache.spark.sql.types.StructType

import scala.collection.mutable.ArrayBuffer

object ConvexHull {

  /**
   * Pairs a hull combiner with statistic accumulators so that a single combineByKey pass computes
   * both.
   */
  class CompositeCombiner(val unionCombiner: ConvexHullCombiner,
                          val statistics: SummaryStatisticsCombiner) extends Serializable {
    // statistic accumulators, created on the first push
    var stats: Array[SummaryStatisticAccumulator] = _

    def push(feature: Feature): Unit = {
      unionCombiner.push(feature.geometry)
      if (stats == null) {
        stats = statistics.combiner(feature)
      }
      else {
        stats = statistics.mergeValue(stats, feature)
      }
    }

    def merge(other: CompositeCombiner): Unit = {
      unionCombiner.merge(other.unionCombiner)
      // Both stats arrays are set here, because every CompositeCombiner made by combiner has
      // already had one push.
      stats = statistics.mergeCombiners(stats, other.stats)
    }

    def result: (Array[Geometry], Array[Any]) = {
      (unionCombiner.result, stats.map(_.getResult))
    }
  }

  class ConvexHullCombiner(val sref: SpatialReference) extends Serializable {
    /**
     * Transient because ConvexHullCombinerSerializer writes partialResult instead of this buffer,
     * then refills the buffer through push.
     */
    @transient var buffer = new ArrayBuffer[Geometry]()

    def push(geometry: Geometry): Unit = {
      buffer += geometry
    }

    def merge(other: ConvexHullCombiner): Unit = {
      // Takes the other side's partial result, so a large buffer arrives as its hull rather than
      // as every geometry.
      other.partialResult foreach push
    }

    /**
     * For example, two geometries pass through unchanged, while five are collapsed into one hull.
     */
    def partialResult: Array[Geometry] = {
      // up to two geometries are kept as they are, more are reduced to their hull
      if (buffer.length <= 2) buffer.toArray
      else result
    }

    def result: Array[Geometry] = {
      // With the merge flag set to true, all buffered geometries yield a single hull.
      GeometryOperator(GeometryOperator.Type.ConvexHull).asInstanceOf[OperatorConvexHull]
        .execute(buffer.toGeometryCursor, true, null).toArray
    }
  }

  class ConvexHullCombinerSerializer() extends Serializer[ConvexHullCombiner] {

    override def write(kryo: Kryo, output: Output, instance: ConvexHullCombiner): Unit = {
      kryo.writeClassAndObject(output, instance.sref)
      kryo.writeObjectOrNull(output, instance.partialResult, classOf[Array[Geometry]])
    }

    override def read(kryo: Kryo, input: Input, classType: Class[ConvexHullCombiner]): ConvexHullCombiner = {
      val sref = kryo.readClassAndObject(input).asInstanceOf[SpatialReference]
      val instance = new ConvexHullCombiner(sref)
      val result = kryo.readObjectOrNull(input, classOf[Array[Geometry]])
      // A null array is skipped, leaving the buffer empty.
      if (result != null) {
        result foreach instance.push
      }
      instance
    }
  }

  /**
   * Features with null or empty geometry are dropped before keying. If dissolveFields is empty,
   * every feature shares one key, so the output is a single hull.
   */
  def apply(features: FeatureRDD,
            dissolveFields: Seq[String],
            statistics: Seq[SummaryStatistic]): FeatureRDD = {
    // create combiner to process statistics
    val statisticsCombiner = SummaryStatisticsCombiner(features.metadata.schema, statistics)

    val mergedIndexes = fieldIndexes(features.metadata.schema, dissolveFields)

    val reference = features.metadata.sref.orNull

    // combine by key
    val dissolved = features
      .filter((f: Feature) => f.geometry != null && !f.geometry.isEmpty)
      .keyBy(f => mergedIndexes.map(i => f(i)))
      .combineByKey(
        (f: Feature) => combiner(reference, statisticsCombiner)(f),
        mergeValue,
        mergeCombiners
      ).flatMap { case (group, c) =>
      val (geometries, summaries) = c.result
      geometries.map { g =>
        // Attribute order is the key values followed by the summaries, which matches newSchema
        // below.
        Feature(group.toArray[Any] ++ summaries, g, null)
      }
    }

    val newSchema = mergedIndexes.map(features.metadata.schema.fields.apply) ++ statisticsCombiner.resultSchema
    val metadata = new FeatureMetadata(schema = StructType(newSchema), sref = features.metadata.sref,
      geometryType = Some(GeometryType.Polygon))
    FeatureRDD(features.gaContext, dissolved, metadata)
  }

  /**
   * Curried so that the partially applied function can serve as createCombiner.
   */
  def combiner(sref: SpatialReference, statistics: SummaryStatisticsCombiner)(f: Feature): CompositeCombiner = {
    val combiner = new CompositeCombiner(new ConvexHullCombiner(sref), statistics)
    combiner.push(f)
    combiner
  }

  def mergeValue(c: CompositeCombiner, f: Feature): CompositeCombiner = {
    c.push(f)
    c
  }

  def mergeCombiners(c1: CompositeCombiner, c2: CompositeCombiner): CompositeCombiner = {
    c1.merge(c2)
    c1
  }
}
