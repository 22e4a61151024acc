/*
 * Pairs target features with join features that satisfy a feature relationship, working on
 * features held locally. The companion's apply picks the strategy. With no XY relationship, or
 * with geodesic padding, it uses a nested loop over all pairs. Otherwise it indexes the targets in
 * a quadtree, queries it with each join feature's envelope, and requests medium acceleration. Both
 * classes build their relationship test once, at construction, and emit (target, join) pairs.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.binning.{GeodesicPadding, PlanarPadding}
import com.esri.arcgis.gae.geometry.{Envelope, Geometry, GeometryOperator, GeometryType, QuadtreeIndex}
import com.esri.core.geometry.Geometry.GeometryAccelerationDegree

object LocalFeatureJoin extends Serializable {

  def apply(relationship: FeatureRelationship, targetMetadata: FeatureMetadata, joinMetadata: FeatureMetadata): LocalFeatureJoin = {
    relationship match {
      case FeatureRelationship(Some(xy), _, _) =>
        // Geodesic padding must go to the Cartesian join, because the quadtree class throws on it
        // when it computes the envelope inflation.
        xy.getPadding(targetMetadata.sref) match {
          case Some(_: GeodesicPadding) =>
            new LocalCartesianJoin(relationship, targetMetadata, joinMetadata)
          case _ =>
            new LocalQuadtreeJoin(relationship, targetMetadata, joinMetadata,
              Some(GeometryAccelerationDegree.enumMedium))
        }
      case _ =>
        new LocalCartesianJoin(relationship, targetMetadata, joinMetadata)
    }
  }

}

trait LocalFeatureJoin extends Serializable {

  /**
   * Marked transient so that serializing a join does not try to serialize the logger.
   */
  @transient protected val log = LocalizableLogger.forClass(getClass)

  log.debug(s"Initialized local join implementation [${getClass.getSimpleName}]")

  def join(targetFeatures: Iterable[Feature], joinFeatures: Iterable[Feature]): Iterable[(Feature, Feature)]

}

class LocalCartesianJoin(relationship: FeatureRelationship, targetMetadata: FeatureMetadata, joinMetadata: FeatureMetadata)
  extends LocalFeatureJoin {

  private val relationshipTest = relationship.createTest(targetMetadata, joinMetadata)

  /**
   * Every target is tested against every join feature, so the cost is targets times joins. The
   * view defers the tests until the result is iterated, and pairs come out in target order.
   */
  override def join(targetFeatures: Iterable[Feature], joinFeatures: Iterable[Feature]): Iterable[(Feature, Feature)] = {
    targetFeatures.view.flatMap { target =>
      joinFeatures.view.filter(relationshipTest(target, _)).map((target, _))
    }
  }

}

/**
  * Target features are inserted into a Quadtree and queried using join feature envelopes.
  */
class LocalQuadtreeJoin(relationship: FeatureRelationship, targetMetadata: FeatureMetadata, joinMetadata: FeatureMetadata,
                        accelerationDegree: Option[GeometryAccelerationDegree] = None) extends LocalFeatureJoin {

  private val spatialReference = targetMetadata.sref.orNull
  private val relationshipTest = relationship.createTest(targetMetadata, joinMetadata)

  /**
   * This is how far each join envelope is grown before the query. It is the planar padding radius
   * plus the spatial reference tolerance, so radius 10 and tolerance 0.001 give 10.001. Without
   * padding it is just the tolerance, and 0 with no spatial reference.
   */
  private val toleranceWithPaddingXY = relationship.xy.flatMap(_.getPadding(targetMetadata.sref)) match {
    case Some(planar: PlanarPadding) =>
      planar.paddingRadius + targetMetadata.sref.map(_.getTolerance).getOrElse(0.0)
    case Some(_: GeodesicPadding) =>
      throw new InternalError("Geodesic padding is not supported for geometry first join")
    case _ =>
      targetMetadata.sref.map(_.getTolerance).getOrElse(0.0)
  }

  private val accelerationMaxCount = 10000
  /**
   * Only a simple relation type supplies an operator to accelerate with; null here disables
   * acceleration.
   */
  private val accelerationOperatorType = relationship.xy.map(_.relationshipType) match {
    case Some(simpleType: SpatialXYRelationship.SimpleRelationType) => simpleType
    case _ => null
  }

  /**
   * Acceleration needs a requested degree, a simple relation type and polygon or polyline targets.
   */
  private val doAcceleration = accelerationDegree.isDefined && accelerationOperatorType != null &&
    targetMetadata.geometryType.exists(t => t == GeometryType.Polygon || t == GeometryType.Polyline)

  if (doAcceleration)
    log.debug("Acceleration of target features is enabled")

  override def join(targetFeatures: Iterable[Feature], joinFeatures: Iterable[Feature]): Iterable[(Feature, Feature)] = {
    // If either side is empty there can be no pairs, so no array or index is built.
    if (targetFeatures.isEmpty || joinFeatures.isEmpty) {
      return Nil
    }
    // optionally, accelerate the geometries of the first target features
    val collectedTargetFeatures = targetFeatures.toArray
    if (doAcceleration) {
      val simpleOperator = GeometryOperator.simpleRelation(accelerationOperatorType.geometryOperator)
      // At most 10000 targets are accelerated; with 25000 targets only indices 0 to 9999 are.
      for (i <- 0 until math.min(accelerationMaxCount, collectedTargetFeatures.length)) {
        simpleOperator.accelerateGeometry(collectedTargetFeatures(i).geometry, spatialReference,
          accelerationDegree.get)
      }
    }
    if (collectedTargetFeatures.length == 1) {
      // single target: test every join feature directly without building an index
      val target = collectedTargetFeatures.head
      joinFeatures.view.filter(relationshipTest(target, _)).map((target, _))
    } else {
      val spatialIndex = QuadtreeIndex(collectedTargetFeatures)
      // One envelope is reused, and queryEnvelope refills it for each join feature before it is
      // inflated.
      val joinEnvelope = Envelope()
      joinFeatures.flatMap { joinFeature =>
        // Null or empty join geometries match nothing and are skipped before their envelope is
        // read.
        if (Geometry.isNullOrEmpty(joinFeature.geometry)) {
          Nil
        } else {
          joinFeature.geometry.queryEnvelope(joinEnvelope)
          // grow the query envelope by the tolerance plus padding
          if (toleranceWithPaddingXY > 0) joinEnvelope.inflate(toleranceWithPaddingXY, toleranceWithPaddingXY)
          // The index only narrows the targets to envelope candidates; the relationship test
          // decides the real matches.
          spatialIndex.queryIntersects(joinEnvelope)
            .filter(candidateTarget => relationshipTest(candidateTarget, joinFeature))
            .map(target => (target, joinFeature))
        }
      }
    }
  }

}
