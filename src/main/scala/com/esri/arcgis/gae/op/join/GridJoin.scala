package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.rdd._
import com.esri.arcgis.gae.stat.SummaryStatistic

import scala.annotation.meta.param

/**
  * Join using grid partitioning
  */
class GridJoin private(@(transient @param) left:FeatureRDD,
                       @(transient @param) right:FeatureRDD,
                       @(transient @param) relationship:FeatureRelationship,
                       @(transient @param) parm:JoinParams = JoinParams()) extends FeatureJoin(left, right) with Serializable {

  /**
    * Group the right feature attributes by the left features they join to
    *
    * @return Grouped pairs of left feature and grouped right feature attributes
    */
  override def group():GroupJoinRDD = {

    // Check for geometric or temporal relationship
    if (relationship != null && relationship.xy == None && relationship.time == None)
      // Only an attribute-only relationship is rejected here; a null relationship passes through
      // to SpaceTimeJoin.
      sys.error("Spatial or temporal relationship must be defined")

    // Join
    val joined = SpaceTimeJoin(left, right, relationship, parm).run()

    new GroupJoinRDD(
      left.gaContext,
      joined,
      left.metadata,
      right.metadata)
  }

  /**
    * Summarizes the right feature attributes for each left feature
    *
    * @param statistics Summary statistics
    * @return Left features with summarized right feature attributes
    */
  override def summarize(statistics:Seq[SummaryStatistic]):FeatureRDD = {

    // GeodesicNear goes through the grouped join
    if (relationship != null && relationship.xy.isDefined && relationship.xy.get != null &&
      relationship.xy.get.relationshipType.isInstanceOf[SpatialXYRelationship.Type.GeodesicNear] &&
      relationship.time == None && relationship.attributes == Nil) {
      // This branch must come before the spatial-only one, or a lone GeodesicNear would go to
      // SummarySpatialJoin.
      group().summarize(statistics)
    }
    // Spatial-only relationship
    else if (relationship != null && relationship.xy.isDefined &&
      relationship.time == None && relationship.attributes == Nil) {
      SummarySpatialJoin(left, right, statistics, relationship.xy.get, parm).run()
    }
    // Generic summary join
    else if (relationship != null && (relationship.xy.isDefined || relationship.time.isDefined)) {
      // Spatial combined with time or attributes, or time alone, needs the full grouped join.
      group().summarize(statistics)
    }
    else {
      // A null or attribute-only relationship ends here.
      sys.error("A relationship must be specified for feature join")
    }
  }

  /**
    * Filters the left features based on the existence of features in the right
    *
    * @return Filtered left features
    */
  override def filter():FeatureRDD = {
    // Filtering is a summary with no statistics.
    summarize(Nil)
  }
}

object GridJoin extends Serializable {
  /**
    * Join using grid partitioning
    *
    * @param left Target feature RDD
    * @param right Join feature RDD
    * @param relationship Feature relationship
    * @param parm Join parameter
    */
  def apply(left:FeatureRDD,
            right:FeatureRDD,
            relationship:FeatureRelationship,
            parm:JoinParams = JoinParams()):GridJoin = {
    // The constructor is private, so this is the only way to build a GridJoin.
    new GridJoin(left, right, relationship, parm)
  }
}
