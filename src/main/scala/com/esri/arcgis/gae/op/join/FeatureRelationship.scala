/*
 * Combines optional spatial and temporal relationships with attribute relationships between a
 * target and a join feature class. validate checks each defined relationship against both metadata
 * sets and returns one Try per relationship. createTest builds every test once and returns a
 * predicate that needs all defined tests to pass, rejecting pairs with null time or geometry when
 * that test applies.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.FeatureMetadata

import scala.util.Try

/**
  * Complete relationship between two feature classes
  *
  * @param xy XY relationship
  * @param time Temporal relationship
  * @param attributes Attribute relationships
  */
case class FeatureRelationship(xy:Option[SpatialXYRelationship] = None,
                               time:Option[TemporalRelationship] = None,
                               attributes:Seq[AttributeRelationship] = Nil) {

  def validate(targetMetadata:FeatureMetadata, joinMetadata:FeatureMetadata):Seq[Try[Relationship]] = {
    // flatten drops an undefined xy or time, so with neither set and no attributes the result is
    // empty.
    val relationships:Seq[Relationship] = Seq(xy, time).flatten ++ attributes
    relationships.map(_.validate(targetMetadata, joinMetadata))
  }

  def createTest(targetMetadata:FeatureMetadata,
                 joinMetadata:FeatureMetadata):(Feature,Feature) => Boolean = {

    val doAttributeTest = attributes.nonEmpty
    val attributeTest = {
      // Tests are built once here, not for each feature pair.
      val tests = attributes.map(_.makeTest(targetMetadata, joinMetadata))
      (targetAttributes:Feature, joinAttributes:Feature) => tests.forall(_.test(targetAttributes, joinAttributes))
    }

    val doXyTest = xy.isDefined
    // orNull leaves xyTest null when xy is absent, and doXyTest keeps it from being called.
    val xyTest = xy.map(_.makeTest(targetMetadata.sref)).orNull

    val doTimeTest = time.isDefined
    val timeTest = time.map(_.makeTest()).orNull

    (f1:Feature, f2:Feature) => {
      (!doAttributeTest || attributeTest(f1, f2)) &&
        (!doTimeTest || (f1.time != null && f2.time != null && timeTest(f1.time, f2.time))) &&
        (!doXyTest || (f1.geometry != null && f2.geometry != null && xyTest(f1.geometry, f2.geometry)))
    }
  }
}

object FeatureRelationship {
  object RelationshipType extends Enumeration {
    val Space, Time, Attribute = Value
  }
  type RelationshipType = RelationshipType.Value
}
