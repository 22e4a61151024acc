/*
 * Checks the summarize operations. SummarizeAttributes groups features by field values, and
 * SummarizeWithin sums attributes and shape sizes of lines or polygons inside target polygons or
 * mesh cells. This includes proportional sums that scale a value by the share of the shape inside.
 * It also checks output field names, a conversion to square kilometers and two rejected requests.
 */
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.{Feature, TestSpark}
import com.esri.arcgis.gae.binning.mesh.GridMesh
import com.esri.arcgis.gae.geometry.{GeometryType, ImplicitGeometryOps, Point, Polygon, Polyline}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.Statistic
import com.esri.arcgis.gae.time.{Duration, TimeCycle}
import com.esri.core.geometry.SpatialReference
import org.apache.spark.sql.types.{DoubleType, IntegerType, StringType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SummarizeTest {

  @Test
  def summarizeAttributesByFields(): Unit = {
    val schema = StructType(Seq(StructField("k", StringType), StructField("n", IntegerType), StructField("v", DoubleType)))
    val rdd = TestSpark.features(FeatureMetadata(schema),
      Feature(Array("x", 1, 2.0), null, null),
      Feature(Array("x", 1, 4.0), null, null),
      Feature(Array("y", 1, 5.0), null, null),
      Feature(Array("x", 2, 7.0), null, null),
      Feature(Array("x", 1, 9.0), null, null))
    // Two statistics named alike: the second is renamed
    val out = SummarizeAttributes(rdd, Seq("k", "n"),
      Seq(Statistic.Mean.on("v"), Statistic.Max.on("v", Some("top")), Statistic.Count.on("v", Some("top"))))
    // MEAN_v is named from the statistic and its field; the requested name top is taken by the
    // max, so the count gets the suffix _1.
    assertEquals(Seq("k", "n", "MEAN_v", "top", "top_1"), out.metadata.schema.fieldNames.toSeq)
    // Rows sort by k and n joined, giving x1, x2, y1; group (x, 1) has v 2, 4 and 9: mean 5, max
    // 9, count 3.
    val rows = out.collect().map(f => (0 until 5).map(f(_))).sortBy(_.take(2).mkString).toSeq
    assertEquals(Seq(Seq("x", 1, 5.0, 9.0, 3.0), Seq("x", 2, 7.0, 7.0, 1.0), Seq("y", 1, 5.0, 5.0, 1.0)), rows)
  }

  // Lines to summarize: one crossing x = 10 halfway, one inside x < 10
  private def lines(): FeatureRDD = TestSpark.features(
    FeatureMetadata(StructType(Seq(StructField("v", DoubleType))), Some(SpatialReference.create(3857)), geometryType = Some(GeometryType.Polyline)),
    Feature(Array(10.0), Polyline(Point(5, 5), Point(15, 5)), null),
    Feature(Array(6.0), Polyline(Point(2, 2), Point(4, 2)), null))

  @Test
  def summarizeWithinFeaturesAndBins(): Unit = {
    val targets = TestSpark.features(
      FeatureMetadata(StructType(Seq(StructField("name", StringType))), Some(SpatialReference.create(3857)), geometryType = Some(GeometryType.Polygon)),
      Feature(Array("A"), Polygon(Point(0, 0), Point(0, 10), Point(10, 10), Point(10, 0)), null),
      Feature(Array("B"), Polygon(Point(10, 0), Point(10, 10), Point(20, 10), Point(20, 0)), null))
    val stats = Seq(Statistic.Sum.on("v"))
    val within = SummarizeWithin.withinFeatures(lines(), targets, None, stats, stats)
    // pSUM_v scales each value by the share of its line's length inside the target;
    // sum_length_meters adds those inside lengths.
    assertEquals(Seq("name", "SUM_v", "pSUM_v", "sum_length_meters"), within.metadata.schema.fieldNames.toSeq)
    val byName = within.collect().map(f => f(0) -> (1 to 3).map(f(_))).toMap
    // A holds half the long line (value 10, 5 m inside) and all of the short one (value 6, 2 m):
    // sum 16, proportional 5 + 6 = 11, length 7. B holds the other half: 10, 5, 5.
    assertEquals(Map("A" -> Seq(16.0, 10 * 0.5 + 6, 5.0 + 2), "B" -> Seq(10.0, 5.0, 5.0)), byName)

    val bins = SummarizeWithin.withinBins(lines(), GridMesh(10), None, stats, stats)
    assertEquals(Seq("SUM_v", "pSUM_v", "sum_length_meters"), bins.metadata.schema.fieldNames.toSeq)
    // Bins are keyed by the left edge of each 10-unit cell, so 0.0 and 10.0 cover the same ground
    // as targets A and B.
    val byBin = bins.collect().map(f => f.geometry.envelope2D.xmin -> (0 to 2).map(f(_))).toMap
    assertEquals(Map(0.0 -> Seq(16.0, 10 * 0.5 + 6, 5.0 + 2), 10.0 -> Seq(10.0, 5.0, 5.0)), byBin)
  }

  @Test
  def withinBinsByAreaShareInOutputUnitAndRejections(): Unit = {
    val metadata = FeatureMetadata(StructType(Seq(StructField("v", DoubleType))), Some(SpatialReference.create(3857)), geometryType = Some(GeometryType.Polygon))
    // 2000 m x 800 m over three 1 km cells: a quarter, a half and a quarter of it
    val polygons = TestSpark.features(metadata, Feature(Array(8.0), Polygon(Point(500, 100), Point(500, 900), Point(2500, 900), Point(2500, 100)), null))
    // Output unit 109414 yields the area field named in square kilometers below.
    val out = SummarizeWithin.withinBins(polygons, GridMesh(1000), None, Nil, Seq(Statistic.Sum.on("v")), outputUnit = Some(109414))
    assertEquals(Seq("pSUM_v", "sum_area_squarekilometers"), out.metadata.schema.fieldNames.toSeq)
    val byBin = out.collect().map(f => f.geometry.envelope2D.xmin -> Seq(f(0), f(1))).toMap
    // The first cell holds 500 m x 800 m = 0.4 km2, a quarter of the 1.6 km2 polygon, so pSUM_v is
    // 8 / 4 = 2; the middle cell holds 0.8 km2, half, so 4.
    val expected = Map(0.0 -> Seq(2.0, 0.4), 1000.0 -> Seq(4.0, 0.8), 2000.0 -> Seq(2.0, 0.4))
    expected.foreach { case (x, values) => assertArrayEquals(values.toArray, byBin(x).map(_.asInstanceOf[Double]).toArray, 1e-9) }
    assertEquals(expected.keySet, byBin.keySet)

    // withinFeatures with a time cycle fails with the message not supported.
    assertEquals("not supported", assertThrows(classOf[RuntimeException], () =>
      SummarizeWithin.withinFeatures(polygons, polygons, Some(TimeCycle(Duration.hours(1))), Nil, Nil)).getMessage)
    // Summing the shape needs the geometry type
    assertThrows(classOf[IllegalArgumentException], () =>
      SummarizeWithin.withinBins(TestSpark.features(metadata.copy(geometryType = None)), GridMesh(1000), None, Nil, Nil))
  }
}
