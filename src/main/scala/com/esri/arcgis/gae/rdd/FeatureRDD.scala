package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.binning.Binner
import com.esri.arcgis.gae.binning.mesh.GridMesh
import com.esri.arcgis.gae.geometry.Distance
import com.esri.arcgis.gae.op.Dissolve
import com.esri.arcgis.gae.op.GeometricBufferer
import com.esri.arcgis.gae.op.join.FeatureJoin
import com.esri.arcgis.gae.op.join.FeatureRelationship
import com.esri.arcgis.gae.stat.SummaryStatistic
import com.esri.arcgis.gae.time.Interval
import com.esri.arcgis.gae.time.MutableInterval
import com.esri.arcgis.gae.time.TimeCycle
import com.esri.arcgis.gae.time.TimeFilter
import com.esri.core.geometry.Envelope
import com.esri.core.geometry.Geometry
import com.esri.core.geometry.Operator
import com.esri.core.geometry.SpatialReference
import org.apache.spark.Dependency
import org.apache.spark.Partition
import org.apache.spark.TaskContext
import org.apache.spark.OneToOneDependency
import org.apache.spark.rdd.RDD

import scala.annotation.meta.param
import scala.reflect.ClassTag

object FeatureRDD extends Serializable {
  def apply(ga: GAContext, parent: RDD[Feature], metadata: FeatureMetadata): FeatureRDD = {
    new WrappedFeatureRDD(ga, parent, metadata)
  }
  def apply(parent: FeatureRDD, metadata: FeatureMetadata): FeatureRDD = {
    // Reuses the parent's context, so both RDDs share one GAContext.
    new WrappedFeatureRDD(parent.gaContext, parent, metadata)
  }
}

/**
 * The context and dependencies are transient, so they are not serialized with tasks.
 */
abstract class FeatureRDD(
    @(transient @param) ga: GAContext,
    @(transient @param) deps: Seq[Dependency[_]]) extends RDD[Feature](ga.sparkContext, deps) {
  /**
   * This is a narrow one-to-one dependency: partition i of this RDD reads only partition i of the
   * parent.
   */
  def this(ga: GAContext, @transient parent: RDD[Feature]) = this(ga, List(new OneToOneDependency(parent)))

  def gaContext: GAContext = ga

  val metadata: FeatureMetadata

  /**
   * Returns the count, if known cheaply; otherwise None.
   */
  def fastCount: Option[Long] = None

  /**
   * Returns the count estimate, if known cheaply; otherwise None.
   */
  def estimateCount: Option[Long] = None

  /**
   * Is -1 both when no actor field is set and when the named field is not in the schema, since
   * indexOf returns -1.
   */
  lazy val actorIndex: Int = metadata.actorIdField match {
    case None => -1
    case Some(field) => metadata.schema.fieldNames.indexOf(field)
  }
  /**
   * Fails at call time, not when the RDD is built, if actorIndex is -1.
   */
  def actorGet(f: Feature): Any = if (actorIndex >= 0) f(actorIndex) else sys.error("no actor field defined")

  /**
   * Assigns unique ids to features in this RDD.
   */
  def assignIds(): FeatureRDD = {
    // Spark's zipWithUniqueId gives unique ids that are not contiguous. With 3 partitions,
    // partition 1 gets 1, 4, 7 and so on. Unlike zipWithIndex, it needs no extra job.
    applyMetadata(
      zipWithUniqueId().map { x => x._1.setid(x._2) })
  }

  /**
   * Returns metrics obtained by scanning features.
   * Metrics include count, extent and time extent.
   */
  def featureMetrics: FeatureMetrics = {
    // Cached without a lazy val: its lock on this RDD would block the scheduler during the scan.
    if (metricsCache == null) metricsCache = FeatureMetrics(this)
    metricsCache
  }
  @transient private var metricsCache: FeatureMetrics = _

  /**
   * Returns the metrics only when forced, since computing them scans the features; None otherwise.
   */
  def featureMetrics(forceComputeSize: Boolean): Option[FeatureMetrics] = if (forceComputeSize) Some(featureMetrics) else None

  /**
   * Returns extent of features, as indicated by partitions, or None if any partition's extent is unknown.
   */
  def extentFromPartitions: Option[Envelope] = {
    val extent = new Envelope
    partitions.foreach {
      _ match {
        case FeaturePartition(fpExtent, fpInterval) =>
          fpExtent match {
            case Some(env) => extent.merge(env)
            // This return sits inside the foreach closure, so it exits the whole method, not just
            // this partition. One partition with an unknown extent makes the result None.
            case None => return None // If any partition returns None immediately return None
          }
        // A partition that is not a FeaturePartition carries no extent, so the result is None.
        case _ => return None
      }
    }
    // With zero partitions, or only empty envelopes, the merged envelope stays empty and None is
    // returned. extent() then falls back to a scan.
    if (extent.isEmpty()) None else Some(extent)
  }

  @deprecated
  def extentFromFeatures: Envelope = featureMetrics.extent

  /**
   * Gets extent by using extentFromPartitions, and, if None, extentFromFeatures
   */
  def extent(): Envelope = {
    extentFromPartitions match {
      case Some(extent) => extent
      // featureMetrics is cached in a transient field. The scan runs once per instance on the driver, but
      // a deserialized copy would compute it again.
      case None => featureMetrics.extent // scan
    }
  }

  /**
   * Returns time interval of features, as indicated by partitions, or None if any partition's interval is unknown.
   */
  def timeIntervalFromPartitions: Option[Interval] = {
    val interval = MutableInterval()
    partitions.foreach {
      _ match {
        case FeaturePartition(fpExtent, fpInterval) =>
          fpInterval match {
            case Some(i) => interval.merge(i)
            // As with extents, this return leaves the whole method, and one unknown interval makes
            // the result None.
            case None => return None // If any partition returns None immediately return None
          }
        // A partition that is not a FeaturePartition carries no interval, so the result is None.
        case _ => return None
      }
    }
    // With no partitions, or only empty intervals, the result is None, so timeInterval() scans
    // instead.
    if (interval.isEmpty()) None else Some(interval)
  }

  @deprecated
  def timeIntervalFromFeatures: Interval = featureMetrics.timeInterval

  /**
   * Gets time interval by using timeIntervalFromPartitions, and, if None, scanning features
   */
  def timeInterval(): Interval = {
    timeIntervalFromPartitions match {
      case Some(interval) => interval
      case None => featureMetrics.timeInterval // scan
    }
  }

  def select(fields: String*): FeatureRDD = {
    new SelectFeatureRDD(this, fields)
  }

  /**
   * The Spark override returns a plain RDD, so the result is rewrapped to keep this RDD's
   * metadata. The schema does not change here.
   */
  override def filter(f: Feature => Boolean): FeatureRDD = {
    applyMetadata(super.filter(f))
  }

  /**
   * Returns this RDD sorted by the given key function.
   */
  override def sortBy[K](
    f: (Feature) => K,
    ascending: Boolean = true,
    numPartitions: Int = partitions.size)(implicit ord: Ordering[K], ctag: ClassTag[K]): FeatureRDD =
    applyMetadata(super.sortBy(f, ascending, numPartitions))

  /**
   * Returns this RDD repartitioned into numPartitions partitions.
   */
  override def repartition(numPartitions: Int)(implicit ord: Ordering[Feature] = null): FeatureRDD =
    applyMetadata(super.repartition(numPartitions))

  def filter(filter: TimeFilter): FeatureRDD = {
    new TimeFilterFeatureRDD(this, filter)
  }

  def disjoint(geometry: Geometry): FeatureRDD = new SimpleRelationFilterRDD(this, geometry, Operator.Type.Disjoint)
  def within(geometry: Geometry): FeatureRDD = new SimpleRelationFilterRDD(this, geometry, Operator.Type.Within)
  def within(other: FeatureRDD): FeatureRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.within()))).filter()
  def groupWithin(other: FeatureRDD): GroupJoinRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.within()))).group()
  def contains(geometry: Geometry): FeatureRDD = new SimpleRelationFilterRDD(this, geometry, Operator.Type.Contains)
  def contains(other: FeatureRDD): FeatureRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.contains()))).filter()
  def groupContains(other: FeatureRDD): GroupJoinRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.contains()))).group()
  def touches(geometry: Geometry): FeatureRDD = new SimpleRelationFilterRDD(this, geometry, Operator.Type.Touches)
  def touches(other: FeatureRDD): FeatureRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.touches()))).filter()
  def groupTouches(other: FeatureRDD): GroupJoinRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.touches()))).group()
  def crosses(geometry: Geometry): FeatureRDD = new SimpleRelationFilterRDD(this, geometry, Operator.Type.Crosses)
  def crosses(other: FeatureRDD): FeatureRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.crosses()))).filter()
  def groupCrosses(other: FeatureRDD): GroupJoinRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.crosses()))).group()
  def intersects(geometry: Geometry): FeatureRDD = new SimpleRelationFilterRDD(this, geometry, Operator.Type.Intersects)
  def intersects(other: FeatureRDD): FeatureRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.intersects()))).filter()
  def groupIntersects(other: FeatureRDD): GroupJoinRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.intersects()))).group()
  def overlaps(geometry: Geometry): FeatureRDD = new SimpleRelationFilterRDD(this, geometry, Operator.Type.Overlaps)
  def overlaps(other: FeatureRDD): FeatureRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.overlaps()))).filter()
  def groupOverlaps(other: FeatureRDD): GroupJoinRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.overlaps()))).group()
  def near(other: FeatureRDD, distance: Distance): FeatureRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.near(distance)))).filter()
  def groupNear(other: FeatureRDD, distance: Distance): GroupJoinRDD = FeatureJoin(this, other, FeatureRelationship(Some(relate.xy.near(distance)))).group()
  def clip(envelope: Envelope): FeatureRDD = new ClippedFeatureRDD(this, envelope)

  /**
   * Returns FeatureRDD with each feature buffered by the specified distance.
   */
  def buffer(distance: Distance): FeatureRDD = {
    new BufferedFeatureRDD(this, GeometricBufferer.byDistance(metadata, distance, false, false))
  }

  /**
   * Returns FeatureRDD with each feature geodetically buffered by the specified distance.
   */
  def geodesicBuffer(distance: Distance): FeatureRDD = {
    // Matches buffer(distance) except that the third argument is true.
    new BufferedFeatureRDD(this, GeometricBufferer.byDistance(metadata, distance, true, false))
  }

  /**
   * Returns FeatureRDD with each feature buffered by the distance specified in an expression.
   * The expression either contains a numeric literal for linear distances (in the units of the sref),
   * or a field name and unit of measure,
   * or a combination of numeric literal, field name and unit of measure.
   * For example, valid expressions for distance in nautical miles are: "as_nautical_miles(5)", "as_distance('5nm')"
   * and "as_nautical_miles(0.5 * ShapeLen_deg)"
   * For linear distances, the FeatureMetadata must contain a SpatialReference.
   */
  def buffer(expression: String): FeatureRDD = {
    new BufferedFeatureRDD(this, GeometricBufferer.byExpression(metadata, expression, false, false))
  }

  /**
   * Returns FeatureRDD with each feature geodetically buffered by the distance specified in expression.
   */
  def geodesicBuffer(expression: String): FeatureRDD = {
    new BufferedFeatureRDD(this, GeometricBufferer.byExpression(metadata, expression, true, false))
  }

  def project(toSref: SpatialReference): FeatureRDD = {
    metadata.sref match {
      // Projecting needs a known source spatial reference.
      case None => throw new SpatialReferenceRequiredException
      // When the spatial references are equal, this RDD itself is returned and no projection runs.
      case Some(sref) if sref == toSref => this
      case _ => new ProjectedFeatureRDD(this, toSref)
    }
  }

  def group(other: FeatureRDD, relationship: FeatureRelationship): GroupJoinRDD = {
    FeatureJoin(this, other, relationship).group()
  }

  /**
   * Returns FeatureRDD whose features are binned to zones of the specified mesh size and/or time cycle.
   * @param size the size of the mesh
   * @param cycle a time-cycle of month-of-year, week-of-year, day-of-week, hour-of-day
   * @return binned feature rdd
   */
  def groupByBins(size: Option[Distance], cycle: Option[TimeCycle] = None): BinnedFeatureRDD = {
    // The mesh size is converted to the units of the spatial reference, so the grid cells line up
    // with the coordinates.
    val sz = size.map { x => x.convertTo(metadata.sref) } // convert size to sref units
    new BinnedFeatureRDD(this, Binner(sz.map(GridMesh(_)), cycle))
  }

  def summarize(other: FeatureRDD, relationship: FeatureRelationship, statistics: Seq[SummaryStatistic]): FeatureRDD = {
    FeatureJoin(this, other, relationship).summarize(statistics)
  }

  def summarizeAll(other: FeatureRDD, relationship: FeatureRelationship): FeatureRDD = {
    summarize(other, relationship, SummaryStatistic.getDefaults(other.metadata.schema.fields))
  }

  /**
   * Bins features and then summarizes statistics
   * @param size the size of the mesh
   * @param cycle a time-cycle of month-of-year, week-of-year, day-of-week, hour-of-day
   * @param statistics the summary statistics to calculate for each bin
   */
  def summarizeByBins(size: Option[Distance], cycle: Option[TimeCycle] = None,
                      statistics: Seq[SummaryStatistic] = SummaryStatistic.recordCountOnly): FeatureRDD = {
    val meshOp = size.map { d: Distance => GridMesh(d.convertTo(metadata.sref)) }
    val binner = Binner(meshOp, cycle)
    new BinnedFeatureRDD(this, binner).summarize(statistics)
  }

  def dissolve(fields: Seq[String], statistics: Seq[SummaryStatistic], overlappingOnly: Boolean = false): FeatureRDD = {
    Dissolve(this, fields, statistics, overlappingOnly)
  }

  /**
   * The new RDD keeps this context and this metadata unchanged. Use it only when the features keep
   * the same schema.
   */
  def applyMetadata(features: RDD[Feature]) = FeatureRDD(ga, features, metadata)
}

class WrappedFeatureRDD(
    @(transient @param) ga: GAContext,
    @(transient @param) parent: RDD[Feature],
    val metadata: FeatureMetadata,
    overrideFastCount: Option[Long] = None) extends FeatureRDD(ga, parent) {

  def this(parent: FeatureRDD, metadata: FeatureMetadata) = this(parent.gaContext, parent, metadata)

  /**
   * The parent's partitions are reused as they are, so any FeaturePartition extents and intervals
   * still serve extentFromPartitions.
   */
  override def getPartitions: Array[Partition] = firstParent[Feature].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    firstParent[Feature].iterator(split, context)
  }

  /**
   * Is None unless a count was given to the constructor. No scan is ever done here.
   */
  override def fastCount: Option[Long] = overrideFastCount

  /**
   * Returns the same supplied value as fastCount, so the estimate is exact when present.
   */
  override def estimateCount: Option[Long] = overrideFastCount
}
