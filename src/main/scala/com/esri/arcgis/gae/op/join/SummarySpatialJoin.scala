package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.op.join.quadtree.{QuadtreeBinner, QuadtreeMesh}
import com.esri.arcgis.gae.rdd.{BinnedFeatureRDD, FeatureMetadata, FeatureRDD, GroupJoinRDD}
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae._
import com.esri.arcgis.gae.op.density.GeodesicRadiusUtils
import com.esri.arcgis.gae.binning.mesh.{GridMesh}
import com.esri.arcgis.gae.binning._
import com.esri.arcgis.gae.geometry.{Envelope, GeometryType, QuadtreeIndex}
import com.esri.arcgis.gae.stat.{SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.core.geometry.{Unit => _, _}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType

import scala.annotation.meta.param
import scala.collection.mutable.ArrayBuffer

private[gae] object SummarySpatialJoin extends Serializable {

  /**
    * Summarizes attributes from the join features (right) that intersect each target feature
    * (left). Renders the summary statistics as new fields appended to the target feature layer.
    * @param leftData The target features.
    * @param rightData The join features.
    * @param statistics Requests for summary statistics to compute.
    * @param spatialRelationship How target and join features must intersect in order to participate
    *                            in the summary.
    * @param jParm Control parameters for the operation. May include cell size, etc.
    * @return Target features with appended fields according to the summary statistics.
    */
  @deprecated
  def run(leftData: FeatureRDD,
          rightData: FeatureRDD,
          statistics: Seq[SummaryStatistic],
          spatialRelationship: SpatialXYRelationship,
          jParm: JoinParams = JoinParams()
         ): FeatureRDD =
      SummarySpatialJoin(leftData, rightData, statistics, spatialRelationship, jParm).run()

  def apply(
            leftData: FeatureRDD,
            rightData: FeatureRDD,
            statistics: Seq[SummaryStatistic],
            spatialRelationship: SpatialXYRelationship,
            jParm: JoinParams = JoinParams()
           ): SummarySpatialJoin = {
    new SummarySpatialJoin(leftData, rightData, statistics, spatialRelationship, jParm)
  }

}

/**
  * Spatial join with summary of each target feature's join set.
  * @param targetFeatures The target features.
  * @param joinFeatures The join features.
  * @param statistics Requests for summary statistics to compute.
  * @param spatialRelationship How target and join features must intersect in order to participate
  *                            in the summary.
  * @param jParm Control parameters for the operation. May include cell size, etc.
  */
private[gae] class SummarySpatialJoin(
                                       @(transient @param) targetFeatures: FeatureRDD,
                                       @(transient @param) joinFeatures: FeatureRDD,
                                       statistics: Seq[SummaryStatistic],
                                       spatialRelationship: SpatialXYRelationship,
                                       jParm: JoinParams = JoinParams()
                                     ) extends Serializable {

  /** Spatial reference shorthand. */
  private val sref = targetFeatures.metadata.sref

  /** XY tolerance shorthand, or 0 if not defined. */
  private val tolerance = sref.map(_.getTolerance).getOrElse(0.0)

  private val leftPadding = spatialRelationship.getPadding(sref)

  /** Control flags. */
  private val ctrl = jParm.ctrl.getOrElse(0)

  /** Whether to use a quadtree for binning. */
  private val useQt = (ctrl & JoinFlags.QuadtreeBinning) > 0

  /**
    * Summarize join features within target features. Uses a cell-based strategy to parallelize and
    * prejoin. Cell size is chosen from the input features, unless given by the caller.
    * @return Target features conflated by summary statistics including all requested stats.
    */
  def run(): FeatureRDD = {
    // Projection and extent filtering compare the two layers in one coordinate space, so either
    // both layers carry a spatial reference or neither does.
    assert((targetFeatures.metadata.sref.isDefined) == (joinFeatures.metadata.sref.isDefined))

    /** Join feature layer re-projected to the targets spatial reference, if possible. */
    val rightProj = GPUtil.projectIfPossible(joinFeatures, sref)

    /**
      * Join feature layer re-projected, and optionally reduced on fields.
      */
    val joinProj = if (0 < (ctrl & JoinFlags.NoColFilterInSummary)) {
      rightProj
    } else {
      // Only the fields used by the statistics are kept, which shrinks the join records that get
      // shuffled.
      rightProj.select(SummaryStatistic.getParticipatingFields(statistics): _*)
    }

    /** Cell size chosen heuristically or as provided by the caller. */
    val cellSide = {
      if (useQt) {
        // With quadtree binning the grid side is never used to build a binner. It is also not NaN,
        // so the empty-result branch below is not taken.
        -9.9
      } else {
        jParm.cellSide.getOrElse {
          JoinCommon.chooseCellSize(targetFeatures, joinProj, leftPadding, jParm, false)
        }
      }
    }

    // Extent filtering applies only when the relationship has no padding.
    val couldFilterByExtent = (leftPadding.isEmpty)
    val forceFilterByExtent = {
      ((ctrl & JoinFlags.ForceFilterByExtent) > 0) && couldFilterByExtent && jParm.extent.isEmpty
    }
    val noFilterByExtent = ((ctrl & JoinFlags.NoFilterByExtent) > 0) || jParm.extent.isDefined

    def getExtentOpt(frdd: FeatureRDD) = {
      // If feature metrics give no extent, the extent is taken from the partitions.
      frdd.featureMetrics(forceFilterByExtent).map(_.extent).orElse(frdd.extentFromPartitions)
    }

    val targExtentOpt = getExtentOpt(targetFeatures)
    val joinExtentOpt = getExtentOpt(joinProj)
    val useFilterByExtent = {
      // Quadtree binning turns off automatic extent filtering; only the force flag brings it back.
      couldFilterByExtent && (forceFilterByExtent || (!noFilterByExtent && !useQt &&
        targExtentOpt.isDefined && joinExtentOpt.isDefined))
    }

    val commonExtent = Envelope()
    if (useFilterByExtent) {
      leftPadding match {
        case None =>
          // Simple overlap between target and join layer envelopes.
          commonExtent.merge(targExtentOpt.get)
          // Disjoint envelopes leave commonExtent empty, and both layers are then emptied below.
          commonExtent.intersect(joinExtentOpt.get)
        case Some(xy) => {
          xy match {
            case PlanarPadding(padding) =>
              // Envelope of (target features + intersecting padding).
              // Note: Do not add padding to join envelope -- it's already included.
              val b = padding + sref.map(_.getTolerance).getOrElse(padding * 1e-6)
              commonExtent.merge(targExtentOpt.get)
              commonExtent.inflate(b, b)
              commonExtent.intersect(joinExtentOpt.get)

            case _ =>
              // Geodesic buffers in planar coordinates complicates things. For now, no filter.
          }
        }
      }
    }

    /** Area of the shared extent, or a negative placeholder when not filtering by extent. */
    val commonArea = if (useFilterByExtent) commonExtent.calculateArea2D() else -9999.0

    /** Filtered target features to summarize. */
    val targetData = {
      if (useFilterByExtent && commonExtent.isEmpty) {
        // This filter keeps the layer's metadata while dropping every feature.
        targetFeatures.filter(_ => false)
      } else {
        // A layer is clipped only when its extent is more than twice the common area. For example,
        // a target extent of 100 with a common area of 40 is clipped, but with 60 it is not. The
        // -9999 area is never reached here, because useFilterByExtent is checked first.
        if (useFilterByExtent &&
          targExtentOpt.get.calculateArea2D() >
            2 * commonArea) {
          targetFeatures.intersects(commonExtent)
        } else {
          targetFeatures
        }
      }
    }
    /** Filtered join features to summarize. */
    val joinData = if (useFilterByExtent && commonExtent.isEmpty) {
      joinProj.filter(_ => false)
    } else {
      if (useFilterByExtent && joinExtentOpt.get.calculateArea2D() >
        2 * commonArea) {
        joinProj.intersects(commonExtent)
      } else {
        joinProj
      }
    }

    if (cellSide.isNaN) {
      // Empty result. Delivers the expected schema.
      empty(joinData.metadata.schema)
    } else {
      /** Whether to aggregate points under a grid in a pre-processing step. */
      val usePreAggr = tolerance > 0.0 &&
        joinFeatures.metadata.geometryType.contains(GeometryType.Point) &&
        (0 == (ctrl & JoinFlags.NoPreAggregation))

      if (usePreAggr) {
        withFineGrid(targetData, joinData, cellSide)
      } else {
        withoutPreGrid(targetData, joinData, cellSide)
      }
    }
  }

  /**
    * Degenerate result with no features, but correct schema.
    * @param joinMeta Schema of join layer.
    * @return An empty target RDD with the right schema for the summarized result.
    */
  private def empty(joinMeta: StructType): FeatureRDD = {
    val statsCombiner = new StatsCombinerUtil(joinMeta, statistics)
    val summSchema = GroupJoinRDD.getCombinedSchema(
      targetFeatures.metadata.schema.fields, statsCombiner.resultSchema)
    FeatureRDD(targetFeatures.gaContext,
      targetFeatures.gaContext.sparkContext.parallelize(Seq.empty[Feature]),
      targetFeatures.metadata.copy(schema = summSchema))
  }

  /**
    * Summarize join features within target features. Uses a fine-grained grid to aggregate points
    * in advance of summarizing.
    * @param leftData Target features to be summarized, as an RDD.
    * @param rightData Join features, as an RDD.
    * @param cellSide Grid size for parallelizing and joining.
    * @return Target features with appended attributes according to the desired summaries.
    */
  private def withFineGrid(leftData: FeatureRDD, rightData: FeatureRDD, cellSide: Double)
  : FeatureRDD = {
    // Pre-aggregate join features on a grid of the tolerance, cells centred on its multiples.
    val binnerPre = Binner.XY(GridMesh(tolerance, new Point2D(-tolerance / 2, -tolerance / 2)))
    val interim = new BinnedFeatureRDD(rightData, binnerPre)
      .preSummarize(statistics)
    // The quadtree is built from the pre-aggregated features, not the raw points.
    val qtMesh = if (useQt) QuadtreeMesh(interim, leftData, jParm.qtParm) else null
    val binnerRight = leftData.gaContext.sparkContext.broadcast({
      if (useQt) QuadtreeBinner(qtMesh) else Binner.XY(GridMesh(cellSide))})
    val rightWithCells = interim.flatMap(feat =>
      binnerRight.value.bins(feat).map(bin => (bin, feat)))
    execJoin(
      leftData, rightWithCells, rightData.metadata.schema,
      cellSide, whetherPoint = leftData.metadata.geometryType.contains(GeometryType.Point) || true,
      preAggr = true, qtMesh)
  }

  /**
    * Summarize join features within target features.
    * @param leftData Target features to be summarized, as an RDD.
    * @param rightData Join features, as an RDD.
    * @param cellSide Grid size for parallelizing and joining.
    * @return Target features with appended attributes according to the desired summaries.
    */
  private def withoutPreGrid(leftData: FeatureRDD, rightData: FeatureRDD, cellSide: Double)
  : FeatureRDD = {
    val qtMesh = if (useQt) QuadtreeMesh(rightData, leftData, jParm.qtParm) else null
    val binnerRight = leftData.gaContext.sparkContext.broadcast({
      if (useQt) QuadtreeBinner(qtMesh) else Binner.XY(GridMesh(cellSide))})
    val rightWithCells = rightData.flatMap(feat =>
      binnerRight.value.bins(feat).map(bin => (bin, feat)))
    execJoin(
      leftData, rightWithCells, rightData.metadata.schema,
      cellSide,
      whetherPoint = (spatialRelationship.getPadding(leftData.metadata.sref).isEmpty &&
        leftData.metadata.geometryType.contains(GeometryType.Point)
        ) || rightData.metadata.geometryType.contains(GeometryType.Point),
      preAggr=false, qtMesh)
  }

  /**
    * Summarize join features within target features. Assumes binned join features.
    * @param leftData Target features to be summarized, as an RDD.
    * @param rightWithCells Join features, as an RDD keyed by grid cells.
    * @param joinMeta Join features' schema
    * @param cellSide Grid size for parallelizing and joining.
    * @param whetherPoint Whether point geometry is in play (possibly coming from padding, in which
    *                     case the caller must supply a true value).
    * @param preAggr Whether join feats are summary accumulators (precombined).
    * @return Target features with appended attributes according to the desired summaries.
    */
  private def execJoin(
                        leftData: FeatureRDD,
                        rightWithCells: RDD[(Bin, Feature)],
                        joinMeta: StructType,
                        cellSide: Double,
                        whetherPoint: Boolean,
                        preAggr: Boolean,
                        qtMesh: QuadtreeMesh) = {

    /**
      * True if target with no intersecting join feature should be reported.
      */
    val leftJoin = false

    // Group target features with join feature arrays
    val paddingWithTolerance = spatialRelationship.getPadding(leftData.metadata.sref).map(
      _.withTolerance(leftData.metadata.sref.orNull))
    // Only targets are binned with padding plus tolerance, so a target lands in every cell its
    // padded footprint touches. Join features are binned without padding.
    val binnerLeft = leftData.gaContext.sparkContext.broadcast(
      if (useQt) QuadtreeBinner(qtMesh, paddingWithTolerance)
      else Binner(Some(GridMesh(cellSide)), None, paddingWithTolerance))

    /** Target features with cell IDs. */
    val leftWithCells = leftData.assignIds().flatMap(feat =>
      binnerLeft.value.bins(feat).map(bin => (bin, feat)))

    // A caller-supplied partition count takes precedence over the heuristic.
    val cogroupPartitionCount = jParm.numParts.getOrElse(
      JoinCommon.chooseCogroupPartitionCount(leftWithCells, rightWithCells))

    /** Features grouped by cell ID. */
    val crossByCell = leftWithCells.cogroup(rightWithCells, cogroupPartitionCount)

    /** Combines geometries and attributes according to the stats requested. */
    val statsCombiner = new StatsCombinerUtil(joinMeta, statistics)

    /** Joined and summarized features, with redundancy. */
    val joined = crossByCell.flatMap(pairs =>
      summRelatedGeomPairsWithQuadtree(
        statsCombiner, binnerLeft.value, whetherPoint, leftJoin, preAggr, pairs))

    val identity = (x: Array[SummaryStatisticAccumulator]) => x  // No-op
    // A null array marks a target that matched nothing in one cell. For example, null merged with
    // [acc] gives [acc], and two nulls stay null.
    val merger = (c1: Array[SummaryStatisticAccumulator], c2: Array[SummaryStatisticAccumulator]) =>
      if (c1 == null) {c2} else if (c2 == null) {c1} else {statsCombiner.mergeCombiners(
        c1, c2)}

    /** Combines attributes from different cells so that each target feature appears only once. */
    val merged = joined.combineByKey(identity, merger, merger)

    val summSchema = GroupJoinRDD.getCombinedSchema(
      leftData.metadata.schema.fields, statsCombiner.resultSchema)
    FeatureRDD(
      leftData.gaContext,
      merged.filter(idTargFeatJoinAttrs => {
        val (_, joinAttrs) = idTargFeatJoinAttrs
        // When leftJoin is false, targets that matched in no cell are dropped.
        leftJoin || joinAttrs != null
      }).map(idTargFeatJoinAttrs => {
        val (feat, joinAttrs) = idTargFeatJoinAttrs
        // Results are appended in the order of statsCombiner.resultSchema, which is the schema
        // declared for the output.
        feat.withAttributesAppended(joinAttrs.map(_.getResult))
      }),
      leftData.metadata.copy(schema = summSchema)
    )
  }

  /**
    * For one grid cell, compute summaries of join features for each related target feature.
    * @param statsCombiner Knows how to combine statistics from records and other statistics.
    * @param binnerLeft Knows how to relate cell addresses and geometries.
    * @param hasPointType True if points are in play and therefore need a tolerance buffer.
    * @param leftJoin True if unmatched target features should appear in the result.
    * @param preAggr False if the join features must be accumulated from initial records (true if
    *                join features contain pre-aggregated statistics in the form of accumulators).
    * @param rslt One result from cogroup. Contains a summary cell address along with the set of
    *             target and join features associated with the cell. Not every feature truly
    *             interacts with the cell, and in fact a feature may interact with multiple cells.
    *             The summary produced by this method must be combined further.
    * @return A view over target features and their statistics. This method does not produce
    *         a result record for every target feature. Duplicates may appear. Also, unmatched
    *         target features may appear with a null accumulators array.
    */
  private def summRelatedGeomPairsWithQuadtree(
                                                statsCombiner: StatsCombinerUtil,
                                                binnerLeft: Binner,
                                                hasPointType: Boolean,
                                                leftJoin: Boolean,
                                                preAggr: Boolean,
                                                rslt: (Bin, (Iterable[Feature], Iterable[Feature])))
  : scala.collection.SeqView[(Feature, Array[SummaryStatisticAccumulator]), Seq[_]] = {
    val geomTest = spatialRelationship.makeTest(sref)

    val (cellAddr, targets, joins) = (rslt._1, rslt._2._1.iterator, rslt._2._2.iterator)
    val envCell = new Envelope2D()
    val env1 = new Envelope2D()

    // Local spatial index of the target features.
    binnerLeft.queryBinExtent(cellAddr, envCell)
    // Index depth 8 over this cell's extent.
    val qtIndex = new QuadTree(envCell, QuadtreeIndex.DefaultDepth)
    val qtIter = qtIndex.getIterator
    var flatIndex = 0
    val indexedFeats = ArrayBuffer[Feature]()

    // Statistics per target feature.
    val statsTab = ArrayBuffer[Array[SummaryStatisticAccumulator]]()
    val deduper = new SpatialJoinUnique(envCell, sref.orNull, leftPadding, hasPointType)

    val padding = leftPadding match {
      case Some(PlanarPadding(xy)) => xy
      case Some(GeodesicPadding(dm, _)) =>
        // Geodesic padding is turned into planar units with a ratio taken from this cell's
        // envelope, so the planar padding can differ from cell to cell.
        dm.convertTo(sref) / GeodesicRadiusUtils.geodesicRatio(
          Envelope(envCell.xmin, envCell.ymin, envCell.xmax, envCell.ymax), sref.orNull)
      case _ => 0.0
    }

    // Every target must be indexed before any join feature is processed, because each query runs
    // against the finished quadtree.
    for (targFeat <- targets) {
      indexedFeats += targFeat
      statsTab +=
        (if (leftJoin) statsCombiner.zeroValue
         else null)

      if (qtIndex != null) {
        val geom = targFeat.geometry
        val e2 = new Envelope2D
        geom.queryEnvelope2D(e2)
        e2.inflate(padding, padding)
        // The padded envelope is clipped to the cell so that it lies inside the quadtree's extent;
        // parts outside the cell are handled by the other cells the target was binned into.
        e2.intersect(envCell)
        qtIndex.insert(flatIndex, e2)
      }
      flatIndex += 1
    }

    // Iterate over indices of target features that relate to the given join feature.
    def joinIter(joinFeat: Feature) = new Iterator[Int] {
      val joinGeom = joinFeat.geometry
      var featIdx = flatIndex
      // qtIter and env1 are shared by every iterator made here, so only one joinIter may be
      // consumed at a time; the join loop below keeps to this by finishing each join feature
      // before starting the next.
      if (qtIter != null) {
        joinGeom.queryEnvelope2D(env1)
        // The tolerance widens the query, so target envelopes within the tolerance of the join
        // envelope are also returned.
        qtIter.resetIterator(env1, tolerance)
      }

      // hasNext caches the fetched index so repeated calls do not advance the quadtree iterator;
      // next() fetches itself if hasNext was not called first. A negative value means the iterator
      // is exhausted.
      var peeked = -9
      var ready = false
      def hasNext: Boolean = {
        peeked = if (ready) peeked else fetch()
        ready = true
        peeked >= 0
      }
      def next(): Int = {
        peeked = if (ready) peeked else fetch()
        ready = false
        peeked
      }
      private[this] def fetch(): Int = {
        while (true) {
          val eltIdx = qtIter.next()
          // The quadtree iterator yields a negative handle when exhausted, and that handle is
          // mapped to -1.
          featIdx = if (eltIdx >= 0) qtIndex.getElement(eltIdx) else -1
          if (featIdx < 0) return -1
          if (check(indexedFeats(featIdx))) return featIdx
        }
        -1
      }
      private[this] def check(targFeat: Feature): Boolean = {
        val targGeom = targFeat.geometry
        // The relationship test runs first, so the deduper is only consulted for pairs that truly
        // relate. A pair whose envelopes span several cells is then counted in only one of them.
        geomTest(targGeom, joinGeom) && deduper.isUnique(targGeom, joinGeom)
      }
    }

    for (joinFeat <- joins) {
      for (targIdx <- joinIter(joinFeat)) {
        val targFeat = indexedFeats(targIdx)
        if (preAggr) {   // join features carry accumulators
          // Copy so that two target features never share accumulator instances.
          val accumArr = joinFeat.mapAttributes(_.asInstanceOf[SummaryStatisticAccumulator].copy())
          if (statsTab(targIdx) == null) {
            statsTab(targIdx) = accumArr
          } else {
            statsCombiner.mergeCombiners(statsTab(targIdx), accumArr)
          }
        } else {  // join features carry plain attribute values
          if (statsTab(targIdx) == null) {
            // The first matching join feature creates the accumulators; later ones are folded into
            // them.
            statsTab(targIdx) = statsCombiner.combiner(targFeat, joinFeat)
          } else {
            statsCombiner.mergeValue(statsTab(targIdx), targFeat, joinFeat)
          }
        }
      }
    }
    // Note: right side is null for unmatched target features when leftJoin is false.
    (0 until indexedFeats.length).view.map(ix => (indexedFeats(ix), statsTab(ix)))
  }

}
