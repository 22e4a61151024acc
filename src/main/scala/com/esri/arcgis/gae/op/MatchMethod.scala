/*
 * Two match-method choices; sealing lets the compiler check matches for exhaustiveness.
 */
package com.esri.arcgis.gae.op

sealed trait MatchMethod
object MatchMethod {

  case object AttributeValues extends MatchMethod
  case object AttributeProfiles extends MatchMethod
}
