package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.{Feature, TestSpark}
import com.esri.arcgis.gae.geometry.{GeometryType, Point, Polygon}
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.stat.Statistic
import com.esri.core.geometry.SpatialReference
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConvexHullTest {

  private def square(x: Double, y: Double): Polygon = Polygon(Point(x, y), Point(x, y + 1), Point(x + 1, y + 1), Point(x + 1, y))

  @Test
  def hullPerGroupAcrossPartitions(): Unit = {
    val schema = StructType(Seq(StructField("g", StringType), StructField("v", DoubleType)))
    val metadata = FeatureMetadata(schema, Some(SpatialReference.create(3857)), geometryType = Some(GeometryType.Polygon))
    // Two partitions: the first holds three squares, the second three more, so both groups span
    // both partitions and their partial hulls cross the shuffle.
    val rdd = TestSpark.features(metadata,
      Feature(Array("a", 1.0), square(0, 0), null),
      Feature(Array("a", 2.0), square(3, 0), null),
      Feature(Array("b", 10.0), square(10, 0), null),
      Feature(Array("a", 3.0), square(0, 2), null),
      Feature(Array("a", 4.0), square(1, 1), null),
      Feature(Array("b", 20.0), square(12, 0), null))
    val hulls = ConvexHull(rdd, Seq("g"), Seq(Statistic.Sum.on("v"), Statistic.RecordCount.on(null)))
    assertEquals(Seq("g", "SUM_v", "COUNT"), hulls.metadata.schema.fieldNames.toSeq)
    assertEquals(Some(GeometryType.Polygon), hulls.metadata.geometryType)
    val byGroup = hulls.collect().map(f => f(0) -> f).toMap
    assertEquals(2, hulls.count())
    // a: corners (0,0) (4,0) (4,1) (1,3) (0,3): 4*1 + trapezoid from y=1 to 3 with widths 4 and 1 = 4 + 5 = 9
    assertEquals(9.0, byGroup("a").geometry.calculateArea2D(), 1e-9)
    assertEquals((10.0, 4.0), (byGroup("a")(1), byGroup("a")(2)))
    // b: the two squares and the gap between, 3 x 1
    assertEquals(3.0, byGroup("b").geometry.calculateArea2D(), 1e-9)
    assertEquals((30.0, 2.0), (byGroup("b")(1), byGroup("b")(2)))
  }
}
