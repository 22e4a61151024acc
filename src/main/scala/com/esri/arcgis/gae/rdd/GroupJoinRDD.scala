package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.stat.{Summarizer, SummaryStatistic}
import com.esri.arcgis.gae.time.{TimeCycle, TimeType}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.{Partition, TaskContext}

/**
  * RDD that represents a 1:M or M:M relationship between Features from two FeatureRDDs.
  * Returns an RDD of (Feature, Feature).
  * Groups are identified by unique instances of the left Feature, which means they may contain duplicates
  * if the left FeatureRDD is not unique with respect to id.
  *
  * @param ga            Spark Geo Analytics context.
  * @param prev          RDD[(Feature,Feature)].
  */
class GroupJoinRDD(
    @transient private val ga: GAContext,
    @transient private val prev: RDD[(Feature, Feature)],
    @transient val leftMetadata: FeatureMetadata,
    @transient val rightMetadata: FeatureMetadata
  ) extends RDD[(Feature, Feature)](prev) {

  override protected def getPartitions: Array[Partition] = prev.partitions

  override def compute(split: Partition, context: TaskContext): Iterator[(Feature, Feature)] =
    firstParent.iterator(split, context)

  /**
   * Emits one row per time slice of the right Feature. The left Feature takes the slice interval
   * as its time and (id, slice) as its id, so each slice forms its own group. A pair whose time
   * yields no slices is dropped.
   */
  def panelize(cycle: TimeCycle): GroupJoinRDD = {
    val panelData = flatMap { case (f1, f2) =>
      cycle.slices(f2.time).map { s =>
        val interval = cycle.sliceInterval(s)
        // composite id of the original id and the slice index
        (f1.copyFeature(time = interval).setid((f1.id, s)), f2)
      }
    }
    // Left time type becomes Interval because every left time is now a slice interval.
    new GroupJoinRDD(ga, panelData, leftMetadata.copy(timeType = Some(TimeType.Interval)), rightMetadata)
  }

  /**
    * Computes default statistics on the right Feature attributes for each group.
    * @return FeatureRDD containing the left Features with statistics appended.
    */
  def summarizeAll(): FeatureRDD = summarize(SummaryStatistic.getDefaults(rightMetadata.schema))

  /**
    * Computes statistics on the right Feature attributes for each group.
    * @return FeatureRDD containing the left Features with statistics appended.
    */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    val summarizer = Summarizer(rightMetadata.schema, statistics)
    val combined = summarizer.summarizeToArray(this)
    // Statistic values are appended after the left attributes, in the order of
    // summarizer.resultSchema.
    val flattened = combined.map(x => x._1.withAttributesAppended(x._2))
    val newSchema = GroupJoinRDD.getCombinedSchema(leftMetadata.schema.fields, summarizer.resultSchema)
    FeatureRDD(ga, flattened, leftMetadata.copy(schema = newSchema))
  }

  /**
    * Transforms the GroupJoinRDD into a FeatureRDD, concatenating the attributes of each Feature.
    * @return new FeatureRDD with
    *         left.attributeCount + right.attributeCount attributes and
    *         one row per (left, right) pair.
    */
  def toFeatureRDD(): FeatureRDD = {
    val newSchema = GroupJoinRDD.getCombinedSchema(leftMetadata.schema.fields, rightMetadata.schema.fields)
    FeatureRDD(
      ga,
      prev.map(item => item._1.withAttributesAppended(item._2)),
      leftMetadata.copy(schema = newSchema)
    )
  }
}

object GroupJoinRDD extends Serializable {
  /**
   * A right column whose name is already on the left gets a "join_" prefix. For example, left [id,
   * name] and right [name, val] give [id, name, join_name, val].
   */
  def getCombinedSchema(leftCols: Array[StructField], rightCols: Array[StructField]): StructType = {
    val leftNames = leftCols.map(_.name)
    new StructType(
      leftCols ++ rightCols.map { fld =>
        StructField(if (leftNames.contains(fld.name)) "join_" + fld.name else fld.name, fld.dataType, fld.nullable)
      }
    )
  }
}
