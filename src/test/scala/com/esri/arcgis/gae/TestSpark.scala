package com.esri.arcgis.gae

import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import org.apache.spark.SparkConf

/**
 * One GAContext on a local master, shared by every test class in the JVM, and a way to turn
 * features made in a test into a FeatureRDD.
 */
object TestSpark {

  lazy val ga: GAContext = GAContext("local[2]", "gae-test", new SparkConf().set("spark.ui.enabled", "false"))

  def features(metadata: FeatureMetadata, features: Feature*): FeatureRDD =
    FeatureRDD(ga, ga.sparkContext.parallelize(features, 2), metadata)
}
