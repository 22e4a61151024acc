/*
 * Checks that the shared test context starts Spark with Kryo as its serializer and the project's
 * registrator. It then proves features survive Kryo by shuffling three of them and reading their
 * first attributes back.
 */
package com.esri.arcgis.gae

import com.esri.arcgis.gae.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.time.Instant
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GAContextTest {

  @Test
  def startsSparkWithKryo(): Unit = {
    val conf = TestSpark.ga.sparkContext.getConf
    assertEquals("org.apache.spark.serializer.KryoSerializer", conf.get("spark.serializer"))
    assertEquals("com.esri.arcgis.gae.GAKryoRegistrator", conf.get("spark.kryo.registrator"))

    val metadata = FeatureMetadata(StructType(Seq(StructField("n", IntegerType))), Some(SpatialReference.create(3857)))
    // repartition(3) below scatters the rows, so the collected values are sorted before they are
    // compared with 1, 2, 3.
    val rdd = TestSpark.features(metadata,
      Feature(Array(1), Point(1, 2), Instant(1000L)),
      Feature(Array(2), Point(5, -3), Instant(5000L)),
      Feature(Array(3), Point(-2, 4), Instant(3000L)))
    // A shuffle moves features through Kryo
    assertEquals(Seq(1, 2, 3), rdd.repartition(3).collect().map(_.getInt(0)).toSeq.sorted)
  }
}
