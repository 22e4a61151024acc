/*
 * Wraps a SparkContext that always uses Kryo with GAKryoRegistrator. The private constructor
 * leaves the companion's apply methods as the only way to build one, and on Windows
 * WindowsSafeLocalFileSystem is added to the Hadoop configuration.
 */
package com.esri.arcgis.gae

import com.esri.arcgis.gae.fs.WindowsSafeLocalFileSystem
import org.apache.hadoop.util.Shell
import org.apache.spark.{SparkConf, SparkContext}

object GAContext {
  def apply(conf: SparkConf): GAContext = new GAContext(conf)

  def apply(master: String, appName: String, conf: SparkConf): GAContext = {
    new GAContext(conf.setMaster(master).setAppName(appName))
  }
}

class GAContext private(conf: SparkConf) {
  conf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
  conf.set("spark.kryo.registrator", "com.esri.arcgis.gae.GAKryoRegistrator")
  /**
   * Both serializer settings must come before this line, because SparkContext copies the conf when
   * it is created.
   */
  val sparkContext = new SparkContext(conf)
  if (Shell.WINDOWS) {
    WindowsSafeLocalFileSystem.addToConfiguration(sparkContext.hadoopConfiguration)
  }
}
