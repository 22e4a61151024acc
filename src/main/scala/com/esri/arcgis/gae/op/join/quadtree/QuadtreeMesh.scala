package com.esri.arcgis.gae.op.join.quadtree

import com.esri.arcgis.gae.op.join.quadtree.MortonCode._
import com.esri.arcgis.gae.op.join.quadtree.QuadtreeBuilder._
import com.esri.arcgis.gae.op.join.quadtree.QuadtreeMesh.QuadBin
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.op.density.GeodesicRadiusUtils
import com.esri.arcgis.gae.binning.mesh.{Mesh, MeshNeighborhood, MeshNeighborhoodSearch}
import com.esri.arcgis.gae.binning.BinXY
import com.esri.arcgis.gae.geometry.{ImplicitDoubleToDistance, ImplicitEnvelope2DOps, ImplicitGeometryOps}
import com.esri.core.geometry.{Envelope, Envelope2D, Geometry, Point, Point2D, Polygon, SpatialReference}

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

/**
  * QuadtreeMesh bins by the Peano (Morton, Z-order) keys of Quadtree quadrants.
  *
  * The constructor args are documented separately, as a comment for members,
  * rather than in the usual manner.
  *
  * //  * @param qtLinear Peano keys for the tree bins, sorted in ascending order.
  * //  * @param absLeft Absolute minimum boundary value for the mesh (space-filling curve),
  * //  *                encompassing all data. Be conservative.
  * //  * @param absBottom Absolute minimum boundary value for the mesh (space-filling curve),
  * //  *                  encompassing all data. Be conservative.
  * //  * @param absRight Absolute maximum boundary value for the mesh (space-filling curve),
  * //  *                 encompassing all data. Be conservative.
  * //  * @param absTop Absolute maximum boundary value for the mesh (space-filling curve),
  * //  *               encompassing all data. Be conservative.
  * //  * @param maxDepth The maximum allowable depth. This is the number of levels below
  * //  *                 the root for the whole data space.
  * //  * @param minDepth The minimum allowable depth.
  * //  * @param theta The threshold for splitting Quadtree nodes.
  * //  * @param geomType Type of Feature geometries (e.g. Polygon). All geometries should
  * //  *                 be of this type.
  */
class QuadtreeMesh(
      private[this] val qtLinear: Array[Long],   // Peano keys for the tree bins
      val absLeft: Double, val absBottom: Double, val absRight: Double, val absTop: Double,
      val maxDepth: Int, // maximum permissible depth
      private[this] val minDepth: Int, // minimum permissible depth
      private[this] val theta: Int, // subdivide threshold
      private[this] val geomType: com.esri.arcgis.gae.geometry.GeometryType
    ) extends Mesh
{
   private val divisions = 1L << minDepth
   private val cellWidth = (absRight - absLeft) / divisions
   private val cellHeight = (absTop - absBottom) / divisions
   private val qtLen = qtLinear.length

  def binArea(bin: BinXY, sref: Option[SpatialReference] = None): Double = ???

  /**
    * Finds the bin for a single location.
    *
    * @param xx X-coord.
    * @param yy Y-coord
    */
  override def bin1(xx: Double, yy: Double): QuadBin =
  {
    // searchKey reads qtLinear(qtLen - 1), so an empty key array cannot be searched.
    require(qtLen > 0)
    val keyCode = peanoKey(xx, yy)
    // The location is packed at maxDepth so it compares in the same packed form as the stored
    // keys.
    val packedKey = PeanoPacked.pack(keyCode, maxDepth)
    // The low bound is 0L when the key sorts before every stored key. quadFor then walks depths to
    // find the enclosing quadrant.
    val (low: Long, high: Long) = searchKey(packedKey, 0, qtLen - 1)
    val packedBin = quadFor(packedKey, low)
    QuadBin(PeanoPacked.getCode(packedBin), PeanoPacked.getDepth(packedBin))
  }

  private[join] def quadFor(
        sought:   Long,   // key, bit-packed
        found:    Long    // found leaf, bit-packed
      ): Long =
  {
    @scala.annotation.tailrec
    def probe(
          startDepth: Int,
          wantCode:   Long,
          gotCode:    Long
        ): Long =
    {
      if (startDepth < 1 || startDepth > maxDepth)
        throw new RuntimeException("broken-qtm-quad")
      // Counting down from maxDepth, this stops at the first depth where the found code lies at or
      // past the start of the sought key's parent block. The result is the sought key's block at
      // that depth.
      if (gotCode >= blockStart(wantCode, startDepth - 1, maxDepth))
        PeanoPacked.pack(blockStart(wantCode, startDepth, maxDepth), startDepth)
      else
        probe(startDepth - 1, wantCode, gotCode)
    }
    val wantCode = PeanoPacked.getCode(sought)
    val gotCode = PeanoPacked.getCode(found)
    val gotDepth = PeanoPacked.getDepth(found)
    // If the found leaf's block, taken at the leaf's own depth, starts at or before the found
    // code, that leaf covers the sought key and is returned unchanged.
    if (gotCode >= blockStart(wantCode, gotDepth, maxDepth))
      found
    else
      probe(maxDepth, wantCode, gotCode)
  }

  /**
    * Gets bins near the input Geometry. For a point, the "near"
    * polygon would be provided by a distance search. Some false positive bins may
    * be returned.
    *
    * @param geometry Input geometry to search around.
    * @param inflate Optional inflation amount, default zero. If provided, the search
    *                area is inflated by this amount. If `sref` is provided, the inflation
    *                is geodesic and its metric is meters.
    * @param sref Optional SpatialReference. If provided, a point is checked against bins
    *             by geodesic radius, and any other geometry is geodesically buffered.
    */
  override def bins(geometry: Geometry, inflate: Double): TraversableOnce[BinXY] = bins(geometry, inflate, None)

  def bins(
        geometry: Geometry, // geometry to bin
        inflate:  Double, // search inflation
        sref:     Option[SpatialReference] // non-empty SR for using meters
      ): TraversableOnce[BinXY] =
    if (com.esri.arcgis.gae.geometry.Geometry.isNullOrEmpty(geometry) || qtLen == 0)
      // A null or empty geometry, or any geometry in a mesh with no keys, falls in no bins.
      Nil
    else if (sref.isDefined && geometry.getType() == com.esri.arcgis.gae.geometry.GeometryType.Point) {
      val hlen = GeodesicRadiusUtils.geodesicRatio(geometry, sref.get)
      val inPt = geometry.asInstanceOf[Point]
      // Dividing the meter distance by the geodesicRatio value gives a planar inflation for the
      // coarse quadrant search. The geodesic filter then keeps only bins within the true radius.
      quads(geometry, inflate / hlen).filter(binNearPointGeodesic(_, inPt, inflate, sref.get))
    }
    else if (sref.isDefined)
      // The geodesic buffer already carries the distance, so no further planar inflation is
      // applied.
      quads(geometry.geodesicBuffer(inflate, sref.get), 0.0)
    else
      quads(geometry, inflate)

  protected def quads(
        geometry: Geometry, // geometry to bin
        inflate:  Double = 0.0 // optional search inflation, zero default
      ): ListBuffer[QuadBin] =
  {
    val featBox = new Envelope2D()
    geometry.queryEnvelope2D(featBox)
    // Both axes are inflated by the same amount; with zero inflation the box is the geometry's own
    // envelope.
    featBox.inflate(inflate, inflate)

    val binbuf = new ListBuffer[QuadBin]
    val gEnv = com.esri.arcgis.gae.geometry.Envelope()
    // In Z-order, the lower-left and upper-right corners of a box give its smallest and largest
    // codes. Only codes between them can fall inside it.
    val lastCode = peanoKey(featBox.xmax, featBox.ymax)
    val firstCode = peanoKey(featBox.xmin, featBox.ymin)

    val packedKey = PeanoPacked.pack(firstCode, maxDepth)
    // The lower index is the last stored key at or below firstCode. This keeps the leaf that
    // contains the box's first corner.
    val (lowIdx: Int, ignoreHi: Int) = searchIdx(packedKey, 0, qtLen - 1)
    var lowIdx1 = lowIdx

    var marker: Int = lowIdx
    var gotKey = qtLinear(marker)
    var keyCode = PeanoPacked.getCode(gotKey)

    while (keyCode <= lastCode) {
      val depth = PeanoPacked.getDepth(gotKey)
      val qb = QuadBin(keyCode, depth)
      queryBinExtent(qb, gEnv)
      val quadOk = mbrIntersectsQuadrant(featBox, keyCode, depth)
      // The envelope test against the inflated box is cheap and comes first. The near test against
      // the geometry itself then prunes quadrants that only touch the box.
      if (quadOk && com.esri.arcgis.gae.geometry.Geometry.near(inflate, gEnv, geometry))
        binbuf += qb
      if (quadOk) {
        marker += 1
        lowIdx1 += 1
      }
      else if (lowIdx1 >= qtLen - 1)
        lowIdx1 += 1
      else {
        // skip ahead to the next key that may lie within the query box
        val skipCode = keyCode
        keyCode = bigMin(skipCode, firstCode, lastCode, maxDepth)
        val prevLow = lowIdx1
        // When the jump lands past the current block plus one, the leaf at or below the new code
        // is searched for. If that leaf's block still covers the new code, the scan resumes at the
        // leaf's own start, so the covering leaf is not skipped.
        if (keyCode > 1L + blockEnd(skipCode, depth, maxDepth)) {
          val (low, ignoreHi) = searchIdx(PeanoPacked.pack(keyCode, maxDepth), 1 + prevLow, qtLen - 1)
          gotKey = qtLinear(low)
          if (keyCode <= blockEnd(PeanoPacked.getCode(gotKey), PeanoPacked.getDepth(gotKey), maxDepth))
            keyCode = PeanoPacked.getCode(gotKey)
        }
        // Packing at depth 0 and taking the upper index makes the scan continue after prevLow.
        // This happens even when no key matches exactly.
        val (ignoreLow, high) = searchIdx(PeanoPacked.pack(keyCode, 0), 1 + prevLow, qtLen - 1)
        lowIdx1 = high
        marker = lowIdx1
      }
      // searchIdx can return an upper index of qtLen when the key lies past the last stored key.
      // The scan must stop there rather than read past the array.
      if (lowIdx1 >= qtLen)
        // This code is one past the largest code of 2 * maxDepth bits. It exceeds lastCode, so the
        // loop ends.
        keyCode = 1L << (2 * maxDepth)
      else {
        gotKey = qtLinear(marker)
        keyCode = PeanoPacked.getCode(gotKey)
      }
    }
    binbuf
  }

  private def binNearPointGeodesic(
        bin:    QuadBin,
        point:  Point,
        radius: Double,
        sref:   SpatialReference
      ): Boolean =
  {
    val envp = com.esri.arcgis.gae.geometry.Envelope2D()
    queryBinExtent(bin, envp)
    GeodesicRadiusUtils.pointNearBoxGeodesic(envp, point, radius, sref)
  }

  override def binType: Class[_ <: BinXY] = classOf[QuadBin]

  /**
    * Constructs a polygon which represents the spatial extent of the specified bin.
    * The polygon returned is equivalent to the output of the queryBinExtent method;
    * however, the representation returned by mkBinPolygon is native rather than
    * generic.
    *
    * @param bin The input bin.
    * @return Polygon for the bin area.
    */
  override def mkBinPolygon(bin: BinXY): Polygon =
  {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    val cell = decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    val (xmin, ymin, xmax, ymax) =
      (cell(MORTONCELLLEFT), cell(MORTONCELLBOTTOM), cell(MORTONCELLRIGHT), cell(MORTONCELLTOP))
    com.esri.arcgis.gae.geometry.Polygon(
      com.esri.arcgis.gae.geometry.Point(xmin, ymin),
      com.esri.arcgis.gae.geometry.Point(xmin, ymax),
      com.esri.arcgis.gae.geometry.Point(xmax, ymax),
      com.esri.arcgis.gae.geometry.Point(xmax, ymin)
    )
  }

  /**
    * Creates a search object optimized around queries using the input neighborhood.
    * This function supports focal operations on binned data.
    *
    * @param neighborhood Nominal neighborhood to query.
    * @param includeSelf Whether to include the input bin to the result set.
    * @return Always `None`; neighborhood search is not implemented for this mesh.
    */
  override def neighborhoodSearch(
        neighborhood: MeshNeighborhood,
        includeSelf:  Boolean
      ): Option[MeshNeighborhoodSearch] =
  {
    // TODO: QuadtreeMesh.neighborhoodSearch
    None
  }

  /**
    * Returns the attributes of the bin center in the mesh space.
    *
    * @param bin The input bin identifier.
    * @param point The output attributes of the Point are destructively modified
    *            by this method. The resulting Point has only X and Y attributes.
    */
  override def queryBinCenter(bin: BinXY, point: Point)
  {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    val cell = decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    point.setXY((cell(MORTONCELLLEFT) + cell(MORTONCELLRIGHT)) / 2,
                    (cell(MORTONCELLBOTTOM) + cell(MORTONCELLTOP)) / 2)
  }

  /**
    * Returns the attributes of the bin center in the mesh space.
    *
    * @param bin The input bin identifier.
    * @param point The output attributes of the Point are destructively modified
    *            by this method.
    */
  override def queryBinCenter(bin: BinXY, point: Point2D)
  {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    val cell = decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    point.x = (cell(MORTONCELLLEFT) + cell(MORTONCELLRIGHT)) / 2
    point.y = (cell(MORTONCELLBOTTOM) + cell(MORTONCELLTOP)) / 2
  }

  /**
    * Returns the attributes of the bin extent in the mesh space.
    *
    * @param bin The input bin identifier.
    * @param extent The output attributes. An alternate method
    *               queryBinExtent(BinXY, Envelope2D) is also provided.
    */
  override def queryBinExtent(bin: BinXY, extent: Envelope): Unit =
  {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    val env = new Envelope2D
    queryQuadExtent(keyCode, depth, env)
    // The extent goes through an Envelope2D so both extent queries share queryQuadExtent and its
    // decode.
    extent.setCoords(env.xmin, env.ymin, env.xmax, env.ymax)
  }

  /**
    * Returns the attributes of the bin extent in the mesh space.
    *
    * @param bin The input bin identifier.
    * @param extent The output attributes.
    */
  override def queryBinExtent(bin: BinXY, extent: Envelope2D): Unit =
  {
    val quad = bin.asInstanceOf[QuadBin]
    val keyCode = quad.peanoKey
    val depth = quad.depth
    queryQuadExtent(keyCode, depth, extent)
  }

  def queryQuadExtent(keyCode: Long, depth: Int, env: Envelope2D)
  {
    val cell = decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    env.setCoords(cell(MORTONCELLLEFT), cell(MORTONCELLBOTTOM), cell(MORTONCELLRIGHT), cell(MORTONCELLTOP))
  }

  // xx = X-coordinate
  // yy = Y-coordinate
  // Return value is the Peano key, unpacked
  private def peanoKey(xx: Double, yy: Double):Long =
    encode(xx, yy, maxDepth, maxDepth, absLeft, absBottom, absRight, absTop)

  // comboKey = Peano key sought, bit-packed
  //  low = low index to search within inclusive
  // high = high index to search within inclusive
  // Return value is a tuple of lower and upper indices, bounding the key sought.
  private[join] def searchIdx(
        comboKey: Long,
        low:      Int,
        high:     Int
      ): (Int, Int) =
  {
    // Outcomes are (i, i) on an exact match and (0, 0) below the first key. Otherwise the result
    // is the bracketing indices (i - 1, i) or (low, low + 1), where low + 1 can equal qtLen.
    if (low >= high) {
      val k0 = qtLinear(high)
      if (k0 == comboKey) // success
        (high, high)
      else {
        val k1 = if (low == high) k0 else qtLinear(low)
        if (k1 == comboKey) // success
          (low, low)
        else if (k0 > comboKey && high > 0) // failure
          (high - 1, high)
        else if (k0 > comboKey) // failure
          (0, 0)
        else if (k1 < comboKey) // failure
          (low, low + 1)
        else // failure
          (high, low)
      }
    }
    else {
      val mid = (low + high) / 2
      // A key not greater than the middle value keeps mid in range, so the search converges on the
      // first stored key at or above the sought key.
      val (lo2: Int, hi2: Int) = if (comboKey > qtLinear(mid)) (1 + mid, high) else (low, mid)
      searchIdx(comboKey, lo2, hi2)
    }
  }

  /** Finds bounding Peano keys
    *
    * @param comboKey Peano key sought, bit-packed
    * @param low low index to search within, inclusive
    * @param high high index to search within, inclusive
    *
    * @return A tuple of bounding Peano keys. If an exact match, the bounds
    *         will be a single key. If the sought key lies below the first
    *         allowed (which can be non-zero) then the lower bound will be zero.
    *         If it lies above the last allowed then the upper bound will be
    *         1L << (2 * maxDepth). Beyond that, keys returned will be actual
    *         keys found in the input. The caller may need to cope with odd
    *         depths.
    */
  private[join] def searchKey(
        comboKey: Long,
        low:      Int,
        high:     Int
      ): (Long, Long) =
  {
    if (low >= high) {
      val k0 = qtLinear(high)
      if (k0 == comboKey) // success
        (comboKey, comboKey)
      else {
        val k1 = if (low == high) k0 else qtLinear(low)
        if (k1 == comboKey) // success
          (comboKey, comboKey)
        else if (k0 > comboKey && high > 0) // failure
          (qtLinear(high - 1), k0)
        else if (k1 < comboKey && low < qtLen - 1) // failure
          (k1, qtLinear(low + 1))
        else if (k0 > comboKey) // failure
          (0L, k0)
        else if (k1 < comboKey) // failure
          (k1, 1L << (2 * maxDepth))
        else // failure
          (k0, k1)
      }
    }
    else {
      val mid = (low + high) / 2
      val (lo2: Int, hi2: Int) = if (comboKey > qtLinear(mid)) (1 + mid, high) else (low, mid)
      searchKey(comboKey, lo2, hi2)
    }
  }

  // bbox = MBR (Envelope2D) of query bbox
  // keyCode = Peano key, unpacked
  // depth = depth of the key
  private def mbrIntersectsQuadrant(
        bbox:    Envelope2D,
        keyCode: Long,        // Peano key, unpacked
        depth:   Int          // depth of the key
      ): Boolean =
  {
    val cellBox = new Envelope2D
    val cellArr = decode(keyCode, depth, maxDepth, absLeft, absBottom, absRight, absTop)
    cellBox.setCoords(cellArr(MORTONCELLLEFT), cellArr(MORTONCELLBOTTOM),
                      cellArr(MORTONCELLRIGHT), cellArr(MORTONCELLTOP))
    cellBox.isIntersecting(bbox)
  }
}

object QuadtreeMesh extends Serializable
{
  /**
   * Being a case class, QuadBin gives bins with the same key and depth equal values and hash
   * codes, so they work as grouping keys.
   */
  case class QuadBin(peanoKey: Long, depth: Int) extends BinXY

  /** Builds a QuadtreeMesh from the features.
    *
    * @param features Input polygons or other geometries to be covered by the mesh.
    * @param otherData A second FeatureRDD, passed on to makeParams, which does not
    *                  currently use it.
    * @param qtParms Tuning parameters. Optional.
    *
    * @return the initialized QuadtreeMesh
    */
  def apply(
        features:  FeatureRDD,
        otherData: FeatureRDD,
        qtParms:   QuadtreeParams = QuadtreeParams()
      ): QuadtreeMesh =
  {
    val qtp: QuadtreeMeta = makeParams(features, otherData, qtParms)

    // Pads the extent so that roundoff does not bite us.
    // envp = an envelope to be inflated just a little
    // Return value is a new Envelope inflated just a little
    def padTight(envp: Envelope): Envelope =
    {
      val pad: Double =
        // The pad is a fraction of the extent's width and height. With no spatial reference, an
        // extent from 0 to 100 gets a right edge of 100 + 1.0E-9 * 100 = 100.0000001.
        features.metadata.sref map (_.getTolerance / 1000.0) getOrElse (1.0E-9)
      val xmin = envp.getXMin
      val ymin = envp.getYMin
      val xmax = envp.getXMax
      val ymax = envp.getYMax
      // Only the maximum edges are padded; the minimum edges stay as found.
      com.esri.arcgis.gae.geometry.Envelope(xmin, ymin, xmax + pad * (xmax-xmin), ymax + pad * (ymax-ymin))
    }

    // Extents are tried in order: feature metrics, partition extents, the spatial reference's full
    // world extent (unpadded), then feature metrics with the flag set. If none is defined, get
    // throws.
    val envp =
      features.featureMetrics(false).map(_.extent).map(padTight(_)) orElse
      features.extentFromPartitions.map(padTight(_)) orElse
      features.metadata.sref.map(_.getFullWorldExtent.toEnvelope) orElse
      features.featureMetrics(true).map(_.extent).map(padTight(_)) get

    val absLeft = envp.getXMin
    val absBottom = envp.getYMin
    val absRight = envp.getXMax
    val absTop = envp.getYMax
    val geomType = qtp.geomType
    val maxDepth = qtp.maxDepth
    val minDepth = qtp.minDepth
    val theta = qtp.theta

    // Partial Quadtrees, built per partition of the features.
    val qtrdd = QuadtreePartial(features, absLeft, absBottom, absRight, absTop,
        maxDepth, minDepth, theta, geomType)

    // Map each partial Quadtree to its linear (key, entries) representation.
    // This works locally per partition.
      val qlrdd = qtrdd.flatMap(qtb => {
        val qtz = qtb.entrySet.toSeq
        val qtx = qtz.map(ee => (ee.getKey, ee.getValue))
        val qtnp = qtx.iterator
        linearEntries(qtnp, qtp.geomType, absLeft, absBottom, absRight, absTop, qtp.maxDepth)
      })

    // Re-organize the entries spatially across partitions.
    val numParts = qlrdd.partitions.size
    // The linear entries are regrouped spatially into the same number of partitions they had
    // before.
    val parter = SpatialBlockPartitioner(numParts, qtp)
    val qprdd = qlrdd.partitionBy(parter)

    val qmrdd = QuadtreeMerge(qprdd, absLeft, absBottom, absRight, absTop, qtp)

    // Linear Quadtree keys, per partition.
    val qkrdd = qmrdd.mapPartitions(linearKeys(_, qtp.geomType))

    // Finally, collect the keys of the whole Quadtree.
    val qtKeys = qkrdd.collect()
    new QuadtreeMesh(qtKeys, absLeft, absBottom, absRight, absTop, maxDepth, minDepth, theta, geomType)
  }

  /** Gets the smallest depth, starting from maybeMin, whose number of
    * quadrants (4 to the power of the depth) reaches the number of partitions.
    *
    * @param maybeMin Beginning minimum depth to try.
    * @param maxDepth The maximum allowable depth.
    * @param nParts The number of partitions.
    */
  def makeMinDepth(
        maybeMin: Int,
        maxDepth: Int,
        nParts:   Int
      ): Int =
  {
    if (maybeMin > maxDepth)
      throw new RuntimeException(s"QuadtreeMesh-makeMinDepth $maybeMin > $maxDepth")
    // This takes the smallest depth from maybeMin whose 4^depth quadrant count reaches nParts. For
    // example, 2000 partitions from depth 5 gives 1024 < 2000, then 4096, so the depth is 6.
    // Depths beyond maxDepth throw.
    if (1 << (2 * maybeMin) >= nParts)
      maybeMin
    else
      makeMinDepth(1 + maybeMin, maxDepth, nParts)
  }

  /** Chooses instantiation parameters based on the data.
    *
    * @param dataset Feature RDD. The geometry type should be provided
    *                in metadata, or Unknown will be used.
    * @param otherData This argument is not currently used.
    * @param qtParms Tuning parameters. Optional.
    *                Parameters not supplied are given defaults.
    *
    * @return The QuadtreeMeta object.
    */
  def makeParams(
        dataset:   FeatureRDD,
        otherData: FeatureRDD,
        qtParms:   QuadtreeParams = QuadtreeParams()
      ): QuadtreeMeta =
  {
    // When both are given, minDepth must not exceed maxDepth. A missing minDepth is compared as 0
    // and a missing maxDepth as its default 20.
    require(qtParms.minDepth.getOrElse(0) <= qtParms.maxDepth.getOrElse(20))
    val geomType = dataset.metadata.geometryType.getOrElse(com.esri.arcgis.gae.geometry.GeometryType.Unknown)
    // The defaults are maxDepth 20 and theta 1 << 14 = 16384. minDepth defaults to the smallest
    // depth from 5 upward whose quadrant count reaches the partition count.
    val dmx = qtParms.maxDepth.getOrElse(20)
    val dmn = qtParms.minDepth.getOrElse {
      makeMinDepth(5, dmx, dataset.partitions.length)
    }
    QuadtreeMeta(dmx, dmn, qtParms.theta.getOrElse(1 << 14), geomType)
  }
}
