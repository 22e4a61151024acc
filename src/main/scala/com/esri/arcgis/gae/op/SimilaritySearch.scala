/*
 * Ranks candidate features by how closely their numeric attributes match a reference, working on
 * Spark RDDs. computeSimilaritySearch checks its inputs and then takes one of two paths, one
 * scored by squared z-score differences and one by cosine of z-score vectors. Both paths drop rows
 * with nulls in the chosen fields, convert those fields to Double and reduce several reference
 * rows to one feature of means. They then gather count, mean, population standard deviation, min
 * and max over the candidates plus the reference, and z-score every row with them. Each candidate
 * is scored and the requested most and/or least similar ones are ranked. The output holds the
 * reference rows and the ranked candidates, under a schema built to match the attribute layout the
 * row builders produce.
 */
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.{Statistic, SummaryStatistic, SummaryStatisticsCombiner}
import com.esri.arcgis.gae.util.NumberUtil._
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._

import scala.collection.immutable.ListMap
import scala.collection.mutable.{ArrayBuffer, ListBuffer}

/**
 * Its methods are called inside Spark row closures and combiners, so the object is Serializable.
 */
object SimilaritySearch extends Serializable {

  /**
   * Transient and lazy, so the logger is not serialized with the object; each JVM creates its own
   * on first use.
   */
  @transient private lazy val log = LocalizableLogger.forClass[SimilaritySearch.type]
  /**
   * Largest result count served by the single-key top-N combiner in getOrderedResultFeatures;
   * larger requests use a full distributed sort with zipWithIndex instead.
   */
  private val combinerResultThreshold : Int = 10000
  /**
   * Example: 0.123456 * 10000 = 1234.56, Math.round gives 1235, and dividing back gives 0.1235.
   */
  private val fourDecimalsScale : Double = 10000.0 //used to round a double to 4 decimal places

  /**
    * Compute similaritysearch
    *
    * @param referenceFeatures Reference table
    * @param candidateFeatures Candidate table
    * @param attributesOfInterest Attribute fields of interest
    * @param mostOrLeastSimilar MostSimilar, LeastSimilar, Or Both
    * @param matchMethod AttributeValues or AttributeProfiles
    * @param numResults Number of candidate features
    * @param fieldsToAppend Fields to be appended
    * @return SimilaritySearchResult
    */
   def computeSimilaritySearch(
    referenceFeatures: FeatureRDD,
    candidateFeatures: FeatureRDD,
    attributesOfInterest: Seq[String],
    mostOrLeastSimilar: SimilarityParameter,
    matchMethod: MatchMethod,
    numResults: Int,
    fieldsToAppend: Option[Seq[String]]): SimilaritySearchResult = {

    log.debug(s"Input Parameters:$matchMethod,$mostOrLeastSimilar,$numResults,$attributesOfInterest,$fieldsToAppend")

    // The two methods share validation and preparation and differ in the score and its direction:
    // a lower sum of squared differences means more similar, while a higher cosine means more
    // similar.
    matchMethod match {
      case MatchMethod.AttributeValues => computeAttributeValues(
        referenceFeatures,
        candidateFeatures,
        mostOrLeastSimilar,
        attributesOfInterest,
        numResults,
        fieldsToAppend)

      case MatchMethod.AttributeProfiles => computeAttributeProfileCosine(
        referenceFeatures,
        candidateFeatures,
        mostOrLeastSimilar,
        attributesOfInterest,
        numResults,
        fieldsToAppend)
    }
  }

  /**
    * Compute attribute values
    *
    * @param referenceRDD Reference table
    * @param candidateRDD Candidate table
    * @param mostOrLeastSimilar MostSimilar, LeastSimilar, Or Both
    * @param selectedAttributes Attribute fields of interest
    * @param numOfResults Number of candidate features
    * @param fieldsToAppend Fields to be appended
    * @return SimilaritySearchResult
    */
  private def computeAttributeValues(
       referenceRDD: FeatureRDD,
       candidateRDD: FeatureRDD,
       mostOrLeastSimilar: SimilarityParameter,
       selectedAttributes: Seq[String],
       numOfResults: Int,
       fieldsToAppend: Option[Seq[String]]): SimilaritySearchResult = {

    // Checks run in this order, so the first failing rule decides the exception; e.g. numOfResults
    // = 0 with an empty attribute list raises EmptyNumberOfResults.
    if (referenceRDD == null)
      throw new AtleastOneReferenceFeature

    if (candidateRDD == null)
      throw new AtLeastTwoCandidateRecords

    if (numOfResults == 0)
      throw new EmptyNumberOfResults

    if (numOfResults < 0)
      throw new NegativeResults

    if (selectedAttributes.isEmpty)
      throw new EmptyAttributeOfInterest

    // Presence is tested case-insensitively here, while selectedFieldTypeValidity matches names
    // exactly.
    if (anyAttributeMissingFromSchemas(referenceRDD.metadata.schema, candidateRDD.metadata.schema, selectedAttributes))
      throw new AttributeExistBothSchema

    // Duplicates are rejected after the presence check; e.g. [a, b, a] fails here even though
    // every name exists in both schemas.
    val distinctAttributes = selectedAttributes.distinct
    if (selectedAttributes.size != distinctAttributes.size)
      throw new DuplicateAttributes

    if (!selectedFieldTypeValidity(referenceRDD.metadata.schema, candidateRDD.metadata.schema, selectedAttributes))
      throw new SelectedFieldTypeRequired

    val referenceAttributes = selectedAttributes

    // Output columns: with None, all candidate fields; with a non-empty list, the selected names
    // followed by the appended ones, kept in that order where an exact candidate field name
    // matches; with an empty list, the selected names alone. The if handles None, so the match
    // only ever sees Some.
    val finalSchemaAttributes = if (fieldsToAppend.isEmpty){
      candidateRDD.metadata.schema.map(f => f.name)
    }
    else {
      fieldsToAppend match {
        case Some(fieldsToAppend) => if (fieldsToAppend.nonEmpty) (selectedAttributes ++ fieldsToAppend).intersect(candidateRDD.metadata.schema.map(f => f.name)) else selectedAttributes
      }
    }

    // Index-to-name map of the selected fields, sorted by reference schema position; its values
    // fix the attribute order used for statistics, z-scores and the reference vector.
    val orderedReferenceSelectedAttributeIndexMap = getSortedAttributeMap(referenceRDD, distinctAttributes)
    val orderedReferenceSelectedAttributes = orderedReferenceSelectedAttributeIndexMap.values.toArray
    val orderedReferenceSelectedFieldIndexes = orderedReferenceSelectedAttributeIndexMap.keys.toArray

    // Candidate indexes are used only for null filtering and Double conversion; the candidate
    // projection further down goes by name.
    val orderedCandidateSelectedAttributeIndexMap = getSortedAttributeMap(candidateRDD, distinctAttributes)
    val orderedCandidateSelectedFieldIndexes = orderedCandidateSelectedAttributeIndexMap.keys.toArray

    // Reference lookups cover only the selected attributes, so in reference output rows every
    // appended field comes out null.
    val referenceAttributeIndexMap = getUnsortedAttributeMap(referenceRDD, referenceAttributes)

    val finalSchemaIndexMap = getUnsortedAttributeMap(candidateRDD, finalSchemaAttributes)
    // Two index arrays aligned with finalSchemaAttributes, one into reference rows and one into
    // candidate rows, holding -1 where a name has no field.
    val combinedFinalSchemaIndexArray = getFinalSchemaIndex(finalSchemaAttributes, referenceAttributeIndexMap, finalSchemaIndexMap)

    // After sorting, any -1 key would be the smallest, so testing element 0 catches it.
    if (orderedReferenceSelectedFieldIndexes.nonEmpty && orderedReferenceSelectedFieldIndexes(0) != -1) {
      // Rows with a null in any selected field are removed from both inputs before any statistic
      // is taken, so counts and means cover complete rows only.
      val (filteredReferenceRDD, filteredCandidateRDD) = filterCorruptedRecords(referenceRDD, candidateRDD, orderedReferenceSelectedFieldIndexes, orderedCandidateSelectedFieldIndexes)

      val (doubleTypeFilteredReferenceRDD, doubleTypeFilteredCandidateRDD) = convertRDDAttributesToDoubleType(filteredReferenceRDD,
        filteredCandidateRDD,
        orderedReferenceSelectedFieldIndexes,
        orderedCandidateSelectedFieldIndexes)

      // Several reference rows collapse into one feature of per-attribute means; a single row is
      // used as it is; an empty reference throws inside the call.
      val singleReferenceFeatureArray = getCompositeReferenceFeature(doubleTypeFilteredReferenceRDD, orderedReferenceSelectedFieldIndexes, orderedReferenceSelectedAttributes)
      if(singleReferenceFeatureArray.isEmpty)
        throw new AtleastOneReferenceFeature

      // Keeps only the selected values in sorted attribute order, so this feature lines up slot by
      // slot with the statistics blocks.
      val singleSelectedReferenceFeature = Feature(orderedReferenceSelectedFieldIndexes.map(i => singleReferenceFeatureArray(0)(i)), singleReferenceFeatureArray(0).geometry, singleReferenceFeatureArray(0).time)

      // Candidates are projected by name in the reference's attribute order, so both sides share
      // one column order even if the two schemas order their fields differently.
      val selectedCandidateRDD = doubleTypeFilteredCandidateRDD.select(orderedReferenceSelectedAttributes: _*)

      val summaryStats = getSummaryStats(singleSelectedReferenceFeature, selectedCandidateRDD, orderedReferenceSelectedAttributes, orderedReferenceSelectedFieldIndexes)

      if (summaryStats == null)
        throw new AtLeastTwoCandidateRecords

      // Slot 0 is the first attribute's RecordCount, which includes the reference feature folded
      // in by getStatsForReferenceAndCandidateRDD, hence the minus one; e.g. 10 candidates give
      // 11.0 and so 10.
      val doubleTypeFilteredCandidateRecordCount = summaryStats(0).asInstanceOf[Double].toInt - 1

      // Scoring goes ahead only with three or more candidate rows; 0 to 2 candidates raise
      // AtLeastTwoCandidateRecords.
      if (doubleTypeFilteredCandidateRecordCount != 0 && doubleTypeFilteredCandidateRecordCount > 2) {
        val attributeDescription = getResultFormattedSummaryStats(summaryStats, orderedReferenceSelectedAttributes)

        val lackSufficientVariationAttr = ArrayBuffer[String]()
        // The deviation tested here has already been rounded to four decimals, so any value below
        // 0.00005 counts as zero. All such attributes are gathered and reported together, because
        // a zero deviation would be a zero divisor in the z-score.
        attributeDescription foreach { stats => if (stats._2.PopulationStandardDeviation == 0.0) lackSufficientVariationAttr += stats._1 }
        if (lackSufficientVariationAttr.size != 0)
          throw new LackSufficientVariation(lackSufficientVariationAttr.mkString(","))

        val (referenceStandardized, candidateStandardized) = getNormalizedValues(summaryStats, singleSelectedReferenceFeature, selectedCandidateRDD)

        // zip pairs rows by position, so it relies on candidateStandardized being derived row by
        // row from filteredCandidateRDD; Spark's zip needs equal partition counts and equal
        // element counts per partition. The original rows, not the Double-converted ones, supply
        // the output attribute values.
        val simIndexCandidatePair = candidateStandardized.zip(filteredCandidateRDD).map(row =>
          getSumOfSquaredDiffWithResultFeatures(row, combinedFinalSchemaIndexArray, referenceStandardized)
        )

        // cosineFlag = false makes smaller sums rank as more similar.
        val resultFeatures = getResultFeatures(simIndexCandidatePair, filteredReferenceRDD, filteredCandidateRDD, summaryStats, numOfResults, mostOrLeastSimilar,
          doubleTypeFilteredCandidateRecordCount, combinedFinalSchemaIndexArray, cosineFlag = false)

        val resultFeatureRDD = getResultFeatureRDDWithSchema(resultFeatures, filteredCandidateRDD, mostOrLeastSimilar, finalSchemaAttributes, cosineFlag = false)

        SimilaritySearchResult(resultFeatureRDD, attributeDescription, singleSelectedReferenceFeature)
      } else
        throw new AtLeastTwoCandidateRecords
    }
    else
      throw new EmptyAttributeOfInterest
  }

  /**
    * Compute attribute profile cosine
    *
    * @param referenceRDD Reference table
    * @param candidateRDD Candidate table
    * @param mostOrLeastSimilar MostSimilar, LeastSimilar, Or Both
    * @param selectedAttributes Attribute fields of interest
    * @param numOfResults Number of candidate features
    * @param fieldsToAppend Fields to be appended
    * @return SimilaritySearchResult
    */
  private def computeAttributeProfileCosine(
                                             referenceRDD: FeatureRDD,
                                             candidateRDD: FeatureRDD,
                                             mostOrLeastSimilar: SimilarityParameter,
                                             selectedAttributes: Seq[String],
                                             numOfResults: Int,
                                             fieldsToAppend: Option[Seq[String]]): SimilaritySearchResult = {

    if (referenceRDD == null)
      throw new AtleastOneReferenceFeature

    if (candidateRDD == null)
      throw new AtLeastTwoCandidateRecords

    if (numOfResults == 0)
      throw new EmptyNumberOfResults

    if (numOfResults < 0)
      throw new NegativeResults

    if (selectedAttributes.isEmpty)
      throw new EmptyAttributeOfInterest

    // Cosine needs at least two attributes, since for one-dimensional nonzero vectors it is always
    // +1 or -1.
    if (selectedAttributes.size < 2)
      throw new RequireAtleastTwoAttributeOfInterest

    if (anyAttributeMissingFromSchemas(referenceRDD.metadata.schema, candidateRDD.metadata.schema, selectedAttributes))
      throw new AttributeExistBothSchema

    val distinctAttributes = selectedAttributes.distinct
    if (selectedAttributes.size != distinctAttributes.size)
      throw new DuplicateAttributes

    if (!selectedFieldTypeValidity(referenceRDD.metadata.schema, candidateRDD.metadata.schema, selectedAttributes))
      throw new SelectedFieldTypeRequired

    val referenceAttributes = selectedAttributes

    val finalSchemaAttributes = if (fieldsToAppend.isEmpty) {
      candidateRDD.metadata.schema.map(f => f.name)
    } else {
      fieldsToAppend match {
        case Some(fieldsToAppend) => if (fieldsToAppend.nonEmpty) (selectedAttributes ++ fieldsToAppend).intersect(candidateRDD.metadata.schema.map(f => f.name)) else selectedAttributes
      }
    }

    val orderedReferenceSelectedAttributeIndexMap = getSortedAttributeMap(referenceRDD, distinctAttributes)
    val orderedReferenceSelectedAttributes = orderedReferenceSelectedAttributeIndexMap.values.toArray
    val orderedReferenceSelectedFieldIndexes = orderedReferenceSelectedAttributeIndexMap.keys.toArray

    val orderedCandidateSelectedAttributeIndexMap = getSortedAttributeMap(candidateRDD, distinctAttributes)
    val orderedCandidateSelectedFieldIndexes = orderedCandidateSelectedAttributeIndexMap.keys.toArray

    val referenceAttributeIndexMap = getUnsortedAttributeMap(referenceRDD, referenceAttributes)

    val finalSchemaIndexMap = getUnsortedAttributeMap(candidateRDD, finalSchemaAttributes)
    val combinedFinalSchemaIndexArray = getFinalSchemaIndex(finalSchemaAttributes, referenceAttributeIndexMap, finalSchemaIndexMap)

    if (orderedReferenceSelectedFieldIndexes.nonEmpty && orderedReferenceSelectedFieldIndexes(0) != -1) {
      val (filteredReferenceRDD, filteredCandidateRDD) = filterCorruptedRecords(referenceRDD, candidateRDD, orderedReferenceSelectedFieldIndexes, orderedCandidateSelectedFieldIndexes)

      val (doubleTypeFilteredReferenceRDD, doubleTypeFilteredCandidateRDD) = convertRDDAttributesToDoubleType(filteredReferenceRDD,
        filteredCandidateRDD,
        orderedReferenceSelectedFieldIndexes,
        orderedCandidateSelectedFieldIndexes)

      val singleReferenceFeatureArray = getCompositeReferenceFeature(doubleTypeFilteredReferenceRDD, orderedReferenceSelectedFieldIndexes, orderedReferenceSelectedAttributes)
      if (singleReferenceFeatureArray.isEmpty)
        throw new AtleastOneReferenceFeature

      val singleSelectedReferenceFeature = Feature(orderedReferenceSelectedFieldIndexes.map(i => singleReferenceFeatureArray(0)(i)), singleReferenceFeatureArray(0).geometry, singleReferenceFeatureArray(0).time)

      val selectedCandidateRDD = doubleTypeFilteredCandidateRDD.select(orderedReferenceSelectedAttributes: _*)

      val summaryStats = getSummaryStats(singleSelectedReferenceFeature, selectedCandidateRDD, orderedReferenceSelectedAttributes, orderedReferenceSelectedFieldIndexes)

      if (summaryStats == null)
        throw new AtLeastTwoCandidateRecords

      val doubleTypeFilteredCandidateRecordCount = summaryStats(0).asInstanceOf[Double].toInt - 1

      if (doubleTypeFilteredCandidateRecordCount != 0 && doubleTypeFilteredCandidateRecordCount > 2) {
        val attributeDescription = getResultFormattedSummaryStats(summaryStats, orderedReferenceSelectedAttributes)

        val lackSufficientVariationAttr = ArrayBuffer[String]()
        attributeDescription foreach { stats => if (stats._2.PopulationStandardDeviation == 0.0) lackSufficientVariationAttr += stats._1 }
        if (lackSufficientVariationAttr.size != 0)
          throw new LackSufficientVariation(lackSufficientVariationAttr.mkString(","))

        val (referenceStandardized, candidateStandardized) = getNormalizedValues(summaryStats, singleSelectedReferenceFeature, selectedCandidateRDD)
        // Length of the reference z-score vector, computed once on the driver and shared by every
        // candidate's denominator.
        val referenceCosBottom = getSqrtOfSumOfSquares(referenceStandardized)
        val candidateCosBottom = candidateStandardized.map(row => getSqrtOfSumOfSquares(row))

        // Each element is ((candidate z-scores, candidate length), original candidate feature);
        // both zips rely on the three RDDs coming from the same rows in the same partitions.
        val simIndexCosSimPair = candidateStandardized.zip(candidateCosBottom).zip(filteredCandidateRDD).map(candidateRow =>
          getCosineSimilarity(candidateRow, referenceCosBottom, combinedFinalSchemaIndexArray, referenceStandardized))

        // cosineFlag = true reverses the sort, so larger cosines rank as more similar.
        val resultFeatures = getResultFeatures(simIndexCosSimPair, filteredReferenceRDD, filteredCandidateRDD, summaryStats, numOfResults, mostOrLeastSimilar,
          doubleTypeFilteredCandidateRecordCount, combinedFinalSchemaIndexArray, cosineFlag = true)

        val resultFeatureRDD = getResultFeatureRDDWithSchema(resultFeatures, filteredCandidateRDD, mostOrLeastSimilar, finalSchemaAttributes, cosineFlag = true)

        SimilaritySearchResult(resultFeatureRDD, attributeDescription, singleSelectedReferenceFeature)
      }
      else
        throw new AtLeastTwoCandidateRecords
    }
    else
      throw new EmptyAttributeOfInterest
  }

  private def checkAllAttributeFieldType(referenceSchema: StructType, candidateSchema: StructType) : Boolean = {
    allAreTrueInSeq(getBooleanSeqForAllFieldTypes(referenceSchema)) && allAreTrueInSeq(getBooleanSeqForAllFieldTypes(candidateSchema))
  }

  /**
   * Counts selected fields of NumericType in each schema and returns false if any selected field
   * is not numeric; e.g. an integer column passes and is converted later, a string column fails.
   */
  private def selectedFieldTypeValidity(referenceSchema: StructType, candidateSchema: StructType, selectedAttributes: Seq[String]) : Boolean = {
    val selectedReferenceSchema = referenceSchema.filter(field => selectedAttributes.contains(field.name))
    val selectedCandidateSchema = candidateSchema.filter(field => selectedAttributes.contains(field.name))

    var selectedReferenceNumericColumnsCount = 0
    for (structField <- selectedReferenceSchema) {
      structField.dataType match {
        case _: NumericType => selectedReferenceNumericColumnsCount += 1
        case _ =>
      }
    }
    var selectedCandidateNumericColumnsCount = 0
    for (structField <- selectedCandidateSchema) {
      structField.dataType match {
        case _: NumericType => selectedCandidateNumericColumnsCount += 1
        case _ =>
      }
    }

    if (selectedReferenceNumericColumnsCount < selectedReferenceSchema.size || selectedCandidateNumericColumnsCount < selectedCandidateSchema.size) false else true
  }

  private def getBooleanSeqForAllFieldTypes(schemaStructType: Seq[StructField]): Seq[Boolean] = {
    schemaStructType.map { schema =>
      schema match {
        case StructField(_, StringType, _, _) => true
        case StructField(_, DateType, _, _) => true
        case StructField(_, DoubleType, _, _) => true
        case StructField(_, IntegerType, _, _) => true
        case StructField(_, LongType, _, _) => true
        case StructField(_, ShortType, _, _) => true
        case _ => false
      }
    }
  }

  private def getBooleanSeqForSelectedFieldTypes(schemaStructType: Seq[StructField]) : Seq[Boolean] = {
    schemaStructType.map { schema =>
      schema match {
        case StructField(_, DoubleType, _, _) => true
        case StructField(_, IntegerType, _, _) => true
        case StructField(_, LongType, _, _) => true
        case StructField(_, ShortType, _, _) => true
        case _ => false
      }
    }
  }

  private def allAreTrueInSeq(fieldTypeFlagSeq: Seq[Boolean]) : Boolean = {
    fieldTypeFlagSeq.forall(_==true)
  }

  // true when some selected attribute is missing from either schema (case-insensitive)
  private def anyAttributeMissingFromSchemas(referenceSchema: StructType, candidateSchema: StructType, selectedAttributes: Seq[String]): Boolean = {
    val selectedAttributesLCase = selectedAttributes.map(str => str.toLowerCase())
    val referenceAttributesLCase = referenceSchema.map(schema => schema.name.toLowerCase())
    val candidateAttributesLCase = candidateSchema.map(schema => schema.name.toLowerCase())

    // Each lowercased selected name must appear in both lowercased field lists; e.g. "Pop" matches
    // a field named "POP".
    if (!selectedAttributesLCase.forall(referenceAttributesLCase.contains) || !selectedAttributesLCase.forall(candidateAttributesLCase.contains))
      true
    else
      false
  }

  /**
   * Reads five slots per attribute in getSummaryStatisticParam order (count, mean, std, min, max);
   * only mean and std are rounded to four decimals. Example: slots [11.0, 3.141592, 0.5, 1.0, 9.0]
   * give mean 3.1416 for that attribute.
   */
  private def getResultFormattedSummaryStats(summaryStats: Array[Any], orderedReferenceSelectedAttributes: Array[String]): Map[String, SummaryStatsDescription] = {
    var mapAttributeSummary = Map[String, SummaryStatsDescription]()
    var statsIndex = 0
    orderedReferenceSelectedAttributes.foreach { attr =>
      val resultSummaryStats = SummaryStatsDescription(summaryStats(statsIndex).asInstanceOf[Double], Math.round(summaryStats(statsIndex + 1).asInstanceOf[Double] * fourDecimalsScale) / fourDecimalsScale,
        Math.round(summaryStats(statsIndex + 2).asInstanceOf[Double] * fourDecimalsScale) / fourDecimalsScale, summaryStats(statsIndex + 3).asInstanceOf[Double], summaryStats(statsIndex + 4).asInstanceOf[Double])
      mapAttributeSummary += (attr -> resultSummaryStats)
      statsIndex = statsIndex + 5
    }
    mapAttributeSummary
  }

  /**
   * Metadata is reused unchanged, so the schema still reports the original numeric types while the
   * selected values are now Doubles.
   */
  private def convertRDDAttributesToDoubleType(filteredReferenceRDD: FeatureRDD, filteredCandidateRDD: FeatureRDD, referenceFieldIndexes: Array[Int], candidateFieldIndexes: Array[Int]): (FeatureRDD, FeatureRDD) = {
    val doubleTypeFilteredReferenceRDD = FeatureRDD(filteredReferenceRDD.gaContext, filteredReferenceRDD.map(row => convertToDoubleType(row, referenceFieldIndexes)),
      filteredReferenceRDD.metadata)
    val doubleTypeFilteredCandidateRDD = FeatureRDD(filteredCandidateRDD.gaContext, filteredCandidateRDD.map(row => convertToDoubleType(row, candidateFieldIndexes)),
      filteredCandidateRDD.metadata)
    (doubleTypeFilteredReferenceRDD, doubleTypeFilteredCandidateRDD)
  }

  /**
   * Non-selected fields, geometry included, are not checked and may still be null; assignIds runs
   * on each filtered RDD.
   */
  private def filterCorruptedRecords(referenceRDD: FeatureRDD, candidateRDD: FeatureRDD, referenceFieldIndexes: Array[Int], candidateFieldIndexes: Array[Int]): (FeatureRDD, FeatureRDD) = {
    val filteredReferenceRDD = referenceRDD.filter(f => referenceFieldIndexes.forall(!f.isNullAt(_))).assignIds()
    val filteredCandidateRDD = candidateRDD.filter(f => candidateFieldIndexes.forall(!f.isNullAt(_))).assignIds()
    (filteredReferenceRDD, filteredCandidateRDD)
  }

  /**
   * Rebuilds the attribute array in field order, converting only the listed indexes;
   * fieldIndexes.contains is a linear scan for each field.
   */
  private def convertToDoubleType(row: Feature, fieldIndexes: Array[Int]): Feature = {
    val attributeArrayBuffer = ArrayBuffer[Any]()
    for (rowIndex <- 0 until row.attributeCount) {
      if ( fieldIndexes.contains(rowIndex)){
        attributeArrayBuffer += toDouble(row(rowIndex))
      } else {
      attributeArrayBuffer += row(rowIndex)
      }
    }
    row.copyFeature(attributes = attributeArrayBuffer.toArray, geometry = row.geometry, time = row.time)
  }

  /**
   * Sorting by field index makes attribute order follow schema position whatever order the user
   * gave; e.g. [b, a] with a at 1 and b at 4 becomes 1->a, 4->b.
   */
  private def getSortedAttributeMap(featureRDD: FeatureRDD, selectedAttributes: Seq[String]): ListMap[Int, String] = {
    val schema = featureRDD.metadata.schema
    val featureFieldIndexMap = GPUtil.fieldIndexMap(schema, selectedAttributes)
    ListMap(featureFieldIndexMap.toSeq.sortBy(_._1): _*)
  }

  /**
   * Keeps the order returned by GPUtil.fieldIndexMap; getFinalSchemaIndex only looks names up in
   * it, so that order does not change its result.
   */
  private def getUnsortedAttributeMap(featureRDD: FeatureRDD, selectedAttributes: Seq[String]): ListMap[Int, String] = {
    val schema = featureRDD.metadata.schema
    val featureFieldIndexMap = GPUtil.fieldIndexMap(schema, selectedAttributes)
    ListMap(featureFieldIndexMap.toSeq: _*)
  }

  /**
   * For each output name, scans the map values and records the matching index, or -1 when none
   * match. Example: output [pop, name], reference map {3->pop}, candidate map {0->name, 2->pop}
   * give [[3, -1], [2, 0]].
   */
  private def getFinalSchemaIndex(combinedFinalSchema: Seq[String], referenceAttributeIndexMap: ListMap[Int, String], candidateAttributeIndexMap: ListMap[Int, String]): Array[Array[Int]] = {
    val referenceArrayBuffer = ArrayBuffer[Int]()
    for (schema <- combinedFinalSchema){
      var flag = 0
      for ((k,v) <- referenceAttributeIndexMap){
        if (v == schema) {
          referenceArrayBuffer += k
          flag = flag + 1
        }
      }
      if (flag == 0)
        referenceArrayBuffer += -1
    }

    val candidateArrayBuffer = ArrayBuffer[Int]()
    for (schema <- combinedFinalSchema){
      var flag = 0
      for ((k,v) <- candidateAttributeIndexMap){
        if (v == schema) {
          candidateArrayBuffer += k
          flag = flag + 1
        }
      }
      if (flag == 0)
        candidateArrayBuffer += -1
    }

    Array(referenceArrayBuffer.toArray, candidateArrayBuffer.toArray)
  }

  /**
   * Statistics are taken over the reference RDD for the selected names only; slot 0 is the first
   * attribute's row count.
   */
  private def getCompositeReferenceFeature(referenceRDD: FeatureRDD,  fieldIndexes: Array[Int], selectedAttributes: Array[String]): Array[Feature] = {
    val selectAttrSchema = referenceRDD.metadata.schema
    val statParams = getSummaryStatisticParam(selectedAttributes)
    val stats = getStatsForSingleFeatureRDD(selectAttrSchema, selectedAttributes, referenceRDD, statParams)

    // With more than one row, builds one feature shaped like a full reference row: means in
    // selected slots, null elsewhere, geometry and time from the first row. Example: values 2, 4,
    // 6 give 4.0. With one row, that row is collected.
    if (stats != null && stats.nonEmpty && stats(0).asInstanceOf[Double].toInt > 1) {
      referenceRDD.take(1).map(row => {
        val columns = ArrayBuffer[Any]()
        var statsIndex = 0
        for (rowIndex <- 0 until row.attributeCount) {
          // Selected indexes are met in ascending order, which matches the order the statistics
          // were requested in, so each hit advances one 5-slot block.
          if (fieldIndexes.contains(rowIndex)) {
            columns += toDouble(stats(statsIndex + 1))
            statsIndex = statsIndex + 5
          }
          else
            columns += null
        }
        Feature(attributes = columns.toArray, geometry = row.geometry, row.time)
      })
    }
    else {
      referenceRDD.collect()
    }
  }

  /**
   * The projection's schema is passed, so the statistics resolve against the same selected names
   * that the candidate rows now hold.
   */
  private def getSummaryStats(singleSelectedReferenceFeature: Feature, selectedCandidateRDD: FeatureRDD, selectedAttributes: Array[String], orderedSelectedFieldIndexes: Array[Int]) : Array[Any] = {
    val schema = selectedCandidateRDD.metadata.schema
    val statParams = getSummaryStatisticParam(selectedAttributes)
    getStatsForReferenceAndCandidateRDD(schema, selectedAttributes, statParams, selectedCandidateRDD, singleSelectedReferenceFeature)
  }

  private def getNormalizedValues(stats: Array[Any],  singleSelectedReferenceFeature: Feature, candidateRDD: FeatureRDD): (Array[Any], RDD[Array[Any]]) = {
    val referenceStandardized = applyZTransform(singleSelectedReferenceFeature, stats)
    val candidateStandardized = candidateRDD.map(r => applyZTransform(r, stats))
    (referenceStandardized, candidateStandardized)
  }

  /**
   * keyBy with a constant key sends every row to one combiner, so at most one combined value
   * exists and an empty result means no candidate rows. The reference feature is then added to
   * each statistic on the driver before its result is read, so every statistic covers the
   * candidates plus the reference.
   */
  private def getStatsForReferenceAndCandidateRDD(schema: StructType, selectedAttributes: Array[String], statsParam : Seq[SummaryStatistic], candidateFeatures: RDD[Feature],
                                                  referenceFeature: Feature): Array[Any] = {

    val candidateStatsCombiner = SummaryStatisticsCombiner(schema, statsParam)
    val candidateStatsResult = candidateFeatures.keyBy(_ => 0).combineByKey(
      candidateStatsCombiner.combiner,
      candidateStatsCombiner.mergeValue,
      candidateStatsCombiner.mergeCombiners)

    val candidateStatsResultArray = candidateStatsResult.map(_._2).collect()
    if (candidateStatsResultArray.isEmpty)
      throw new AtLeastTwoCandidateRecords

    candidateStatsResultArray(0).map { x =>
      x.add(referenceFeature)
      x.getResult
    }
  }

  /**
   * The first combine only detects an empty RDD and throws; the second, identical combine produces
   * the returned values, with no extra feature added.
   */
  private def getStatsForSingleFeatureRDD(schema: StructType, selectedAttributes: Array[String], featureRDD: RDD[Feature], statsParam: Seq[SummaryStatistic]): Array[Any] = {
    val candidateStatsCombiner = SummaryStatisticsCombiner(schema, statsParam)
    val collectedStats = featureRDD.keyBy(_ => 0).combineByKey(
      candidateStatsCombiner.combiner,
      candidateStatsCombiner.mergeValue,
      candidateStatsCombiner.mergeCombiners).map(_._2).collect()

    if (collectedStats.isEmpty)
      throw new AtleastOneReferenceFeature
    else {
      val candidateStatsResult = featureRDD.keyBy(_ => 0).combineByKey(
        candidateStatsCombiner.combiner,
        candidateStatsCombiner.mergeValue,
        candidateStatsCombiner.mergeCombiners).map(_._2).collect()(0)
      candidateStatsResult.map { x =>
        x.getResult
      }
    }
  }

  /**
   * Five statistics per attribute in fixed order make slots 0 to 4 of each block; e.g. for [a, b],
   * a's mean is slot 1 and b's standard deviation is slot 7. Every reader of the stats array
   * depends on this layout and stride.
   */
  private def getSummaryStatisticParam(selectedAttributes: Array[String]) : Seq[SummaryStatistic] = {
    selectedAttributes.flatMap(x => Seq(SummaryStatistic(Statistic.RecordCount, x),
      SummaryStatistic(Statistic.Mean, x),
      SummaryStatistic(Statistic.PopulationStandardDeviation, x),
      SummaryStatistic(Statistic.Min, x),
      SummaryStatistic(Statistic.Max, x)))
  }

  /**
   * The row must hold only the selected attributes in stats order; the block for position i starts
   * at 5 * i. Example: mean 10, std 2, value 14 gives (14 - 10) / 2 = 2.0.
   */
  private def applyZTransform(row: Feature, stats: Array[Any]): Array[Any] = {
    val columns = ListBuffer[Any]()
    var statsIndex = 0

    for (rowIndex <- 0 until row.attributeCount) {
      val mean = toDouble(stats(statsIndex + 1))
      val stdDev = toDouble(stats(statsIndex + 2))

      val singleAttribute = toDouble(row(rowIndex))
      columns += (singleAttribute - mean) / stdDev
      statsIndex = statsIndex + 5
    }
    columns.toArray
  }

  /**
   * Euclidean length of a z-score vector; e.g. (3, 4) gives 5.0.
   */
  private def getSqrtOfSumOfSquares(row: Array[Any]): Double = {
    var columns = 0.0
    for (rowIndex <- 0 until row.length) {
      columns += toDouble(row(rowIndex)) * toDouble(row(rowIndex))
    }
    Math.sqrt(columns)
  }

  /**
   * Output row: "Search", then each output field from the original candidate row (null for -1),
   * then the score. The score is the sum of squared z-score differences rounded to four decimals;
   * e.g. reference (1, 0) and candidate (0, 2) give 1 + 4 = 5.0. Zero means identical z-scores.
   */
  private def getSumOfSquaredDiffWithResultFeatures(row: (Array[Any], Feature), finalSchemaArrayIndex: Array[Array[Int]], referenceStandardizedRecord: Array[Any]): (Feature, Double) = {
    val attributeArrayBuffer = ArrayBuffer[Any]("Search")
    for (rowindex <- finalSchemaArrayIndex(1)){
      if (rowindex == -1)
        attributeArrayBuffer += null
      else
        attributeArrayBuffer += row._2(rowindex)
    }
    var sumSquaredDiff = 0.0
    for (rowIndex <- 0 until row._1.length) {
      val reference = toDouble(referenceStandardizedRecord(rowIndex))
      val candidate = toDouble(row._1(rowIndex))
      val squared = (reference - candidate) * (reference - candidate)
      sumSquaredDiff = sumSquaredDiff + squared
    }
    val roundSimIndex = Math.round(sumSquaredDiff * fourDecimalsScale) / fourDecimalsScale
    attributeArrayBuffer += roundSimIndex
    (row._2.copyFeature(attributes = attributeArrayBuffer.toArray, geometry = row._2.geometry, time = row._2.time), roundSimIndex)
  }

  /**
   * Same row layout as the squared-difference path, scored as dot product over the product of
   * lengths. Example: reference (1, 0), candidate (1, 1) give 1 / (1 * 1.4142) = 0.7071. A
   * zero-length vector gives 0/0 = NaN, which Math.round turns into 0, so the score is 0.0.
   */
  private def getCosineSimilarity(candidateRow: ((Array[Any], Double), Feature), referenceCosBottom: Double, combinedFinalSchemaIndexArray: Array[Array[Int]],
                                  referenceStandardizedRecord: Array[Any]): (Feature, Double) = {
    val attributeArrayBuffer = ArrayBuffer[Any]("Search")
    for (rowIndex <- combinedFinalSchemaIndexArray(1)) {
      if (rowIndex == -1)
        attributeArrayBuffer += null
      else
        attributeArrayBuffer += candidateRow._2(rowIndex)
    }
    var cosTop = 0.0
    for (rowIndex <- 0 until candidateRow._1._1.length){
      cosTop += toDouble(referenceStandardizedRecord(rowIndex)) * toDouble(candidateRow._1._1(rowIndex))
    }
    val cosBottom = referenceCosBottom*candidateRow._1._2
    val simIndex = cosTop / cosBottom
    val roundSimIndex = Math.round(simIndex * fourDecimalsScale) / fourDecimalsScale
    attributeArrayBuffer += roundSimIndex
    (candidateRow._2.copyFeature(attributes = attributeArrayBuffer.toArray, geometry = candidateRow._2.geometry, time = candidateRow._2.time), roundSimIndex)
  }

  /**
   * Columns must follow the order in which the row builders append values: location_type, output
   * fields, score, rank column or columns, labelrank.
   */
  private def getResultFeatureRDDWithSchema(resultFeatures: RDD[Feature], filteredCandidateRDD: FeatureRDD, mostOrLeastSimilarFlag : SimilarityParameter,
                                            candidateAttributes: Seq[String], cosineFlag: Boolean): FeatureRDD = {

    var schemaArrayBuffer = ArrayBuffer[StructField]()
    //add location type
    schemaArrayBuffer += StructField("location_type", StringType, nullable = false)

    //add similarity result fields schema
    schemaArrayBuffer = getFinalSchemaArray(filteredCandidateRDD.metadata.schema, candidateAttributes, schemaArrayBuffer)

    if (cosineFlag)
      schemaArrayBuffer += StructField("cossimindex", DoubleType, nullable = false)
    else
      schemaArrayBuffer += StructField("simindex", DoubleType, nullable = false)

    // MostSimilar and LeastSimilar add one rank column; Both adds simrank then dissimrank,
    // matching the values appended by getReferenceResultFeatures and getCandidateResultFeature.
    mostOrLeastSimilarFlag match {
      case SimilarityParameter.MostSimilar =>
        schemaArrayBuffer += StructField("simrank", IntegerType, nullable = false)
      case SimilarityParameter.LeastSimilar =>
        schemaArrayBuffer += StructField("dissimrank", IntegerType, nullable = false)
      case SimilarityParameter.Both =>
        schemaArrayBuffer += StructField("simrank", IntegerType, nullable = false)
        schemaArrayBuffer += StructField("dissimrank", IntegerType, nullable = false)
    }

    schemaArrayBuffer += StructField("labelrank", IntegerType, nullable = false)

    //Remove duplicate entries
    schemaArrayBuffer = schemaArrayBuffer.distinct

    val context = filteredCandidateRDD.gaContext
    val schema = StructType(schemaArrayBuffer.toList)
    // Spatial reference and geometry type come from the candidates; reference rows keep their
    // geometry only when the two geometry types match.
    FeatureRDD(context, resultFeatures, new FeatureMetadata(schema, filteredCandidateRDD.metadata.sref, geometryType = filteredCandidateRDD.metadata.geometryType))
  }

  /**
   * Fields are appended in output-name order, not in candidate schema order.
   */
  private def getFinalSchemaArray(candidateSchema: StructType, candidateAttributes: Seq[String], schemaArrayBuffer: ArrayBuffer[StructField]) : ArrayBuffer[StructField] = {
    for (sName <- candidateAttributes) {
      for (structTypeSchema <- candidateSchema) {
        // Names are matched exactly. isFieldNameNew skips a name that is already
        // present, such as location_type.
        if (structTypeSchema.name == sName) {
          if (isFieldNameNew(schemaArrayBuffer, structTypeSchema))
            schemaArrayBuffer += structTypeSchema
        }
      }
    }
    schemaArrayBuffer
  }

  private def isFieldNameNew(schemaArrayBuffer: ArrayBuffer[StructField], structTypeSchema: StructField): Boolean = {
    schemaArrayBuffer.forall(_.name != structTypeSchema.name)
  }

  /**
   * Caps the count at the candidates available; for Both, at half of them by integer division, so
   * the top and bottom sets never overlap. Example: 7 candidates, Both, request 5 gives 3;
   * MostSimilar, request 10 gives 7.
   */
  private def getNumberOfResultsToDisplay(givenNumOfResults: Int, candidateCount: Int, mostOrLeastSimilarFlag: SimilarityParameter): Int = {
    mostOrLeastSimilarFlag match {
      case SimilarityParameter.Both =>
        val halfTheCandidateRecord = candidateCount / 2
        if (givenNumOfResults > halfTheCandidateRecord)
          halfTheCandidateRecord
        else {
          if (givenNumOfResults > candidateCount)
            candidateCount
          else
            givenNumOfResults
        }
      case _ =>
        if (givenNumOfResults > candidateCount)
          candidateCount
        else
          givenNumOfResults
    }
  }

  /**
   * Reference output row: "Reference", output fields by reference index (null for -1, so for every
   * non-selected field), score 0.0, a 0 for each rank column and labelrank 0. Geometry is set to
   * null unless the geometry types match, because the output metadata carries the candidate type.
   */
  private def getReferenceResultFeatures(row: Feature, mostOrLeastSimilarFlag: SimilarityParameter, combinedFinalSchemaIndexArray: Array[Array[Int]],
                                 geometryFlag : Boolean): Feature = {
    val attributeArrayBuffer = ArrayBuffer[Any]("Reference")
    for (rowindex <- combinedFinalSchemaIndexArray(0)){
      if (rowindex == -1)
        attributeArrayBuffer += null
      else
        attributeArrayBuffer += row(rowindex)
    }
    attributeArrayBuffer += 0.0
    mostOrLeastSimilarFlag match {
      case SimilarityParameter.MostSimilar =>
        attributeArrayBuffer += 0
      case SimilarityParameter.LeastSimilar =>
        attributeArrayBuffer += 0
      case SimilarityParameter.Both =>
        attributeArrayBuffer += 0
        attributeArrayBuffer += 0
    }

    attributeArrayBuffer += 0

    if (geometryFlag)
      row.copyFeature(attributes = attributeArrayBuffer.toArray, geometry = row.geometry, time = row.time)
    else {
      row.copyFeature(attributes = attributeArrayBuffer.toArray, geometry = null, time = row.time)
    }
  }

  /**
   * Appends ranks to a row already laid out by a scoring method; the incoming rank is 0-based.
   * MostSimilar sets simrank and labelrank to rank + 1; LeastSimilar sets dissimrank to rank + 1
   * and labelrank to its negative. For Both the flag picks the side and the other rank is null.
   * Example: rank 2 on the least side gives dissimrank 3, labelrank -3.
   */
  private def getCandidateResultFeature(ranked: (Feature, Long), similarityParameter : SimilarityParameter, bothSimilarityFlag: Boolean): Feature = {
    // The rank fields are IntegerType, so the rank is held as an Int.
    val row = (ranked._1, ranked._2.toInt)
    // Three extra slots cover the largest case, Both, which appends three values.
    val bufferCapacity = row._1.attributeCount + 3
    val attributeArrayBuffer = new ArrayBuffer[Any](bufferCapacity)
    attributeArrayBuffer ++= row._1.cloneAttributes()
    similarityParameter match {
      case SimilarityParameter.MostSimilar => {
        attributeArrayBuffer += row._2 + 1
        attributeArrayBuffer += row._2 + 1
      }
      case SimilarityParameter.LeastSimilar => {
        attributeArrayBuffer += row._2 + 1
        attributeArrayBuffer += (row._2 + 1) * -1
      }
      case SimilarityParameter.Both =>

        if (bothSimilarityFlag) {
          attributeArrayBuffer += row._2 + 1
          attributeArrayBuffer += null
          attributeArrayBuffer += row._2 + 1
        }
        else {
          attributeArrayBuffer += null
          attributeArrayBuffer += row._2 + 1
          attributeArrayBuffer += (row._2 + 1) * -1
        }
    }

    row._1.copyFeature(attributes = attributeArrayBuffer.toArray, geometry = row._1.geometry, time = row._1.time)
  }

  /**
   * sortAscending is the inverse of cosineFlag: ascending puts the smallest squared difference
   * first, descending the largest cosine.
   */
  private def getResultFeatures(simIndexCandidatePair: RDD[(Feature, Double)], filteredReferenceRDD: FeatureRDD, filteredCandidateRDD: FeatureRDD,
                                stats: Array[Any], givenNumOfResults: Int, mostOrLeastSimilarFlag: SimilarityParameter, filteredCandidateRecordCount: Int,
                                combinedFinalSchemaIndexArray: Array[Array[Int]], cosineFlag : Boolean): RDD[Feature] = {

    val numOfResults = getNumberOfResultsToDisplay(givenNumOfResults, filteredCandidateRecordCount, mostOrLeastSimilarFlag)

    val geometryFlag = filteredReferenceRDD.metadata.geometryType == filteredCandidateRDD.metadata.geometryType

    getOrderedResultFeatures(simIndexCandidatePair, filteredReferenceRDD, stats, mostOrLeastSimilarFlag, numOfResults,
      combinedFinalSchemaIndexArray, geometryFlag, !cosineFlag)
  }

  /**
   * Every filtered reference row, not just the composite, becomes a "Reference" output row ahead
   * of the candidates in the union.
   */
  private def getOrderedResultFeatures(simIndexCandidatePair: RDD[(Feature, Double)], filteredReferenceRDD: FeatureRDD, stats: Array[Any], mostOrLeastSimilarFlag: SimilarityParameter,
                                               numOfResults: Int, combinedFinalSchemaIndexArray: Array[Array[Int]],
                                               geometryFlag : Boolean, sortAscending: Boolean): RDD[Feature] = {

    val referenceResultFeature = filteredReferenceRDD.map(row => (getReferenceResultFeatures(row, mostOrLeastSimilarFlag,
      combinedFinalSchemaIndexArray, geometryFlag)))
    mostOrLeastSimilarFlag match {
      case SimilarityParameter.MostSimilar =>
        // Up to the threshold, a SimilaritySearchCombiner sized to numOfResults merges all scored
        // rows under one null key, so the kept candidates end up in a single record that is sorted
        // and ranked locally after null entries are dropped.
        if (numOfResults <= combinerResultThreshold) {
          log.debug(s"executing optimized code for $mostOrLeastSimilarFlag using combineByKey - given: $numOfResults, threshold- $combinerResultThreshold")
          val simSearchCombiner = new SimilaritySearchCombiner(numOfResults)
          // Min side when ascending, since the smallest squared differences are most similar; for
          // cosine the max side holds the largest scores.
          val mostSimilarCandidatePair = if (sortAscending) {
            simIndexCandidatePair.keyBy(_ => null).combineByKey(
              simSearchCombiner.minCombiner,
              simSearchCombiner.minMergeValue,
              simSearchCombiner.minMergeCombiners).map(_._2)
          } else {
            simIndexCandidatePair.keyBy(_ => null).combineByKey(
              simSearchCombiner.maxCombiner,
              simSearchCombiner.maxMergeValue,
              simSearchCombiner.maxMergeCombiners).map(_._2)
          }

          // The sort direction matches the combiner side chosen above, so position 0, the best
          // match, becomes rank 0.
          val orderedCandidates = mostSimilarCandidatePair.map(f => f.filter(_ != null)).flatMap { fScorePair =>
            val sorted = if (sortAscending)
              fScorePair.sortBy(_._2)
            else
              fScorePair.sortBy(_._2).reverse
            sorted.toSeq.zipWithIndex.map { case (items, i) =>
              (items._1, i.toLong)
            }
          }
          referenceResultFeature.union(orderedCandidates.map(row => getCandidateResultFeature(row, SimilarityParameter.MostSimilar, false)))

        } else {
          log.debug(s"executing zipWihIndex method $mostOrLeastSimilarFlag using combineByKey - given: $numOfResults, threshold- $combinerResultThreshold")
          // Above the threshold: a global sort in the similarity direction, zipWithIndex for
          // 0-based positions, and only the first numOfResults are kept.
          val mostSimilarCandidatePair = simIndexCandidatePair.sortBy(_._2, sortAscending).map(f => f._1).zipWithIndex().filter(_._2 < numOfResults)
          referenceResultFeature.union(mostSimilarCandidatePair.map(row => getCandidateResultFeature(row, SimilarityParameter.MostSimilar, false)))
        }

      case SimilarityParameter.LeastSimilar =>
        // Mirror of the MostSimilar branch: combiner side and sort direction are both inverted, so
        // rank 0 is the least similar candidate, the largest squared difference or the smallest
        // cosine.
        if (numOfResults <= combinerResultThreshold) {
          log.debug(s"executing optimized code for $mostOrLeastSimilarFlag using combineByKey - given: $numOfResults, threshold- $combinerResultThreshold")
          val simSearchCombiner = new SimilaritySearchCombiner(numOfResults)
          val leastSimilarCandidatePair = if (sortAscending) {
            simIndexCandidatePair.keyBy(_ => null).combineByKey(
              simSearchCombiner.maxCombiner,
              simSearchCombiner.maxMergeValue,
              simSearchCombiner.maxMergeCombiners).map(_._2)
          } else {
            simIndexCandidatePair.keyBy(_ => null).combineByKey(
              simSearchCombiner.minCombiner,
              simSearchCombiner.minMergeValue,
              simSearchCombiner.minMergeCombiners).map(_._2)
          }
          val orderedCandidates = leastSimilarCandidatePair.map(f => f.filter(_ != null)).flatMap { fScorePair =>
            val sorted = if (sortAscending)
              fScorePair.sortBy(_._2).reverse
            else
              fScorePair.sortBy(_._2)
            sorted.toSeq.zipWithIndex.map { case (items, i) =>
              (items._1, i.toLong)
            }
          }
          referenceResultFeature.union(orderedCandidates.map(row => getCandidateResultFeature(row, SimilarityParameter.LeastSimilar,false)))

        } else {
          log.debug(s"executing zipWihIndex method $mostOrLeastSimilarFlag using combineByKey - given: $numOfResults, threshold- $combinerResultThreshold")
          // Sorting with !sortAscending puts the least similar candidates first before positions
          // are taken.
          val leastSimilarCandidatePair = simIndexCandidatePair.sortBy(_._2, !sortAscending).map(f => f._1).zipWithIndex().filter(_._2 < numOfResults)
          referenceResultFeature.union(leastSimilarCandidatePair.map(row => getCandidateResultFeature(row, SimilarityParameter.LeastSimilar, false)))
        }

      case SimilarityParameter.Both =>
        if (numOfResults <= combinerResultThreshold) {
          log.debug(s"executing optimized code for $mostOrLeastSimilarFlag using combineByKey - given: $numOfResults, threshold- $combinerResultThreshold")
          val simSearchCombiner = new SimilaritySearchCombiner(numOfResults)
          // The Both combiner yields a pair of collections; they are joined, stripped of nulls and
          // sorted ascending, so the lowest scores take the first positions and the highest the
          // last.
          val bothSimilarCandidatePair = simIndexCandidatePair.keyBy(_ => null).combineByKey(
            simSearchCombiner.combiner,
            simSearchCombiner.mergeValue,
            simSearchCombiner.mergeCombiners).map(_._2)

          val ordered = bothSimilarCandidatePair.map(f => f._1 ++ f._2).map(f => f.filter(_ != null)).flatMap { fScorePair =>
            val sorted = fScorePair.sortBy(_._2)
            sorted.toSeq.zipWithIndex.map { case (items, i) =>
              (items._1, i.toLong) }
          }

          // Example with n = 3 and positions 0 to 5: for squared difference, 0 to 2 are
          // most-similar ranks as they stand, and 3 to 5 map through (i - 5) * -1 to 2, 1, 0, so
          // position 5, the largest difference, becomes least-similar rank 0. For cosine the two
          // sides swap.
          val mostSimilarCandidatePair = (if (sortAscending)
            ordered.filter(_._2 <= numOfResults - 1)
          else
            ordered.filter(_._2 > numOfResults - 1).map(f => (f._1, (f._2 - (numOfResults * 2 - 1)) * -1)))

          val leastSimilarCandidatePair = (if (sortAscending)
            ordered.filter(_._2 > numOfResults - 1).map(f => (f._1, (f._2 - (numOfResults * 2 - 1)) * -1))
          else
            ordered.filter(_._2 <= numOfResults - 1))

          val mostSimCandidateFeature = mostSimilarCandidatePair.map(row => getCandidateResultFeature(row, SimilarityParameter.Both, true))
          val leastSimCandidateFeature = leastSimilarCandidatePair.map(row => getCandidateResultFeature(row, SimilarityParameter.Both, false))
          // Reference rows come first, then most-similar and least-similar candidate rows.
          referenceResultFeature.union(mostSimCandidateFeature.union(leastSimCandidateFeature))

        } else {
          log.debug(s"executing zipWihIndex method $mostOrLeastSimilarFlag using combineByKey - given: $numOfResults, threshold- $combinerResultThreshold")
          // Last 0-based position among the sorted candidates: record count minus the reference
          // minus one. Example: 30000 candidates give 29999.
          val totalCandidateCountForIndex = stats(0).asInstanceOf[Double].toInt - 1 - 1
          // One sort serves both sides: the first n positions are the most similar, and the last n
          // are the least.
          val mostSimilarCandidateZipIndex: RDD[(Feature, Long)] = simIndexCandidatePair.sortBy(_._2, sortAscending).map(f => f._1).zipWithIndex()

          val mostSimilarCandidatePair = mostSimilarCandidateZipIndex.filter(_._2 < numOfResults)

          // With last position 29999 and n = 12000, positions 18000 to 29999 are kept and mapped
          // to 29999 - i, so position 29999 becomes least-similar rank 0.
          val leastSimilarCandidatePair = mostSimilarCandidateZipIndex.filter(_._2 > totalCandidateCountForIndex - numOfResults).
            map(f => (f._1, (f._2 - totalCandidateCountForIndex) * -1))

          val mostSimCandidateFeature = mostSimilarCandidatePair.map(row => getCandidateResultFeature(row, SimilarityParameter.Both, true))
          val leastSimCandidateFeature = leastSimilarCandidatePair.map(row => getCandidateResultFeature(row, SimilarityParameter.Both, false))
          referenceResultFeature.union(mostSimCandidateFeature.union(leastSimCandidateFeature))
        }
    }
  }
}
