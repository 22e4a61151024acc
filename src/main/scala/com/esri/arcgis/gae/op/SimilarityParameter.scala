/*
 * Sealed set of three similarity choices, so matches over them get exhaustiveness checks.
 */
package com.esri.arcgis.gae.op

sealed trait SimilarityParameter
object SimilarityParameter {

  case object MostSimilar extends SimilarityParameter
  case object LeastSimilar extends SimilarityParameter
  case object Both extends SimilarityParameter
}
