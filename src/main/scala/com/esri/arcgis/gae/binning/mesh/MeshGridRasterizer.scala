package com.esri.arcgis.gae.binning.mesh

import com.esri.arcgis.gae.geometry.Envelope
import com.esri.arcgis.gae.geometry.GeometryType
import com.esri.arcgis.gae.util.{RasterizerCanvas, Range2DIterator}
import com.esri.core.geometry.{MultiPath, SimpleRasterizer, Transformation2D}
import com.esri.arcgis.gae.geometry._
import RasterizerCanvas.HitType
import GridMesh.GridBin

class MeshGridRasterizer(grid:GridMesh) {

  /**
   * Stays null until reset is called, so render must follow a reset.
   */
  private var multipath:MultiPath = null
  private var multipathEnvelope:Option[Envelope] = None
  private val gridEnvelope = Envelope()
  private var rasterPadding = 0.0
  private var xOffset = 0L
  private var yOffset = 0L

  private val rasterizer = new SimpleRasterizer
  private val transform = new Transformation2D
  private val canvas = new RasterizerCanvas
  private val canvasCallback = new canvas.ScanCallback

  /** Reset the canvas, transforms, and extents. */
  def reset(multipath:MultiPath, padding:Double=0.0, multipathEnvelope:Option[Envelope]=None): Unit = {
    this.multipath = multipath
    this.multipathEnvelope = multipathEnvelope

    // we want the full extent of the points/area
    // whereas the raster is in world coordinates
    val geomSnapped = multipathEnvelope.getOrElse(multipath.envelope)
    geomSnapped.inflate(padding, padding)

    // figure out the canvas size & offset
    geomSnapped.queryEnvelope(gridEnvelope)
    // The copy is converted to grid coordinates, while geomSnapped stays in world units but
    // snapped to cell edges, so shift and scale below map one onto the other.
    grid.worldToGrid(gridEnvelope)
    grid.snapToGrid(geomSnapped)

    // remember the geom's origin in grid coords, offset from cell (0,0)
    xOffset = gridEnvelope.getXMin.toLong
    yOffset = gridEnvelope.getYMin.toLong

    // offset the envelope so that it starts from x/y=0
    gridEnvelope.offset(-xOffset, -yOffset)

    // the canvas needs to be 1 larger than the difference to
    // account for edges falling on the max side
    gridEnvelope.setXMax(gridEnvelope.getXMax + 1)
    // Example: grid cells 3 to 5 become 0 to 2 after the offset, and widening to 0 to 3 gives 3
    // columns, covering cells 3, 4 and 5.
    gridEnvelope.setYMax(gridEnvelope.getYMax + 1)

    // setup the transform that converts world coordinates to raster
    transform.setZero
    val (shiftX, shiftY) = (gridEnvelope.getXMin - geomSnapped.getXMin, gridEnvelope.getYMin - geomSnapped.getYMin)
    val (scaleX, scaleY) = (gridEnvelope.getWidth / geomSnapped.getWidth, gridEnvelope.getHeight / geomSnapped.getHeight)
    transform.setShift(shiftX, shiftY)
    transform.scale(scaleX, scaleY)
    rasterPadding = transform.transform(padding)

    // setup the drawing canvas
    canvas.reset(gridEnvelope.getWidth.toInt, gridEnvelope.getHeight.toInt)
    // Rasterizer and canvas share one size; fill output lands in the canvas through the callback.
    rasterizer.setup(gridEnvelope.getWidth.toInt, gridEnvelope.getHeight.toInt, canvasCallback)
  }

  /** buffer the point by the padding */
  private[this] def bufferRasterPoint(x:Double, y:Double): Unit = {
    // center pixel
    if(!(x.isNaN || y.isNaN))
      canvas.drawPoint(x, y, rasterPadding)
  }

  private def renderInternal(fill:Boolean, stroke:Boolean): Unit = {
    val segIter = multipath.querySegmentIterator

    val edge = new Array[Double](4)
    while(segIter.nextPath) {
      while(segIter.hasNextSegment) {
        val seg = segIter.nextSegment
        edge(0) = seg.getStartX
        edge(1) = seg.getStartY
        edge(2) = seg.getEndX
        edge(3) = seg.getEndY
        // Converts both endpoints in place, from world to raster units.
        transform.transform(edge, 0, 2)

        if(fill)
          rasterizer.addEdge(edge(0), edge(1), edge(2), edge(3))
        if(stroke)
          strokeSegment(edge(0), edge(1), edge(2), edge(3))
      }
    }

    if(fill) {
      // Fill runs only once edges from every path are added, so all rings are filled together.
      rasterizer.renderEdges(0)
      rasterizer.flush()
    }
  }

  private def strokeSegment(rasterStartX:Double, rasterStartY:Double, rasterEndX:Double, rasterEndY:Double):Unit = {
    // always consider the segment's start and end to fall
    // left/up from the truth (since our cells are 1x1)
    canvas.or(rasterStartX.toInt, rasterStartY.toInt, HitType.Stroke)
    canvas.or(rasterEndX.toInt, rasterEndY.toInt, HitType.Stroke)

    bufferRasterPoint(rasterStartX, rasterStartY)
    bufferRasterPoint(rasterEndX, rasterEndY)

    // rasterize the interesting X boundaries
    val (rasterMinX, rasterMaxX, rasterMinXY, rasterMaxXY) =
      if(rasterEndX < rasterStartX) (rasterEndX, rasterStartX, rasterEndY, rasterStartY)
      else (rasterStartX, rasterEndX, rasterStartY, rasterEndY)

    // A vertical segment makes this slope infinite or NaN; the X pass then skips it and the Y pass
    // covers it.
    val m = (rasterMaxXY - rasterMinXY) / (rasterMaxX - rasterMinX)

    // Visits only integer x boundaries inside the segment: from 2.3 to 5.7 gives 3, 4 and 5.
    var rx = math.ceil(rasterMinX).toInt
    val rxMax = rasterMaxX.toInt
    while(rx <= rxMax) {
      val ry = rasterMinXY + (rx - rasterMinX) * m

      if(!ry.isNaN && !ry.isInfinite) {
        // left cell
        bufferRasterPoint(rx, ry)

        // right cell mid point
        if(rx + .5 < rasterMaxX.toInt) {
          val ryMid = rasterMinXY + ((rx + .5) - rasterMinX) * m
          bufferRasterPoint(rx+.5, ryMid)
        }

        // left cell
        canvas.or(rx, ry.toInt, HitType.Stroke)

        // left cell left neighbor
        if(rx - 1 >= 0)
          // A crossing at x = rx touches cell rx - 1 as well as cell rx.
          canvas.or(rx-1, ry.toInt, HitType.Stroke)
      }

      rx += 1
    }

    // rasterize the interesting Y boundaries
    val (rasterMinYX, rasterMaxYX, rasterMinY, rasterMaxY) =
      if(rasterEndY < rasterStartY) (rasterEndX, rasterStartX, rasterEndY, rasterStartY)
      else (rasterStartX, rasterEndX, rasterStartY, rasterEndY)

    val m1 = (rasterMaxY - rasterMinY) / (rasterMaxYX - rasterMinYX)

    var ry = math.ceil(rasterMinY).toInt
    val ryMax = rasterMaxY.toInt
    while(ry <= ryMax) {
      // For a horizontal segment, 1/m1 is infinite and the result is NaN or the loop is empty, so
      // the X pass covers it.
      val rx = rasterMinYX + (ry - rasterMinY) * (1/m1)

      if(!rx.isNaN && !rx.isInfinite) {
        // top cell
        canvas.or(rx.toInt, ry, HitType.Stroke)
        bufferRasterPoint(rx, ry)

        // bottom cell mid point
        if(ry + .5 < rasterMaxY.toInt) {
          val rxMid = rasterMinYX + ((ry + .5) - rasterMinY) * (1/m1)
          bufferRasterPoint(rxMid, ry + .5)
        }

        // top cell top neighbor
        if(ry - 1 >= 0)
          canvas.or(rx.toInt, ry - 1, HitType.Stroke)
      }

      ry += 1
    }
  }

  /** Rasterize. Fill is determined by the geometry type, and
    * stroking is always added. */
  def render(): Unit = {
    // Only polygons are filled; other types get strokes alone.
    renderInternal(multipath.getType == GeometryType.Polygon, true)
  }

  /** Get a collection of {@link GridBin} results from the rasterizer.
    *
    * @param boundaryAttribute  Currently not used. */
  def getCells(boundaryAttribute:Boolean): Range2DIterator[GridBin] = new Range2DIterator[GridBin](
    gridEnvelope.getWidth.toInt,
    gridEnvelope.getHeight.toInt) {
    // Any nonzero hit marks the cell, and the result is shifted back to grid coordinates.
    def keep(x:Int, y:Int) = canvas.get(x, y) > 0
    def get(x:Int, y:Int):GridBin = new GridBin(x + xOffset, y + yOffset)
  }
}
