/*
 * Bundles feature metadata, track field names and the geodesic flag for track operations.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.rdd.FeatureMetadata

case class OpContext(featureMetadata: FeatureMetadata, trackField: Seq[String], geodesic: Boolean)
