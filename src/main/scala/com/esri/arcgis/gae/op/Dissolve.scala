/*
 * Dissolves a FeatureRDD by grouping its features on the values of the chosen fields, unioning
 * each group's geometries and computing summary statistics per group. Features with null or empty
 * geometry are dropped, the rest are sorted and keyed, then Spark's combineByKey builds one
 * CompositeCombiner per key through combiner, mergeValue and mergeCombiners. Each
 * CompositeCombiner pairs a streaming geometry union with statistics accumulators. The union's
 * cursors are transient, so the Kryo serializer writes the finished union geometries and replays
 * them through push when reading.
 */
package com.esri.arcgis.gae.op

import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.{SummaryStatistic, SummaryStatisticAccumulator, SummaryStatisticsCombiner}
import com.esri.arcgis.gae.util.GPUtil
import com.esri.core.geometry.ListeningGeometryCursor
import org.apache.spark.sql.types.StructType

object Dissolve {

  // Composite combiner
  class CompositeCombiner(val unionCombiner: GeometryUnionCombiner, val statistics: SummaryStatisticsCombiner) extends Serializable {

    /**
     * Null until the first push, which creates the accumulators from that feature; later pushes
     * merge into them.
     */
    var stats: Array[SummaryStatisticAccumulator] = _

    def push(feature: Feature): Unit = {
      unionCombiner.push(feature.geometry)
      if (stats == null) {
        stats = statistics.combiner(feature)
      } else {
        stats = statistics.mergeValue(stats, feature)
      }
    }

    def merge(other: CompositeCombiner): Unit = {
      unionCombiner.merge(other.unionCombiner)
      stats = statistics.mergeCombiners(stats, other.stats)
    }

    /**
     * Reading the union result also clears its cursors, so a second call returns no geometries.
     */
    def result: (Array[Geometry], Array[Any]) = {
      (unionCombiner.result, stats.map(_.getResult))
    }

  }

  // Union combiner
  class GeometryUnionCombiner(val sref: SpatialReference, val overlappingOnly: Boolean) extends Serializable {

    /**
     * Both cursors are created lazily on the first push and are cleared again by result.
     */
    @transient var input: ListeningGeometryCursor = _
    @transient var output: GeometryCursor = _

    def push(geometry: Geometry): Unit = {
      if (input == null) {
        input = new ListeningGeometryCursor()
        output = GeometryOperator.union.execute(input, sref, null)
      }
      // tick hands the geometry to the union operator and tock lets it consume it, so the union
      // grows incrementally.
      input.tick(geometry)
      output.tock()
    }

    def merge(other: GeometryUnionCombiner): Unit = {
      // Draining the other combiner's result clears its cursors as well.
      other.result.foreach(push(_))
    }

    def result: Array[Geometry] = {
      val res = if (output == null) {
        Array.empty[Geometry]
      } else {
        output.toIterator.flatMap {
          // For example, paths [exterior, hole, exterior] become two polygons: [exterior, hole]
          // and [exterior].
          case p: Polygon if overlappingOnly && p.getExteriorRingCount > 1 => splitMultiPart(p) // Split multi-part polygons into single parts
          case g => Seq(g)
        }.toArray
      }
      // Clearing the cursors means the next push starts a fresh union.
      input = null
      output = null
      res
    }

    private def splitMultiPart(polygon: Polygon): Array[Polygon] = {
      val parts = scala.collection.mutable.ArrayBuffer[Polygon]()
      var current: Polygon = null
      for (i <- 0 until polygon.getPathCount) {
        if (polygon.isExteriorRing(i)) {
          current = Polygon()
          parts += current
        }
        // Each hole is added to the polygon of the most recent exterior ring before it.
        current.addPath(polygon, i, true)
      }
      parts.toArray
    }

  }

  class GeometryUnionCombinerSerializer extends Serializer[GeometryUnionCombiner] {

    override def write(kryo: Kryo, output: Output, instance: GeometryUnionCombiner): Unit = {
      kryo.writeClassAndObject(output, instance.sref)
      kryo.writeClassAndObject(output, instance.overlappingOnly)
      // Calling result here clears the instance's cursors, so the written geometries become its
      // only state.
      kryo.writeObjectOrNull(output, instance.result, classOf[Array[Geometry]])
    }

    override def read(kryo: Kryo, input: Input, classType: Class[GeometryUnionCombiner]): GeometryUnionCombiner = {
      val sref = kryo.readClassAndObject(input).asInstanceOf[SpatialReference]
      val overlappingOnly = kryo.readClassAndObject(input).asInstanceOf[Boolean]
      val instance = new GeometryUnionCombiner(sref, overlappingOnly)
      val result = kryo.readObjectOrNull(input, classOf[Array[Geometry]])
      if (result != null) {
        result.foreach(instance.push(_))
      }
      instance
    }

  }

  def apply(features: FeatureRDD, dissolveFields: Seq[String], statistics: Seq[SummaryStatistic], overlappingOnly: Boolean): FeatureRDD = {
    val statisticsCombiner = SummaryStatisticsCombiner(features.metadata.schema, statistics)
    val dissolveIndexes = GPUtil.fieldIndexes(features.metadata.schema, dissolveFields)
    val groupFunction = (f: Feature) => dissolveIndexes.map(f(_))
    // Orders features by the concatenated dissolve values, then by envelope xmin, so a group's
    // geometries reach the union roughly left to right.
    val sortFunction = (f: Feature) => (dissolveIndexes.map(f(_)).mkString, f.geometry.looseEnvelope2D().xmin)
    val dissolved = features.filter((f: Feature) => f.geometry != null && !f.geometry.isEmpty)
      .sortBy(sortFunction)
      .keyBy(groupFunction)
      .combineByKey(combiner(features.metadata.sref.orNull, statisticsCombiner, overlappingOnly) _, mergeValue _, mergeCombiners _)
      .flatMap {
        case (group, combiner) =>
          val (geometries, summaries) = combiner.result
          // Every output geometry becomes its own feature with the same attributes; a group A with
          // two summaries and three polygons yields three features, each with [A, s1, s2].
          geometries.map(Feature(group.toArray[Any] ++ summaries, _, null))
      }
    // The field order matches the row layout built above: dissolve fields first, then the
    // statistic results.
    val newSchema = dissolveIndexes.map(features.metadata.schema.fields(_)) ++ statisticsCombiner.resultSchema
    val metadata = new FeatureMetadata(StructType(newSchema), features.metadata.sref, geometryType = Some(GeometryType.Polygon))
    FeatureRDD(features.gaContext, dissolved, metadata)
  }

  def combiner(sref: SpatialReference, statistics: SummaryStatisticsCombiner, overlappingOnly: Boolean)(f: Feature): CompositeCombiner = {
    val combiner = new CompositeCombiner(
      new GeometryUnionCombiner(sref, overlappingOnly),
      statistics)
    combiner.push(f)
    combiner
  }

  /**
   * combineByKey allows mutating and returning the same combiner instance.
   */
  def mergeValue(c: CompositeCombiner, f: Feature): CompositeCombiner = {
    c.push(f)
    c
  }

  def mergeCombiners(c1: CompositeCombiner, c2: CompositeCombiner): CompositeCombiner = {
    c1.merge(c2)
    c1
  }

}
