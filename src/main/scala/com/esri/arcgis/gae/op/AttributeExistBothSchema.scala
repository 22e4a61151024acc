/*
 * Parameterless error case whose fixed message requires a field to exist in both layers.
 */
package com.esri.arcgis.gae.op

case class AttributeExistBothSchema() extends SimilaritySearchException("Fields attribute must be in both the reference and candidate search layers")
