package com.esri.arcgis.gae.op

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.binning.Binner
import com.esri.arcgis.gae.binning.mesh.UniformMesh
import com.esri.arcgis.gae.geometry.{Distance, GeometryType, SpatialReference}
import com.esri.arcgis.gae.op.join.{FeatureJoin, FeatureRelationship}
import com.esri.arcgis.gae.rdd.{BinnedFeatureRDD, FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.stat.{Statistic, SummaryStatistic}
import com.esri.arcgis.gae.time.TimeCycle
import com.esri.arcgis.gae.util.{ProportionalWeighting, ScaledWeighting}
import com.esri.core.geometry.{Unit => EsriUnit}
import org.apache.spark.sql.types.StructType

/**
  * Summarizes the attributes associated with an input set of features
  * within a set of target polygon features or within polygon bins. For
  * example, the input may be a set of locations of events, each having
  * attributes such as number of injuries and dollar amount of damages,
  * which are summarized within each of the target polygons.
  */
object SummarizeWithin {

  /**
    * Summarizes the attributes of point, polyline, or polygon features within
    * polygon features.
    * @param joinFeatures Point, polyline, or polygon features having the attributes
    *                     to summarize.
    * @param targetFeatures Features within which to summarize attributes.
    * @param timeCycle Time cycle, such as hour-of-day or day-of-week, within which
    *                  to cycle attribute summaries. Defining one is not supported.
    * @param plainStatistics Summary statistics to apply to the attributes of the
    *                        join features.
    * @param weightedStatistics Summary statistics to apply proportionally by length
    *                           of join polylines or area of join polygons within
    *                           target polygons. For example, if a polyline is half
    *                           within a polygon the summary statistic(s) being
    *                           weighted will only be calculated using half of the
    *                           polyline's attribute value(s). Similarly, if a
    *                           polygon overlaps a target polygon by one-fourth the
    *                           statistic(s) being weighted are calculated using
    *                           one-fourth of the polygon's attribute value(s).
    * @param sumShape True to add to the result polygons the sum of the length or
    *                 area of the lines or polygons that were summarized within
    *                 the polygons or false, otherwise.
    * @param outputUnit Optional ID code of the measurement unit of the result
    *                   `sum_length` or `sum_area` field.
    * @return A new set of polygon features having the original polygons' geometry
    *         and fields together with the summary field(s) and the optional
    *         `sum_length` or `sum_area` field.
    */
  def withinFeatures(joinFeatures: FeatureRDD, targetFeatures: FeatureRDD,
                     timeCycle: Option[TimeCycle],
                     plainStatistics: Seq[SummaryStatistic],
                     weightedStatistics: Seq[SummaryStatistic],
                     sumShape: Boolean = true,
                     outputUnit: Option[Int] = None): FeatureRDD = {

    // Weight proportionally in the X and Y view when shape is summed or
    // weighted statistics are given
    val weightingFunction = if (sumShape || weightedStatistics.nonEmpty) {
      // A missing spatial reference on the join features is passed on as null.
      ProportionalWeighting(ProportionalWeighting.Type.XY,
        joinFeatures.metadata.sref.orNull)
    } else {
      null
    }
    // Assure summaries of distinct fields do not collide
    val summStats = prepStats(plainStatistics, weightedStatistics,
      weightingFunction, sumShape, joinFeatures.metadata,
      targetFeatures.metadata.sref, outputUnit)
    // Perform summary
    summInFeatures(joinFeatures, targetFeatures, timeCycle, summStats)
  }

  private def summInFeatures(joinFeatures: FeatureRDD, targetFeatures: FeatureRDD,
                             timeCycle: Option[TimeCycle],
                             statistics: Seq[SummaryStatistic]): FeatureRDD = {
    // A time cycle is rejected here before any join is built.
    if (timeCycle.isDefined) throw new RuntimeException("not supported")
    // Target features are passed first and join features second; pairs are related when their
    // geometries intersect in the XY view.
    val join = FeatureJoin(targetFeatures, joinFeatures,
      FeatureRelationship(Some(relate.xy.intersects)))
    join.summarize(statistics)
  }

  /**
    * Summarizes the attributes of point, polyline, or polygon features within
    * polygon features.
    * @param features Point, polyline, or polygon features having the attributes
    *                 to summarize within polygon target bins.
    * @param targetBins Target polygon bins within which to summarize attributes.
    * @param timeCycle Time cycle, such as hour-of-day or day-of-week, within which
    *                  to cycle attribute summaries.
    * @param plainStatistics Summary statistics to apply to the attributes of the
    *                        features.
    * @param weightedStatistics Summary statistics to apply proportionally by
    *                           length of polylines or area of polygons within
    *                           each bin. For example, if a polyline is half within
    *                           a bin the summary statistic(s) being weighted will
    *                           only be calculated using half of the polyline's
    *                           attribute value(s). Similarly, if a polygon
    *                           overlaps a bin by one-fourth the statistic(s) being
    *                           weighted are calculated using one-fourth of the
    *                           polygon's attribute value(s).
    * @param sumShape True to add to the result polygons the sum of the length or
    *                 area of the lines or polygons that were summarized within
    *                 the polygons or false, otherwise.
    * @param outputUnit Optional ID code of the measurement unit of the result
    *                   "sum_length" or "sum_area" field.
    * @return A new set of polygon features having the origin polygons' shape and
    *         fields together with the summary fields and the optional
    *         "sum_length" or "sum_area" field.
    */
  def withinBins(features: FeatureRDD, targetBins: UniformMesh,
                 timeCycle: Option[TimeCycle],
                 plainStatistics: Seq[SummaryStatistic],
                 weightedStatistics: Seq[SummaryStatistic],
                 sumShape: Boolean = true,
                 outputUnit: Option[Int] = None): FeatureRDD = {

    // Weight proportionally in the X and Y view when shape is summed or
    // weighted statistics are given
    val binner = Binner(Some(targetBins), timeCycle)
    val weightingFunction = if (sumShape || weightedStatistics.nonEmpty) {
      // The binner is given to the weighting so shares are measured against the same bins used to
      // group the features.
      ProportionalWeighting(ProportionalWeighting.Type.XY, binner,
        features.metadata.sref.orNull)
    } else {
      null
    }
    // Assure summaries of distinct fields do not collide
    val summStats = prepStats(plainStatistics, weightedStatistics,
      weightingFunction, sumShape, features.metadata, features.metadata.sref,
      outputUnit)
    // Perform summary
    summInBins(features, targetBins, timeCycle, binner, summStats)
  }

  private def summInBins(features: FeatureRDD, targetBins: UniformMesh,
                         timeCycle: Option[TimeCycle], binner: Binner,
                         statistics: Seq[SummaryStatistic]): FeatureRDD = {
    // Features are grouped by the binner that was built from the mesh and time cycle and also
    // drives the weighting.
    val grouped = new BinnedFeatureRDD(features, binner)
    grouped.summarize(statistics)
  }

  /*
   * Constructs sequence of summary statistics to perform, including the
   * summary of shape (length or area) itself in target polygons.
   */
  private def prepStats[PWT](plainStatistics: Seq[SummaryStatistic],
                            weightedStatistics: Seq[SummaryStatistic],
                            weightingFunction: ProportionalWeighting[PWT],
                            sumShape: Boolean,
                            joinMetadata: FeatureMetadata,
                            outSref: Option[SpatialReference],
                            outputUnit: Option[Int]): Seq[SummaryStatistic] = {
    // Determine if measuring length or area
    val optType = joinMetadata.geometryType
    val geomType = optType.getOrElse(GeometryType.Unknown)
    val isPolygon = geomType == GeometryType.Polygon
    val measureShape = sumShape && (geomType == GeometryType.Polyline ||
      isPolygon)
    // Summing shape needs a known geometry type; with sumShape true and no type in the metadata
    // this fails before any statistic is built.
    require(optType.isDefined || !sumShape)
    // A null weighting function is accepted only when nothing will use it: no shape measure and no
    // weighted statistics. Both public callers pass null only when sumShape is false and
    // weightedStatistics is empty.
    require(weightingFunction != null ||
      (!measureShape && weightedStatistics.isEmpty))
    // Append result field of proportionally weighted summary statistics
    val attrStats = plainStatistics ++ weightedStatistics
      .map(sumStat => sumStat.copy(
        outFieldName = Some(propStatName(sumStat, joinMetadata.schema)),
        weightingFunction = Some(weightingFunction)))
    // When measuring length or area append a sum of the shape measure,
    // scaled to the output unit
    val shapeStat: Option[SummaryStatistic] = if (measureShape) {
      // The factor stays 1.0 when no output unit is given or the output spatial reference is
      // absent, so sums remain in the input unit.
      val outConvFactor = outputUnit
        .map(uOut =>
          outSref
            .map(sref => {
              // Factor from the input unit to meters (unit ID 9001)
              val inputFactor = sref.getUnit.getConversionFactor(
                EsriUnit.create(Distance.UnitCode.Meters))
              // Factor from square meters (109404) or meters (9001) to output
              val outputFactor = EsriUnit.create(if (isPolygon) {
                // The output unit must be one the area unit can convert to; an area is taken from
                // square meters, a length from meters.
                109404
              } else {
                Distance.UnitCode.Meters
              }).getConversionFactor(EsriUnit.create(uOut))
              // The input factor converts linear units, so areas need it squared. With input feet,
              // 0.3048 m per foot gives 0.3048 * 0.3048 ≈ 0.0929 square meters per square foot,
              // which is then scaled to the output unit.
              if (isPolygon) inputFactor * inputFactor * outputFactor
              else inputFactor * outputFactor
            })
            .getOrElse(1.0))
        .getOrElse(1.0)
      // With no output spatial reference the unit part of the field name is left blank.
      val unitName = outSref
        .map(sref => unitString(outputUnit, sref, geomType))
        .getOrElse("")
      val fieldName = geomType match {
        case GeometryType.Point => "sum_points"
        case GeometryType.Polyline => s"sum_length_$unitName"
        case GeometryType.Polygon => s"sum_area_$unitName"
        case _ => throw new RuntimeException("unimplemented $other")
      }
      // The shape sum reuses the proportional weighting, so a partly covered line or polygon adds
      // only its covered share, wrapped with the unit conversion factor.
      val shapeWeighting = new ScaledWeighting(weightingFunction, outConvFactor)
      Some(new SummaryStatistic(Statistic.SumShape, null, Some(fieldName),
        Some(shapeWeighting)))
    } else None
    // Plain statistics come first, then weighted ones, then the optional shape sum.
    attrStats ++ shapeStat
  }

  // Construct proportionally weighted summary statistic output field name
  private def propStatName(stat: SummaryStatistic,
                           schema: StructType): String = {
    // An explicit output name is kept; otherwise the result field is prefixed with "p", so a
    // result field "injuries" becomes "pinjuries" and cannot collide with the plain statistic on
    // the same field.
    stat.outFieldName
      .getOrElse("p" + stat.getResultField(schema).name)
  }

  // converts input output unit ID code to string description
  private[gae] def unitString(outputUnit: Option[Int],
                              sref: SpatialReference,
                              geomType: GeometryType): String = {
    // Without an output unit the spatial reference's own unit names the field. An ID not listed
    // below throws a MatchError.
    val unitUsed = outputUnit.getOrElse(sref.getUnit.getID)
    val sq = if (geomType == GeometryType.Polygon) "square" else ""
    unitUsed match {
      case 9001 => s"${sq}meters"
      case 9002 => s"${sq}feet"
      case 9003 => s"${sq}feet"
      case 9030 => s"${sq}nauts"
      case 9035 => s"${sq}miles"
      case 9036 => s"${sq}kilometers"
      case 9093 => s"${sq}miles"
      case 9096 => s"${sq}yards"
      case 109006 => s"${sq}centimeters"
      // These IDs are area-only units, so no "square" prefix is added whatever the geometry type.
      case 109401 => "hectares"
      case 109402 => "acres"
      case 109403 => "acres"
      case 109404 => "squaremeters"
      case 109405 => "squarefeet"
      case 109406 => "squarefeet"
      case 109413 => "squaremiles"
      case 109414 => "squarekilometers"
      case 109439 => "squaremiles"
      case 109442 => "squareyards"
      case 109443 => "squareyards"
      case 109451 => "squarecentimeters"
    }
  }
}
