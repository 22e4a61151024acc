/*
 * Developer console helpers: wall-clock timers for code blocks, plus an implicit extension on
 * FeatureRDD that previews, retimes and animates feature data. The heatmap and ascii previews
 * share one path. They take the first numSamples geometries, merge their loose envelopes into an
 * extent and bin them on a GridMesh sized to the terminal. They then count hits per cell and scale
 * each count against the maximum into a colour or character ramp. gif aggregates per-time-slice
 * bin counts on Spark, collects them and writes the frames as one looping GIF. The renderers read
 * the mutable settings below, so call setScreen or setSamples before rendering.
 */
package com.esri.arcgis.gae

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.{HttpURLConnection, URL}
import javax.imageio.metadata.IIOMetadataNode
import javax.imageio.stream.FileImageOutputStream
import javax.imageio.{IIOImage, ImageIO, ImageTypeSpecifier}

import com.esri.arcgis.gae.binning.mesh.GridMesh.GridBin
import com.esri.arcgis.gae.binning.mesh.{GridMesh, HasMesh}
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD, FeaturePartition}
import com.esri.arcgis.gae.time.{Duration, Instant, TimeCycle, TimeType}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.joda.time.format.DateTimeFormat

import scala.{Array => ScalaArray}

object DevTools {

  val ANSI_RESET = "\u001B[0m"
  val ANSI_BLACK = "\u001B[30m"
  val ANSI_RED = "\u001B[31m"
  val ANSI_GREEN = "\u001B[32m"
  val ANSI_YELLOW = "\u001B[33m"
  val ANSI_BLUE = "\u001B[34m"
  val ANSI_PURPLE = "\u001B[35m"
  val ANSI_CYAN = "\u001B[36m"
  val ANSI_WHITE = "\u001B[37m"

  /**
   * Reversed so index 0 is the space and higher indices are denser glyphs; each Char becomes a
   * one-character String so ramp entries can be joined with mkString.
   */
  val ASCII_LARGE = "$@B%8&WM#*oahkbdpqwmZO0QLCJUYXzcvunxrjft/\\|()1{}[]?-_+~<>i!lI;:,\"^`\'. ".reverse.map(_.toString)
  val ASCII_SMALL = " .:-=+*#%@".map(_.toString)
  val BLOCKS = Seq(' ', '░', '▒', '▓', '█').map(_.toString)

  /**
   * Character table that ascii indexes by scaled count; it can be swapped for ASCII_SMALL or
   * BLOCKS.
   */
  var ramp: Seq[String] = ASCII_LARGE
  var screenwidth = 120
  var screenheight = 40
  var screenborder = ANSI_WHITE
  var screensymbol = ANSI_WHITE
  /**
   * Null until setDefaultExtent stores an envelope.
   */
  var screenDefaultExtent: Envelope2D = null
  /**
   * Caps how many geometries heatmap and ascii take, so their extent and counts come only from
   * that prefix of the RDD.
   */
  var numSamples = 10000

  def setScreen(w: Int, h: Int) = {
    screenwidth = w
    screenheight = h
  }

  def setDefaultExtent(extent: Envelope2D) = {
    screenDefaultExtent = extent
  }

  def setSamples(samples: Int) = numSamples = samples

  /**
   * Returns the first run's result and discards the results of later runs. With tries of 1 or less
   * the range 2 to tries is empty, so the block runs once; the average is still divided by tries.
   * The nanosecond sum is divided by tries and then by 1,000,000, so the printed milliseconds are
   * truncated.
   */
  def time[R](tries: Int)(block: => R): R = {
    val t0 = System.nanoTime()
    val result = block    // call-by-name
    val t1 = System.nanoTime()
    var sum: (Long) = t1 - t0
    for (i <- 2 to tries) {
      val s0 = System.nanoTime()
      block // call-by-name
      val s1 = System.nanoTime()
      sum += (s1 - s0)
    }
    println("Average Elapsed time: " + (sum / tries) / 1000000 + "/ms")
    result
  }

  def isWindows: Boolean = {
    System.getProperty("os.name").contains("Windows")
  }

  def time[R](block: => R): R = {
    val t0 = System.nanoTime()
    val result = block    // call-by-name
    val t1 = System.nanoTime()
    println("Elapsed time: " + (t1 - t0) / 1000000 + "/ms")
    result
  }

  /**
   * Same timing as the single-run time, but the whole milliseconds are returned with the result
   * instead of printed.
   */
  def getTime[R](block: => R): (R, Long) = {
    val t0 = System.nanoTime()
    val result = block // call-by-name
    val t1 = System.nanoTime()
    (result, (t1 - t0) / 1000000)
  }

  /**
   * Averages like time(tries) and returns the first run's result paired with the truncated average
   * in milliseconds.
   */
  def getTime[R](tries: Int)(block: => R): (R, Long) = {
    val t0 = System.nanoTime()
    val result = block    // call-by-name
    val t1 = System.nanoTime()
    var sum: (Long) = t1 - t0
    for (i <- 2 to tries) {
      val s0 = System.nanoTime()
      block // call-by-name
      val s1 = System.nanoTime()
      sum += (s1 - s0)
    }
    (result, (sum / tries) / 1000000)
  }

  implicit class FeatureRDDExtensions(@transient features: FeatureRDD) extends Serializable {

    /**
     * Keeps features with a null geometry or no attributes.
     */
    def invalid(): RDD[Feature] = features.filter(f => f.geometry == null || f.attributeCount == 0)

    /**
     * Each character cell shows two grid rows: the upper-half block ▀ takes the upper row's colour
     * as foreground and the lower row's as background, so the grid has twice screenheight rows.
     */
    def heatmap = {

      require(!isWindows, "Can't render heatmap in windows, ANSI color escape codes are not supported")

      def fgrgb(r: Int, g: Int, b: Int) = {
        // xterm 256-colour cube index, each channel 0 to 5; for example (5,5,0) gives 16 + 180 +
        // 30 = 226.
        s"\u001b[38;5;${16 + 36 * r + 6 * g + b}m"
      }

      def bgrgb(r: Int, g: Int, b: Int) =
        s"\u001b[48;5;${16 + 36 * r + 6 * g + b}m"

      // Ten entries: (5,5,0) fading to (1,1,0), then (1,0,0) rising to (5,0,0). A count of 0 picks
      // index 0, (5,5,0).
      val color_ramp = (1 to 5).reverse.map(x => (x, x, 0)) ++ (1 to 5).map(x => (x, 0, 0))

      val adjustedheight = screenheight * 2

      val samples = features.map(f => f.geometry).take(numSamples)
      // The accumulator is mutated by merge and returned; an empty sample leaves a fresh
      // Envelope2D.
      val extent = samples.map(g => g.looseEnvelope2D).fold(new Envelope2D) { (a, b) =>
        a.merge(b)
        a
      }

      val array = ScalaArray.fill(adjustedheight + 2, screenwidth + 1)(0)

      // Cell width is extent width over screenwidth, so a geometry on xmax bins at x =
      // screenwidth, which is why the array has one extra column.
      val grid = new GridMesh(extent.getWidth / screenwidth, extent.getHeight / adjustedheight, Point2D(extent.xmin, extent.ymin))

      var max = 0

      samples.foreach { g =>
        grid.bins(g).foreach {
          // Bins outside the grid are dropped. Geometry on the max edge, where x equals screenwidth
          // or y equals adjustedheight, is kept in the spare column and row.
          case GridBin(x, y) if x >= 0L && x <= screenwidth && y >= 0 && y <= adjustedheight =>
            // Grid y grows upward and terminal rows grow downward, so the row is flipped. In-range
            // y gives iy from 1 to adjustedheight + 1; row 0 stays empty above the max edge's row.
            val iy = (adjustedheight + 1 - y).toInt
            array(iy)(x.toInt) += 1
            // Highest cell count, later used to scale counts onto the ramp.
            max = math.max(array(iy)(x.toInt), max)
          case _ =>
        }
      }

      val (borderColor, symbolColor, resetChar) = if (isWindows) ("", "", "") else (screenborder, screensymbol, ANSI_RESET)

      println(borderColor + "┌" + "─" * (screenwidth + 1) + "┐" + resetChar)

      // Maps the max count onto 10 ramp slots; for max 20 a count of 7 gives ceil(3.5) = 4, which
      // is (1,1,0), and 20 gives 10, clamped to 9, which is (5,0,0).
      val scale = color_ramp.size / max.toDouble
      // Rows 1 to adjustedheight + 1 hold the grid, so the pairs start at the empty row 0.
      for (y <- 0 to adjustedheight by 2) {
        for (x <- 0 to screenwidth) {
          if (x == 0) {
            print(borderColor + "│")
          }

          val upper = array(y)(x)
          val lower = array(y + 1)(x)
          val fg = Some(color_ramp(math.min(color_ramp.size - 1, math.ceil(upper * scale)).toInt)).map(rgb => fgrgb(rgb._1, rgb._2, rgb._3)).get
          val bg = Some(color_ramp(math.min(color_ramp.size - 1, math.ceil(lower * scale)).toInt)).map(rgb => bgrgb(rgb._1, rgb._2, rgb._3)).get

          print(bg + fg + "▀")

          if (x == screenwidth) {
            println(resetChar + borderColor + "│")
          }
        }
      }

      println(borderColor + "└" + "─" * (screenwidth + 1) + "┘" + resetChar)
      // Two arguments to println are auto-tupled, so one parenthesised tuple is printed.
      println("features=" + samples.size,
        " extent=" + (extent.xmin, extent.ymin, extent.xmax, extent.ymax))
    }

    /**
     * Parses the named string field with a Joda pattern in UTC into each feature's Instant, and
     * marks the metadata's time type as Instant.
     */
    def withTime(field: String, pattern: String): FeatureRDD = {
      lazy val parser = DateTimeFormat.forPattern(pattern).withZoneUTC
      // indexOf yields -1 when no field has that name.
      val fieldIndex = features.metadata.schema.fieldNames.indexOf(field)
      val rdd = features.map { f =>
        f.copyFeature(time = Instant(parser.parseMillis(f.getString(fieldIndex))))
      }
      val newMetadata = features.metadata.copy(timeType = Some(TimeType.Instant))
      FeatureRDD(features.gaContext, rdd, newMetadata)
    }

    /**
     * Same sampling and binning as heatmap but one grid row per text line, drawn with characters
     * from ramp.
     */
    def ascii = {
      val samples = features.map(f => f.geometry).take(numSamples)
      val extent = samples.map(g => g.looseEnvelope2D).fold(new Envelope2D) { (a, b) =>
        a.merge(b)
        a
      }

      val array = ScalaArray.fill(screenheight + 1, screenwidth + 1)(0)

      val grid = new GridMesh(extent.getWidth / screenwidth, extent.getHeight / screenheight, Point2D(extent.xmin, extent.ymin))

      var max = 0

      samples.foreach { g =>
        grid.bins(g, 0.0).foreach {
          case GridBin(x, y) if x >= 0L && x <= screenwidth && y >= 0 && y <= screenheight =>
            val iy = screenheight - y
            array(iy.toInt)(x.toInt) += 1
            max = math.max(array(iy.toInt)(x.toInt), max)
          case _ =>
        }
      }

      val (borderColor, symbolColor, resetChar) = if (isWindows) ("", "", "") else (screenborder, screensymbol, ANSI_RESET)

      println(borderColor + "┌" + "─" * (screenwidth + 1) + "┐" + resetChar)

      // Count 0 maps to ramp(0), a space for ASCII_LARGE; the max count maps to ramp.size and is
      // clamped to the last entry.
      val scale = ramp.size / max.toDouble
      array.foreach(line =>
        println(borderColor + "│" + symbolColor + line.map(v => ramp(math.min(ramp.size - 1, math.ceil(v * scale)).toInt)).mkString("") + borderColor + "│" + resetChar)
      )

      println(borderColor + "└" + "─" * (screenwidth + 1) + "┘" + resetChar)
      println("features=" + samples.size,
        " extent=" + (extent.xmin, extent.ymin, extent.xmax, extent.ymax))
    }

    /**
     * Bins features by cell and time cycle, counts bins per slice into a bitmap, draws one frame
     * per slice and writes all frames to path as a GIF.
     */
    def gif(path: String,
            cycle: TimeCycle,
            hres: Int = 1024,
            delay: Duration = Duration.milliseconds(250),
            background: Color = Color.BLACK,
            normalizeAcrossTime: Boolean = true,
            showBaseMap: Boolean = true,
            showTimeInterval: Boolean = true,
            showColorRamp: Boolean = false): Unit = {

      val extent = features.extentFromPartitions.getOrElse(features.extent)
      // Cell size gives hres cells across the extent's width.
      val cellSize = extent.getWidth / hres

      // Hue runs from 0.25 at value 0 down to 0.03 at value 1; sqrt stretches low values, so 0.25
      // becomes 0.5 and gives hue 0.22 - 0.11 + 0.03 = 0.14.
      def colorramp(value: Double, brightness: Double = 1.0) = {
        val maxh = 0.22
        val minh = 0.03
        val adjusted = math.sqrt(value)
        Color.getHSBColor((maxh - (adjusted * maxh) + minh).toFloat, 1f, brightness.toFloat)
      }

      val bins = features.groupByBins(Some(cellSize), Some(cycle))

      // The get throws if the binner has no mesh.
      val mesh = HasMesh.getIfImplements(bins.binner).get

      val sliceDuration = cycle.sliceInterval(0)
      // Grid indices of the extent corners set the bitmap size: width is maxx - minx + 1.
      val lowerLeft = mesh.bin1(extent.getLowerLeft).asInstanceOf[GridBin]
      val upperRight = mesh.bin1(extent.getUpperRight).asInstanceOf[GridBin]
      val minx = lowerLeft.x
      val miny = lowerLeft.y
      val maxx = upperRight.x
      val maxy = upperRight.y
      val (height, width) = ((maxy - miny + 1).toInt, (maxx - minx + 1).toInt)

      // Each bins record adds one to its slice's pixel, with y flipped so maxy is image row 0; the
      // record's value is ignored.
      val bitmaps = bins.map { case (bin, _) =>
        val gridBin = bin.binXY.asInstanceOf[GridBin]
        val x = gridBin.x
        val y = gridBin.y
        val t = bin.binT.t
        (t, ((x.toInt - minx.toInt), (maxy.toInt - y.toInt)))
      }.aggregateByKey((0, ScalaArray.ofDim[Int](width, height)))(
        seqOp = { case ((max, bitmap), (x, y)) =>
          bitmap(x)(y) += 1
          (math.max(max, bitmap(x)(y)), bitmap)
        },
        combOp = { case ((_, bitmap1), (_, bitmap2)) =>
          for {
            x <- 0 until width
            y <- 0 until height
          } {
            bitmap1(x)(y) += bitmap2(x)(y)
          }
          (bitmap1.map(_.max).max, bitmap1)
        }
      ).collect()

      // reduceLeft throws when no slice produced a bitmap.
      val globalMax = bitmaps.map { case (_, (max, bitmap)) => max }.reduceLeft(math.max)

      val basemap = if (showBaseMap) {

        // The get requires a spatial reference; it is used both for the bbox and for the requested
        // image.
        val imageWkid = features.metadata.sref.get.getID
        // The export is requested at the bitmap's size, so one basemap pixel lines up with one
        // bin.
        val url = new URL(s"http://services.arcgisonline.com/arcgis/rest/services/Canvas/World_Dark_Gray_Base/MapServer/export?bbox=${extent.getXMin},${extent.getYMin},${extent.getXMax},${extent.getYMax}&f=image&imageSR=$imageWkid&bboxSR=$imageWkid&size=$width,$height")
        val conn = url.openConnection().asInstanceOf[HttpURLConnection]
        conn.setRequestMethod("GET")
        val basemapStream = conn.getInputStream

        val img = ImageIO.read(basemapStream)
        basemapStream.close()
        img
      }
      else null

      val frames = bitmaps.map { case (t, (localMax, bitmap)) =>

        // Global normalisation keeps colours comparable between frames; local normalisation
        // stretches each frame to its own peak.
        val max = if (normalizeAcrossTime) globalMax else localMax

        val image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR)
        val graphics = image.getGraphics()

        if (showBaseMap) {
          graphics.drawImage(basemap, 0, 0, basemap.getWidth(), basemap.getHeight(), 0, 0, width, height, null)
        }

        for {
          x <- 0 until width
          y <- 0 until height
        } {
          val px = bitmap(x)(y)

          if (px > 0) {
            val color = colorramp(bitmap(x)(y) / max.toDouble)
            image.setRGB(x, y, color.getRGB)
          }
          else if (!showBaseMap) {
            image.setRGB(x, y, background.getRGB)
          }
        }

        val interval = cycle.sliceInterval(t)
        val intervalString = DateTimeFormat.mediumDateTime().print(interval.start.milliseconds) + " - " + DateTimeFormat.mediumDateTime().print(interval.end.milliseconds)

        val stringBounds = graphics.getFontMetrics().getStringBounds(intervalString, graphics)

        // Places the label near the bottom-left corner, 5 pixels in.
        val (sx, sy) = (5, (height - stringBounds.getHeight + 7).toInt)

        if (showTimeInterval) {
          // The box uses the inverse of background and the text uses background, so the label
          // contrasts with the frame's base colour.
          graphics.setColor(new Color(255 - background.getRed, 255 - background.getGreen, 255 - background.getBlue))
          graphics.fillRect(sx, sy - graphics.getFontMetrics().getAscent, stringBounds.getWidth.toInt, stringBounds.getHeight.toInt)
          graphics.setColor(background)
          graphics.drawString(intervalString, sx, sy)
        }

        if (showColorRamp) {
          // Legend of 101 one-pixel lines from value 0 to 1, at x = 5 to 105.
          for (i <- 0 to 100) {
            graphics.setColor(colorramp(i.toDouble / 100))
            graphics.drawLine(i + 5, 5, i + 5, 15)

          }
        }

        (t, image)
      }.sortBy { case (t, _) => t }.map { case (t, img) => img }

      val stream = new FileImageOutputStream(new File(path))

      // next() throws if ImageIO has no GIF writer.
      val writer = ImageIO.getImageWritersBySuffix("gif").next()

      val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_4BYTE_ABGR),
        writer.getDefaultWriteParam)

      // Returns the first child whose name matches case-insensitively, else appends a new empty
      // child.
      def getNode(root: IIOMetadataNode, name: String): IIOMetadataNode = {
        for (i <- 0 until root.getLength) {
          if (root.item(i).getNodeName.equalsIgnoreCase(name))
            return root.item(i).asInstanceOf[IIOMetadataNode]
        }
        val node = new IIOMetadataNode(name)
        root.appendChild(node)
        node
      }

      val formatName = metadata.getNativeMetadataFormatName()
      val root = metadata.getAsTree(formatName).asInstanceOf[IIOMetadataNode]

      val gExtNode = getNode(root, "GraphicControlExtension")
      gExtNode.setAttribute("disposalMethod", "none")
      gExtNode.setAttribute("userInputFlag", "FALSE")
      gExtNode.setAttribute("transparentColorFlag", "FALSE")
      // GIF delay is in hundredths of a second, so 250 ms becomes 25.
      gExtNode.setAttribute("delayTime", (delay.getOffsetMillis(0) / 10).toString)
      gExtNode.setAttribute("transparentColorIndex", "0")

      val appExtNode = getNode(root, "ApplicationExtensions")
      val appExtChild = new IIOMetadataNode("ApplicationExtension")
      appExtChild.setAttribute("applicationID", "NETSCAPE")
      appExtChild.setAttribute("authenticationCode", "2.0")
      appExtChild.setUserObject(ScalaArray[Byte](1, 1, 0))
      appExtNode.appendChild(appExtChild)

      // One metadata object is shared by every frame, so all frames get the same delay and
      // extensions.
      metadata.setFromTree(formatName, root)
      writer.setOutput(stream)
      // A write sequence must be prepared before writeToSequence and ended before the stream
      // closes.
      writer.prepareWriteSequence(null)

      frames.foreach { frame =>
        writer.writeToSequence(new IIOImage(frame, null, metadata), writer.getDefaultWriteParam)
      }
      writer.endWriteSequence()
      stream.close()
    }

    def partitionsAsFeatures = {
      // Partitions that are not FeaturePartitions, or miss an extent or an interval, are skipped.
      // Each remaining partition becomes one polygon feature carrying its index.
      val rdd = features.sparkContext.parallelize(
        features.partitions
          .collect { case fp: FeaturePartition => fp }
          .filter(_.extent.isDefined)
          .filter(_.interval.isDefined)
          .map(fp => Feature(ScalaArray(fp.index.toLong), Polygon(fp.extent.get), fp.interval.get))
      )
      // The schema has one nullable Long index field matching each feature's attribute array, and
      // keeps the source spatial reference.
      FeatureRDD(
        features.gaContext,
        rdd,
        FeatureMetadata(StructType(List(StructField(name = "index", dataType = LongType, nullable = true))), features.metadata.sref, geometryType = Some(GeometryType.Polygon))
      )
    }
  }
}
