/*
 * Groups features by the values of the named fields, folds each group into the requested
 * statistics with Spark's combineByKey, and returns one feature per group with a schema built to
 * match.
 */
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.{SummaryStatistic, SummaryStatisticsCombiner}
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.sql.types.StructType

object SummarizeAttributes {

  def apply(features: FeatureRDD,
            groupFields: Seq[String],
            statistics: Seq[SummaryStatistic]): FeatureRDD = {
    val statisticsCombiner = SummaryStatisticsCombiner(features.metadata.schema, statistics)
    val groupIndexes = GPUtil.fieldIndexes(features.metadata.schema, groupFields)
    // The key is the sequence of group-field values in groupFields order, so only features equal
    // on every group field share a group.
    val summarized = features.keyBy(ft => groupIndexes.map(ft(_)))
      .combineByKey(statisticsCombiner.combiner, statisticsCombiner.mergeValue, statisticsCombiner.mergeCombiners)
      .map {
        // Row layout is group values first, then one result per statistic, mirroring the schema
        // assembled below.
        case (group, summaries) => Feature(group.toArray[Any] ++ summaries.map(_.getResult), null, null)
      }

    val groupPartialSchema = groupIndexes.map(features.metadata.schema(_))
    val summaryPartialSchema = statisticsCombiner.resultSchema
    val newSchema = GPUtil.ensureAllFieldsNamesAreUnique(StructType(groupPartialSchema ++ summaryPartialSchema))

    FeatureRDD(features.gaContext, summarized, FeatureMetadata(newSchema))
  }

}
