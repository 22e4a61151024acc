/*
 * An exception recording the relationship dimension, operator, target type and join type.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.op.join.Relationship.Dimension

case class InvalidRelationshipException(relationshipType: Dimension, operator: String, targetType: String, joinType: String) extends Exception
