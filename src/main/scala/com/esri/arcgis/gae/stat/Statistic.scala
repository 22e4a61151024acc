package com.esri.arcgis.gae.stat

import org.apache.spark.sql.types._

/**
  * Represents the type of summary statistic to calculate
  */
sealed trait Statistic {
  def typeString: String
  def isValidForType(dataType: DataType): Boolean
  def on(field: String,
         outFieldName: Option[String] = None,
         weightingFunction: Option[SummaryStatisticWeighting] = None) =
    // this is passed in as the statistic, so Sum.on("x") gives a SummaryStatistic for Sum over
    // field "x". The output name and the weighting stay None unless given.
    SummaryStatistic(statistic = this, fieldName = field, outFieldName = outFieldName, weightingFunction = weightingFunction)
}

object Statistic {

  /** Statistic representing the total record count.  Accepts any type of field. */
  case object RecordCount extends Statistic {

    override def typeString: String = "record_count"

    override def isValidForType(dataType: DataType): Boolean = true
  }

  /** Statistic representing the count of field values.  Accepts any type of field. */
  case object Count extends Statistic {

    override def typeString: String = "count"

    override def isValidForType(dataType: DataType): Boolean = true
  }

  /** Statistic representing the sum of field values.  Only accepts numeric field types. */
  case object Sum extends Statistic {

    override def typeString: String = "sum"

    /**
     * NumericType includes integral, floating-point and DecimalType fields. Every numeric-only
     * statistic below uses this same check.
     */
    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing the sum of field values squared.  Only accepts numeric field types. */
  case object SumOfSquares extends Statistic {

    override def typeString: String = "sq_sum"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing the minimum field value.  Accepts numeric and string field types. */
  case object Min extends Statistic {

    override def typeString: String = "min"

    /**
     * StringType is the only non-numeric type accepted. DateType, TimestampType, BooleanType and
     * BinaryType are rejected.
     */
    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType] || dataType == StringType
  }

  /** Statistic representing the maximum field value.  Accepts numeric and string field types. */
  case object Max extends Statistic {

    override def typeString: String = "max"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType] || dataType == StringType
  }

  /** Statistic representing the average of field values.  Only accepts numeric field types. */
  case object Mean extends Statistic {

    override def typeString: String = "avg"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing the range (max - min) of field values.  Only accepts numeric field types. */
  case object Range extends Statistic {

    override def typeString: String = "range"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing the sampled variance of field values (division by n-1).  Only accepts numeric field types. */
  case object SampleVariance extends Statistic {

    override def typeString: String = "var"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing the population variance of field values (division by n).  Only accepts numeric field types. */
  case object PopulationVariance extends Statistic {

    override def typeString: String = "varp"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing the sampled standard deviation of field values (division by n-1).  Only accepts numeric
    * field types. */
  case object SampleStandardDeviation extends Statistic {

    override def typeString: String = "stddev"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing the population standard deviation of field values (division by n).  Only accepts numeric
    * field types. */
  case object PopulationStandardDeviation extends Statistic {

    override def typeString: String = "stddevp"

    override def isValidForType(dataType: DataType): Boolean = dataType.isInstanceOf[NumericType]
  }

  /** Statistic representing any field value.  Accepts any field type. */
  case object Any extends Statistic {

    override def typeString: String = "any"

    override def isValidForType(dataType: DataType): Boolean = true
  }

  /** Statistic summing the shapes of the features.  Accepts any field type. */
  case object SumShape extends Statistic {

    override def typeString: String = "sum_shape"

    override def isValidForType(dataType: DataType): Boolean = true
  }

  /**
   * Each new case object has to be added here by hand, because the sealed trait does not list its
   * members. The order here differs from the order of the declarations above.
   */
  lazy val allStatistics = Seq(RecordCount, Count, Any, Sum, SumOfSquares, Min, Max, Mean, Range,
                        SampleVariance, SampleStandardDeviation, PopulationVariance, PopulationStandardDeviation, SumShape)

  /** Creates a statistic from its string type */
  def fromTypeString(statisticString: String): Statistic = statisticString.toLowerCase match {
    // Input is lowercased before matching, so "AVG" and "Mean" both give Mean, and every alias
    // below must be written in lowercase or it can never match. Every typeString has a case, so
    // what toTypeString writes reads back.
    case "record_count" => RecordCount
    case "sum_shape" => SumShape
    case "count" => Count
    case "sum" => Sum
    case "sq_sum" => SumOfSquares
    case "min" => Min
    case "max" => Max
    case "avg" | "average" | "mean" => Mean
    case "stddev" | "stddevs" | "standarddeviation" | "standarddeviationsample" | "samplestandarddeviation" => SampleStandardDeviation
    case "stddevp" | "standarddeviationpopulation" | "populationstandarddeviation" => PopulationStandardDeviation
    case "var" | "variance" => SampleVariance
    case "varp" | "variancepopulation" => PopulationVariance
    case "range" => Range
    case "any" => Any
    // The message shows the lowercased text, not the caller's original spelling.
    case s => throw new IllegalArgumentException(s"Invalid statistic type: $s")
  }

  /** Converts a statistic to a string */
  def toTypeString(statistic: Statistic): String = statistic.typeString
}
