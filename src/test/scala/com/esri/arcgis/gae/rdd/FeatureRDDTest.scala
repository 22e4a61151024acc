/*
 * Exercises FeatureRDD operations over small in-memory feature sets built by TestSpark, checking
 * results by the first attribute, the integer id. The shared helpers in the companion object build
 * features with attributes (id, kind, v), axis-aligned squares and four timed web-mercator points
 * that most tests start from. The tests cover extent, time and id metrics, field selection and
 * time filters, spatial relations and clipping against one square, projection, planar and geodesic
 * buffers by distance or expression, time-and-space binning with summaries, and dissolve.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.DevToolsTest.{PartitionedRDD, TestPartition}
import com.esri.arcgis.gae.geometry._
import com.esri.core.geometry.SpatialReference
import com.esri.arcgis.gae.op.GeometricBufferer
import com.esri.arcgis.gae.op.expr.ExpressionException
import com.esri.arcgis.gae.stat.SummaryStatistic
import com.esri.arcgis.gae.stat.Statistic._
import com.esri.arcgis.gae.time.{Duration, Instant, Interval, TimeCycle, TimeFilter}
import org.apache.spark.{Partition, TaskContext}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FeatureRDDTest {
  import FeatureRDDTest._

  @Test
  def metricsAndIds(): Unit = {
    val rdd = points
    val e = rdd.extent()
    // Extent of the four points (1,1), (3,1), (11,2) and (12,15): x runs 1 to 12, y runs 1 to 15.
    assertEquals((1.0, 1.0, 12.0, 15.0), (e.getXMin, e.getYMin, e.getXMax, e.getYMax))
    assertEquals(Interval(Instant(1000), Instant(4000)), rdd.timeInterval())
    assertEquals(4L, rdd.featureMetrics.count)
    // The features TestSpark builds carry no extent on their partitions, so this is None; clipping
    // below is what sets one.
    assertEquals(None, rdd.extentFromPartitions)
    val ids = rdd.assignIds().collect().map(f => (f.getInt(0), f.id)).toMap
    assertEquals(Set(1, 2, 3, 4), ids.keySet)
    // Four distinct values show that assignIds gives each feature its own id.
    assertEquals(4, ids.values.toSet.size)
    // A feature without an id equals none that has one
    val first = rdd.first()
    assertFalse(first.setid(null) == first.setid(1))
  }

  @Test
  def selectAndTimeFilter(): Unit = {
    val selected = points.select("v", "id")
    assertEquals(Seq("v", "id"), selected.metadata.schema.fieldNames.toSeq)
    // Columns come back in the requested order, so v precedes id in each row.
    assertEquals(Seq(Seq(1.0, 1), Seq(2.0, 2)), selected.collect().map(_.attributesToSeq).toSeq.take(2))
    val missing = assertThrows(classOf[MissingFieldsException], () => points.select("id", "nope", "gone"))
    // Only the unknown names are reported, in the order they were asked for; the existing id is
    // left out.
    assertEquals(Seq("nope", "gone"), missing.fields)
    // A time shares an instant with [2000, 3000]: both bounds count
    val kept = points.filter(TimeFilter(Interval(Instant(2000), Instant(3000))))
    assertEquals(Seq(2, 3), ids(kept))
  }

  @Test
  def timeFilterDropsPartitionsByInterval(): Unit = {
    // A caller's partitions know their intervals [0, 99], [100, 199], [200, 299]; the first is dropped
    val times = Seq(Seq(20L), Seq(150L, 180L), Seq(220L, 280L))
    // Each partition carries no extent and a 100 ms interval, which the time filter can test
    // before reading its features.
    val parts = Array.tabulate[Partition](3)(i => TestPartition(i, None, Some(Interval(Instant(100 * i), Instant(100 * i + 99)))))
    val rdd = new PartitionedRDD(TestSpark.ga.sparkContext, parts) {
      // Each feature's id equals its time, so the expected ids read as kept times; a time of 0
      // would mean no time in f.
      override def compute(split: Partition, context: TaskContext) = times(split.index).iterator.map(t => f(t.toInt, Point(0, 0), t = t))
    }
    val kept = FeatureRDD(TestSpark.ga, rdd, FeatureMetadata(schema, Some(mercator))).filter(TimeFilter(Interval(Instant(150), Instant(250))))
    // 280 sits in a kept partition yet falls after 250, so it is removed feature by feature.
    assertEquals(Seq(150, 180, 220), ids(kept))
  }

  @Test
  def relationsWithOneGeometry(): Unit = {
    val rdd = TestSpark.features(FeatureMetadata(schema, Some(mercator), geometryType = Some(GeometryType.Unknown)),
      f(1, Point(5, 5)), f(2, Point(10, 5)), f(3, Point(20, 20)),
      f(4, Polyline(Point(5, 5), Point(15, 5))), f(5, square(5, 5, 10)), f(6, square(2, 2, 2)),
      f(7, square(-5, -5, 25)), f(8, Polyline(Point(10, 0), Point(10, 10))), f(9, null))
    // Against the square 0..10: 1 and 6 lie inside, 7 spans -5..20 and holds it, 2 and 8 lie on
    // its edge x = 10, 4 runs out through x = 10, 5 shares only 5..10, and 3 lies outside.
    val p = square(0, 0, 10)
    assertEquals(Seq(3), ids(rdd.disjoint(p)))
    assertEquals(Seq(1, 6), ids(rdd.within(p)))
    assertEquals(Seq(7), ids(rdd.contains(p)))
    assertEquals(Seq(2, 8), ids(rdd.touches(p)))
    assertEquals(Seq(4), ids(rdd.crosses(p)))
    assertEquals(Seq(5), ids(rdd.overlaps(p)))
    val intersecting = rdd.intersects(p)
    // 9, with a null geometry, meets no relation, not even disjoint.
    assertEquals(Seq(1, 2, 4, 5, 6, 7, 8), ids(intersecting))
    // Intersecting features reach beyond the geometry: the extent is theirs, not the geometry's
    assertEquals(Envelope(-5, -5, 20, 20), intersecting.extent())

    // 9 has no geometry: the clip drops it, as the relations do
    val clipped = rdd.clip(Envelope(0, 0, 10, 10))
    val measures = clipped.collect().map(f => f.getInt(0) -> (f.geometry.calculateLength2D(), f.geometry.calculateArea2D())).toMap
    assertEquals(Set(1, 2, 4, 5, 6, 7, 8), measures.keySet)
    // Feature 4 keeps x 5..10, length 5; feature 5 keeps a 5 by 5 corner, area 25; feature 7 fills
    // the whole envelope, area 100.
    assertEquals(5.0, measures(4)._1, 1e-9)
    assertEquals(25.0, measures(5)._2, 1e-9)
    assertEquals(100.0, measures(7)._2, 1e-9)
    // The partitions bound the clipped features by the envelope; a buffer grows that bound once
    assertEquals(Some(Envelope(0, 0, 10, 10)), clipped.extentFromPartitions)
    val buffered = clipped.buffer(Distance(1, "meters")).extent()
    // The partition bound 0..10 grows by the 1 m radius to -1..11.
    assertArrayEquals(Array(-1.0, 11.0), Array(buffered.getXMin, buffered.getYMax), 0.01)
    // The features' own extent is the full envelope because 7 fills it after clipping.
    assertEquals(Envelope(0, 0, 10, 10), clipped.extent())
  }

  @Test
  def project(): Unit = {
    val rdd = TestSpark.features(FeatureMetadata(schema, Some(wgs84)), f(1, Point(10, 20)))
    val projected = rdd.project(mercator)
    assertEquals(Some(mercator), projected.metadata.sref)
    val pt = projected.first().geometry.asInstanceOf[Point]
    val r = 6378137.0
    // Spherical mercator on radius 6378137: x = R * lon and y = R * ln(tan(pi/4 + lat/2)), with
    // angles in radians.
    assertEquals(r * math.toRadians(10), pt.getX, 1e-3)
    assertEquals(r * math.log(math.tan(math.Pi / 4 + math.toRadians(20) / 2)), pt.getY, 1e-3)
    // Projecting into the current spatial reference returns the same instance, not a copy.
    assertSame(rdd, rdd.project(wgs84))
    val noSref = TestSpark.features(FeatureMetadata(schema), f(1, Point(10, 20)))
    assertThrows(classOf[SpatialReferenceRequiredException], () => noSref.project(mercator))
  }

  @Test
  def bufferByDistanceAndExpression(): Unit = {
    // The third feature has a null id, which the expression buffer below needs.
    val planar = TestSpark.features(FeatureMetadata(schema, Some(mercator), geometryType = Some(GeometryType.Point)),
      f(1, Point(0, 0)), f(3, Point(100, 0)), Feature(Array(null, "a", 0.0), square(50, 0, 2), null))
    val areas = (r: FeatureRDD) => r.collect().map(f => f.getInt(0) -> f.geometry.calculateArea2D()).toMap
    // A circle of 0.01 km = 10 m, and circles of radius 2 * id m
    assertEquals(math.Pi * 100, areas(planar.buffer(Distance(0.01, "km")))(1), math.Pi)
    val byExpression = areas(planar.buffer("id * 2"))
    // Tolerances of 1% of the exact circle area allow for the polygon approximating each circle.
    assertEquals(math.Pi * 4, byExpression(1), 0.04 * math.Pi)
    assertEquals(math.Pi * 36, byExpression(3), 0.36 * math.Pi)
    // No distance for a null id: that feature is left out
    assertEquals(Set(1, 3), byExpression.keySet)
    // The result metadata switches from Point to Polygon.
    assertEquals(GeometryType.Polygon, planar.buffer("id * 2").metadata.geometryType.get)

    // At the equator 1 km spans 1000 / 6378137 rad of longitude and 1000 / 6335439 rad of latitude
    val geographic = TestSpark.features(FeatureMetadata(schema, Some(wgs84), geometryType = Some(GeometryType.Point)),
      f(1, Point(0, 0)), f(2, Point(30, 0)))
    val halfSizes = (r: FeatureRDD) => r.collect().map { f =>
      val e = f.geometry.envelope
      f.getInt(0) -> (e.getWidth / 2, e.getHeight / 2)
    }.toMap
    // Expected half-width and half-height in degrees of a 1 km geodesic circle on the equator.
    val (lon, lat) = (math.toDegrees(1000 / 6378137.0), math.toDegrees(1000 / 6335439.0))
    val byDistance = halfSizes(geographic.geodesicBuffer(Distance(1, "kilometers")))
    assertEquals(lon, byDistance(1)._1, lon * 1e-3)
    assertEquals(lat, byDistance(1)._2, lat * 1e-3)
    // Web mercator data take their geodesics on WGS 84, not on the projection's sphere
    assertEquals(1000 * 6378137.0 / 6335439, planar.geodesicBuffer(Distance(1, "kilometers")).first().geometry.envelope.getYMax, 1e-2)
    val geodesicByExpression = halfSizes(geographic.geodesicBuffer("as_kilometers(id)"))
    // Feature 2 has id 2, giving a 2 km radius and twice the 1 km half-sizes; being on the equator
    // at 30 degrees, it matches the sizes at 0.
    assertEquals(2 * lon, geodesicByExpression(2)._1, lon * 2e-3)
    assertEquals(2 * lat, geodesicByExpression(2)._2, lat * 2e-3)
    // The forms FeatureRDD.buffer documents
    assertEquals(halfSizes(geographic.geodesicBuffer(Distance(0.5, "nautical miles"))),
      halfSizes(geographic.geodesicBuffer("as_nautical_miles(0.5)")))
    // 1852 m is one nautical mile, so the literal distance and the parsed '1nm' must give equal
    // geometries.
    assertEquals(halfSizes(geographic.geodesicBuffer(Distance(1852, "meters"))),
      halfSizes(geographic.geodesicBuffer("as_distance('1nm')")))
    // Malformed or non-numeric expressions fail when the buffer is built
    assertThrows(classOf[ExpressionException], () => planar.buffer("id *"))
    // kind is a string field, so it cannot yield a distance.
    assertThrows(classOf[ExpressionException], () => planar.buffer("kind"))

    // A byte or a decimal field gives the distance as well
    val byteAndDecimal = FeatureMetadata(StructType(Seq(StructField("b", ByteType), StructField("d", DecimalType(10, 2)))),
      Some(mercator), geometryType = Some(GeometryType.Point))
    val feature = Feature(Array(2.toByte, new java.math.BigDecimal("3.50")), Point(0, 0), null)
    Seq("b" -> 2.0, "d" -> 3.5).foreach { case (field, radius) =>
      // Buffers a single feature by the named field; the buffered feature comes back on the left
      // side of the result.
      val buffered = GeometricBufferer.byField(byteAndDecimal, field, false, false).execute(feature)
      // A byte 2 gives radius 2 and the decimal 3.50 gives radius 3.5; tolerance is 1% of r
      // squared.
      assertEquals(math.Pi * radius * radius, buffered.left.get.geometry.calculateArea2D(), 0.01 * radius * radius)
    }
  }

  @Test
  def binsAndSummaries(): Unit = {
    // 10 m cells; slices of 2 s, (0, 2000] and (2000, 4000]
    val binned = points.groupByBins(Some(Distance(10, "meters")), Some(TimeCycle(Duration.milliseconds(2000))))
    val summary = binned.summarize(Seq(SummaryStatistic(RecordCount, null), Sum.on("v")))
    assertEquals(Seq("COUNT", "SUM_v"), summary.metadata.schema.fieldNames.toSeq)
    val rows = summary.collect().map { f =>
      val e = f.geometry.envelope
      ((e.getXMin, e.getYMin, e.getXMax, e.getYMax), f.time.start.milliseconds, f.time.end.milliseconds) ->
        (f.getDouble(0), f.getDouble(1))
    }.toMap
    // Points 1 and 2 fall in cell 0..10 and slice (0, 2000], the time 2000 included, with v
    // summing to 3; point 3 at (11,2) and point 4 at (12,15) fall in two cells of the later slice.
    assertEquals(Map(
      ((0.0, 0.0, 10.0, 10.0), 0L, 2000L) -> (2.0, 3.0),
      ((10.0, 0.0, 20.0, 10.0), 2000L, 4000L) -> (1.0, 4.0),
      ((10.0, 10.0, 20.0, 20.0), 2000L, 4000L) -> (1.0, 8.0)), rows)

    val all = points.groupByBins(Some(Distance(10, "meters"))).summarizeAll()
    val names = all.metadata.schema.fieldNames.toSeq
    // Defaults start with the record count, then eight statistics for the numeric id and two for
    // the string kind.
    assertEquals(Seq("COUNT", "COUNT_id", "SUM_id", "MIN_id", "MAX_id", "MEAN_id", "RANGE_id", "SD_id", "VAR_id",
      "COUNT_kind", "ANY_kind"), names.take(11))
    val cell = all.collect().find(_.geometry.envelope.getXMin == 0).get
    val values = names.zip(cell.attributesToSeq).toMap
    assertEquals(2.0, values("COUNT"))
    assertEquals(3.0, values("SUM_v"))
    // MIN_id keeps the field's integer type, while counts and sums are doubles.
    assertEquals(1, values("MIN_id"))
    assertEquals(2.0, values("MAX_v"))
    // Sample variance of v values 1 and 2: ((1-1.5)² + (2-1.5)²) / (2-1) = 0.5.
    assertEquals(0.5, values("VAR_v"))
    assertEquals("a", values("ANY_kind"))

    val byCells = points.summarizeByBins(Some(Distance(10, "meters")), statistics = Seq(Mean.on("v")))
    // Without time slices the means are (1+2)/2 = 1.5 for cell 0..10 and 4 and 8 for the two other
    // cells.
    assertEquals(Set(1.5, 4.0, 8.0), byCells.collect().map(_.getDouble(0)).toSet)
  }

  @Test
  def dissolve(): Unit = {
    val rdd = TestSpark.features(FeatureMetadata(schema, Some(mercator), geometryType = Some(GeometryType.Polygon)),
      f(1, square(0, 0, 2), "a", 1.0), f(2, square(1, 0, 2), "a", 2.0),
      f(3, square(10, 0, 2), "a", 4.0), f(4, square(0, 10, 2), "b", 8.0))
    val stats = Seq(Sum.on("v"), SummaryStatistic(RecordCount, null))
    val dissolved = rdd.dissolve(Seq("kind"), stats)
    // Group fields come first, then the statistics in the order given.
    assertEquals(Seq("kind", "SUM_v", "COUNT"), dissolved.metadata.schema.fieldNames.toSeq)
    val byKind = dissolved.collect().map(f => f.getString(0) -> (f.geometry.calculateArea2D(), f.getDouble(1), f.getDouble(2))).toMap
    // For a, squares 0..2 and 1..3 overlap into a 3 by 2 area 6, plus the separate square at x 10
    // of area 4, total 10; v sums 1+2+4 = 7 over 3 records.
    assertEquals(Map("a" -> (10.0, 7.0, 3.0), "b" -> (4.0, 8.0, 1.0)), byKind)
    // Parts that do not overlap become features of their own
    val parts = rdd.dissolve(Seq("kind"), stats, overlappingOnly = true).collect()
      .map(f => (f.getString(0), f.geometry.calculateArea2D())).sorted.toSeq
    // Kind a splits into its overlapping pair, area 6, and the lone square, area 4.
    assertEquals(Seq(("a", 4.0), ("a", 6.0), ("b", 4.0)), parts)
  }
}

object FeatureRDDTest {
  val wgs84: SpatialReference = SpatialReference.create(4326)
  val mercator: SpatialReference = SpatialReference.create(3857)
  val schema = StructType(Seq(StructField("id", IntegerType), StructField("kind", StringType), StructField("v", DoubleType)))

  /**
   * A time of 0 stands for no time, so the feature gets a null instant.
   */
  def f(id: Int, g: Geometry, kind: String = "a", v: Double = 0, t: Long = 0): Feature =
    Feature(Array(id, kind, v), g, if (t == 0) null else Instant(t))

  /**
   * The square's lower-left corner is (x, y).
   */
  def square(x: Double, y: Double, side: Double): Polygon = Polygon(Envelope(x, y, x + side, y + side))

  /**
   * Sorted so that tests can compare ids regardless of partition order.
   */
  def ids(rdd: FeatureRDD): Seq[Int] = rdd.collect().map(_.getInt(0)).toSeq.sorted

  /** Points in 3857 with times 1 s apart */
  def points: FeatureRDD = TestSpark.features(FeatureMetadata(schema, Some(mercator), geometryType = Some(GeometryType.Point)),
    f(1, Point(1, 1), "a", 1.0, 1000), f(2, Point(3, 1), "a", 2.0, 2000),
    f(3, Point(11, 2), "b", 4.0, 3000), f(4, Point(12, 15), "b", 8.0, 4000))
}
