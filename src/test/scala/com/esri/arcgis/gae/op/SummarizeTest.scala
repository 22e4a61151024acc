package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.{Feature, TestSpark}
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.stat.Statistic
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
    // A statistic named "k" clashes with the group field and is renamed
    val out = SummarizeAttributes(rdd, Seq("k", "n"),
      Seq(Statistic.Mean.on("v"), Statistic.Max.on("v"), Statistic.Count.on("v", Some("k"))))
    assertEquals(Seq("k", "n", "MEAN_v", "MAX_v", "k_1"), out.metadata.schema.fieldNames.toSeq)
    val rows = out.collect().map(f => (0 until 5).map(f(_))).sortBy(_.take(2).mkString).toSeq
    assertEquals(Seq(Seq("x", 1, 5.0, 9.0, 3.0), Seq("x", 2, 7.0, 7.0, 1.0), Seq("y", 1, 5.0, 5.0, 1.0)), rows)
  }
}
