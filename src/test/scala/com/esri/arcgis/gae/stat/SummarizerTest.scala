/*
 * Checks Summarizer over a keyed RDD of features on two partitions, comparing each key's result
 * row, mapped by result column name, with statistics worked out by hand. It covers unweighted and
 * weighted statistics, the default statistic list for a schema, JSON round trips of statistic
 * lists, and decimal minimum, maximum and range.
 */
package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.stat.Statistic._
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SummarizerTest {
  import SummarizerTest._

  private val schema = StructType(Seq(StructField("v", DoubleType), StructField("s", StringType), StructField("w", DoubleType)))

  // Key "x": a 2 x 2 square, a line of length 3 and a point; key "y": one point
  private val keyed = TestSpark.ga.sparkContext.parallelize(Seq(
    "x" -> Feature(Array(2.0, "p", 1.0), Polygon(Envelope(0, 0, 2, 2)), null),
    "x" -> Feature(Array(4.0, "q", 3.0), Polyline(Point(0, 0), Point(3, 0)), null),
    "x" -> Feature(Array(null, null, 2.0), Point(1, 1), null),
    "y" -> Feature(Array(10.0, "r", 1.0), Point(5, 5), null)), 2)

  /**
   * Zips the result schema's column names with each key's value array, giving key -> (column ->
   * value).
   */
  private def summarize(statistics: Seq[SummaryStatistic]): Map[String, Map[String, Any]] = {
    val summarizer = Summarizer(schema, statistics)
    val names = summarizer.resultSchema.map(_.name)
    summarizer.summarizeToArray(keyed).collect().map { case (k, values) => k -> names.zip(values).toMap }.toMap
  }

  @Test
  def unweighted(): Unit = {
    val stats = Seq(RecordCount, SumShape).map(SummaryStatistic(_, null)) ++
      Seq(Count, Sum, SumOfSquares, Min, Max, Mean, Range, SampleVariance, SampleStandardDeviation,
        PopulationVariance, PopulationStandardDeviation).map(_.on("v")) ++ Seq(Min.on("s"), Max.on("s", Some("last")))
    val result = summarize(stats)
    // v values 2 and 4, null skipped: squares sum 4+16 = 20, sample variance ((2-3)² + (4-3)²) / 1
    // = 2, population variance 2 / 2 = 1; the named output "last" holds the string maximum q.
    assertEquals(Map("COUNT" -> 3.0, "sum_shape" -> 8.0, "COUNT_v" -> 2.0, "SUM_v" -> 6.0, "SQ_SUM_v" -> 20.0,
      "MIN_v" -> 2.0, "MAX_v" -> 4.0, "MEAN_v" -> 3.0, "RANGE_v" -> 2.0, "VAR_v" -> 2.0, "SD_v" -> math.sqrt(2),
      "VARP_v" -> 1.0, "SDP_v" -> 1.0, "MIN_s" -> "p", "last" -> "q"), result("x"))
    // One value has no variance
    assertEquals((1.0, 10.0, null), (result("y")("COUNT"), result("y")("MEAN_v"), result("y")("VAR_v")))
  }

  @Test
  def weighted(): Unit = {
    val w = Some(ByW)
    // Weights from w: record count 1+3+2 = 6, COUNT_v 1+3 = 4 for non-null v, SUM_v 2*1 + 4*3 =
    // 14, mean 14 / 4 = 3.5, and MAX_v 12 is the largest weighted value, while the unweighted
    // MIN_v stays 2.
    val result = summarize(Seq(SummaryStatistic(RecordCount, null, None, w), Count.on("v", None, w), Sum.on("v", None, w),
      Mean.on("v", None, w), Max.on("v", None, w), Min.on("v")))
    // Weights 1, 3 and 2; the third value is null
    assertEquals(Map("COUNT" -> 6.0, "COUNT_v" -> 4.0, "SUM_v" -> 14.0, "MEAN_v" -> 3.5, "MAX_v" -> 12.0, "MIN_v" -> 2.0),
      result("x"))
  }

  @Test
  def defaultsAndJson(): Unit = {
    val defaults = SummaryStatistic.getDefaults(schema.fields)
    assertEquals(Seq(RecordCount, Count, Sum, Min, Max, Mean, Range, SampleStandardDeviation, SampleVariance, Count, Any),
      defaults.map(_.statistic).take(11))
    // One record count, eight statistics for each double field v and w, and two for the string
    // field s.
    assertEquals(1 + 8 + 2 + 8, defaults.size)
    val all = defaults :+ SummaryStatistic(SumShape, null) :+ PopulationVariance.on("w", Some("pv"))
    // A JSON round trip keeps every statistic, including SumShape and a custom output name.
    assertEquals(all, SummaryStatistic.fromJson(SummaryStatistic.toJson(all)))
    assertEquals(Seq(Mean.on("v", Some("m"))),
      SummaryStatistic.fromJson("""[{"statisticType":"Average","onStatisticField":"v","outStatisticFieldName":"m"}]"""))
    // A statistic type that is not recognised is rejected.
    assertThrows(classOf[IllegalArgumentException], () => SummaryStatistic.fromJson("""[{"statisticType":"median","onStatisticField":"v"}]"""))
  }

  @Test
  def decimalMinMaxRange(): Unit = {
    val decimals = TestSpark.ga.sparkContext.parallelize(Seq("1.50", "2.25", "0.75").map(v => "k" -> Feature(Array(new java.math.BigDecimal(v)), null, null)), 2)
    val summarizer = Summarizer(StructType(Seq(StructField("d", DecimalType(10, 2)))), Seq(Min, Max, Range).map(_.on("d")))
    // BigDecimal equality checks scale, so results must keep two decimals: min 0.75, max 2.25,
    // range 1.50.
    assertEquals(Seq("0.75", "2.25", "1.50").map(new java.math.BigDecimal(_)), summarizer.summarizeToArray(decimals).collect().head._2.toSeq)
  }
}

object SummarizerTest {
  object ByW extends SummaryStatisticWeighting {
    /**
     * The weight is the third attribute, w; the key is ignored.
     */
    def apply(key: Any, ft: Feature): Double = ft.getDouble(2)
  }
}
