/*
 * Checks which grid cells and time slices a neighborhood's binner gives to point features: circles
 * and rectangles in space, plus the slice of each feature's time when there is a time cycle.
 * Features are binned through BinnedFeatureRDD and summarized to a record count. The results are
 * keyed by the lower-left corner of each output cell and its slice start.
 */
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.{Feature, TestSpark}
import com.esri.arcgis.gae.binning.Binner
import com.esri.arcgis.gae.geometry.{Distance, GeometryType, ImplicitGeometryOps, Point}
import com.esri.arcgis.gae.rdd.{BinnedFeatureRDD, FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.SummaryStatistic
import com.esri.arcgis.gae.time.{Duration, Instant, Interval, Time, TimeCycle, TimeType}
import com.esri.core.geometry.SpatialReference
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NeighborhoodTest {

  private val sref = SpatialReference.create(3857)

  private def points(features: (Double, Double, Time)*): FeatureRDD = TestSpark.features(
    FeatureMetadata(StructType(Seq(StructField("n", IntegerType))), Some(sref), geometryType = Some(GeometryType.Point), timeType = Some(TimeType.Instant)),
    features.map { case (x, y, t) => Feature(Array(1), Point(x, y), t) }: _*)

  // Count per cell (lower-left corner) and, with a time cycle, per slice start
  private def counts(rdd: FeatureRDD, binner: Binner): Map[(Double, Double, Any), Any] =
    // The count is attribute 0 of each summarized feature; a feature without time gets null as the
    // third key part, which is why the keys below use null.
    new BinnedFeatureRDD(rdd, binner).summarize(SummaryStatistic.recordCountOnly).collect().map { f =>
      val e = f.geometry.envelope2D
      (e.xmin, e.ymin, Option(f.time).map(_.start.milliseconds: Any).orNull) -> f(0)
    }.toMap

  @Test
  def circleAndRectangleNeighborhoods(): Unit = {
    val rdd = points((0.5, 0.5, null), (0.5, 1.5, null))
    // Circle of radius 1 about each point: its own cell and the four cells whose centers lie 1 away
    val circle = counts(rdd, Neighborhood.circle(Distance(1.0)).getNbhdBinner(1.0, sref))
    // Point (0.5, 0.5) reaches cell (0,0) and its four side neighbors, and (0.5, 1.5) reaches
    // (0,1) and its four; cells (0,0) and (0,1) are shared, so 5 + 5 - 2 = 8 cells, and those two
    // count 2.
    assertEquals(8, circle.size)
    assertEquals((2.0, 2.0, 1.0, 1.0), (circle((0.0, 0.0, null)), circle((0.0, 1.0, null)), circle((0.0, 2.0, null)), circle((1.0, 1.0, null))))
    assertFalse(circle.contains((1.0, 2.0, null)))
    // Rectangle 3 wide, 1 high: the cell and one on each side
    val rectangle = counts(rdd, Neighborhood(Some(Distance(3.0)), Some(Distance(1.0))).getNbhdBinner(1.0, sref))
    assertEquals(Map((-1.0, 0.0, null) -> 1.0, (0.0, 0.0, null) -> 1.0, (1.0, 0.0, null) -> 1.0,
      (-1.0, 1.0, null) -> 1.0, (0.0, 1.0, null) -> 1.0, (1.0, 1.0, null) -> 1.0), rectangle)
  }

  @Test
  def cylinderAndCuboidWithTimeCycle(): Unit = {
    // Slices of 1 s; an interval falls only in the slice of its middle (1700 ms)
    val rdd = points((0.5, 0.5, Instant(500)), (0.5, 1.5, Interval(Instant(1000), Instant(2400))), (0.5, 0.5, Instant(1200)))
    val cycle = Some(TimeCycle(Duration.milliseconds(1000)))
    val cylinder = counts(rdd, Neighborhood(Some(Distance(1.0))).getNbhdBinner(1.0, sref, cycle))
    // Slice 0 holds only the point at 500 ms, five cells; slice 1000 holds the interval's point
    // and the 1200 ms point, whose cells merge to 8.
    assertEquals(5 + 8, cylinder.size)
    assertEquals((1.0, 2.0, 2.0, 1.0), (cylinder((0.0, 0.0, 0L)), cylinder((0.0, 0.0, 1000L)), cylinder((0.0, 1.0, 1000L)), cylinder((0.0, 2.0, 1000L))))
    // The interval ends at 2400 ms yet adds nothing to the slice starting at 2000.
    assertFalse(cylinder.keys.exists(_._3 == 2000L))
    val cuboid = counts(rdd, Neighborhood.rectangle(Distance(3.0), Distance(1.0)).getNbhdBinner(1.0, sref, cycle))
    assertEquals(Set(-1.0, 0.0, 1.0).flatMap(x => Seq((x, 0.0, 0L), (x, 0.0, 1000L), (x, 1.0, 1000L))), cuboid.keySet)
    assertTrue(cuboid.values.forall(_ == 1.0))
  }
}
