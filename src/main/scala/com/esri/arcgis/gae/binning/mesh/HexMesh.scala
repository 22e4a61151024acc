package com.esri.arcgis.gae.binning.mesh

import com.esri.arcgis.gae.binning.BinXY
import com.esri.arcgis.gae.binning.mesh.GridMesh.GridBin
import com.esri.arcgis.gae.binning.mesh.HexMesh.{HexBin, HexCircleSearch, MutableHexBin}
import com.esri.arcgis.gae.binning.mesh.MeshCircleNeighborhood.{CenterToCenter, CenterToNearest}
import com.esri.arcgis.gae.geometry._

/**
  * Object-valued bins in two-dimensional sequence around a center of hexagons in 2D space.
  *
  * Mesh composed of hexagonal bins is isomorphic to a mesh composed of rectangular bins in an "offset grid":
  *
  * {{{
  *   +-----------+             +-----------+
  *  / \           \           / \           \
  * +---+           +---+---+---+           +---+
  *  \ /           / \           / \           /
  *   +-----------+   +-----------+           +
  *  / \           \ /           \ /           /
  * +---+           +---+---+---+           +---+
  *  \ /           / \           / \           /
  *   +-----------+   +-----------+           +
  *                  \           / \           /
  *                   +---+---+---+           +
  *                    \           \         /
  *                     +-----------+
  * }}}
  *
  * Bins are indexed by xBin, yBin coordinates, such that the label of the each bin
  * is greater by <b>2</b> than its neighbor along the x-axis,
  * and greater by <b>1</b> than its neighbor along the y-axis,
  * as depicted below:
  *
  * {{{
  *   +-----------+             +-----------+
  *  / \   0,0   / \    2,0     / \           \
  * +---+       +---+       +---+   4,0       +
  * \   /       / \   /       \   /           /
  *  \ /   0,1 /   \ /   2,1   \ /           /
  *   +-------+-------+-------+   4,1       +
  *   \   1,1 \   / \   \       / \         /
  *    \       \ /   \   +-----------+       +
  *     \  1,2  +-------+           / \     /
  *      \     / \   3,2 \   6,2   /   \   /
  *       +---+   \       +---+---+ 5,2 \ /
  *        \   \   +-----------+       +---+
  *         \3,3\  \           /       /   /
  *          +---+  +---+---+ 5,3 +---+   +
  * }}}
  *
  */
class HexMesh(val radius: Double, origin: Point2D = Point2D(0,0)) extends UniformMesh {

  /** Returns the height of hexagonal bins in this mesh. */
  private val height: Double = radius * math.sqrt(3.0)

  /** Returns half of the hexagon height. */
  private val halfHeight: Double = height / 2

  /** Returns offset from hexagon center to center of hexagon to the right along the x-axis. */
  private val shift: Double = radius * 1.5

  // Mesh where bins can be subdivided: 1/2 radius along x-axis; 1/2 height along y-axis.
  private val gridMesh: GridMesh = {
    // Cells of radius/2 by height/2 put every hex vertex on a grid line. Each cell is then either
    // inside one hex or cut along its diagonal by one slanted edge.
    val xWidth = radius * 0.5
    val yHeight = halfHeight
    GridMesh(xWidth, yHeight)
  }

  // Clockwise offsets from hexagon central point to corners.

  private val px5: Double = radius * math.cos(math.toRadians(0))
  private val px4: Double = radius * math.cos(math.toRadians(60))
  private val px3: Double = radius * math.cos(math.toRadians(120))
  private val px2: Double = radius * math.cos(math.toRadians(180))
  private val px1: Double = radius * math.cos(math.toRadians(240))
  private val px0: Double = radius * math.cos(math.toRadians(300))

  /**
   * Rounded trig results are not exact: sin 180° is about 1e-16, not 0.
   */
  private val py5: Double = radius * math.sin(math.toRadians(0))
  private val py4: Double = radius * math.sin(math.toRadians(60))
  private val py3: Double = radius * math.sin(math.toRadians(120))
  private val py2: Double = radius * math.sin(math.toRadians(180))
  private val py1: Double = radius * math.sin(math.toRadians(240))
  private val py0: Double = radius * math.sin(math.toRadians(300))

  /** Returns area of hexagon bins in this mesh. */
  def binArea: Double = radius * radius * 2.598076211353316

  def binType: Class[_ <: BinXY] = classOf[HexBin]

  // Increment to the x-axis center coordinate moving "right" one bin.
  // Increment = 1.5 * radius
  // Increment to the y-axis center coordinate moving "up" one bin.
  // Increment = height

  def binCenterX(binX: Long, binY: Long): Double = binX * shift
  /**
   * With radius 2, bin (1,0) is centered at (3, 1.73) and bin (2,0) at (6, 0). A negative odd x
   * gives remainder -1 and is shifted too.
   */
  def binCenterY(binX: Long, binY: Long): Double = binY * height + (if (binX % 2 == 0) 0.0 else halfHeight)

  def binCenterX(bin: HexBin): Double = binCenterX(bin.x, bin.y)
  def binCenterY(bin: HexBin): Double = binCenterY(bin.x, bin.y)

  /** @inheritdoc */
  def queryPolygon(binX: Long, binY: Long, polygon: Polygon): Unit = {
    // Vertices are overwritten in place, so the polygon must already be one six-vertex path, as
    // mkBinPolygon builds.
    require(polygon.getPathCount == 1 && polygon.getPointCount == 6, "Hex polygon invalid")

    val cx = binCenterX(binX, binY)
    val cy = binCenterY(binX, binY)

    // Clockwise sequence of corners, starting from the lower right corner.
    polygon.setXY(0, cx + px0, cy + py0)
    polygon.setXY(1, cx + px1, cy + py1)
    polygon.setXY(2, cx + px2, cy + py2)
    polygon.setXY(3, cx + px3, cy + py3)
    polygon.setXY(4, cx + px4, cy + py4)
    polygon.setXY(5, cx + px5, cy + py5)
  }

  /** @inheritdoc */
  def mkBinPolygon(bin: BinXY): Polygon = {
    // Any bin other than a HexBin throws ClassCastException.
    val hexBin = bin.asInstanceOf[HexBin]
    val cx = binCenterX(hexBin)
    val cy = binCenterY(hexBin)

    // Polygon with flat top and bottom.
    val polygon = Polygon()
    // Six vertices in one clockwise path, the shape queryPolygon requires.
    polygon.startPath(cx + px0, cy + py0)
    polygon.lineTo(cx + px1, cy + py1)
    polygon.lineTo(cx + px2, cy + py2)
    polygon.lineTo(cx + px3, cy + py3)
    polygon.lineTo(cx + px4, cy + py4)
    polygon.lineTo(cx + px5, cy + py5)
    polygon
  }

  /** @inheritdoc */
  def queryBinCenter(bin: BinXY, point: Point): Unit = {
    val hexBin = bin.asInstanceOf[HexBin]
    point.setXY(binCenterX(hexBin), binCenterY(hexBin))
  }

  /** @inheritdoc */
  def queryBinCenter(bin: BinXY, point: Point2D): Unit = {
    val hexBin = bin.asInstanceOf[HexBin]
    point.setCoords(binCenterX(hexBin), binCenterY(hexBin))
  }

  /** @inheritdoc */
  def queryBinExtent(bin: BinXY, extent: Envelope): Unit = {
    val hexBin = bin.asInstanceOf[HexBin]
    val cx = binCenterX(hexBin)
    val cy = binCenterY(hexBin)

    // The box is 2 * radius wide (vertex to vertex) and height tall (flat edge to flat edge).
    extent.setCoords(cx - radius, cy - halfHeight, cx + radius, cy + halfHeight)
  }

  /** @inheritdoc */
  def queryBinExtent(bin: BinXY, extent: Envelope2D): Unit = {
    val hexBin = bin.asInstanceOf[HexBin]
    val cx = binCenterX(hexBin)
    val cy = binCenterY(hexBin)

    extent.setCoords(cx - radius, cy - halfHeight, cx + radius, cy + halfHeight)
  }

  /** @inheritdoc */
  def bins(geometry: Geometry, paddingRadius: Double): TraversableOnce[BinXY] = {
    // Reusable instances to store column and row of mesh bins being traversed.
    val leftHexBin: MutableHexBin = MutableHexBin(0, 0)
    val rightHexBin: MutableHexBin = MutableHexBin(0, 0)

    val isNear = Geometry.near(paddingRadius) _
    // Reusable envelope for the triangles of boundary grid bins.
    val anEnv = Envelope()

    geometry match {
      case pt: Point if paddingRadius == 0 =>
        // Without padding a point lies in exactly one hex, so the grid walk is skipped. A point on
        // an edge still gets a single bin.
        Seq(bin1(pt.getX, pt.getY))
      case _ =>
        // One hex covers several grid cells, so the set drops repeats.
        val set = scala.collection.mutable.Set[HexBin]()
        gridMesh.bins(geometry, paddingRadius).foreach { b =>
          queryHexes(b, leftHexBin, rightHexBin)
          if (isBoundary(b.x)) {
            // Bin is located on the boundary between hexagon bins.
            val useLeft = isNear(geometry, mkTriangle(b, false, anEnv))
            val useRight = isNear(geometry, mkTriangle(b, true, anEnv))
            if (useLeft && useRight) {
              // Copies are stored because the mutable holders are overwritten for the next grid
              // cell.
              set += HexBin(leftHexBin.x, leftHexBin.y)
              set += HexBin(rightHexBin.x, rightHexBin.y)
            } else if (useLeft) {
              set += HexBin(leftHexBin.x, leftHexBin.y)
            } else if (useRight) {
              set += HexBin(rightHexBin.x, rightHexBin.y)
            } else {
              // Programming error if here.
              throw new RuntimeException("internal error")
            }
          } else {
            // Bin is fully contained in one hexagon bin.
            set += HexBin(leftHexBin.x, leftHexBin.y)
          }
        }
        set
    }
  }

  /** @inheritdoc */
  def bin1(x: Double, y: Double): BinXY = {
    // Algorithm picks off mesh in horizontal slabs of half the hexagon height
    // and vertical slices of half the radius.
    val sqrt3 = math.sqrt(3.0)
    val halfSqrt3 = sqrt3 / 2.0
    val slab = math.floor(y / (halfSqrt3 * radius)).toLong
    val slice = math.floor(2 * x / radius).toLong

    if (isBoundary(slice)) {
      // The point lies in the slice containing the edges between pairs of hexes.
      val sameParity = slab % 2 == 0 && slice % 2 == 0 || slab % 2 != 0 && slice % 2 != 0
      // Slope and y-intercept of line separating two upper hexes from each other.
      val slope = if (sameParity) sqrt3 else -sqrt3
      val yside = sqrt3 * (0.5 * slice) // in units of radius
      // Example with radius 2, slab 0, slice 1: the edge falls with ycept 2 * (0.866 + 0.866) =
      // 3.46. It runs from (1, 1.73) to (2, 0), the upper-right edge of hex (0,0).
      val ycept = if (sameParity) radius * (slab * halfSqrt3 - yside) else radius * ((1L + slab) * halfSqrt3 + yside)
      // Use the line to determine which hex in the slice the point lies in.
      val above = y > slope * x + ycept
      // For a rising edge the right hex lies below the line; for a falling edge it lies above.
      // With radius 2, point (1.8, 1.5) is above and resolves to HexBin(1, 0).
      val right = sameParity ^ above
      val xRank = floorDiv(slice, 3) + (if (right) 1 else 0)
      // Being above the edge counts as the next half-height slab before halving into a hex row.
      val yRank = floorDiv(slab + (if (above) 1 else 0), 2)
      HexBin(xRank, yRank)
    } else {
      // The point must lie inside a single hexagon.
      val xRank = floorDiv(slice + 1, 3)
      // Odd columns sit half a height higher, so they pair slabs (0,1), (2,3), while even columns
      // pair (-1,0), (1,2).
      val yRank = if (xRank % 2 == 0) floorDiv(slab + 1, 2) else floorDiv(slab, 2)
      HexBin(xRank, yRank)
    }
  }

  def neighborhoodSearch(neighborhood: MeshNeighborhood, includeSelf: Boolean): Option[MeshNeighborhoodSearch] = neighborhood match {
    case cir: MeshCircleNeighborhood => Some(new HexCircleSearch(this, cir, includeSelf))
    case _ => None
  }

  // Floor division for the numerators and denominators used in this mesh.
  private def floorDiv(num: Long, denom: Long): Long = {
    if (num < 0)
      // Equals floor division for any numerator with denom 2, but with denom 3 only when the
      // numerator is not 2 more than a multiple of 3 (-1 gives 0, not -1). bin1 never passes such
      // a numerator with denom 3.
      -((1 - num)/denom)
    else
      num / denom
  }

  /**
   * Boundary grid columns are 1, 4, 7, -2, -5 and so on. The remainder is zero whatever the sign,
   * so negative columns also match.
   */
  private def isBoundary(binX: Long): Boolean = (binX - 1) % 3 == 0

  private def mkTriangle(bn: GridBin, rhs: Boolean, anEnv: Envelope): Polygon = {
    val utilEnv = if (anEnv != null) anEnv else Envelope()
    gridMesh.queryBinExtent(bn, utilEnv)
    // Cells whose x and y have equal parity are cut by a rising edge (lower left to upper right),
    // the others by a falling edge. The rhs triangle is the part belonging to the right hex.
    val sameParity = bn.y % 2 == 0 && bn.x % 2 == 0 || bn.y % 2 != 0 && bn.x % 2 != 0
    if (sameParity && rhs) {
      Polygon(utilEnv.getLowerLeft, utilEnv.getUpperRight, utilEnv.getLowerRight)
    } else if (sameParity) {
      Polygon(utilEnv.getLowerLeft, utilEnv.getUpperLeft, utilEnv.getUpperRight)
    } else if (rhs) {
      Polygon(utilEnv.getUpperLeft, utilEnv.getUpperRight, utilEnv.getLowerRight)
    } else {
      Polygon(utilEnv.getLowerLeft, utilEnv.getUpperLeft, utilEnv.getLowerRight)
    }
  }

  private def queryHexes(bn: GridBin, leftHex: MutableHexBin, rightHex: MutableHexBin): Unit = {
    // Truncating division shifted by signum gives the hex column: grid columns 3k-1, 3k and 3k+1
    // map to k. For example, -1, 0 and 1 give 0, and -4, -3 and -2 give -1.
    val hexX1 = (bn.x + math.signum(bn.x)) / 3
    val isOddX = hexX1 % 2 != 0
    val hexY1 = if (isOddX) floorDiv(bn.y, 2) else floorDiv(1L + bn.y, 2)
    val isLower = bn.y % 2 == 0

    leftHex.x = hexX1; leftHex.y = hexY1
    // rightHex is written only for boundary columns and otherwise keeps the previous cell's
    // values.
    if (isBoundary(bn.x)) {
      val hexX2 = hexX1 + 1
      // In even grid rows both hexes share a row index. In odd rows the right hex is one row up
      // from an odd column and one row down from an even one; cell (1,1) gives left (0,1) and
      // right (1,0).
      val hexY2 = if (isLower) hexY1 else if (isOddX) hexY1 + 1 else hexY1 - 1

      rightHex.x = hexX2; rightHex.y = hexY2
    }
  }

}

object HexMesh {

  /**
    * Creates hexagon mesh whose hexagons have the given height.
    */
  def withHeight(height: Double, origin: Point2D = Point2D(0,0)): HexMesh = {
    val radius = height / math.sqrt(3.0)
    new HexMesh(radius)
  }

  /** Hexagon grid bin labeled by x rank and y rank. */
  case class HexBin(x: Long, y: Long) extends BinXY

  /** Used during binning lookup to reduce temporary object creation. */
  private[HexMesh] case class MutableHexBin(var x: Long, var y: Long)

  /** Encapsulates search parameters for neighborhood search in a hex mesh. */
  private class HexCircleSearch(
                                 mesh: HexMesh,
                                 val neighborhood: MeshCircleNeighborhood,
                                 includeSelf: Boolean
                               ) extends MeshNeighborhoodSearch {

    private val radius: Double = neighborhood.radius

    /** Bin radius guaranteed to span neighborhood circle when one of geometry's points lies on center. */
    val xBinRadius: Int = {
      // Shift right 1.5 (3/2) units, and up 1 equates to (0,3) grid move.
      // Height of hex equates to two rows (y-axis) in grid
      Math.ceil(radius / mesh.shift).toInt
    }
    /** Returns bin radius guaranteed to span neighborhood circle when one of geometry's points lies on center. */
    val yBinRadius: Int = Math.ceil(radius / mesh.height + 1).toInt

    /** Returns an iterator over neighbor bins of the specified bin. */
    def neighbors(bin: BinXY): TraversableOnce[BinXY] = {
      // Mesh center inside circular neighborhood of what point if any.
      val hexBin = bin.asInstanceOf[HexBin]
      neighborhood.method match {
        case CenterToCenter => neighborsCenterToCenter(hexBin)
        case CenterToNearest => neighborsCenterToNearest(hexBin)
      }
    }

    private def neighborsCenterToCenter(bin: HexBin): TraversableOnce[BinXY] = {
      val targetCenter = Point()
      mesh.queryBinCenter(bin, targetCenter)

      val neighborCenter = Point()
      for {
        x <- bin.x - xBinRadius to bin.x + xBinRadius
        y <- bin.y - yBinRadius to bin.y + yBinRadius
        if (includeSelf || x != bin.x || y != bin.y) && {
          neighborCenter.setXY(mesh.binCenterX(x, y), mesh.binCenterY(x, y))
          Geometry.distance(targetCenter, neighborCenter) <= radius
        }
      } yield HexBin(x, y)
    }

    private def neighborsCenterToNearest(bin: HexBin): TraversableOnce[BinXY] = {
      val targetCenter = Point()
      mesh.queryBinCenter(bin, targetCenter)

      // Reuse hex polygon instance in the search.
      val neighborPolygon = mesh.mkBinPolygon(HexBin(0,0))
      for {
        x <- bin.x - xBinRadius to bin.x + xBinRadius
        y <- bin.y - yBinRadius to bin.y + yBinRadius
        if (includeSelf || x != bin.x || y != bin.y) && {
          // Query neighbor hexagon.
          mesh.queryPolygon(x, y, neighborPolygon)
          // Distance is zero when the target center lies inside the candidate hexagon.
          Geometry.distance(targetCenter, neighborPolygon) <= radius
        }
      } yield HexBin(x, y)
    }

  }

}
