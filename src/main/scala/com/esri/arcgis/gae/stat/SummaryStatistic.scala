/*
 * Turns a chosen statistic and field name into a runtime accumulator and into the output column
 * that will hold its result, and converts lists of such choices to and from a JSON array.
 * createAccumulator and getResultField look up the field in the same schema and branch on the same
 * cases, so each accumulator is paired with its result field. RecordCount and SumShape skip the
 * field lookup entirely. The companion builds default lists, which start with a record count
 * followed by the statistics allowed for each field's type, and it reads and writes the JSON form
 * through a private carrier class.
 */
package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.MissingFieldsException
import com.esri.arcgis.gae.stat.SummaryStatistic._
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.sql.types._
import org.json4s.jackson.Serialization

/**
  * Associates a statistic with a field.
  */
case class SummaryStatistic(statistic: Statistic, fieldName: String, outFieldName: Option[String] = None, weightingFunction: Option[SummaryStatisticWeighting] = None) {

  // Creates an accumulator given a schema
  def createAccumulator(schema: StructType): SummaryStatisticAccumulator = {
    // RecordCount and SumShape are matched first because they read no field, so their fieldName
    // may be null, as it is in recordCountOnly.
    statistic match {
      case SummaryStatistic.Statistic.RecordCount =>
        new RecordCountStatistic
      case SummaryStatistic.Statistic.SumShape =>
        new SumShapeStatistic
      case _ =>
        // All other stats require a field index and type checking
        val fieldIndex = GPUtil.fieldIndex(schema, fieldName)
        // A negative index means the name is absent from the schema; this is checked before the
        // type test, so a missing field is reported as missing rather than as a bad type.
        if (fieldIndex < 0)
          throw new MissingFieldsException(Seq(fieldName))
        val dataType = schema(fieldIndex).dataType
        // The type test happens when the accumulator is requested, so an unsupported field type
        // fails here before any accumulator exists.
        if (!statistic.isValidForType(dataType))
          throw new IllegalArgumentException(s"Data type $dataType is not valid for $statistic statistic")
        statistic match {
          case SummaryStatistic.Statistic.Count =>
            new CountNotNullStatistic(fieldIndex)
          case SummaryStatistic.Statistic.Sum =>
            new SumStatistic(fieldIndex)
          case SummaryStatistic.Statistic.SumOfSquares =>
            new SumOfSquaresStatistic(fieldIndex)
          // Min, Max and Range each split on whether any weighting function is present and pick
          // the weighted variant if so; the function itself is not passed along, and the other
          // statistics ignore it.
          case SummaryStatistic.Statistic.Min if weightingFunction.isEmpty =>
            new MinStatistic(fieldIndex)
          case SummaryStatistic.Statistic.Min if weightingFunction.nonEmpty =>
            new WeightedMin(fieldIndex)
          case SummaryStatistic.Statistic.Max if weightingFunction.isEmpty =>
            new MaxStatistic(fieldIndex)
          case SummaryStatistic.Statistic.Max if weightingFunction.nonEmpty =>
            new WeightedMax(fieldIndex)
          case SummaryStatistic.Statistic.Mean =>
            new MeanStatistic(fieldIndex)
          case SummaryStatistic.Statistic.Range if weightingFunction.isEmpty =>
            new RangeStatistic(fieldIndex)
          case SummaryStatistic.Statistic.Range if weightingFunction.nonEmpty =>
            new WeightedRange(fieldIndex)
          case SummaryStatistic.Statistic.SampleStandardDeviation =>
            new StandardDeviationStatisticSample(fieldIndex)
          case SummaryStatistic.Statistic.PopulationStandardDeviation =>
            new StandardDeviationStatisticPopulation(fieldIndex)
          case SummaryStatistic.Statistic.SampleVariance =>
            new VarianceStatisticSample(fieldIndex)
          case SummaryStatistic.Statistic.PopulationVariance =>
            new VarianceStatisticPopulation(fieldIndex)
          case SummaryStatistic.Statistic.Any =>
            new AnyNotNullStatistic(fieldIndex)
        }
    }
  }

  // Gets the resulting field after summary statistics have been calculated
  def getResultField(schema: StructType): StructField = {
    // This follows the same branches as createAccumulator but only checks that the field exists,
    // so a field type that the statistic does not accept fails only when the accumulator is
    // created.
    statistic match {
      case SummaryStatistic.Statistic.RecordCount =>
        // Field-free statistics get no field suffix and are non-nullable; with no outFieldName the
        // column is simply "COUNT".
        StructField(mknm("COUNT", false), DoubleType, false)
      case SummaryStatistic.Statistic.SumShape =>
        StructField(mknm("sum_shape", false), DoubleType, false)
      case _ =>
        // All other stats require a field index
        val fieldIndex = GPUtil.fieldIndex(schema, fieldName)
        if (fieldIndex < 0)
          throw new MissingFieldsException(Seq(fieldName))
        statistic match {
          case SummaryStatistic.Statistic.Count =>
            // Count is the only field statistic that is non-nullable. For field "POP", Sum yields
            // "SUM_POP" unless outFieldName overrides it.
            StructField(mknm("COUNT", true), DoubleType, false)
          case SummaryStatistic.Statistic.Sum =>
            StructField(mknm("SUM", true), DoubleType, true)
          case SummaryStatistic.Statistic.SumOfSquares =>
            StructField(mknm("SQ_SUM", true), DoubleType, true)
          case SummaryStatistic.Statistic.Min =>
            // Min, Max and Range keep the source column type unless weighted, in which case
            // preserveType forces DoubleType.
            StructField(mknm("MIN", true), preserveType(fieldIndex, schema), true)
          case SummaryStatistic.Statistic.Max =>
            StructField(mknm("MAX", true), preserveType(fieldIndex, schema), true)
          case SummaryStatistic.Statistic.Mean =>
            StructField(mknm("MEAN", true), DoubleType, true)
          case SummaryStatistic.Statistic.Range =>
            StructField(mknm("RANGE", true), preserveType(fieldIndex, schema), true)
          case SummaryStatistic.Statistic.SampleStandardDeviation =>
            StructField(mknm("SD", true), DoubleType, true)
          case SummaryStatistic.Statistic.PopulationStandardDeviation =>
            StructField(mknm("SDP", true), DoubleType, true)
          case SummaryStatistic.Statistic.SampleVariance =>
            StructField(mknm("VAR", true), DoubleType, true)
          case SummaryStatistic.Statistic.PopulationVariance =>
            StructField(mknm("VARP", true), DoubleType, true)
          case SummaryStatistic.Statistic.Any =>
            // Any copies the source type directly and never consults the weighting function.
            StructField(mknm("ANY", true), schema(fieldIndex).dataType, true)
        }
    }
  }

  /**
   * An explicit outFieldName replaces the whole name, suffix included: base "MEAN" on field "AGE"
   * gives "MEAN_AGE", while Some("AVG") gives "AVG".
   */
  private def mknm(base: String, appendField: Boolean): String = outFieldName.getOrElse(if (appendField) s"${base}_$fieldName" else base)

  private def preserveType(fieldIndex: Int, schema: StructType): DataType = weightingFunction match {
    case Some(_) => DoubleType // weighted stats are always double regardless of field type
    case _ => schema(fieldIndex).dataType
  }

}

object SummaryStatistic {

  /**
   * The type alias plus the value alias below let SummaryStatistic.Statistic name both the type
   * and its members.
   */
  type Statistic = com.esri.arcgis.gae.stat.Statistic

  val Statistic = com.esri.arcgis.gae.stat.Statistic

  /**
    * Gets the available statistics for a given data type.
    *
    * @param dataType Data type.
    * @return Sequence of valid statistics for the data type.
    */
  def availableForType(dataType: DataType): Seq[Statistic] = dataType match {
    // Numeric fields get eight defaults; population variants, SumOfSquares and Any are valid
    // statistics but are not offered here.
    case _: NumericType =>
      List(
        Statistic.Count, Statistic.Sum, Statistic.Min, Statistic.Max, Statistic.Mean, Statistic.Range,
        Statistic.SampleStandardDeviation, Statistic.SampleVariance
      )
    // Strings only support counting non-null values and picking any value.
    case DataTypes.StringType =>
      List(Statistic.Count, Statistic.Any)
    case _ =>
      // Other types yield no statistics, so the getDefaults methods skip such fields without
      // error.
      Nil // unsupported
  }

  /**
    * Gets default summary statistics for the given fields.
    *
    * @param fields Fields for which to get statistics.
    * @return Summary statistics.
    */
  def getDefaults(fields: Seq[StructField]): Seq[SummaryStatistic] = {
    // The record count always comes first, so an empty field list still returns one entry.
    recordCountOnly ++
      fields.flatMap { field =>
        availableForType(field.dataType).map(availableStatistic => SummaryStatistic(availableStatistic, field.name))
      }
  }

  /**
    * Gets default summary statistics for the given fields.
    *
    * @param schema     Schema.
    * @param fieldNames Names of fields for which to get statistics.
    * @return Summary statistics.
    */
  def getDefaults(schema: StructType, fieldNames: Seq[String]): Seq[SummaryStatistic] = {
    recordCountOnly ++
      fieldNames.flatMap { fieldName =>
        // Names are matched case-insensitively against the first matching schema field, and the
        // schema's spelling is what gets stored; an unknown name throws.
        val field = schema.find(_.name.equalsIgnoreCase(fieldName)).getOrElse(throw new IllegalArgumentException(s"""Field "$fieldName" does not exist."""))
        availableForType(field.dataType).map(availableStatistic => SummaryStatistic(availableStatistic, field.name))
      }
  }

  /**
    * Gets distinct field names in the given sequence of summary statistics.
    *
    * @param statistics Summary statistics.
    * @return Distinct sequence of field names.
    */
  def getParticipatingFields(statistics: Seq[SummaryStatistic]): Seq[String] = statistics.map(_.fieldName).filter(_ != null).distinct

  /**
    * Creates and returns a single record count instance.
    *
    * @return Sequence containing one summary statistic for record count.
    */
  def recordCountOnly: Seq[SummaryStatistic] = Seq(SummaryStatistic(SummaryStatistic.Statistic.RecordCount, null))

  /**
   * The weighting function is not part of the JSON form, so parsed statistics always have None for
   * it.
   */
  def fromJson(json: String): Seq[SummaryStatistic] = {
    import org.json4s.DefaultFormats
    implicit val formats = DefaultFormats
    import Statistic._
    // Expects a JSON array of objects keyed statisticType, onStatisticField and an optional
    // outStatisticFieldName.
    Serialization.read[Seq[StatisticJsonObject]](json).map {
      j =>
        SummaryStatistic(fromTypeString(j.statisticType), j.onStatisticField, j.outStatisticFieldName)
    }
  }

  def toJson(statistics: Seq[SummaryStatistic]): String = {
    import org.json4s.DefaultFormats
    implicit val formats = DefaultFormats
    import Statistic._
    Serialization.write(
      statistics.map { summaryStatistic =>
        // The weighting function is dropped, so a write followed by a read loses it.
        StatisticJsonObject(statisticType = toTypeString(summaryStatistic.statistic), onStatisticField = summaryStatistic.fieldName, outStatisticFieldName = summaryStatistic.outFieldName)
      }
    )
  }

  /**
   * The parameter names double as the JSON keys for both reading and writing.
   */
  private case class StatisticJsonObject(statisticType: String, onStatisticField: String, outStatisticFieldName: Option[String] = None)
}
