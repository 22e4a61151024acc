package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD, GroupJoinRDD}
import com.esri.arcgis.gae.stat.Statistic
import com.esri.arcgis.gae.time.{Duration, Instant, Interval, TimeCycle, TimeType}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Failure

/**
 * Squares A (0..10), B (20..30) and C (100..110) in web mercator meters, with the intervals
 * A 0-5 h, B 0-10 h, C 20-30 h; points 1 (5,5), 3 (6,6), 10 (25,5) and 100 (15,5), named by
 * their value v, at 1 h, 13 h, 2 h and 7.5 h. Point 100 lies 5 m from A and from B.
 */
object FeatureJoinTest {
  val merc: SpatialReference = com.esri.core.geometry.SpatialReference.create(3857)
  def h(hours: Double): Instant = Instant((hours * 3600000).toLong)
  def sq(x: Double, y: Double, s: Double): Polygon = Polygon(Point(x, y), Point(x, y + s), Point(x + s, y + s), Point(x + s, y))
  def meta(fields: Seq[(String, DataType)], g: GeometryType, t: Option[TimeType], sref: Option[SpatialReference] = Some(merc)) =
    FeatureMetadata(StructType(fields.map { case (n, d) => StructField(n, d) }), sref, geometryType = Some(g), timeType = t)

  def polys: FeatureRDD = TestSpark.features(meta(Seq("name" -> StringType, "zone" -> IntegerType), GeometryType.Polygon, Some(TimeType.Interval)),
    Feature(Array("A", 1), sq(0, 0, 10), Interval(h(0), h(5))),
    Feature(Array("B", 2), sq(20, 0, 10), Interval(h(0), h(10))),
    Feature(Array("C", 1), sq(100, 100, 10), Interval(h(20), h(30))))
  def pts: FeatureRDD = TestSpark.features(meta(Seq("v" -> DoubleType, "zone" -> IntegerType), GeometryType.Point, Some(TimeType.Instant)),
    Feature(Array(1.0, 1), Point(5, 5), h(1)),
    Feature(Array(3.0, 2), Point(6, 6), h(13)),
    Feature(Array(10.0, 2), Point(25, 5), h(2)),
    Feature(Array(100.0, 1), Point(15, 5), h(7.5)))
  /** Lines L1 across A's left edge and L2 clear of everything. */
  def lines: FeatureRDD = TestSpark.features(meta(Seq("name" -> StringType), GeometryType.Polyline, None),
    Feature(Array("L1"), Polyline(Point(-5, 5), Point(5, 5)), null),
    Feature(Array("L2"), Polyline(Point(40, 0), Point(40, 10)), null))
  /** T touches A along x = 10; O overlaps B. */
  def others: FeatureRDD = TestSpark.features(meta(Seq("name" -> StringType), GeometryType.Polygon, None),
    Feature(Array("T"), sq(10, 2, 5), null),
    Feature(Array("O"), sq(25, 5, 10), null))

  /** Lon/lat points: site a is 445 m from place q0, b 1113 m from q0, c 553 m from q1. */
  val wgs = Some(com.esri.core.geometry.SpatialReference.create(4326))
  def places: FeatureRDD = TestSpark.features(meta(Seq("name" -> StringType), GeometryType.Point, None, wgs),
    Feature(Array("q0"), Point(0, 0), null), Feature(Array("q1"), Point(10, 0), null))
  def sites: FeatureRDD = TestSpark.features(meta(Seq("name" -> StringType), GeometryType.Point, None, wgs),
    Feature(Array("a"), Point(0.004, 0), null), Feature(Array("b"), Point(0.01, 0), null), Feature(Array("c"), Point(10, 0.005), null))

  def m(d: Double): Distance = Distance(d, "meters")
  def xy(rel: SpatialXYRelationship) = FeatureRelationship(Some(rel))
  val zoneEq = GenericAttributeRelationship("zone", "zone", AttributeRelationship.Operator.Equal)

  /** First attributes of the matching targets, sorted. */
  def firsts(rdd: FeatureRDD): Seq[String] = rdd.collect().map(_(0).toString).toSeq.sorted
  /** "target-join" by first attributes, sorted. */
  def pairs(g: GroupJoinRDD): Seq[String] = g.collect().map { case (t, j) => s"${t(0)}-${j(0)}" }.toSeq.sorted
  /** Target's first attribute to its attributes from index `from` on. */
  def rows(rdd: FeatureRDD, from: Int): Map[String, Seq[Any]] =
    rdd.collect().map(f => f(0).toString -> (from until f.attributeCount).map(f(_))).toMap
}

class FeatureJoinTest {
  import FeatureJoinTest._

  @Test
  def keepsTargetsInASpatialRelationWithAnotherFeatureRDD(): Unit = {
    assertEquals(Seq("1.0", "10.0", "3.0"), firsts(pts.within(polys)))
    assertEquals(Seq("A", "B"), firsts(polys.contains(pts)))
    assertEquals(Seq("A", "B"), firsts(polys.intersects(pts)))
    assertEquals(Seq("A"), firsts(polys.touches(others)))
    assertEquals(Seq("B"), firsts(polys.overlaps(others)))
    assertEquals(Seq("L1"), firsts(lines.crosses(polys)))
    // Point 100 lies 5 m from A and B
    assertEquals(Seq("1.0", "10.0", "100.0", "3.0"), firsts(pts.near(polys, m(5))))
    assertEquals(Seq("1.0", "10.0", "3.0"), firsts(pts.near(polys, m(4.9))))
  }

  @Test
  def groupsJoinFeaturesBySpatialTemporalAndAttributeRelationships(): Unit = {
    assertEquals(Seq("1.0-A", "10.0-B", "3.0-A"), pairs(pts.groupWithin(polys)))
    assertEquals(Seq("A-1.0", "A-3.0", "B-10.0"), pairs(polys.groupContains(pts)))
    assertEquals(Seq("A-1.0", "A-3.0", "B-10.0"), pairs(polys.groupIntersects(pts)))
    assertEquals(Seq("A-T"), pairs(polys.groupTouches(others)))
    assertEquals(Seq("B-O"), pairs(polys.groupOverlaps(others)))
    assertEquals(Seq("L1-A"), pairs(lines.groupCrosses(polys)))
    assertEquals(Seq("A-1.0", "A-100.0", "A-3.0", "B-10.0", "B-100.0"), pairs(polys.groupNear(pts, m(5))))
    assertEquals(Seq("A-1.0", "A-3.0", "B-10.0"), pairs(polys.group(pts, xy(relate.xy.nearPlanar(m(4.9))))))

    assertEquals(Seq("q0-a", "q1-c"), pairs(places.group(sites, xy(relate.xy.nearGeodesic(m(600))))))

    // Time alone: a point during an interval, an interval within 2 h of a point
    assertEquals(Seq("1.0-A", "1.0-B", "10.0-A", "10.0-B", "100.0-B"),
      pairs(pts.group(polys, FeatureRelationship(time = Some(relate.time.during)))))
    assertEquals(Seq("A-1.0", "A-10.0", "B-1.0", "B-10.0", "B-100.0"),
      pairs(polys.group(pts, FeatureRelationship(time = Some(relate.time.near(Duration.hours(2)))))))

    // Attributes alone: equal zones, an expression, both, two expressions
    assertEquals(Seq("A-1.0", "A-100.0", "B-10.0", "B-3.0", "C-1.0", "C-100.0"),
      pairs(polys.group(pts, FeatureRelationship(attributes = Seq(zoneEq)))))
    val larger = ExpressionRelationship("join.v > target.zone * 5")
    assertEquals(Seq("A-10.0", "A-100.0", "B-100.0", "C-10.0", "C-100.0"),
      pairs(polys.group(pts, FeatureRelationship(attributes = Seq(larger)))))
    assertEquals(Seq("A-100.0", "C-100.0"), pairs(polys.group(pts, FeatureRelationship(attributes = Seq(zoneEq, larger)))))
    assertEquals(Seq("A-10.0", "C-10.0"),
      pairs(polys.group(pts, FeatureRelationship(attributes = Seq(larger, ExpressionRelationship("join.v < 50"))))))

    // Space, time and attributes together: near 6 m gives, B-10, B-100; the
    // target's interval contains the point's instant for A-1, B-10, B-100; the zones agree for A-1, B-10
    val all = FeatureRelationship(Some(relate.xy.near(m(6))), Some(relate.time.contains), Seq(zoneEq))
    assertEquals(Seq("A-1.0", "B-10.0"), pairs(polys.group(pts, all)))
  }

  @Test
  def summarizesFlattensAndPanelizesAGroupJoin(): Unit = {
    // Pairs, B-10, B-100
    val g = polys.groupNear(pts, m(6))
    val summary = g.summarize(Seq(Statistic.Sum.on("v"), Statistic.RecordCount.on(null)))
    assertEquals(Seq("name", "zone", "SUM_v", "COUNT"), summary.metadata.schema.fieldNames.toSeq)
    assertEquals(Map("A" -> Seq(104.0, 3.0), "B" -> Seq(110.0, 2.0)), rows(summary, 2))

    val all = g.summarizeAll()
    val names = all.metadata.schema.fieldNames
    val a = all.collect().find(_(0) == "A").get
    assertEquals(3.0, a(names.indexOf("COUNT")))
    assertEquals(104.0 / 3, a(names.indexOf("MEAN_v")).asInstanceOf[Double], 1e-9)
    assertEquals(2, a(names.indexOf("MAX_zone")))
    assertEquals(99.0, a(names.indexOf("RANGE_v")))

    val flat = g.toFeatureRDD()
    assertEquals(Seq("name", "zone", "v", "join_zone"), flat.metadata.schema.fieldNames.toSeq)
    assertEquals(Seq("A,1,1.0,1", "A,1,100.0,1", "A,1,3.0,2", "B,2,10.0,2", "B,2,100.0,1"),
      flat.collect().map(f => (0 until 4).map(f(_)).mkString(",")).toSeq.sorted)

    // 6 h slices of the points' times: 1 h and 2 h in slice 0, 7.5 h in slice 1, 13 h in slice 2
    val panels = g.panelize(TimeCycle(Duration.hours(6))).summarize(Seq(Statistic.Sum.on("v")))
    assertEquals(Some(TimeType.Interval), panels.metadata.timeType)
    assertEquals(Seq("A 0-6 1.0", "A 12-18 3.0", "A 6-12 100.0", "B 0-6 10.0", "B 6-12 100.0"),
      panels.collect().map(f => s"${f(0)} ${f.time.start.milliseconds / 3600000}-${f.time.end.milliseconds / 3600000} ${f(2)}").toSeq.sorted)
  }

  @Test
  def summarizesJoinFeaturesPerTarget(): Unit = {
    val stats = Seq(Statistic.Sum.on("v"), Statistic.Mean.on("v"), Statistic.Max.on("zone"))
    assertEquals(Map("A" -> Seq(4.0, 2.0, 2), "B" -> Seq(10.0, 10.0, 2)),
      rows(polys.summarize(pts, xy(relate.xy.intersects()), stats), 2))
    assertEquals(Map("A" -> Seq(101.0), "B" -> Seq(13.0), "C" -> Seq(101.0)),
      rows(polys.summarize(pts, FeatureRelationship(attributes = Seq(zoneEq)), Seq(Statistic.Sum.on("v"))), 2))
    assertEquals(Map("1.0" -> Seq(2.0), "10.0" -> Seq(2.0), "100.0" -> Seq(1.0)),
      rows(pts.summarize(polys, FeatureRelationship(time = Some(relate.time.during)), Seq(Statistic.RecordCount.on(null))), 2))

    // Near 6 m while the interval contains the instant: A-1, B-10, B-100
    val all = polys.summarizeAll(pts, FeatureRelationship(Some(relate.xy.near(m(6))), Some(relate.time.contains)))
    val names = all.metadata.schema.fieldNames
    val byName = all.collect().map(f => f(0) -> f).toMap
    assertEquals(Set("A", "B"), byName.keySet)
    assertEquals(Seq(1.0, 2.0), Seq("A", "B").map(byName(_)(names.indexOf("COUNT"))))
    assertEquals(Seq(1.0, 110.0), Seq("A", "B").map(byName(_)(names.indexOf("SUM_v"))))
    assertEquals(Seq(1, 1), Seq("A", "B").map(byName(_)(names.indexOf("MIN_zone"))))
  }

  @Test
  def everyJoinStrategyGivesTheSamePairsAndSummaries(): Unit = {
    import JoinFlags._
    val strategies = Seq(
      NoBroadcast -> classOf[GridJoin],
      ForceBroadcastOnly -> classOf[BroadcastJoin],
      TryBroadcastFallbackBin -> classOf[WrapBroadcastFallbackBin],
      ForceMetricsOne -> classOf[WrapBroadcastFallbackBin], // the target's count is below the limit
      (NoBroadcast | QuadtreeBinning) -> classOf[GridJoin])
    for ((ctrl, strategy) <- strategies) {
      val params = JoinParams(ctrl = Some(ctrl))
      // Point 100 lies exactly 5 m from A, on a grid line of the 5 m cells
      val near = FeatureJoin(polys, pts, xy(relate.xy.near(m(5))), params)
      assertEquals(strategy, near.getClass)
      assertEquals(Seq("A-1.0", "A-100.0", "A-3.0", "B-10.0", "B-100.0"), pairs(near.group()), s"ctrl $ctrl")
      assertEquals(Seq("A-T"), pairs(FeatureJoin(polys, others, xy(relate.xy.touches()), params).group()), s"ctrl $ctrl")
      assertEquals(Seq("q0-a", "q1-c"), pairs(FeatureJoin(places, sites, xy(relate.xy.nearGeodesic(m(600))), params).group()), s"ctrl $ctrl")
      assertEquals(Map("A" -> Seq(104.0), "B" -> Seq(110.0)),
        rows(FeatureJoin(polys, pts, xy(relate.xy.near(m(6))), params).summarize(Seq(Statistic.Sum.on("v"))), 2), s"ctrl $ctrl")
      assertEquals(Seq("1.0-A", "1.0-B", "10.0-A", "10.0-B", "100.0-B"),
        pairs(FeatureJoin(pts, polys, FeatureRelationship(time = Some(relate.time.during)), params).group()), s"ctrl $ctrl")
    }
    assertEquals(classOf[AttributesFirstJoin], FeatureJoin(polys, pts, FeatureRelationship(attributes = Seq(zoneEq))).getClass)

    // The caller's broadcast direction reaches the broadcast join: with the join side broadcast,
    // the pairs come in the target's partitions
    val pts3 = FeatureRDD(TestSpark.ga, TestSpark.ga.sparkContext.parallelize(pts.collect().toSeq, 3), pts.metadata)
    val joinSide = JoinParams(broadcastDirection = JoinParams.Direction.Join, ctrl = Some(ForceBroadcastOnly))
    assertEquals(polys.getNumPartitions, FeatureJoin(polys, pts3, xy(relate.xy.intersects()), joinSide).group().getNumPartitions)
  }

  @Test
  def rejectedRelationshipsGiveTheirErrors(): Unit = {
    // Geodesic near needs a spatial reference, under every strategy
    val plain = TestSpark.features(meta(Seq("n" -> IntegerType), GeometryType.Point, None, None),
      Feature(Array(1), Point(0, 0), null))
    for (ctrl <- Seq(0, JoinFlags.ForceBroadcastOnly, JoinFlags.TryBroadcastFallbackBin))
      assertThrows(classOf[SpatialReferenceRequiredException],
        () => FeatureJoin(plain, plain, xy(relate.xy.nearGeodesic(m(1))), JoinParams(ctrl = Some(ctrl))).group())

    def failure(rel: FeatureRelationship, target: FeatureRDD, join: FeatureRDD) =
      rel.validate(target.metadata, join.metadata).collect { case Failure(e) => e.getClass }
    // Geodesic near between polygons and points; an interval during an instant; a missing field
    assertEquals(Seq(classOf[InvalidRelationshipException]), failure(xy(relate.xy.nearGeodesic(m(1))), polys, pts))
    assertEquals(Seq(classOf[InvalidRelationshipException]), failure(FeatureRelationship(time = Some(relate.time.during)), polys, pts))
    assertEquals(Seq(classOf[MissingFieldsException]),
      failure(FeatureRelationship(attributes = Seq(GenericAttributeRelationship("zone", "nozone", AttributeRelationship.Operator.Equal))), polys, pts))
  }

  @Test
  def pointsOnAnEdgeOrExactlyAtTheNearDistanceKeepTheirPlace(): Unit = {
    // Point 2 lies on A's east edge, 4 on C's west edge, 5 exactly 5 m east of C
    val edge = TestSpark.features(meta(Seq("v" -> DoubleType), GeometryType.Point, None),
      Feature(Array(2.0), Point(10, 5), null), Feature(Array(4.0), Point(100, 105), null), Feature(Array(5.0), Point(115, 102), null))
    assertEquals(Seq("A", "C"), firsts(polys.touches(edge)))
    assertEquals(Seq(), firsts(polys.contains(edge)))
    assertEquals(Map("A" -> Seq(2.0), "C" -> Seq(9.0)), rows(polys.summarize(edge, xy(relate.xy.near(m(5))), Seq(Statistic.Sum.on("v"))), 2))
  }

  @Test
  def nearWithoutASpatialReferenceKeepsFeaturesExactlyAtTheDistance(): Unit = {
    def plain(f: FeatureRDD) = FeatureRDD(f, f.metadata.copy(sref = None))
    // L2 lies exactly 10 from B
    assertEquals(Seq("L1", "L2"), firsts(plain(lines).near(plain(polys), m(10))))
    assertEquals(Seq("L1-A", "L2-B"), pairs(plain(lines).group(plain(polys), xy(relate.xy.near(m(10))))))
  }

  @Test
  def notEqualPairsTheFeaturesWhoseValuesDiffer(): Unit = {
    val notEq = GenericAttributeRelationship("zone", "zone", AttributeRelationship.Operator.NotEqual)
    assertEquals(Seq("A-10.0", "A-3.0", "B-1.0", "B-100.0", "C-10.0", "C-3.0"),
      pairs(polys.group(pts, FeatureRelationship(attributes = Seq(notEq)))))
  }

  @Test
  def emptyOrGeometryLessSidesJoinAsUnderTheGrid(): Unit = {
    val none = polys.filter(_ => false)
    val sum = FeatureJoin(none, pts, xy(relate.xy.intersects()), JoinParams(ctrl = Some(JoinFlags.ForceBroadcastOnly)))
      .summarize(Seq(Statistic.Sum.on("v")))
    assertEquals(Seq("name", "zone", "SUM_v"), sum.metadata.schema.fieldNames.toSeq)
    assertEquals(0, sum.count())
    // Quadtree binning with an empty join side, and with a join feature that has no geometry
    val qt = JoinParams(ctrl = Some(JoinFlags.NoBroadcast | JoinFlags.QuadtreeBinning))
    assertEquals(Seq(), pairs(FeatureJoin(polys, none, xy(relate.xy.intersects()), qt).group()))
    val noGeom = TestSpark.features(pts.metadata, Feature(Array(1.0, 1), Point(5, 5), h(1)), Feature(Array(2.0, 1), null, h(1)))
    assertEquals(Seq("A-1.0"), pairs(FeatureJoin(polys, noGeom, xy(relate.xy.intersects()), qt).group()))
  }
}
