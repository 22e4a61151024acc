package com.esri.arcgis.gae.op

/**
 * Similarity-search error whose message demands at least two candidate features.
 */
case class AtLeastTwoCandidates() extends SimilaritySearchException(
  "Too few records for analysis. This tool requires at least 2 Candidate Features to compute results."
)
