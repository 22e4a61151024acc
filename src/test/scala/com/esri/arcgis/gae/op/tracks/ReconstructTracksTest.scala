/*
 * Exercises ReconstructTracks, which groups timed features by key fields and orders each group by
 * time. It joins consecutive features into one track per group, optionally splitting tracks at a
 * time gap or a step distance. Each track comes back with polyline geometry, the key fields, the
 * requested statistics and TRACK_DURATION, and its interval time spans its first and last
 * instants. The helpers build shuffled input points and read each track back as a sortable tuple.
 * Other tests cover hull build methods, multi-field keys, geodesic splitting across the
 * antimeridian, and the checks for missing time or geometry.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.{Feature, TestSpark}
import com.esri.arcgis.gae.geometry.{Distance, Geometry, GeometryType, Point, Polygon, Polyline}
import com.esri.arcgis.gae.op.GeometricBufferer
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.Statistic
import com.esri.arcgis.gae.time.{Duration, Instant, Interval, TimeType}
import com.esri.arcgis.gae.util.MessageAggregator
import com.esri.core.geometry.SpatialReference
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReconstructTracksTest {

  private val schema = StructType(Seq(StructField("id", StringType), StructField("v", DoubleType)))

  /**
   * Planar lengths are in the units of the spatial reference, 3857 by default, so the expected
   * values are plain coordinate distances; 4326 is used only for the geodesic test.
   */
  private def metadata(geometryType: GeometryType, sref: Int = 3857) =
    FeatureMetadata(schema, Some(SpatialReference.create(sref)), geometryType = Some(geometryType), timeType = Some(TimeType.Instant))

  /**
   * v is the point's time in seconds, so a track's SUM_v adds up its points' seconds; for track b
   * that is 0 + 0.5 = 0.5.
   */
  private def at(id: String, g: Geometry, millis: Long) = Feature(Array(id, millis / 1000.0), g, Instant(millis))

  // Track "a" leaves a gap of 2000 ms before its fourth point and a step of 6 before its third
  private def points(): FeatureRDD = TestSpark.features(metadata(GeometryType.Point),
    at("a", Point(3, 11), 3500), at("b", Point(100, 0), 0), at("a", Point(0, 0), 0),
    at("a", Point(3, 4), 1000), at("a", Point(3, 12), 4000), at("b", Point(100, 1), 500), at("a", Point(3, 10), 1500))

  // (id, length, duration, time, sum of v) of each track, by start time within a track
  private def tracks(rdd: FeatureRDD) = rdd.collect().map(f =>
    (f(0), f.geometry.calculateLength2D(), f(2), f.time, f(1))).sortBy(t => (t._1.toString, t._4.start.milliseconds)).toSeq

  private def interval(start: Long, end: Long): Interval = Interval(Instant(start), Instant(end))

  @Test
  def tracksFromPointsWithDefaultsAndSplits(): Unit = {
    val whole = ReconstructTracks(points(), Seq("id"), Seq(Statistic.Sum.on("v")))
    assertEquals(Seq("id", "SUM_v", "TRACK_DURATION"), whole.metadata.schema.fieldNames.toSeq)
    assertEquals((Some(GeometryType.Polyline), Some(TimeType.Interval)), (whole.metadata.geometryType, whole.metadata.timeType))
    // Once sorted by time, track a runs (0,0), (3,4), (3,10), (3,11), (3,12). Its length is 5 + 6
    // + 1 + 1, and its SUM_v is 0 + 1 + 1.5 + 3.5 + 4 = 10. Fields come back as (id, SUM_v,
    // TRACK_DURATION), and tracks reorders them.
    assertEquals(Seq(("a", 5.0 + 6 + 1 + 1, 4000L, interval(0, 4000), 10.0), ("b", 1.0, 500L, interval(0, 500), 0.5)), tracks(whole))

    // A 1500 ms limit splits a only at the 2000 ms gap; the 1000 ms and 500 ms gaps stay. This
    // gives 0-1500 with length 5 + 6 = 11, and 3500-4000 with length 1.
    val byTime = ReconstructTracks(points(), Seq("id"), Seq(Statistic.Sum.on("v")), Some(new SimpleDistanceSplitMethod(Some(Duration.milliseconds(1500)))))
    assertEquals(Seq(("a", 11.0, 1500L, interval(0, 1500), 2.5), ("a", 1.0, 500L, interval(3500, 4000), 7.5), ("b", 1.0, 500L, interval(0, 500), 0.5)),
      tracks(byTime))

    // A 5.5 limit splits a only at its 6-long step, between (3,4) and (3,10). The 5-long first
    // step stays within the first track.
    val byDistance = ReconstructTracks(points(), Seq("id"), Seq(Statistic.Sum.on("v")), Some(new SimpleDistanceSplitMethod(None, Some(Distance(5.5)))))
    assertEquals(Seq(("a", 5.0, 1000L, interval(0, 1000), 1.0), ("a", 2.0, 2500L, interval(1500, 4000), 9.0), ("b", 1.0, 500L, interval(0, 500), 0.5)),
      tracks(byDistance))
  }

  @Test
  def tracksKeyedBySeveralFields(): Unit = {
    val pairs = StructType(Seq(StructField("a", StringType), StructField("b", StringType)))
    def at(a: String, b: String, x: Double, millis: Long) = Feature(Array(a, b), Point(x, millis / 1000.0), Instant(millis))
    val rdd = TestSpark.features(FeatureMetadata(pairs, Some(SpatialReference.create(3857)), geometryType = Some(GeometryType.Point), timeType = Some(TimeType.Instant)),
      at("1", "23", 0, 0), at("12", "3", 5, 0), at("1", "23", 0, 1000), at("12", "3", 5, 1000))
    // The keys ("1","23") and ("12","3") read the same when their text is run together, yet each
    // pair must give its own track, each with one 1-long step.
    assertEquals(Seq(("1", "23", 1.0), ("12", "3", 1.0)),
      ReconstructTracks(rdd, Seq("a", "b"), Nil).collect().map(f => (f(0), f(1), f.geometry.calculateLength2D())).sortBy(_._1.toString).toSeq)
  }

  @Test
  def hullBuildMethods(): Unit = {
    def square(x: Double, y: Double) = Polygon(Point(x, y), Point(x, y + 1), Point(x + 1, y + 1), Point(x + 1, y))
    val squares = TestSpark.features(metadata(GeometryType.Polygon),
      at("s", square(2, 2), 2000), at("s", square(0, 0), 0), at("s", square(2, 0), 1000))
    // The input is out of time order; sorted, it runs (0,0), (2,0), (2,2), and None leaves the
    // single track unsplit.
    val hulls = ReconstructTracks(squares, Seq("id"), Nil, None, Some(new ConvexHullBuildMethod)).collect()
    // Hulls of consecutive squares: [0,3]x[0,1] and [2,3]x[0,3], overlapping in [2,3]x[0,1]
    assertEquals(Seq(3.0 + 3.0 - 1.0), hulls.map(_.geometry.calculateArea2D()).toSeq)

    // Only track b remains: two points 1 apart, at (100,0) and (100,1).
    val rdd = points().filter((f: Feature) => f(0) == "b")
    val buffered = ReconstructTracks(rdd, Seq("id"), Nil, None, Some(new BufferConvexHullBuildMethod(
      GeometricBufferer.byDistance(rdd.metadata, Distance(2.0), geodesic = false, appendBufferDistance = false)))).collect()
    // A stadium around the 1-long step: a 1 x 4 rectangle and a circle of radius 2
    assertEquals(Seq(GeometryType.Polygon), buffered.map(_.geometry.getType).toSeq)
    // The exact area is 4 + 4π ≈ 16.57, and the check allows 0.05 either side.
    assertEquals(4.0 + math.Pi * 4, buffered.head.geometry.calculateArea2D(), 0.05)
    // A buffer of 0 fails for every point: no track, and each failure is counted
    val messages = new MessageAggregator
    // The aggregator is registered with the SparkContext before the job runs, so the counts added
    // during the job reach the driver.
    TestSpark.ga.sparkContext.register(messages)
    val none = ReconstructTracks(rdd, Seq("id"), Nil, None, Some(new BufferConvexHullBuildMethod(
      GeometricBufferer.byDistance(rdd.metadata, Distance(0.0), geodesic = false, appendBufferDistance = false), Some(messages)))).count()
    // Both points of b fail to buffer, so the message is counted twice; messages.value is read
    // after count() has run the job.
    assertEquals((0L, Map((GeometricBufferer.MessageCode.NegativeOrVerySmallDistance, "") -> 2L)), (none, messages.value))
  }

  @Test
  def geodesicTrackAcrossTheAntimeridianAndRequiredParts(): Unit = {
    val rdd = TestSpark.features(metadata(GeometryType.Point, 4326), at("c", Point(179.5, 0), 0), at("c", Point(-179.5, 0), 1000),
      at("c", Point(-178.5, 0), 2000), at("c", Point(-170, 0), 3000), at("c", Point(-169, 0), 4000))
    val planar = ReconstructTracks(rdd, Seq("id"), Nil).collect().head.geometry
    // The planar track crosses the map the long way: 179.5 to -179.5 is 359 degrees, then steps of
    // 1, 8.5 and 1.
    assertEquals(359.0 + 1 + 8.5 + 1, planar.calculateLength2D(), 1e-9)
    // Geodesic: steps of about 111 km, then 946 km, split at 500 km. The first track goes east over
    // 180 and is folded back into [-180, 180] in two parts.
    val split = Some(new SimpleDistanceSplitMethod(None, Some(Distance(500, "kilometers"))))
    // Only the 8.5-degree step, about 946 km, exceeds 500 km. This leaves two tracks: 179.5 to
    // -178.5, and -170 to -169.
    val geodesic = ReconstructTracks(rdd, Seq("id"), Nil, split, geodesic = true).collect()
      .map(_.geometry.asInstanceOf[Polyline]).sortBy(-_.getPathCount)
    // The first track is cut at 180 into parts of 0.5 and 1.5 degrees, 2.0 in total. Sorting by
    // descending path count puts it first.
    assertEquals(Seq((2.0, 2), (1.0, 1)), geodesic.map(g => (g.calculateLength2D(), g.getPathCount)).toSeq)

    val noTime = TestSpark.features(FeatureMetadata(schema, geometryType = Some(GeometryType.Point)))
    // The check runs when ReconstructTracks is called, before any action; the message prefix comes
    // from Scala's require.
    assertEquals("requirement failed: Features must have time",
      assertThrows(classOf[IllegalArgumentException], () => ReconstructTracks(noTime, Seq("id"), Nil)).getMessage)
    val noGeometry = TestSpark.features(FeatureMetadata(schema, timeType = Some(TimeType.Instant)))
    assertEquals("requirement failed: Features must have geometry",
      assertThrows(classOf[IllegalArgumentException], () => ReconstructTracks(noGeometry, Seq("id"), Nil)).getMessage)
  }
}
