/*
 * Builds four timed point features in a local Spark context, then runs three actions on the same
 * FeatureRDD and prints each result: the extent, the summed area of 100 m buffers, and statistics
 * per 1 km bin. The metadata must describe the single attribute that each Feature holds.
 */
package example

import com.esri.arcgis.gae.{Feature, GAContext}
import com.esri.arcgis.gae.geometry.{Distance, GeometryType, Point}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.SummaryStatistic
import com.esri.arcgis.gae.time.{Instant, TimeType}
import com.esri.core.geometry.SpatialReference
import org.apache.spark.SparkConf
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}

/**
 * Starts a GAContext on a local master, builds a few timed points in web mercator, and prints the
 * extent, the area of their 100 m buffers, and a count and mean per 1 km grid cell.
 */
object Example {

  def main(args: Array[String]): Unit = {
    val ga = GAContext("local[2]", "gae-example", new SparkConf().set("spark.ui.enabled", "false"))
    val metadata = FeatureMetadata(StructType(Seq(StructField("speed", DoubleType))),
      sref = Some(SpatialReference.create(3857)), geometryType = Some(GeometryType.Point), timeType = Some(TimeType.Instant))
    val points = Seq((100.0, 100.0, 10.0), (400.0, 700.0, 20.0), (1500.0, 200.0, 30.0), (1800.0, 1900.0, 40.0))
    // zipWithIndex gives i from 0 to 3, so the four instants are 0, 1000, 2000 and 3000. Each
    // attribute array holds only speed, matching the one-field schema.
    val features = FeatureRDD(ga, ga.sparkContext.parallelize(points.zipWithIndex.map { case ((x, y, speed), i) =>
      Feature(Array(speed), Point(x, y), Instant(1000L * i))
    }), metadata)

    val extent = features.extent()
    println(f"extent: (${extent.getXMin}%.0f, ${extent.getYMin}%.0f) - (${extent.getXMax}%.0f, ${extent.getYMax}%.0f)")

    // calculateArea2D is planar, in squared coordinate units.
    val bufferArea = features.buffer(Distance(100, "meters")).map(_.geometry.calculateArea2D()).sum()
    println(f"area of the 100 m buffers: $bufferArea%.0f m2")

    val statistics = SummaryStatistic.getDefaults(metadata.schema.fields)
    val bins = features.summarizeByBins(Some(Distance(1, "kilometers")), None, statistics)
    println("per 1 km cell: " + bins.metadata.schema.fieldNames.mkString(", "))
    // Sorting by cell area and then the first attribute makes the printed order fixed, whatever
    // order collect returns.
    bins.collect().sortBy(f => (f.geometry.calculateArea2D(), f(0).toString)).foreach { f =>
      println(f.cloneAttributes().mkString("  ", ", ", ""))
    }
    ga.sparkContext.stop()
  }
}
