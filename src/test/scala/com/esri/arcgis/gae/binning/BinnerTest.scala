package com.esri.arcgis.gae.binning

import com.esri.arcgis.gae.binning.mesh.GridMesh.GridBin
import com.esri.arcgis.gae.binning.mesh.HexMesh.HexBin
import com.esri.arcgis.gae.binning.mesh.{GridMesh, HexMesh}
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.time.{Duration, Instant, Interval, TimeCycle}
import com.esri.arcgis.gae.util.RasterizerCanvas
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BinnerTest {

  private val cycle = TimeCycle(Duration.milliseconds(2000))

  @Test
  def gridBins(): Unit = {
    val binner = Binner(Some(GridMesh(10)), None)
    assertEquals(Seq(GridBin(0, 0), GridBin(-1, 1)), Seq(Point(5, 5), Point(-1, 15)).map(binner.bin1(_, null)))
    val bins = (g: Geometry) => binner.bins(g, null).toSet
    assertEquals((for (x <- 0 to 2; y <- 0 to 1) yield GridBin(x, y)).toSet, bins(Polygon(Envelope(5, 5, 25, 15))))
    assertEquals(Set(GridBin(0, 0), GridBin(1, 0), GridBin(2, 0)), bins(Polyline(Point(5, 5), Point(25, 6))))
    assertEquals(Envelope(10, -10, 20, 0), binner.mkPolygon(GridBin(1, -1)).envelope)
    // A point 1 from a cell border falls in both cells when padded by 2
    val padded = Binner(Some(GridMesh(10)), None, Some(PaddingXY.planar(2)))
    assertEquals(Set(GridBin(0, 0), GridBin(1, 0)), padded.bins(Point(9, 5), null).toSet)
    // A buffered point reaching past the canvas edges draws only its part on the canvas
    val canvas = new RasterizerCanvas
    canvas.reset(3, 3)
    canvas.drawPoint(0.5, 2.5, 1.2)
    assertEquals(RasterizerCanvas.HitType.Buffer.toInt, canvas.get(0, 2))
  }

  @Test
  def hexBins(): Unit = {
    val mesh = new HexMesh(1)
    val binner = Binner(Some(mesh), None)
    // Centers (0, 0), (1.5, 0.87), (1.5, -0.87) and (0, 1.73)
    val box = Polygon(Envelope(-0.1, -0.1, 1.6, 0.9))
    val bins = binner.bins(box, null).toSet
    assertEquals(Set(HexBin(0, 0), HexBin(1, 0), HexBin(1, -1), HexBin(0, 1)), bins)
    // The bins of a geometry are the hexagons it meets
    val around = for (x <- -4 to 4; y <- -4 to 4) yield HexBin(x, y)
    Seq(box, Polygon(Envelope(-2.3, -1.9, -0.4, -0.2)), Polyline(Point(-3.1, 2.2), Point(2.9, -2.5))).foreach { g =>
      assertEquals(around.filter(b => Geometry.distance(binner.mkPolygon(b), g) == 0).toSet, binner.bins(g, null).toSet)
    }
    // Each point lies in the hexagon of its bin
    for (x <- -2.95 to 2.95 by 0.37; y <- -2.95 to 2.95 by 0.29) {
      val hex = binner.mkPolygon(binner.bin1(Point(x, y), null))
      assertEquals(0.0, Geometry.distance(hex, Point(x, y)), s"($x, $y) outside $hex")
    }
    assertEquals(2.598076, binner.mkPolygon(HexBin(3, -2)).calculateArea2D(), 1e-6)
  }

  @Test
  def timeSlices(): Unit = {
    // Slices are (start, end]: an instant on a boundary belongs to the earlier slice
    val binner = Binner(None, Some(cycle))
    def slices(t: Long*) = binner.bins(null, if (t.size == 1) Instant(t.head) else Interval(Instant(t(0)), Instant(t(1))))
      .toSeq.map(_.binT.t)
    assertEquals(Seq(Seq(0), Seq(1), Seq(-1), Seq(0, 1, 2)), Seq(slices(2000), slices(2001), slices(0), slices(1500, 4500)))
    assertEquals(Interval(Instant(2000), Instant(4000)), binner.mkInterval(Bin.T(1)))
    assertEquals(Seq(Bin.T(1), Bin.T(2)), Binner(None, Some(cycle), paddingT = Some(PaddingT.after(Duration.milliseconds(500))))
      .bins(null, Instant(3800)).toSeq)
    // Space and time: every cell with every slice
    val both = Binner(Some(GridMesh(10)), Some(cycle))
    assertEquals(Set(Bin.XYT(GridBin(0, 0), 0), Bin.XYT(GridBin(1, 0), 0), Bin.XYT(GridBin(0, 0), 1), Bin.XYT(GridBin(1, 0), 1)),
      both.bins(Polyline(Point(5, 5), Point(15, 5)), Interval(Instant(1500), Instant(2500))).toSet)
  }
}
