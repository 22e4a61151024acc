/*
 * Turns time-stamped point features into one feature per track. Points are keyed by their
 * track-field values plus start time and shuffled so that all points of a track land in one
 * partition, sorted by that key and then by time. Each partition is then scanned once while one
 * track is kept open: its builder, splitter, time interval, statistic accumulators and group
 * values. The open track is written out when the key changes or the splitter asks for a split.
 * Each output row holds the track field values, the statistic results and the duration in
 * milliseconds, with the built geometry and the merged interval.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.geometry.{GeometryOperator, GeometryType}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.{SummaryStatistic, SummaryStatisticAccumulator, SummaryStatisticsCombiner}
import com.esri.arcgis.gae.time.{MutableInterval, TimeType}
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.Feature
import org.apache.spark.{HashPartitioner, Partitioner}
import org.apache.spark.sql.types._

import scala.collection.mutable.ArrayBuffer

object ReconstructTracks {

  /**
    * Reconstructs tracks from tracked point features.
    *
    * @param features Input track points.
    * @param trackFields Identity field(s) linking track points.
    * @param statistics Summary statistics to calculate.
    * @param trackSplitMethod Track splitting method. Uses the default split method when not given.
    * @param trackBuildMethod Track building method. Uses the default build method when not given.
    * @param geodesic Whether to use geodesic methods. Defaults to false.
    * @return Reconstructed tracks as [[FeatureRDD]].
    */
  def apply(features: FeatureRDD,
            trackFields: Seq[String],
            statistics: Seq[SummaryStatistic],
            trackSplitMethod: Option[TrackSplitMethod] = None,
            trackBuildMethod: Option[TrackGeometryBuildMethod] = None,
            geodesic: Boolean = false): FeatureRDD = {
    require(features.metadata.geometryType.isDefined, "Features must have geometry")
    require(features.metadata.timeType.isDefined, "Features must have time")
    require(features.metadata.geometryType != Some(GeometryType.Polyline), "Geometry type cannot be polyline")
    // May be null, but it is only read when canWrap is true, which needs a spatial reference to be
    // present.
    val sref = features.metadata.sref.orNull
    val context = OpContext(features.metadata, trackFields, geodesic)
    val canWrap = features.metadata.sref.exists(_.isPannable)
    val splitMethod = trackSplitMethod.getOrElse(TrackSplitMethod.default(context))
    val buildMethod = trackBuildMethod.getOrElse(TrackGeometryBuildMethod.default(context))
    // Uses at least the context's default parallelism, even when the input has fewer partitions.
    val numParts = math.max(features.partitions.length, features.gaContext.sparkContext.defaultParallelism)
    val statisticsCombiner = SummaryStatisticsCombiner(features.metadata.schema, statistics)
    val trackIndexes = GPUtil.fieldIndexes(features.metadata.schema, trackFields)
    // Points without geometry or time are dropped before keying, because the key reads
    // f.time.start.
    val tracks = features.filter((f: Feature) => f.geometry != null && !f.geometry.isEmpty && f.time != null && !f.time.isEmpty)
      // Each value is prefixed with its length, so different tuples of track values give different keys.
      .keyBy(f => (trackIndexes.map(i => String.valueOf(f(i))).map(v => s"${v.length}:$v").mkString, f.time.start.milliseconds))
      .repartitionAndSortWithinPartitions(new FirstKeyPartitioner[String, Long](numParts))
      .map{case ((key, _), feature) => (key, feature)}
      .mapPartitions(iter => {
        val tracks = ArrayBuffer.empty[Feature]
        // Mutable state for the one open track in this partition. All of it is null until the
        // first point arrives and again after each emitted track.
        var (trackBuilder, trackSplitter, trackInterval, trackStats, group, lastKey) = (
          null.asInstanceOf[TrackGeometryBuildMethod.Builder],
          null.asInstanceOf[TrackSplitMethod.Splitter],
          null.asInstanceOf[MutableInterval],
          null.asInstanceOf[Array[SummaryStatisticAccumulator]],
          null.asInstanceOf[Seq[Any]],
          null.asInstanceOf[String]
        )
        // Writes nothing if no track is open, as in an empty partition, or if the builder rejects
        // the track. The row order must match the schema built after this pass: group values,
        // statistic results, then duration.
        def writeTrack(): Unit = {
          if (trackBuilder != null && trackBuilder.hasValidTrack) {
            var finalizedTrack = trackBuilder.finalizeTrack()
            if (geodesic && canWrap) {
              finalizedTrack = GeometryOperator.project.foldInto360Range(finalizedTrack, sref)
            }
            tracks += Feature(group.toArray[Any] ++ trackStats.map(_.getResult) :+
              trackInterval.durationMilliseconds, finalizedTrack, trackInterval)
          }
        }
        iter.foreach{case (key, feature) =>
          // Seeding lastKey from the first record stops that record from counting as a key change.
          if (lastKey == null) {
            lastKey = key
          }
          // A track also ends within the same key when the splitter, fed each earlier point in
          // turn, flags this point.
          val emitTrack = lastKey != key || (trackSplitter != null && trackSplitter.splitBefore(feature))
          if (emitTrack) {
            writeTrack()
            trackBuilder = null
            trackInterval = null
            trackStats = null
            group = null
            lastKey = key
            trackSplitter = null
          }
          // Group values are taken from the first point of each track.
          if (group == null) {
            group = trackIndexes.map(i => feature(i))
          }
          if (trackBuilder == null) {
            trackBuilder = buildMethod.newBuilder(context)
            trackBuilder.add(feature)
            trackSplitter = splitMethod.newSplitter(context)
            // The first point primes the new splitter so that the next call has a previous point
            // to compare with. Its result is ignored, since a track cannot split before its first
            // point.
            trackSplitter.splitBefore(feature)
            trackInterval = MutableInterval()
            trackInterval.merge(feature.time)
            trackStats = statisticsCombiner.combiner(feature)
          } else {
            trackBuilder.add(feature)
            trackInterval.merge(feature.time)
            statisticsCombiner.mergeValue(trackStats, feature)
          }
        }
        // Flushes the track still open when the partition ends.
        writeTrack()
        tracks.iterator
      })
    var tracksSchema = StructType(trackIndexes.map(features.metadata.schema.fields(_)) ++
      statisticsCombiner.resultSchema)
    // Renames the duration field if "TRACK_DURATION" is already taken by a track or statistic
    // field.
    val trackDurationField = StructField(GPUtil.findUniqueName(tracksSchema, "TRACK_DURATION"), LongType)
    tracksSchema = StructType(tracksSchema :+ trackDurationField)
    val tracksMetadata = FeatureMetadata(tracksSchema, features.metadata.sref, geometryType = Some(buildMethod.trackGeometryType), timeType = Some(TimeType.Interval))
    FeatureRDD(features.gaContext, tracks, tracksMetadata)
  }

  /**
   * Hashes only the first tuple element, so ("3:abc", 100) and ("3:abc", 200) go to the same
   * partition. The repartition sort still orders by the whole (key, time) tuple.
   */
  private[this] class FirstKeyPartitioner[K1, K2](partitions: Int) extends Partitioner {
    val delegate = new HashPartitioner(partitions)
    override def numPartitions: Int = delegate.numPartitions
    override def getPartition(key: Any): Int = {
      val k = key.asInstanceOf[(K1, K2)]
      delegate.getPartition(k._1)
    }
  }
}
