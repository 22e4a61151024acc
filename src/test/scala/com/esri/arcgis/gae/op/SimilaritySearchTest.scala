package com.esri.arcgis.gae.op

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.geometry.{GeometryType, Point}
import com.esri.arcgis.gae.op.MatchMethod.{AttributeProfiles, AttributeValues}
import com.esri.arcgis.gae.op.SimilarityParameter.{Both, LeastSimilar, MostSimilar}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SimilaritySearchTest {
  import SimilaritySearchTest._

  @Test
  def ranksByAttributeValues(): Unit = {
    // With the reference counted in, a = {4,2,5,9,1,6}: mean 4.5, population sd 2.6300;
    // b = {10,8,9,30,20,2}: mean 13.1667, sd 9.2090. Reference z = (-0.1901, -0.3439).
    // Sums of squared z differences: c1 0.6255, c2 0.1564, c3 8.3311, c4 2.4804, c5 1.3330.
    val expectedStats = Map(
      "a" -> SummaryStatsDescription(6, 4.5, 2.63, 1, 9),
      "b" -> SummaryStatsDescription(6, 13.1667, 9.209, 2, 30))
    val reference = "Reference,4,10.0,null,0.0"

    val (most, mostStats) = run(AttributeValues, MostSimilar, 2)
    assertEquals(expectedStats, mostStats)
    assertEquals(Seq("location_type", "a", "b", "name", "simindex", "simrank", "labelrank"), most.head)
    assertEquals(Set(s"$reference,0,0", "Search,5,9.0,c2,0.1564,1,1", "Search,2,8.0,c1,0.6255,2,2"), most.tail.toSet)

    val (least, _) = run(AttributeValues, LeastSimilar, 2)
    assertEquals(Seq("location_type", "a", "b", "name", "simindex", "dissimrank", "labelrank"), least.head)
    assertEquals(Set(s"$reference,0,0", "Search,9,30.0,c3,8.3311,1,-1", "Search,1,20.0,c4,2.4804,2,-2"), least.tail.toSet)

    // Both is held to half the candidates: 5 asked, 2 each way
    val (both, _) = run(AttributeValues, Both, 5)
    assertEquals(Seq("location_type", "a", "b", "name", "simindex", "simrank", "dissimrank", "labelrank"), both.head)
    assertEquals(Set(s"$reference,0,0,0", "Search,5,9.0,c2,0.1564,1,null,1", "Search,2,8.0,c1,0.6255,2,null,2",
      "Search,9,30.0,c3,8.3311,null,1,-1", "Search,1,20.0,c4,2.4804,null,2,-2"), both.tail.toSet)
  }

  @Test
  def ranksByAttributeProfiles(): Unit = {
    // Cosine of the z vectors against the reference's: c1 0.8615, c2 0.6194, c3 -0.9696,
    // c4 -0.0036, c5 0.5860; larger is more similar.
    val reference = "Reference,4,10.0,null,0.0"
    val (most, stats) = run(AttributeProfiles, MostSimilar, 2)
    assertEquals(SummaryStatsDescription(6, 13.1667, 9.209, 2, 30), stats("b"))
    assertEquals(Seq("location_type", "a", "b", "name", "cossimindex", "simrank", "labelrank"), most.head)
    assertEquals(Set(s"$reference,0,0", "Search,2,8.0,c1,0.8615,1,1", "Search,5,9.0,c2,0.6194,2,2"), most.tail.toSet)

    val (least, _) = run(AttributeProfiles, LeastSimilar, 2)
    assertEquals(Set(s"$reference,0,0", "Search,9,30.0,c3,-0.9696,1,-1", "Search,1,20.0,c4,-0.0036,2,-2"), least.tail.toSet)

    val (both, _) = run(AttributeProfiles, Both, 2)
    assertEquals(Set(s"$reference,0,0,0", "Search,2,8.0,c1,0.8615,1,null,1", "Search,5,9.0,c2,0.6194,2,null,2",
      "Search,9,30.0,c3,-0.9696,null,1,-1", "Search,1,20.0,c4,-0.0036,null,2,-2"), both.tail.toSet)
  }

  @Test
  def bothAboveTheCombinerThreshold(): Unit = {
    // 20002 candidates a = 10000..30001 against a reference a = 0: the squared z difference grows
    // with a, so the candidate with a = 10000 + i is the (i+1)-th most similar and the one with
    // a = 30001 - j the (j+1)-th least similar. 10001 results each way exceed the threshold.
    val schema = StructType(Seq(StructField("a", IntegerType)))
    val ref = TestSpark.features(FeatureMetadata(schema), Feature(Array[Any](0), null, null))
    val cands = FeatureRDD(TestSpark.ga, TestSpark.ga.sparkContext.parallelize(10000 to 30001, 2)
      .map(a => Feature(Array[Any](a), null, null)), FeatureMetadata(schema))
    val result = SimilaritySearch.computeSimilaritySearch(ref, cands, Seq("a"), Both, AttributeValues, 10001, None)
    val rows = result.featureRdd.collect().map(_.attributesToSeq)
    assertEquals(20003, rows.length)
    val (search, refRows) = rows.partition(_.head == "Search")
    assertEquals(Seq(Seq("Reference", 0, 0.0, 0, 0, 0)), refRows.toSeq)
    val (mostRows, leastRows) = search.partition(_(3) != null)
    assertEquals(10001, mostRows.length)
    mostRows.foreach { r =>
      val rank = r(1).asInstanceOf[Int] - 9999
      assertEquals(Seq(rank, null, rank), r.drop(3), r.toString)
    }
    assertEquals(10001, leastRows.length)
    leastRows.foreach { r =>
      val rank = 30002 - r(1).asInstanceOf[Int]
      assertEquals(Seq(null, rank, -rank), r.drop(3), r.toString)
    }
  }

  @Test
  def ranksAreInts(): Unit = {
    // simrank and labelrank are IntegerType: 0 for the reference, 1 for c2, 2 for c1
    val rows = SimilaritySearch.computeSimilaritySearch(reference, candidates(), Seq("a", "b"), MostSimilar, AttributeValues, 2, None)
      .featureRdd.collect()
    assertEquals(Seq((0, 0), (1, 1), (2, 2)), rows.map(f => (f.getInt(6), f.getInt(7))).sorted.toSeq)
  }

  @Test
  def referencesAreAveragedAndIncompleteRowsDropped(): Unit = {
    // Two references average to a = 4, b = 10, the reference of the tests above; a candidate
    // with a null attribute takes no part. Without fields to append every candidate field is kept.
    val refs = TestSpark.features(FeatureMetadata(refSchema, geometryType = Some(GeometryType.Point)),
      Feature(Array[Any]("R1", 3, 12.0), Point(1, 1), null), Feature(Array[Any]("R2", 5, 8.0), Point(2, 2), null))
    val cands = candidates(("c0", null, 1.0))
    val result = SimilaritySearch.computeSimilaritySearch(refs, cands, Seq("a", "b"), MostSimilar, AttributeValues, 1, None)
    assertEquals(SummaryStatsDescription(6, 4.5, 2.63, 1, 9), result.summaryStats("a"))
    assertEquals(Seq(4.0, 10.0), result.InputFeature.attributesToSeq)
    assertEquals(Seq("location_type", "b", "name", "a", "pop", "simindex", "simrank", "labelrank"), result.featureRdd.metadata.schema.fieldNames.toSeq)
    val rows = result.featureRdd.collect()
    // Each reference is listed; with a geometry type other than the candidates' it loses its geometry
    assertEquals(Set("Reference,12.0,null,3,null,0.0,0,0", "Reference,8.0,null,5,null,0.0,0,0", "Search,9.0,c2,5,100,0.1564,1,1"),
      rows.map(_.attributesToSeq.mkString(",")).toSet)
    assertTrue(rows.forall(_.geometry == null))
  }

  @Test
  def rejectsBadRequests(): Unit = {
    def fails(expected: SimilaritySearchException, attributes: Seq[String], numResults: Int = 2,
              method: MatchMethod = AttributeValues, cands: FeatureRDD = candidates()): Unit =
      assertEquals(expected, assertThrows(classOf[SimilaritySearchException], () =>
        SimilaritySearch.computeSimilaritySearch(reference, cands, attributes, MostSimilar, method, numResults, None)))
    fails(EmptyAttributeOfInterest(), Seq())
    fails(NegativeResults(), Seq("a", "b"), numResults = -1)
    fails(AttributeExistBothSchema(), Seq("a", "pop"))
    fails(RequireAtleastTwoAttributeOfInterest(), Seq("a"), method = AttributeProfiles)
    fails(AtLeastTwoCandidateRecords(), Seq("a", "b"), cands = TestSpark.features(FeatureMetadata(candSchema),
      Feature(Array[Any](8.0, "c1", 2), null, null)))
    // A field with no spread among the candidates and the reference cannot be standardized
    val flat = TestSpark.features(FeatureMetadata(candSchema), Seq(1, 2, 3).map(a => Feature(Array[Any](10.0, "c", a), null, null)): _*)
    fails(LackSufficientVariation("b"), Seq("a", "b"), cands = flat)
  }
}

object SimilaritySearchTest {
  val refSchema = StructType(Seq(StructField("name", StringType), StructField("a", IntegerType), StructField("b", DoubleType)))
  // The candidates hold the same fields in another order, and one more
  val candSchema = StructType(Seq(StructField("b", DoubleType), StructField("name", StringType), StructField("a", IntegerType), StructField("pop", IntegerType)))

  def reference: FeatureRDD = TestSpark.features(FeatureMetadata(refSchema), Feature(Array[Any]("R", 4, 10.0), null, null))

  def candidates(extra: (String, Any, Any)*): FeatureRDD = {
    val rows = Seq(("c1", 2, 8.0), ("c2", 5, 9.0), ("c3", 9, 30.0), ("c4", 1, 20.0), ("c5", 6, 2.0)) ++ extra
    TestSpark.features(FeatureMetadata(candSchema), rows.map { case (n, a, b) => Feature(Array[Any](b, n, a, 100), null, null) }: _*)
  }

  /** The field names, then each row's attributes joined by commas, and the summary statistics. */
  def run(method: MatchMethod, which: SimilarityParameter, numResults: Int): (Seq[Any], Map[String, SummaryStatsDescription]) = {
    val result = SimilaritySearch.computeSimilaritySearch(reference, candidates(), Seq("a", "b"), which, method, numResults, Some(Seq("name")))
    (result.featureRdd.metadata.schema.fieldNames.toSeq +: result.featureRdd.collect().map(_.attributesToSeq.mkString(",")).toSeq,
      result.summaryStats)
  }
}
