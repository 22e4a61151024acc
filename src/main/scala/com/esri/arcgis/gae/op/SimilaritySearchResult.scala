/*
 * Immutable case class bundling a feature RDD, string-keyed summary statistics and one input
 * feature.
 */
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.FeatureRDD

case class SimilaritySearchResult(featureRdd: FeatureRDD, summaryStats: Map[String, SummaryStatsDescription], InputFeature: Feature)
