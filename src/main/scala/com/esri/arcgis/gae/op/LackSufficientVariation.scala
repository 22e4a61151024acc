/*
 * Error case that embeds the given attribute text unchanged inside its fixed message.
 */
package com.esri.arcgis.gae.op

case class LackSufficientVariation(attribute: String) extends SimilaritySearchException(s"The following fields lack sufficient variation for use in this analysis: ${attribute}.")
