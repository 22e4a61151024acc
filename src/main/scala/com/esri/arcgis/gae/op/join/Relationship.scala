/*
 * Defines the contract for a join relationship: it names the dimension it constrains and checks
 * itself against target and join metadata, returning the relationship or a failure in a Try.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.op.join.Relationship.Dimension
import com.esri.arcgis.gae.rdd.FeatureMetadata

import scala.util.Try

trait Relationship extends Serializable {

  val dimension: Dimension

  def validate(targetMetadata: FeatureMetadata,
               joinMetadata: FeatureMetadata): Try[Relationship]

}

object Relationship extends Serializable {

  object Dimension extends Enumeration {
    val SpaceXY, Time, Attribute = Value
  }
  type Dimension = Dimension.Value

}
