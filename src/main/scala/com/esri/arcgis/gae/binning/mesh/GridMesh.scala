package com.esri.arcgis.gae.binning.mesh

import com.esri.arcgis.gae.binning.BinXY
import com.esri.arcgis.gae.binning.mesh.GridMesh.{GridBin, GridCircleSearch, GridQueenContiguitySearch, GridRectSearch}
import com.esri.arcgis.gae.geometry.{Envelope, Envelope2D, Geometry, Point, Point2D, Polygon, _}
import com.esri.arcgis.gae.util.Range2DIterator
import com.esri.core.geometry.{MultiPath, OperatorDisjoint}

/**
  * A uniform mesh consisting of rectangular bins defined by a bin width,
  * a bin height and an origin.
  * @param binWidth bin width
  * @param binHeight bin height
  */
class GridMesh(val binWidth: Double, val binHeight: Double, val origin: Point2D = Point2D(0,0), shiftUpOnBoundaryY: Boolean = false) extends UniformMesh {
  // A NaN origin would make every world and grid coordinate NaN.
  require(!origin.isNaN())

  private val binHalfWidth = binWidth/2.0
  private val binHalfHeight = binHeight/2.0

  def toWorldX(gridX: Long) = gridX * binWidth + origin.x

  def toWorldY(gridY: Long) = gridY * binHeight + origin.y

  def toWorldX(gridX: Double) = gridX * binWidth + origin.x

  def toWorldY(gridY: Double) = gridY * binHeight + origin.y

  def toGridX(worldX: Double) = {
    // floor rather than truncation keeps negative offsets in the right bin: worldX -0.5 with
    // origin 0 and width 1 gives bin -1, not 0.
    math.floor((worldX - origin.x) / binWidth).toLong
  }

  def toGridY(worldY: Double) = {
    var gridY: Double = (worldY - origin.y) / binHeight
    if (shiftUpOnBoundaryY && gridY.isWhole) {
      // values exactly on a bin boundary fall into the lower bin,
      // so correct gridY so that it falls inside that bin
      // instead of being on the boundary.
      gridY -= 1
    }
    // With shiftUpOnBoundaryY, origin y 0 and binHeight 10, y = 20 gives gridY 2.0, which is
    // lowered to 1.0, so the bin is 1; y = 25 still gives bin 2.
    math.floor(gridY).toLong
  }

  def getMinXY(binX: Long, binY: Long): Point = Point(toWorldX(binX), toWorldY(binY))

  /**
    * Update the passed in WE to snap to grid coordinate values.
    */
  def snapToGrid(worldEnvelope: Envelope): Unit = {
    // The envelope is changed in place, so the order matters: it must hold grid indices before
    // gridToWorld reads them back.
    worldToGrid(worldEnvelope)
    gridToWorld(worldEnvelope)
  }

  /**
    * Update the passed in WE to have grid coordinate values.
    */
  def worldToGrid(worldEnvelope: Envelope): Unit = {
    val xMin = toGridX(worldEnvelope.getXMin)
    val yMin = toGridY(worldEnvelope.getYMin)
    var xMax = toGridX(worldEnvelope.getXMax)
    // When both ends fall in one bin, the grid envelope is widened by one unit so it never has
    // zero width.
    if (xMax == xMin) xMax += 1
    var yMax = toGridY(worldEnvelope.getYMax)
    if (yMax == yMin) yMax += 1
    worldEnvelope.setCoords(xMin, yMin, xMax, yMax)
  }

  /**
    * Update the passed in GE to have world coordinate values.
    */
  def gridToWorld(gridEnvelope: Envelope): Unit = {
    val xMin = toWorldX(gridEnvelope.getXMin)
    val yMin = toWorldY(gridEnvelope.getYMin)
    val xMax = toWorldX(gridEnvelope.getXMax)
    val yMax = toWorldY(gridEnvelope.getYMax)
    // Grid maxima are indices of the last bin, which is included, so its far edge is one bin
    // further: grid x 2..4, width 10, origin 0 gives world 20..50.
    gridEnvelope.setCoords(xMin, yMin, xMax + binWidth, yMax + binHeight)
  }

  /**
    * Update the passed in WE to be the bin extent of the passed in bin indices.
    * @param binX input bin index
    * @param binY input bin index
    * @param extent output bin extent
    */
  def queryBinExtent(binX: Long, binY: Long, extent: Envelope): Unit = {
    val minX = toWorldX(binX)
    val minY = toWorldY(binY)
    extent.setCoords(minX, minY, toWorldX(binX + 1), toWorldY(binY + 1))
  }

  /**
    * Update the passed in WE to be the bin extent of the passed in bin indices.
    * @param binX input bin index
    * @param binY input bin index
    * @param extent output bin extent
    */
  def queryBinExtent(binX: Long, binY: Long, extent: Envelope2D): Unit = {
    val minX = toWorldX(binX)
    val minY = toWorldY(binY)
    extent.setCoords(minX, minY, toWorldX(binX + 1), toWorldY(binY + 1))
  }

  /**
    * Update the passed in WE to be the bin extent of the passed in bin indices.
    * @param bin input bin
    * @param extent output bin extent
    */
  def queryBinExtent(bin: BinXY, extent: Envelope): Unit = {
    // Throws ClassCastException for any BinXY that is not a GridBin.
    val gridBin = bin.asInstanceOf[GridBin]
    queryBinExtent(gridBin.x, gridBin.y, extent)
  }

  /**
    * Update the passed in WE to be the bin extent of the passed in bin indices.
    * @param bin input bin
    * @param extent output bin extent
    */
  def queryBinExtent(bin: BinXY, extent: Envelope2D): Unit = {
    val gridBin = bin.asInstanceOf[GridBin]
    queryBinExtent(gridBin.x, gridBin.y, extent)
  }

  /**
    * Update the passed in point to be the bin center of the passed in bin indices.
    * @param bin input bin indices
    * @param point output point
    */
  def queryBinCenter(bin: BinXY, point: Point): Unit = {
    val gridBin = bin.asInstanceOf[GridBin]
    val minX = toWorldX(gridBin.x)
    val minY = toWorldY(gridBin.y)
    point.setXY(minX+binHalfWidth, minY+binHalfHeight)
  }

  /**
    * Update the passed in point to be the bin center of the passed in bin indices.
    * @param bin input bin indices
    * @param point output point
    */
  def queryBinCenter(bin: BinXY, point: Point2D): Unit = {
    val gridBin = bin.asInstanceOf[GridBin]
    val minX = toWorldX(gridBin.x)
    val minY = toWorldY(gridBin.y)
    point.setCoords(minX+binHalfWidth, minY+binHalfHeight)
  }

  /**
    * Return the area of the bin
    * @return area of each bin, measured in the mesh spatial reference's units
    */
  def binArea = binWidth * binHeight

  /**
   * Vertices run up, right, then down from the lower-left corner; the closing edge back to the
   * start is not added explicitly.
   */
  def mkBinPolygon(bin: BinXY): Polygon = {
    val gridBin = bin.asInstanceOf[GridBin]
    val minX = toWorldX(gridBin.x)
    val minY = toWorldY(gridBin.y)
    val poly = new Polygon()
    poly.startPath(minX, minY)
    poly.lineTo(minX, minY+binHeight)
    poly.lineTo(minX+binWidth, minY+binHeight)
    poly.lineTo(minX+binWidth, minY)
    poly
  }

  def bin1(x: Double, y: Double): GridBin = {
    val binX = toGridX(x)
    val binY = toGridY(y)
    GridBin(binX, binY)
  }

  /**
    * Return the indices for all bins that intersect a geometry.
    * @param geometry input geometry
    * @return the bins
    */
  def bins(geometry: Geometry, paddingRadius: Double = 0.0): TraversableOnce[GridBin] = {
    // Null or empty geometry yields no bins.
    if (Geometry.isNullOrEmpty(geometry)) Nil
    else {
      geometry match {
        case mp: MultiPath => multiPathRasterCells(mp, paddingRadius, None)
        case p: Point if paddingRadius == 0 => Seq(bin1(p.getX(), p.getY()))
        case p: Point => pointBins(p, paddingRadius)
        case _ => defaultCells(geometry, paddingRadius)
      }
    }
  }

  def binType: Class[_ <: BinXY] = classOf[GridBin]

  override def neighborhoodSearch(neighborhood: MeshNeighborhood, includeSelf: Boolean): Option[MeshNeighborhoodSearch] = {
    neighborhood match {
      case n: MeshQueenContiguityNeighborhood =>
        Some(new GridQueenContiguitySearch(n, includeSelf))
      case n: MeshCircleNeighborhood =>
        Some(new GridCircleSearch(this, n, includeSelf))
      case n: MeshRectangleNeighborhood =>
        Some(new GridRectSearch(this, n, includeSelf))
      case _ => None
    }
  }

  def pointBins(point: Point, paddingRadius: Double = 0.0): TraversableOnce[GridBin] = {
    // The low side is widened by one bin so bins that only touch the point's padded circle are
    // tested too. With width 10, origin 0, x = 20 and padding 0, bin 1 (10..20) is at distance 0
    // and is kept.
    val cxmin = toGridX(point.getX - paddingRadius) - 1
    val cymin = toGridY(point.getY - paddingRadius) - 1
    val cxmax = toGridX(point.getX + paddingRadius)
    val cymax = toGridY(point.getY + paddingRadius)
    new Range2DIterator.Long[GridBin](cxmin, cxmax+1, cymin, cymax+1) {
      // These are created once per iterator and reused by every keep call.
      val testPt = Point2D(point.getX, point.getY)
      val testEnv = Envelope2D()
      def keep(x: Long, y: Long): Boolean = {
        queryBinExtent(x, y, testEnv)
        testEnv.distance(testPt) <= paddingRadius
      }
      def get(x: Long, y: Long): GridBin = GridBin(x, y)
    }
  }

  /**
   * This function returns a set of cells that intersect the given geometry.
   * It is a default implementation in case geometry type is not supported
   * by a more comprehensive implementation.
   */
  def defaultCells(geometry: Geometry, inflate: Double = 0.0): Seq[GridBin] = {
    val env = new com.esri.core.geometry.Envelope2D()
    geometry.queryEnvelope2D(env)
    // The search box is inflated so that cells only reached by the padding are visited.
    env.inflate(inflate, inflate)
    val cxmin = toGridX(env.xmin)
    val cymin = toGridY(env.ymin)
    val cxmax = toGridX(env.xmax)
    val cymax = toGridY(env.ymax)
    val testEnv = new com.esri.core.geometry.Envelope()
    val disjoint = OperatorDisjoint.local()
    for (ix <- cxmin to cxmax;
         iy <- cymin to cymax if {
           val x = toWorldX(ix)
           val y = toWorldY(iy)
           testEnv.setCoords(x, y, x + binWidth, y + binHeight)
           // Each cell is inflated by the same amount, so a cell is kept when its inflated extent
           // touches the geometry.
           testEnv.inflate(inflate, inflate)
           !disjoint.execute(geometry, testEnv, null, null) }) yield GridBin(ix, iy)
  }

  /**
   * Not serialized; after deserialization it is recreated on first use. Each thread gets its own
   * rasterizer because reset and render change its state.
   */
  @transient
  lazy val threadLocalRasterizer = new ThreadLocal[MeshGridRasterizer] with Serializable {
    override def initialValue() = {
      new MeshGridRasterizer(GridMesh.this)
    }
  }

  def multiPathRasterCells(multiPath: MultiPath, paddingRadius: Double, polygonEnvelope: Option[Envelope]): Iterator[GridBin] = {
    val rasterizer = threadLocalRasterizer.get()
    // reset must come before render, because the per-thread rasterizer is reused across calls.
    rasterizer.reset(multiPath, paddingRadius, polygonEnvelope)
    rasterizer.render()
    rasterizer.getCells(false)
  }

}

object GridMesh extends Serializable {

  case class GridBin(x: Long, y: Long) extends BinXY

  def apply(side: Double) = new GridMesh(side, side)

  def apply(side: Double, origin: Point2D) = new GridMesh(side, side, origin)

  def apply(width: Double, height: Double) = new GridMesh(width, height)

  def apply(width: Double, height: Double, origin: Point2D) = new GridMesh(width, height, origin)

  class GridQueenContiguitySearch(val neighborhood: MeshQueenContiguityNeighborhood,
                                  includeSelf: Boolean) extends MeshNeighborhoodSearch {
    private val order = neighborhood.order
    def neighbors(bin: BinXY): TraversableOnce[BinXY] = {
      val gridBin = bin.asInstanceOf[GridBin]
      // This yields (2*order+1)^2 bins, without the centre bin unless includeSelf; order 1 gives 8
      // neighbours.
      for (
        x <- Range.Long.inclusive(gridBin.x - order, gridBin.x + order, 1L);
        y <- Range.Long.inclusive(gridBin.y - order, gridBin.y + order, 1L) if includeSelf || x != gridBin.x || y != gridBin.y) yield new GridBin(x, y)
    }
  }

  class GridCircleSearch(mesh: GridMesh, val neighborhood: MeshCircleNeighborhood, includeSelf: Boolean) extends MeshNeighborhoodSearch {
    private def distance(zeroPoint: Point, binX: Int, binY: Int): Double = neighborhood.method match {
      case MeshCircleNeighborhood.CenterToCenter => Geometry.distance(zeroPoint, mesh.binCenter(GridBin(binX, binY)))
      case MeshCircleNeighborhood.CenterToNearest => Geometry.distance(zeroPoint, mesh.binExtent(GridBin(binX, binY)))
    }
    private val offsetsToZero: scala.collection.immutable.IndexedSeq[(Int, Int)] = {
      val radius = neighborhood.radius
      // Offsets are computed once around bin (0,0); on a uniform grid a bin's distance depends
      // only on its offset. Radius 25 and width 10 give padX 3, so columns -3..3 are tested
      // against the radius.
      val padX = math.ceil(radius / mesh.binWidth).toInt
      val padY = math.ceil(radius / mesh.binHeight).toInt
      val zeroPoint = mesh.binCenter(GridBin(0, 0))
      for (
        x <- -padX to padX;
        y <- -padY to padY if (includeSelf || x != 0 || y != 0) && distance(zeroPoint, x, y) <= radius) yield (x, y)
    }
    def neighbors(bin: BinXY): TraversableOnce[BinXY] = {
      val gridBin = bin.asInstanceOf[GridBin]
      offsetsToZero.map { case (dx, dy) => new GridBin(gridBin.x + dx, gridBin.y + dy) }
    }
  }

  class GridRectSearch(mesh: GridMesh, val neighborhood: MeshRectangleNeighborhood, includeSelf: Boolean) extends MeshNeighborhoodSearch {
    private val offsetsToZero: scala.collection.immutable.IndexedSeq[(Int, Int)] = {
      // Truncates, so partial bins are dropped: width 35 and binWidth 10 give 1.75, then 1, so
      // three columns -1..1.
      val padX = (neighborhood.width / (2 * mesh.binWidth)).toInt
      val padY = (neighborhood.height / (2 * mesh.binHeight)).toInt
      for (
        xc <- -padX to padX;
        yr <- -padY to padY if includeSelf || xc != 0 || yr != 0) yield (xc, yr)
    }
    def neighbors(bin: BinXY): TraversableOnce[BinXY] = {
      val gridBin = bin.asInstanceOf[GridBin]
      offsetsToZero.map { case (dx, dy) => new GridBin(gridBin.x + dx, gridBin.y + dy) }
    }
  }
}
