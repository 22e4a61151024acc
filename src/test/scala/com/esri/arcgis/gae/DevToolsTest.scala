package com.esri.arcgis.gae

import java.io.{ByteArrayOutputStream, File}
import javax.imageio.ImageIO

import basemap.MapExportStandIn
import com.esri.arcgis.gae.DevTools._
import com.esri.arcgis.gae.geometry.{Envelope, Point}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeaturePartition, FeatureRDD}
import com.esri.arcgis.gae.time.{Duration, Instant, Interval, TimeCycle, TimeType}
import com.esri.core.geometry.SpatialReference
import org.apache.spark.{Partition, SparkContext, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

object DevToolsTest {
  case class TestPartition(index: Int, extent: Option[Envelope], interval: Option[Interval]) extends FeaturePartition

  /** An RDD of a caller whose partitions carry extents and intervals. */
  class PartitionedRDD(sc: SparkContext, parts: Array[Partition]) extends RDD[Feature](sc, Nil) {
    override def compute(split: Partition, context: TaskContext): Iterator[Feature] = Iterator.empty
    override protected def getPartitions: Array[Partition] = parts
  }
}

class DevToolsTest {
  import DevToolsTest._

  private val meta = FeatureMetadata(StructType(Seq(StructField("s", StringType))), Some(SpatialReference.create(3857)))

  private def features(xyt: (Double, Double, Long)*) =
    TestSpark.features(meta, xyt.map { case (x, y, t) => Feature(Array("a"), Point(x, y), Instant(t)) }: _*)

  // Cells of 1 x 1 on a 4 x 2 screen over the extent (0,0)-(4,2): cell (0,0) holds 4 points, cell
  // (2,1) holds 1, and the point on the max corner takes the spare cell (4,2).
  private lazy val grid = features((0.5, 0.5, 1L), (0.5, 0.5, 1L), (0.5, 0.5, 1L), (0, 0, 1L), (2.5, 1.5, 1L), (4, 2, 1L))

  private def printed(block: => Any): Seq[String] = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(block)
    out.toString("UTF-8").split("\n").toSeq
  }

  @Test
  def asciiDrawsTheDensestCellWithTheDensestSymbol(): Unit = {
    setScreen(4, 2)
    ramp = ASCII_SMALL
    val lines = try printed(grid.ascii).map(_.replaceAll("\u001B\\[[0-9;]*m", "")) finally {
      setScreen(120, 40)
      ramp = ASCII_LARGE
    }
    // 4 of max 4 takes the last symbol; 1 of 4 gives ceil(1 * 10 / 4) = 3, "-"
    assertEquals(Seq("┌─────┐", "│    -│", "│  -  │", "│@    │", "└─────┘", "(features=6, extent=(0.0,0.0,4.0,2.0))"), lines)
  }

  @Test
  def heatmapDrawsEveryGridRowWithTheColourRamp(): Unit = {
    // One text row shows grid rows 0 and 1, one above it grid row 2 under an empty half; the
    // default symbol ramp stays set
    setScreen(4, 1)
    val lines = try printed(grid.heatmap) finally setScreen(120, 40)
    val rows = lines.filter(_.contains("▀"))
    assertEquals(2, rows.size)
    val cell = "\u001b\\[48;5;(\\d+)m\u001b\\[38;5;(\\d+)m▀".r
    // (background = lower row, foreground = upper row); 226 is the empty colour, 196 the densest,
    // and 1 of max 4 takes ramp entry ceil(1 * 10 / 4) = 3, (2,2,0) = 100
    assertEquals(Seq(Seq((226, 226), (226, 226), (226, 226), (226, 226), (100, 226)),
      Seq((196, 226), (226, 226), (226, 100), (226, 226), (226, 226))),
      rows.map(row => cell.findAllMatchIn(row).map(m => (m.group(1).toInt, m.group(2).toInt)).toList))
  }

  @Test
  def withTimeParsesAStringFieldAsUtcInstants(): Unit = {
    val rdd = TestSpark.features(meta,
      Feature(Array("2020-01-02 03:04:05"), Point(0, 0), null),
      Feature(Array("1970-01-01 00:00:01"), Point(1, 1), null)).withTime("s", "yyyy-MM-dd HH:mm:ss")
    assertEquals(Some(TimeType.Instant), rdd.metadata.timeType)
    assertEquals(Seq(1577934245000L, 1000L), rdd.collect().map(_.time.start.milliseconds).toSeq)
  }

  @Test
  def invalidKeepsFeaturesWithoutGeometryOrAttributes(): Unit = {
    val rdd = TestSpark.features(meta,
      Feature(Array("ok"), Point(0, 0), null), Feature(Array("no geometry"), null, null), Feature(Array(), Point(1, 1), null))
    val invalid = rdd.invalid().collect()
    assertEquals(Seq("no geometry", "none"), invalid.map(f => if (f.attributeCount == 0) "none" else f.getString(0)).toSeq)
  }

  @Test
  def partitionsAsFeaturesMakesOnePolygonPerPartition(): Unit = {
    val parts: Array[Partition] = Array(
      TestPartition(0, Some(Envelope(0, 0, 2, 1)), Some(Interval(Instant(0L), Instant(1000L)))),
      TestPartition(1, Some(Envelope(2, 0, 5, 3)), Some(Interval(Instant(1000L), Instant(3000L)))),
      TestPartition(2, Some(Envelope(0, 0, 1, 1)), None), new Partition { def index = 3 })
    val rdd = FeatureRDD(TestSpark.ga, new PartitionedRDD(TestSpark.ga.sparkContext, parts), meta).partitionsAsFeatures
    val fs = rdd.collect().sortBy(_.getLong(0))
    assertEquals(Seq(0L, 1L), fs.map(_.getLong(0)).toSeq)
    assertEquals(Seq(2.0, 9.0), fs.map(_.geometry.calculateArea2D()).toSeq)
    assertEquals(Seq((0L, 1000L), (1000L, 3000L)), fs.map(f => (f.time.start.milliseconds, f.time.end.milliseconds)).toSeq)
    // A plain RDD's partitions are skipped as well
    assertEquals(0L, grid.partitionsAsFeatures.count())
  }

  @Test
  def timeAndGetTimeReturnTheFirstResult(): Unit = {
    var runs = 0
    val lines = printed {
      assertEquals(1, DevTools.time(3) { runs += 1; runs })
      assertEquals("x", DevTools.time("x"))
    }
    assertEquals(3, runs)
    assertTrue(lines(0).matches("Average Elapsed time: \\d+/ms"), lines(0))
    assertTrue(lines(1).matches("Elapsed time: \\d+/ms"), lines(1))
    // A block of Int would be taken for the count of tries
    val (result, ms) = getTime { Thread.sleep(30); "y" }
    assertEquals("y", result)
    assertTrue(ms >= 30)
    assertEquals(4, getTime(2) { runs += 1; runs }._1)
    assertEquals(5, runs)
  }

  /** Frames of the GIF as (width, height, colour of the cell of (0,0), colour of an empty cell). */
  private def gifFrames(file: File, showBaseMap: Boolean): Seq[(Int, Int, Int, Int)] = {
    // Slices of 1 s: two points in bin (0,0), one in each partition, and one on the far corner in
    // slice 0, one point in each of slices 1 and 2
    features((0.05, 0.05, 500L), (4, 2, 700L), (0, 0, 600L), (2.5, 1.5, 1500L), (1.5, 0.5, 2500L))
      .gif(file.getPath, TimeCycle(Duration.milliseconds(1000)), hres = 40, showBaseMap = showBaseMap)
    val reader = ImageIO.getImageReadersBySuffix("gif").next()
    val in = ImageIO.createImageInputStream(file)
    reader.setInput(in)
    try {
      (0 until reader.getNumImages(true)).map { i =>
        val img = reader.read(i)
        (img.getWidth, img.getHeight, img.getRGB(0, 20) & 0xffffff, img.getRGB(3, 1) & 0xffffff)
      }
    } finally in.close()
  }

  @Test
  def gifWritesOneFramePerTimeSlice(@TempDir dir: File): Unit = {
    // Bins of 0.1 over (0,0)-(4,2), both corner bins included, give 41 x 21 pixels; bin (0,0) is
    // pixel (0,20), filled in slice 0 only. (The JDK's interlaced GIF comes back wrong under ~8 rows.)
    val frames = gifFrames(new File(dir, "plain.gif"), showBaseMap = false)
    assertEquals(Seq((41, 21), (41, 21), (41, 21)), frames.map(f => (f._1, f._2)))
    // The fullest cell takes the top of the colour ramp
    assertEquals(0xff2e00, frames(0)._3)
    assertEquals(Seq(0, 0, 0), frames.map(_._4))
    assertEquals(Seq(0, 0), frames.tail.map(_._3))
  }

  @Test
  def gifDrawsTheBasemapUnderEmptyCells(@TempDir dir: File): Unit = {
    val server = MapExportStandIn.start("127.0.0.1")
    val keys = Seq("http.proxyHost", "http.proxyPort")
    val saved = keys.map(k => k -> Option(System.getProperty(k)))
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", server.getAddress.getPort.toString)
    val frames = try gifFrames(new File(dir, "basemap.gif"), showBaseMap = true) finally {
      saved.foreach { case (k, v) => v.fold(System.clearProperty(k))(System.setProperty(k, _)) }
      server.stop(0)
    }
    assertEquals(3, frames.size)
    assertEquals(Seq.fill(3)(MapExportStandIn.COLOR.getRGB & 0xffffff), frames.map(_._4))
    assertNotEquals(MapExportStandIn.COLOR.getRGB & 0xffffff, frames(0)._3)
  }
}
