package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.{Feature, TestSpark}
import com.esri.arcgis.gae.binning.Binner
import com.esri.arcgis.gae.binning.mesh.{GridMesh, MeshNeighborhood}
import com.esri.arcgis.gae.binning.mesh.GridMesh.GridBin
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.{Statistic, SummaryStatistic}
import com.esri.arcgis.gae.time.{Duration, Instant, TimeCycle}
import com.esri.core.geometry.SpatialReference
import net.sf.geographiclib.{Geodesic, PolygonArea}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DensityTest {

  private val utm = SpatialReference.create(32633)
  private val wgs = SpatialReference.create(4326)
  private val km2 = Some(109414)
  private val schema = StructType(Seq(StructField("pop", DoubleType)))
  private val cycle = Some(TimeCycle(Duration.milliseconds(2000L)))
  private val quartic0 = 3 / math.Pi // quartic kernel at distance 0, times h^2

  /** Three points at (x0, y0), pop 1, 2, 3, in the time slice (0, 2 s]; one at (x0 + step, y0 + step), pop 4, at 3 s. */
  private def cluster(sref: SpatialReference, x0: Double, y0: Double, step: Double): FeatureRDD =
    TestSpark.features(FeatureMetadata(schema, Option(sref)),
      Feature(Array(1.0), Point(x0, y0), Instant(1000L)), Feature(Array(2.0), Point(x0, y0), Instant(1500L)),
      Feature(Array(3.0), Point(x0, y0), Instant(2000L)), Feature(Array(4.0), Point(x0 + step, y0 + step), Instant(3000L)))

  /** Output values by bin center offset from (x0, y0) in cells of side, and start of the time slice (-1 without time). */
  private def cells(rdd: FeatureRDD, x0: Double, y0: Double, side: Double): Map[(Long, Long, Long), Double] =
    rdd.collect().map { f =>
      val e = f.geometry.envelope
      ((math.round((e.getCenterX - x0) / side), math.round((e.getCenterY - y0) / side),
        Option(f.time).map(_.start.milliseconds).getOrElse(-1L)), f.getDouble(0))
    }.toMap

  /** Sorted (start of the time slice, value) of every output bin. */
  private def values(rdd: FeatureRDD): Seq[(Long, Double)] =
    rdd.collect().map(f => (Option(f.time).map(_.start.milliseconds).getOrElse(-1L), f.getDouble(0))).toSeq.sorted

  private def assertValues(expected: Seq[(Long, Double)], actual: Seq[(Long, Double)], tolerance: Double = 1e-9): Unit = {
    assertEquals(expected.map(_._1), actual.map(_._1))
    expected.zip(actual).foreach { case ((_, e), (_, a)) => assertEquals(e, a, e * tolerance) }
  }

  private def quartic(h: Double, d: Double) = 3 / (math.Pi * math.pow(h, 6)) * math.pow(h * h - d * d, 2)

  @Test
  def kernelDensityPeaksOnTheClusterAndFallsToZeroAwayFromIt(): Unit = {
    // Projected: 100 m cells with centers on the points
    val (x0, y0) = (500050.0, 5000050.0)
    val pts = cluster(utm, x0, y0, 1000)
    val kd = KernelDensity(pts, Distance(100, "meters"), None, Distance(150, "meters"),
      Seq(SummaryStatistic(Statistic.RecordCount, null)), km2)
    assertEquals(Seq("density_COUNT"), kd.metadata.schema.fieldNames.toSeq)
    val b = cells(kd, x0, y0, 100)
    // The bins whose centers lie within 150 m of a point: the point's own, 4 at 100 m and 4 at 141 m
    assertEquals(18, b.size)
    assertEquals(3 * quartic0 / (150 * 150) * 1e6, b((0, 0, -1)), 1e-9)
    assertEquals(b((0, 0, -1)), b.values.max)
    assertEquals(quartic0 / (150 * 150) * 1e6, b((10, 10, -1)), 1e-9)
    // UTM shrinks lengths by 0.9996 on its central meridian (x = 500000)
    assertEquals(3 * quartic(150, 100 / 0.9996) * 1e6, b((1, 0, -1)), 1e-6)
    assertFalse(b.contains((2, 0, -1)) || b.contains((5, 5, -1)))

    // A mesh given, a time cycle, the sum of a field
    val d = cells(KernelDensity(pts, new SquareDensityMesh(100, 100, utm), cycle, Distance(150, "meters"),
      Seq(SummaryStatistic(Statistic.Sum, "pop")), None), x0, y0, 100)
    assertEquals(6 * quartic0 / (150 * 150), d((0, 0, 0)), 1e-15)
    assertEquals(4 * quartic0 / (150 * 150), d((10, 10, 2000)), 1e-15)
    assertFalse(d.contains((0, 0, 2000)) || d.contains((10, 10, 0)))

    // Automatic bandwidth: 0.9 * standard distance * n^-0.2, n the count or the population, which
    // also weights the mean center and the standard distance
    val hCount = 0.9 * math.sqrt(375000) * math.pow(4, -0.2)
    val hPop = 0.9 * math.sqrt(480000) * math.pow(10, -0.2)
    assertEquals(hCount, KernelDensity.recommendBandwidth(pts), 1e-9)
    assertEquals(hPop, KernelDensity.recommendBandwidth(pts, Some("pop")), 1e-9)
    val a = cells(KernelDensity(pts, Distance(100, "meters"), cycle), x0, y0, 100)
    assertEquals(3 * quartic0 / (hCount * hCount), a((0, 0, 0)), 1e-15)
    val c = cells(KernelDensity(pts, new SquareDensityMesh(100, 100, utm), None, Some("pop")), x0, y0, 100)
    assertEquals(6 * quartic0 / (hPop * hPop), c((0, 0, -1)), 1e-15)

    // Geographic: 0.001 degree cells, the kernel in geodesic meters
    val (lon, lat) = (15.0005, 45.0005)
    val geo = cluster(wgs, lon, lat, 0.01)
    val g = cells(KernelDensity(geo, Distance(0.001, "degrees"), None, Distance(150, "meters"),
      Seq(SummaryStatistic(Statistic.RecordCount, null)), km2), lon, lat, 0.001)
    // 0.001 degree is 78.8 m east and 111.1 m north here, so 9 bins around each cluster
    assertEquals(18, g.size)
    assertEquals(3 * quartic0 / (150 * 150) * 1e6, g((0, 0, -1)), 1e-9)
    val (a84, e2) = (6378137.0, (2 - 1 / 298.257223563) / 298.257223563)
    val phi = math.toRadians(lat)
    val east = a84 * math.cos(phi) / math.sqrt(1 - e2 * math.pow(math.sin(phi), 2)) * math.toRadians(0.001)
    assertEquals(3 * quartic(150, east) * 1e6, g((1, 0, -1)), 1e-9 * g((1, 0, -1)))
    assertFalse(g.contains((2, 0, -1)))
    // The automatic bandwidth is in degrees here, taken as an arc along the equator
    val hGeo = 0.9 * 0.01 * math.sqrt(0.375) * math.pow(4, -0.2)
    assertEquals(hGeo, KernelDensity.recommendBandwidth(geo), 1e-12)
    val ga = cells(KernelDensity(geo, Distance(0.001, "degrees"), None), lon, lat, 0.001)
    val hGeoMeters = math.toRadians(hGeo) * a84
    assertEquals(3 * quartic0 / (hGeoMeters * hGeoMeters), ga((0, 0, -1)), 1e-12)
  }

  @Test
  def pointDensityCountsPerAreaOfTheNeighborhood(): Unit = {
    // Off the bin centers
    val pts = cluster(utm, 500070, 5000080, 1000)
    def twoClusters(n: Int, area: Double, slices: (Long, Long) = (-1L, -1L)) =
      (Seq.fill(n)((slices._2, 1 / (n * area))) ++ Seq.fill(n)((slices._1, 3 / (n * area)))).sorted
    // A planar circle of 150 m holds 9 bins of 0.01 km2
    assertValues(twoClusters(9, 0.01), values(PointDensity(pts, GridMesh(100), None,
      MeshNeighborhood.circleCenterToCenter(150), outputUnit = km2)))
    // With a time cycle each point lands in its own bin and slice
    assertValues(twoClusters(9, 10000, (0L, 2000L)), values(PointDensity(pts, new SquareDensityMesh(100, 100, utm), cycle,
      MeshNeighborhood.circleCenterToCenter(150))))
    // A hexagon of radius 100 m has 6 neighbors 173 m away
    assertValues(twoClusters(7, 2.598076211353316e4), values(PointDensity(pts, new HexDensityMesh(100, utm), None,
      MeshNeighborhood.circleCenterToCenter(180))))

    // Geographic: the ground area of the bins; the m2 of the 0.001 degree square at 15 E, 45 N are
    // the km2 of a square degree there, about 0.02 % less 0.01 degree further north
    val geo = cluster(wgs, 15.0002, 45.0007, 0.01)
    val square = new PolygonArea(Geodesic.WGS84, false)
    Seq((45.0, 15.0), (45.0, 15.001), (45.001, 15.001), (45.001, 15.0)).foreach { case (lat, lon) => square.AddPoint(lat, lon) }
    val deg2 = math.abs(square.Compute().area)
    assertValues(twoClusters(9, 1e-6 * deg2), values(PointDensity(geo, new SquareDensityMesh(0.001, 0.001, wgs), None,
      MeshNeighborhood.circleCenterToCenter(150), outputUnit = km2)), 1e-3)
    // Hexagon neighbors 152 m and 193 m away; without an output unit a degree is taken as an arc along the equator
    val deg = math.toRadians(1) * 6378.137
    assertValues(twoClusters(7, 2.598076211353316e-6 * deg2 / (deg * deg), (0L, 2000L)), values(PointDensity(geo,
      new HexDensityMesh(0.001, wgs), cycle, MeshNeighborhood.circleCenterToCenter(200))), 1e-3)
  }

  @Test
  def meanCenterAndStandardDistance(): Unit = {
    for ((sref, x0, y0, s) <- Seq((utm, 500050.0, 5000050.0, 1000.0), (wgs, 15.0005, 45.0005, 0.01))) {
      val pts = cluster(sref, x0, y0, s)
      val mean = MeanCenter(pts)
      assertEquals((x0 + s / 4, y0 + s / 4), (mean.getX, mean.getY))
      // Weighted by pop 1, 2, 3 at (x0, y0) and 4 at one step away
      val weighted = MeanCenter(pts, Some("pop"))
      assertEquals(x0 + 0.4 * s, weighted.getX, s * 1e-12)
      assertEquals(y0 + 0.4 * s, weighted.getY, s * 1e-12)
      // sqrt((3 * 2 * (s/4)^2 + 2 * (3s/4)^2) / 4) and sqrt((6 * 2 * (0.4s)^2 + 4 * 2 * (0.6s)^2) / 10)
      assertEquals(s * math.sqrt(0.375), StandardDistance(pts, mean), s * 1e-12)
      assertEquals(s * math.sqrt(0.48), StandardDistance(pts, weighted, Some("pop")), s * 1e-12)
    }
    // A feature without a geometry is skipped, as in MeanCenter
    val pts = TestSpark.features(FeatureMetadata(schema, Some(utm)), Seq(Point(0, 0), Point(4, 0), Point(4, 3), Point(8, 9), null)
      .map(p => Feature(Array(1.0), p, null)): _*)
    assertEquals(math.sqrt(21.5), StandardDistance(pts, MeanCenter(pts)), 1e-12)
  }

  @Test
  def densityRulesAndErrors(): Unit = {
    val noSref = TestSpark.features(FeatureMetadata(schema), Feature(Array(1.0), Point(0, 0), null))
    assertThrows(classOf[IllegalArgumentException], () => KernelDensity(noSref, Distance(1.0), None))
    assertThrows(classOf[IllegalArgumentException], () =>
      PointDensity(noSref, GridMesh(1), None, MeshNeighborhood.circleCenterToCenter(1)))
    val pts = cluster(utm, 500050, 5000050, 1000)
    // Bandwidth factor in (0, 1], damper in (-1, 0]
    assertThrows(classOf[IllegalArgumentException], () => KernelDensity.recommendBandwidth(pts, None, 0.0, -0.2))
    assertThrows(classOf[IllegalArgumentException], () => KernelDensity.recommendBandwidth(pts, None, 0.9, 0.1))
    // A bin whose center lies beyond the bandwidth weighs nothing
    val weighting = new QuarticKernelWeighting(150, utm, Binner.XY(new SquareDensityMesh(100, 100, utm)))
    assertEquals(0.0, weighting(GridBin(10, 10), Feature(Array(1.0), Point(50, 50), null)))
    // A density mesh searches only center-to-center circles
    assertThrows(classOf[IllegalArgumentException], () =>
      PointDensity(pts, new SquareDensityMesh(100, 100, utm), None, MeshNeighborhood.queenContiguity(1)))
    // No points, or weights summing to zero, have no mean center
    assertNull(MeanCenter(TestSpark.features(FeatureMetadata(schema, Some(utm)))))
    assertNull(MeanCenter(TestSpark.features(FeatureMetadata(schema, Some(utm)), Feature(Array(0.0), Point(1, 1), null)), Some("pop")))
  }
}
