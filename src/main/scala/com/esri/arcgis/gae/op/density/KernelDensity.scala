/*
 * Computes kernel density surfaces from point features. Points are binned into a mesh, optionally
 * split by a time cycle, and each statistic is summarized with quartic kernel weighting before
 * being rescaled to an area unit. Every overload ends in the one taking a mesh, radius and
 * statistics. The cell-size overloads build a square mesh first, and the overloads without a
 * radius derive one from the points' spread and their total population or record count.
 */
package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.{BinnedFeatureRDD, FeatureRDD}
import com.esri.arcgis.gae.util.{GPUtil, NumberUtil}
import com.esri.arcgis.gae.binning.{Binner, PaddingXY}
import com.esri.arcgis.gae.geometry.ImplicitDoubleToDistance
import com.esri.arcgis.gae.stat.{Statistic, SummaryStatistic}
import com.esri.arcgis.gae.time.TimeCycle
import com.esri.arcgis.gae._
import com.esri.core.geometry.Unit
import com.esri.arcgis.gae.geometry.Distance
import org.apache.spark.sql.types.StructType

object KernelDensity {

  def apply(points:FeatureRDD, cellSize:Distance, timeCycle:Option[TimeCycle]):FeatureRDD = {
    require(points.metadata.sref.isDefined, "Input dataset must have a spatial reference.")
    val mesh = mkSquareMesh(points, cellSize)
    // Uses no population field, so the bandwidth rests on the record count, with factor 0.9 and
    // damper -0.2.
    apply(points, mesh, timeCycle, None, bandwidthFactor=0.9, bandwidthDamper = -0.2, None)
  }

  def apply(points:FeatureRDD,
            cellSize:Distance,
            timeCycle:Option[TimeCycle],
            radius:Distance,
            statistics:Seq[SummaryStatistic], outputUnit:Option[Int]):FeatureRDD = {
    require(points.metadata.sref.isDefined, "Input dataset must have a spatial reference.")
    val mesh = mkSquareMesh(points, cellSize)
    apply(points, mesh, timeCycle, radius, statistics, outputUnit)
  }

  def apply(points:FeatureRDD,
            mesh:GeodesicRadiusMesh,
            timeCycle:Option[TimeCycle],
            populationField:Option[String] = None,
            bandwidthFactor:Double = 0.9,
            bandwidthDamper: Double = -0.2,
            outputUnit:Option[Int] = None):FeatureRDD = {
    // With a population field the density sums that field; otherwise it counts records, which
    // needs no field name.
    val populationStatistic = populationField.map { fldnm =>
      SummaryStatistic(Statistic.Sum, fldnm)
    }.getOrElse(SummaryStatistic(Statistic.RecordCount, null))

    apply(points, mesh, timeCycle,
      recommendBandwidth(points, populationField, bandwidthFactor, bandwidthDamper), Seq(populationStatistic), outputUnit)
  }

  def apply(points:FeatureRDD,
            mesh:GeodesicRadiusMesh,
            timeCycle:Option[TimeCycle],
            radius:Distance,
            statistics:Seq[SummaryStatistic],
            outputUnit:Option[Int]):FeatureRDD = {
    require(points.metadata.sref.isDefined, "Input dataset must have a spatial reference.")
    val sref = points.metadata.sref.orNull
    val tolerance = sref.getTolerance

    // The kernel measures geodesic distances in meters, so the density is per square meter before
    // it is converted to the requested output unit.
    val areaConvFactor = outputUnit.map { uOut =>
      // A missing output unit keeps a factor of 1.0, so values stay per square meter.
      Unit.create(uOut).getConversionFactor(Unit.create(109404))  // last number is SQUARE_METER
    }.getOrElse(1.0)

    //TODO: Fix how padding is applies to account for actual kernel width in this context and remove tolerance
    // In meters, as the density mesh's padding and the kernel weighting take it; a radius without a
    // unit is in the units of the spatial reference.
    val bandwidth = Distance(radius.convertTo(sref), sref.getUnit).convertToMeters()
    val paddingXY = PaddingXY.planar(bandwidth)
    // With a time cycle, features are binned by both cell and time slot; otherwise by cell only.
    val binner = timeCycle match {
      case Some(tc) => Binner.XYT(mesh, tc, Some(paddingXY), None)
      case None => Binner.XY(mesh, Some(paddingXY))
    }

    val wfn = new QuarticKernelWeighting(bandwidth, sref, binner)

    // Each statistic gets the kernel weighting copied in, so summaries weigh points by distance
    // instead of plainly totalling them.
    val rslt = new BinnedFeatureRDD(points, binner).summarize(statistics.map(_.copy(weightingFunction = Some(wfn))))

    val outSchema = StructType(rslt.metadata.schema.fields.map(f => f.copy(name="density_" + f.name)))
    val nAttr = outSchema.fields.length
    FeatureRDD (
      rslt.gaContext,
      rslt.map(ft => {
        // Every summary value must be a Double or the cast fails. For example, 0.002 per square
        // meter times a factor of 1000 becomes 2.0.
        val attrs = ( 0 until nAttr ).map { ix =>
          ft(ix).asInstanceOf[Double] * areaConvFactor
        }.toArray[Any]
        Feature(attrs, ft.geometry, ft.time)
      }),
      rslt.metadata.copy(schema = outSchema)
    )
  }

  def recommendBandwidth(points:FeatureRDD,
                         populationField:Option[String] = None,
                         bandwidthFactor:Double = 0.9,
                         bandwidthDamper:Double = -0.2) = {
    // The factor must lie in (0, 1] and the damper in (-1, 0], so the base only shrinks or keeps
    // the bandwidth.
    require(0 < bandwidthFactor && bandwidthFactor <= 1, "Invalid request for KernelDensity bandwidth")
    require(-1 < bandwidthDamper && bandwidthDamper <= 0, "Invalid request for KernelDensity bandwidth")
    // The base is the summed population, or the record count when no field is given.
    val base = populationField.map { fldnm =>
      val popIdx = GPUtil.fieldIndex(points.metadata.schema, fldnm)
      points.map { ft =>
        NumberUtil.toDouble(ft(popIdx))
      }.sum
    }.getOrElse {
      // Uses a precomputed count when one is available, and counts the points otherwise.
      points.fastCount.getOrElse(points.count()).toDouble
    }
    val meanCtr = MeanCenter(points, populationField)
    val stdist = StandardDistance(points, meanCtr, populationField)
    // Silverman's rule of thumb
    bandwidthFactor * stdist * Math.pow(base, bandwidthDamper)
  }

  /**
   * Cells are square, with a side equal to cellSize converted to the spatial reference's units; a
   * missing reference becomes null here.
   */
  private def mkSquareMesh(points:FeatureRDD, cellSize:Distance) = {
    val sref = points.metadata.sref.orNull
    val cellSide = cellSize.convertTo(sref)
    new SquareDensityMesh(cellSide, cellSide, sref)
  }
}
