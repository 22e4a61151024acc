/*
 * Builds an adaptive quadtree over fixed bounds as a sorted map from Morton key to node, where
 * keys for every depth share one code space and a node's block spans blockStart to blockEnd of its
 * key. Inserts start on the full minDepth grid and move down through subdivide whenever a node
 * passes theta entries, pushing its entries into the child quadrants they touch. bin1 and bins
 * answer lookups by descending to the stored node of matching depth, or to the largest empty
 * block. mergeEntry and mergeNode fold another tree's contents in, and the companion object
 * flattens nodes into keyed records and streams of distinct keys.
 */
package com.esri.arcgis.gae.op.join.quadtree

import java.util.TreeMap

import com.esri.arcgis.gae.op.join.quadtree.QuadtreeMesh.QuadBin
import com.esri.arcgis.gae.binning.BinXY
import com.esri.arcgis.gae.binning.mesh.{Mesh, MeshNeighborhood, MeshNeighborhoodSearch}
import com.esri.arcgis.gae.geometry._

import scala.collection.JavaConversions.asScalaSet
import scala.collection.mutable

/**
  *  The Quadtree-Builder, whose quadrants are addressed by [[com.esri.arcgis.gae.op.join.quadtree.MortonCode]] keys.
  *
  * @param absLeft The absolute-bounds lower left x-coordinate.
  * @param absBottom The absolute-bounds lower left y-ccordinate.
  * @param absRight The absolute-bounds upper-right x-coordinate.
  * @param absTop The absolute-bounds upper-right y-coordinate.
  * @param maxDepth The depth of quadtree levels.
  * @param minDepth The number of levels to build fully, then cells built on demand.
  * @param theta    The threshold for splitting tree into quadrants.
  * @param geomType The geometry-type of features entering tree.
  */


class QuadtreeBuilder(val absLeft:Double, val absBottom:Double,
                              val absRight:Double, val absTop:Double,
                             val maxDepth:Int, minDepth:Int,
                              theta:Int,geomType:GeometryType) extends Mesh {
  /**
   * Keys sort ascending. A block whose code range holds no key is empty, and the node stored at a
   * key covers its whole block at the node's own currentDepth.
   */
  private val treeImpl = new TreeMap[Long, QuadtreeNode]()

  /**
   * Cells per axis on the minDepth grid; minDepth 2 gives 4 columns and 4 rows.
   */
  private val divisions = 1L << minDepth
  /**
   * With bounds 0..100 and 4 divisions, a cell is 25 wide, so x = 60 falls in column 2 in insert.
   */
  private val cellWidth = (absRight - absLeft) / divisions
  private val cellHeight = (absTop - absBottom) / divisions

  /** Low-level mesh interface methods.
    */
  def binArea(bin: BinXY, sref: Option[SpatialReference] = None): Double = ???

  /** Retrieve a single bin containing input point.
    *
    * Uses recursion: {@link #getPtKey(double, double, int)}
    */
  override def bin1(xx: Double, yy: Double): QuadBin = getPtKey(xx,yy,minDepth)

  /** Locate bins intersecting input geometry.
    *
    * @param inflate  Amount to expand a quadrant, or negative to shrink it, before testing intersection.
    *                 Input units are the same as for the underlying geometry.
    *                 Applies to envelope intersection test, and not to subdivision, whose limits are
    *                 independent of geometry.
    */
  override def bins(geometry: Geometry, inflate: Double = 0.0): mutable.ListBuffer[QuadBin] = {

    // Only the envelope picks the minDepth cells to visit; inflate widens the per-quadrant test in
    // getKeys, not this range of cells.
    val featBox = new Envelope2D()
    geometry.queryEnvelope2D(featBox)

    val startCol = calcCol(featBox.xmin,minDepth)
    val endCol = calcCol(featBox.xmax,minDepth)
    val startRow = calcRow(featBox.ymin,minDepth)
    val endRow = calcRow(featBox.ymax,minDepth)

    val buffer = new mutable.ListBuffer[QuadBin]()

    var ry = startRow
    while (ry <= endRow) {
      var cx = startCol
      while (cx <= endCol) {
        // getKeys appends into the one shared buffer, so results come row by row, then in
        // recursion order within each cell.
        val code = MortonCode.encode(cx,ry,minDepth,maxDepth)
        getKeys(geometry,code,minDepth,inflate,buffer)
        cx += 1L
      }
      ry += 1L
    }
    buffer
  }

  override def binType: Class[_ <: BinXY] = classOf[QuadBin]

  /**
   * Corners go lower-left, upper-left, upper-right, lower-right.
   */
  override def mkBinPolygon(bin: BinXY): Polygon = {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    val cell = MortonCode.decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    val (xmin, ymin, xmax, ymax) = (
      cell(MortonCode.MORTONCELLLEFT),
      cell(MortonCode.MORTONCELLBOTTOM),
      cell(MortonCode.MORTONCELLRIGHT),
      cell(MortonCode.MORTONCELLTOP))
    Polygon(Point(xmin, ymin), Point(xmin, ymax), Point(xmax, ymax), Point(xmax, ymin))
  }

  /**
   * No neighborhood search is offered for this mesh; callers always get None.
   */
  override def neighborhoodSearch(neighborhood: MeshNeighborhood, includeSelf: Boolean): Option[MeshNeighborhoodSearch] = None

  override def queryBinCenter(bin: BinXY, point: Point): Unit = {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    val cell = MortonCode.decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    // Center is the midpoint of the decoded cell bounds on each axis.
    point.setXY(
      (cell(MortonCode.MORTONCELLLEFT) + cell(MortonCode.MORTONCELLRIGHT)) / 2,
      (cell(MortonCode.MORTONCELLBOTTOM) + cell(MortonCode.MORTONCELLTOP)) / 2)
  }

  override def queryBinCenter(bin: BinXY, point: Point2D): Unit = {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    val cell = MortonCode.decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    point.x = (cell(MortonCode.MORTONCELLLEFT) + cell(MortonCode.MORTONCELLRIGHT)) / 2
    point.y = (cell(MortonCode.MORTONCELLBOTTOM) + cell(MortonCode.MORTONCELLTOP)) / 2
  }

  override def queryBinExtent(bin: BinXY, extent: Envelope): Unit = {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    // Goes through an Envelope2D because queryQuadExtent fills that type.
    val env = new Envelope2D()
    queryQuadExtent(keyCode, depth, env)
    extent.setCoords(env.xmin, env.ymin, env.xmax, env.ymax)
  }

  override def queryBinExtent(bin: BinXY, extent: Envelope2D): Unit = {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    queryQuadExtent(keyCode, depth, extent)
  }

  def queryQuadExtent(keyCode: Long, depth: Int, env: Envelope2D): Unit = {
    // decode returns the cell bounds as an array read through the MORTONCELL index constants.
    val cell = MortonCode.decode(keyCode,depth,maxDepth,absLeft,absBottom,absRight,absTop)
    env.setCoords(
      cell(MortonCode.MORTONCELLLEFT),
      cell(MortonCode.MORTONCELLBOTTOM),
      cell(MortonCode.MORTONCELLRIGHT),
      cell(MortonCode.MORTONCELLTOP))
  }

  /** Column on a grid which has 2^depth squares along each axis, clamped to the grid.
    */
  private def calcCol(xx:Double, depth:Int) = {
    val nc = 1L << depth
    // Depth 2 over 0..100 gives x 30 → 1.2 → column 1; x 100 → 4 → clamped to 3; x -30 → -1.2 → -1
    // → clamped to 0.
    val col = (nc * (xx - absLeft) / (absRight - absLeft)).toLong
    if (col >= nc) {
      nc - 1L
    } else if (col < 0L) {
      0L
    } else {
      col
    }
  }

  /**
   * Same mapping and clamping as calcCol, applied to y against absBottom and absTop.
   */
  private def calcRow(yy:Double, depth:Int) = {
    val nr = 1L << depth
    val row = (nr * (yy - absBottom) / (absTop - absBottom)).toLong
    if (row >= nr) {
      nr - 1L
    } else if (row < 0L) {
      0L
    } else {
      row
    }
  }

  private[join] def ceilingKey(nn:Long):Option[Long] = {
    // None when no stored key is at or above nn.
    Option(treeImpl.ceilingKey(nn))
  }

  private[join] def floorKey(nn:Long):Option[Long] = {
    // The nearest stored key at or below nn, used to find a stored block that may still cover nn.
    Option(treeImpl.floorKey(nn))
  }

  /** Descends from the given depth until a stored node holds the point, or the maximum depth is reached.
    */
  private def getPtKey(xx:Double, yy:Double, depth:Int):QuadBin = {
    val col = calcCol(xx,depth)
    val row = calcRow(yy,depth)
    val keyCode = MortonCode.encode(col,row,depth,maxDepth)
    val node = treeImpl.get(keyCode)
    var nodeDepth = -1
    if (node != null) {
      nodeDepth = node.currentDepth
      // A node found here must not be shallower than the depth being probed.
      assert(nodeDepth >= depth, s"$nodeDepth >= $depth")
    }
    // A match needs equal depth. A deeper node under the same key means the block was split, so
    // descent continues one level down.
    if (node != null && nodeDepth == depth) {
      QuadBin(keyCode,nodeDepth)
    } else if (depth == maxDepth) {
      // At maxDepth with no matching node, the point lies in a block that holds no node.
      getQuadEmpty(xx,yy,keyCode)
    } else {
      getPtKey(xx,yy,1 + depth)
    }
  }

  /** Finds the quadrant covering a maximum-depth key which has no node of its own.
    */
  private def getQuadEmpty(xx:Double, yy:Double, wantCode:Long):QuadBin = {
    // floorKey gives the nearest stored block starting at or before the wanted cell.
    val gotCode = floorKey(wantCode).getOrElse(0L)
    // With no stored key at or before wantCode, key zero at depth 0 stands for it, as in
    // QuadtreeMesh.bin1.
    val gotDepth = Option(get(gotCode)).map(_.currentDepth).getOrElse(0)

    //  shallowest block, starting at wantCode, that lies wholly after gotCode
    def probe(curDepth:Int):Long = {
      if (curDepth >= 1 && curDepth <= maxDepth) {
        // Stops at the first depth whose parent block would reach back to gotCode. The result is
        // packed as code plus depth.
        if (gotCode >= MortonCode.blockStart(wantCode, curDepth - 1, maxDepth)) {
          PeanoPacked.pack(MortonCode.blockStart(wantCode, curDepth, maxDepth), curDepth)
        } else {
          probe(curDepth - 1)
        }
      } else {
        throw new RuntimeException("broken-qtb-quad")
      }
    }

    // gotCode is no greater than wantCode. If it also sits at or after the start of wantCode's
    // block at gotDepth, that stored node holds wantCode and is returned.
    if (gotCode >= MortonCode.blockStart(wantCode, gotDepth, maxDepth)) {
      QuadBin(gotCode, gotDepth)
    } else {
      // Otherwise probe climbs from maxDepth to the largest block around the point that does not
      // reach back to gotCode.
      val pkcd = probe(maxDepth)
      QuadBin(PeanoPacked.getCode(pkcd), PeanoPacked.getDepth(pkcd))
    }
  }

  /**
   * Live view of the map, in ascending key order.
   */
  def entrySet = treeImpl.entrySet()

  def get(keyCode:Long) = treeImpl.get(keyCode)

  def insert(geometry: Geometry):Unit = {
    val featBox = new Envelope2D()
    geometry.queryEnvelope2D(featBox)
    // Only the envelope of the geometry is stored.
    insert(featBox)
  }

  def insert(mbr: Envelope2D):Unit = {
    val minLon = mbr.xmin
    val minLat = mbr.ymin
    val maxLon = mbr.xmax
    val maxLat = mbr.ymax
    // Same column mapping as calcCol, but through cellWidth. startCol is clamped at both ends and
    // endCol only at the top, so an endCol below zero leaves the loop empty.
    var startCol = ((minLon - absLeft) / cellWidth).toLong
    var endCol = ((maxLon - absLeft) / cellWidth).toLong
    if (startCol >= divisions) {
      startCol = divisions - 1L
    } else if (startCol < 0L) {
      startCol = 0L
    }
    if (endCol >= divisions) {
      endCol = divisions - 1L
    }
    var startRow = ((minLat - absBottom) / cellHeight).toLong
    var endRow = ((maxLat - absBottom) / cellHeight).toLong
    if (startRow >= divisions) {
      startRow = divisions - 1L
    } else if (startRow < 0L) {
      startRow = 0L
    }
    if (endRow >= divisions) {
      endRow = divisions - 1L
    }

    var ry = startRow
    while (ry <= endRow) {
      var cx = startCol
      while (cx <= endCol) {
        // Each minDepth cell under the box gets its own recursive insert, which then drops any
        // cell the box misses.
        val keyCode = MortonCode.encode(cx,ry,minDepth,maxDepth)

        //  Recursion here

        insert(mbr,keyCode,minDepth)
        cx += 1L
      }
      ry += 1L
    }
  }

  def insert(mbr: Envelope2D, keyCode:Long, depth:Int):Unit = {
    // Depth must lie between minDepth and maxDepth inclusive.
    require(depth <= maxDepth && depth >= minDepth)
    // A quadrant the box misses is skipped, which prunes the four-way recursion below.
    if (mbrIntersectsQuadrant(mbr,keyCode,depth)) {
      var node = treeImpl.get(keyCode)
      var nodeDepth = -1
      if (node == null) {
        // With no node here, the floor key may be an ancestor block covering keyCode. It is split
        // level by level until the floor block ends at or before keyCode.
        val prior = floorKey(keyCode)
        prior.map{ kc =>
          var oldNode = treeImpl.get(kc)
          nodeDepth = oldNode.currentDepth
          var addr = kc
          // The floor block's end lying past keyCode means it still covers keyCode, so another
          // split is needed.
          while (MortonCode.blockEnd(addr,nodeDepth,maxDepth) > keyCode) {

            subdivide(oldNode, addr, nodeDepth)

            // After a split, the children are the floor candidates. When none remain, addr resets
            // to 0.
            val prio2 = floorKey(keyCode)
            if (prio2.isDefined) {
              addr = prio2.get
              oldNode = treeImpl.get(addr)
            } else {
              addr = 0L
            }
            nodeDepth += 1
          }
          // If splitting left a node exactly at keyCode, it is reused at the reached nodeDepth.
          if (addr == keyCode) {
            node = oldNode
          }
        }

      } else {
        nodeDepth = node.currentDepth

        // A stored node under this key may be shallower than depth. It is split until it reaches
        // depth or the key empties.
        while (nodeDepth < depth && node != null) {

          subdivide(node,keyCode,nodeDepth)

          nodeDepth += 1
          node = treeImpl.get(keyCode)
        }
      }


      // Only a node of exactly this depth takes the entry.
      if (node != null && nodeDepth == depth) {

        node.insert(mbr, geomType)
        // Overflowing theta pushes all entries one level down; at maxDepth a node grows without
        // limit.
        if (depth < maxDepth && node.numEntries > theta) {

          subdivide(node, keyCode, depth)

        }
      } else {
        // With no node at this depth: if no stored key lies in the block's code range, or none
        // follows keyCode at all, a new leaf is made. Otherwise finer nodes exist and the box goes
        // to the four children, each tested again for intersection.
        val blockEnd = MortonCode.blockEnd(keyCode,depth,maxDepth)
        val target = ceilingKey(keyCode)
        if (target.map( x => x > blockEnd).getOrElse(true)) {
          val newnode = new QuadtreeNode(depth,theta,maxDepth)
          newnode.insert(mbr,geomType)
          treeImpl.put(keyCode, newnode)
        } else {
          //  split into sub-respective-quadrants...
          var qx = 0                  //  by recursion...
          while (qx < 4) {
            val subCode = MortonCode.subQuadrant(keyCode, depth, maxDepth, qx)
            insert(mbr,subCode, 1 + depth)
            qx += 1
          }
        }

      }
    }
  }

  /**
   * Live view of the stored keys, ascending.
   */
  def keySet = treeImpl.keySet()

  /** Merges an entry into the local tree.
    *
    * At maximum depth, the entry's presence-count is added to the node at keyCode;
    * otherwise the entry's MBR is inserted.
    */

  def mergeEntry(keyCode:Long, mbr:Envelope2D, depth:Int, count:Int = -1):Unit = {
    // At maxDepth a positive count is required; the default -1 passes only for shallower depths.
    require(depth < maxDepth || count > 0)
    if (depth == maxDepth) {
      // The entry is placed at the cell center so the insert lands in exactly this maxDepth cell.
      val pt2d = new Point2D()
      queryBinCenter(QuadBin(keyCode,depth),pt2d)
      val env2d = new Envelope2D(pt2d.x,pt2d.y,pt2d.x,pt2d.y)
      insert(env2d,keyCode,depth)
      val mine = treeImpl.get(keyCode)
      // insert must have left a maxDepth node under keyCode.
      if (!(mine != null && mine.currentDepth == maxDepth)) throw new RuntimeException("internal-error-invariant")
      // Adds count - 1 on top of the center point just inserted; for example, count 5 adds 4.
      mine.count += count - 1
    } else {
      insert(mbr,keyCode,depth)
    }
  }

  /**
   * Folds a node from another tree into this one at keyCode. A block with no stored key takes the
   * node itself, a terminal node adds its count, and a shallower node has its entries re-inserted
   * so local splitting and theta apply.
   */
  def mergeNode(keyCode: Long, node:QuadtreeNode):Unit = {
    var mine = treeImpl.get(keyCode)

    if (mine == null) {
      val blockEnd = MortonCode.blockEnd(keyCode,node.currentDepth,maxDepth)
      val target = ceilingKey(keyCode)
      if (target.map( x => x > blockEnd).getOrElse(true)) {
        // Stores the given node object itself, so both trees then refer to it.
        treeImpl.put(keyCode, node)
      } else if (node.currentDepth == maxDepth) {
        // Terminal nodes are built with theta -1 and carry the incoming count.
        treeImpl.put(keyCode, new QuadtreeNode(maxDepth, -1, maxDepth, node.count))
      } else {
        xferNonTerminal(node,keyCode,node.currentDepth)
      }

    } else {
      val depth = mine.currentDepth

      if (node.currentDepth == maxDepth) {
        // The local node is split down to maxDepth so the incoming count lands on a single cell.
        forceDepth(keyCode,maxDepth,mine)
        mine = treeImpl.get(keyCode)
        if (mine == null) {
          // When splitting left no node under keyCode, a fresh terminal node carries the incoming
          // count.
          treeImpl.put(keyCode, new QuadtreeNode(maxDepth, -1, maxDepth, node.count))
        } else {
          // Adds the incoming node's numEntries to the local count.
          mine.count += node.numEntries
        }
      } else {
        xferNonTerminal(node,keyCode,node.currentDepth)
      }

    }
  }

  /** Subdivides the node at keyCode, starting from startNode, until it reaches endDepth or disappears.
    */
  private def forceDepth(keyCode: Long, endDepth: Int, startNode: QuadtreeNode) = {
    // After each split, the node is read again under the same key; null means no entry reached the
    // child stored there.
    var nodeDepth = startNode.currentDepth
    var curNode = startNode
    while (nodeDepth < endDepth && curNode != null) {
      subdivide(curNode, keyCode, nodeDepth)
      nodeDepth += 1
      curNode = treeImpl.get(keyCode)
    }
  }

  /**
   * Removes the node and hands each entry to every child quadrant its box touches, so an entry on
   * a shared edge lands in several children. Children that receive nothing are never created.
   * origNode is no longer in the map afterwards.
   */
  private def subdivide(origNode: QuadtreeNode, keyCode: Long, depth: Int): Unit = {
    require( depth < maxDepth)

    // Removed first so the lookups below never find the parent itself under a child key.
    treeImpl.remove(keyCode)

    val subQuads = new Array[Long](4)

    var qx = 0
    while (qx < 4) {                     //  expand key-code to these first
      subQuads(qx) = MortonCode.subQuadrant(keyCode, depth, maxDepth, qx)
      qx += 1
    }

    val featBox = new Envelope2D()
    for (entry <- origNode.getEntries) {
      val (xmax,ymax) =
      // Point entries hold two values (x, y), used as both corners; boxes hold four.
      if (entry.length == 4) {
        (entry(2), entry(3))
      } else {
        (entry(0), entry(1))
      }
      featBox.setCoords(entry(0), entry(1), xmax, ymax)

      var qx = 0
      while (qx < 4) {                   //  expand node's entries to sub-respective-quadrants...
        val subCode = subQuads(qx)
        if (mbrIntersectsQuadrant(featBox, subCode, 1 + depth)) {
          var node = treeImpl.get(subCode)
          if (node == null) {
            node = new QuadtreeNode(1 + depth, theta, maxDepth)
            treeImpl.put(subCode, node)
          }
          node.insert(featBox,geomType)
        }
        qx += 1
      } //each.subQuadrant
    }//each.entry
  }

  private[join] def subMap(from:Long, after:Long) = {
    // From is inclusive and after is exclusive; the result is a live view of the map.
    treeImpl.subMap(from,after)
  }

  /**
   * Walks down from a minDepth cell to the quadrants that apply at this key, adding each one that
   * meets the geometry. Empty quadrants are returned too, not only stored nodes.
   */
  private def getKeys(geometry:Geometry, keyCode:Long, depth:Int, inflate:Double,
                      _buffer:mutable.ListBuffer[QuadBin] = mutable.ListBuffer[QuadBin]()):Seq[QuadBin] = {
    require(depth <= maxDepth)
    val node = treeImpl.get(keyCode)
    var nodeDepth = -1
    if (node != null) {
      nodeDepth = node.currentDepth
      assert(nodeDepth >= depth)
    }

    // Splits into children only when no node of this exact depth exists and some stored key lies
    // in the block. Otherwise this quadrant, stored or empty, is tested as a whole.
    if (node == null || nodeDepth != depth) {
      val blockEnd = MortonCode.blockEnd(keyCode,depth,maxDepth)
      val target = ceilingKey(keyCode)
      if (!target.map( x => x > blockEnd).getOrElse(true)) {
        var qx = 0
        while (qx < 4) {                  //  by recursion...
          val subCode = MortonCode.subQuadrant(keyCode, depth, maxDepth, qx)
          getKeys(geometry, subCode, 1 + depth, inflate,_buffer)
          qx += 1
        }
        // Only children are appended; this quadrant itself is not added.
        return _buffer
      }
    }

    val cellArr = MortonCode.decode(keyCode,depth,maxDepth,absLeft,absBottom,absRight,absTop)

    //  potential issue with simple envelope inflation:
    //  not terribly far north or south, as ratio of width to height,
    //  nor anywhere near the anti-meridian,
    //  caliper width and height are slightly different
    geometry match {
      case point: Point =>
        val intersects =
            // Half-open bounds send a point on a shared edge to one quadrant only. The right or
            // top edge counts only at absRight or absTop, so with absRight 100 a point at x 100
            // still matches the cell ending at 100.
            point.getX >= cellArr(MortonCode.MORTONCELLLEFT) - inflate &&
            (point.getX < cellArr(MortonCode.MORTONCELLRIGHT) + inflate ||
            point.getX == absRight && absRight == cellArr(MortonCode.MORTONCELLRIGHT)) &&
            point.getY >= cellArr(MortonCode.MORTONCELLBOTTOM) - inflate &&
              (point.getY < cellArr(MortonCode.MORTONCELLTOP) + inflate ||
            point.getY == absTop && absTop == cellArr(MortonCode.MORTONCELLTOP))
        if (intersects) {
          _buffer += QuadBin(keyCode, depth)
        }

      case _ =>

        // Other geometry is tested exactly against the cell grown by inflate on every side.
        val env = new com.esri.arcgis.gae.geometry.Envelope(
          cellArr(MortonCode.MORTONCELLLEFT) - inflate,
          cellArr(MortonCode.MORTONCELLBOTTOM) - inflate,
          cellArr(MortonCode.MORTONCELLRIGHT) + inflate,
          cellArr(MortonCode.MORTONCELLTOP) + inflate
        )

        if (GeometryOperator.intersects.execute(env, geometry, null, null)) {
          _buffer += QuadBin(keyCode,depth)
        }
    }//each.geometry
    _buffer
  }

  private def mbrIntersectsQuadrant(bbox: Envelope2D, keyCode:Long, depth:Int) = {
    val cellBox = new Envelope2D()
    val cellArr = MortonCode.decode(keyCode,depth,maxDepth,absLeft,absBottom,absRight,absTop)
    cellBox.setCoords(
      cellArr(MortonCode.MORTONCELLLEFT),
      cellArr(MortonCode.MORTONCELLBOTTOM),
      cellArr(MortonCode.MORTONCELLRIGHT),
      cellArr(MortonCode.MORTONCELLTOP)
    )
    // Compares the box with the cell's exact bounds, with no inflation.
    cellBox.isIntersecting(bbox)
  }

  /** Re-inserts each entry of a non-terminal node at the given key and depth.
    */
  private def xferNonTerminal(node:QuadtreeNode,keyCode:Long,depth:Int):Unit = {
    val featBox = new Envelope2D()
    for (arr <- node.getEntries) {
      val (xmax,ymax) =
      if (geomType == GeometryType.Point) {
        (arr(0), arr(1))
      } else {
        (arr(2), arr(3))
      }
      featBox.setCoords(arr(0),arr(1),xmax,ymax)
      insert(featBox,keyCode,depth)
    }
  }

}

object QuadtreeBuilder extends Serializable {
  /**
   * Pairs each key with its node, in the map's ascending key order, as input for linearEntries.
   */
  private[gae] def nodePairs(qtb:QuadtreeBuilder) = {
    val qtz = asScalaSet(qtb.entrySet).toSeq
    val qtx = qtz.map{ ee => {
      (ee.getKey,ee.getValue)
    }}
    qtx.iterator
  }

  /**
   * Flattens node pairs into keyed records. A maxDepth node yields one count record, and a
   * shallower node yields one record per entry. Flag bit 0 set gives variable-length records, and
   * bit 2 set stops points being written as quads.
   */
  private[gae] def linearEntries(qtnp:Iterator[(Long,QuadtreeNode)],
                                 geomType:GeometryType,
                                 absLeft:Double,absBottom:Double,absRight:Double,absTop:Double,
                                 maxDepth:Int,
                                 flags:Long = 0L):Iterator[(Long,Array[Long])] = {

    val isFixedLen = (flags & 1L) == 0L
    val countIsDbl = (flags & 2L) != 0L
    val pointAsQuad = (flags & 4L) == 0L

    new Iterator[(Long,Array[Long])] with Serializable {

      // Stays true while the current node still has entries, so next continues that node before
      // pulling another pair.
      private var flag = false
      private var kc = -1L
      private var qtNode:QuadtreeNode = null
      private var nodeIter:Iterator[Array[Double]] = null

      override def hasNext: Boolean = {
        // True while pairs remain or the current node is part-way through its entries.
        qtnp.hasNext || flag && nodeIter.hasNext
      }

      override def next: (Long,Array[Long]) = {
        if (flag) {  // have an iterator
          nodeEntry
        } else {            // fetch new pair
          val pr = qtnp.next()
          kc = pr._1
          qtNode = pr._2

          if (qtNode.currentDepth == maxDepth) {     //  Terminal node...

            // A terminal node yields a single record carrying its entry count in place of
            // coordinates.
            QuadtreeStream.mkEntry(kc,qtNode.currentDepth,qtNode.numEntries,
              isFixedLen,
              geomType == GeometryType.Point,
              pointAsQuad
            )
          } else {
            // The first entry is emitted right away; the rest follow on later calls.
            nodeIter = qtNode.getEntries
            flag = true
            nodeEntry
          }
        }
      }

      private def nodeEntry = {
        val qte = nodeIter.next()
        // Cleared after the last entry so the next call fetches a new pair.
        flag = nodeIter.hasNext
        if (geomType == GeometryType.Point) {
          // Point records also take the bounds and maxDepth so the point can be placed on the
          // grid.
          QuadtreeStream.mkEntry(kc,qtNode.currentDepth,qte(0),qte(1),
            isFixedLen,
            pointAsQuad, maxDepth,absLeft,absBottom,absRight,absTop)
        } else {
          QuadtreeStream.mkEntry(kc,qtNode.currentDepth,qte(0),qte(1),qte(2),qte(3))
        }
      }

    }

  }

  /**
   * Turns records into keys with runs of equal consecutive keys collapsed, so keys 5, 5, 7, 5
   * yield 5, 7, 5. Only neighbors are compared, not all keys seen.
   */
  private[gae] def linearKeys(qtEntries:Iterator[(Long,Array[Long])],geomType:GeometryType,flags:Long = 0L) = {

    val isFixedLen = (flags & 1L) == 0L
    val countIsDbl = (flags & 2L) != 0L
    val pointAsQuad = (flags & 4L) == 0L

    val numb = if (geomType == GeometryType.Point) {
      if (pointAsQuad) {
        2
      } else {
        3
      }

    } else {
      5
    }

    var prior = -1L

    var idx = 0

    //  Yields each distinct key once; -2 marks the end of input.
    new Iterator[Long] with Serializable {

     override def hasNext: Boolean = {
       // The fetched key is cached, so repeated hasNext calls consume no extra input.
       peeked = if (ready) peeked else fetch()
       ready = true
       peeked >= 0L
     }

     override def next: Long = {
       peeked = if (ready) peeked else fetch()
       ready = false
       // Once input ends, next returns -2.
       peeked
     }

     // Last key fetched, which is -1 before any fetch.
     var peeked = -1L

     var ready = false

     private def fetch() = {

       var found = false
       var kc = -2L

       while (! found) {
         if (qtEntries.hasNext) {
           val got = qtEntries.next()
           // A record whose key matches the last one returned is skipped, and fetching goes on.
           if (got._1 != peeked) {
             kc = got._1
             found = true
           }

         } else {
           kc = -2L
           found = true
         }
       }//loop
       kc
     }

    }
  }

}
