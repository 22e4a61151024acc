/*
 * Parameterless error case whose fixed message reports repeated attributes of interest.
 */
package com.esri.arcgis.gae.op

case class DuplicateAttributes() extends SimilaritySearchException("Attributes of Interest has duplicates")
