package com.esri.arcgis.gae.op

/**
 * Similarity-search error whose message caps Number Of Results at 10000.
 */
case class NumberOfResultsGreaterThanThreshold() extends SimilaritySearchException(
  "Number Of Results must be less than or equal to 10000."
)
