package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.rdd.{BinnedFeatureRDD, FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.util.NumberUtil
import com.esri.arcgis.gae.binning.{Bin, Binner}
import com.esri.arcgis.gae.binning.mesh.{MeshNeighborhood, UniformMesh}
import com.esri.arcgis.gae.geometry.{Distance, GeometryType, Point}
import com.esri.arcgis.gae.stat.Statistic.RecordCount
import com.esri.arcgis.gae.stat.{SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.arcgis.gae.featureOps
import com.esri.arcgis.gae.time.TimeCycle
import com.esri.core.geometry.Unit
import com.esri.arcgis.gae.time.TimeType.Interval

import org.apache.spark.sql.types.StructType

object PointDensity {

  def apply(points:FeatureRDD, mesh:UniformMesh, timeCycle:Option[TimeCycle],
            nbhdSpec:MeshNeighborhood, statistics:Seq[SummaryStatistic]=Seq(SummaryStatistic(RecordCount,null)),
            outputUnit:Option[Int]=None):FeatureRDD = {

    require (points.metadata.sref.isDefined, "Input dataset must have a spatial reference.")

    val nbhdOpt = mesh.neighborhoodSearch(nbhdSpec,true)
    require (nbhdOpt.isDefined, "PointDensity requires neighborhood search")
    val nbhdMgr = nbhdOpt.get

    val sref = points.metadata.sref.orNull

    // Input unit squared, converted from square meters (109404) into the requested area unit. An
    // angular unit is taken as an arc length along the equator, as Distance converts it.
    val areaConvFactor = outputUnit match {
      case Some(uOut) =>
        val inputConvFactor = Distance(1.0, sref.getUnit).convertToMeters()
        (inputConvFactor * inputConvFactor) * Unit.create(109404)
          .getConversionFactor(Unit.create(uOut))
      // With no output unit, the area stays in squared input linear units.
      case _ => 1.0
    }

    // Binner for the output density cells
    val summBinner = Binner(Some(mesh),timeCycle)

    // Geodesic meshes need per-bin areas for the neighborhood sum
    val isGeodesic = mesh.isInstanceOf[GeodesicRadiusMesh]
    val gmsh =
      if (isGeodesic)
        mesh.asInstanceOf[GeodesicRadiusMesh]
      else
        null

    val stdArea =
      if (isGeodesic)
        // This is never read, because the geodesic branch below computes each bin's neighborhood
        // area itself.
        -9.0
      else {
        // Standard neighborhood area assumes cells of area `mesh.binArea` weighted
        //  according to neighbors found from an arbitrary bin near coordinates (0,0).
        val arbBin = summBinner.bin1(Point(0.0, 0.0), timeCycle.map(_.sliceMiddle(0)).orNull).binXY
        // Assumes every bin has the same neighbor count as this one. For example, 9 neighbors,
        // binArea 100 and factor 1.0 give a neighborhood area of 900.
        val nbrCount = nbhdMgr.neighbors(arbBin).size
        nbrCount * mesh.binArea * areaConvFactor
      }

    // Convert points into summary bins for cells where they fall
    val summaryBins = new BinnedFeatureRDD(points, summBinner, timeCycle.isEmpty)
      .preSummarize(statistics)

    // Broadcast summary values to neighborhoods
    val binsWithNbhd = summaryBins.flatMap { cellFeat =>

      val stattrs = cellFeat.mapAttributes(_.asInstanceOf[SummaryStatisticAccumulator])
      val statRslt = stattrs.map(stacc => NumberUtil.toDouble(stacc.getResult))

      val binId = cellFeat.id.asInstanceOf[Bin]
      // Each cell's results go to every neighbor. Neighbors keep the source bin's time slice, so
      // sums stay within one slice.
      nbhdMgr.neighbors(binId.binXY).map { aBin =>
        (if (binId.hasT) Bin.XYT(aBin, binId.binT.t) else aBin, statRslt)
      }
    }

    // Sum densities within mesh neighborhood
    val nAttr = summaryBins.metadata.schema.fields.length
    // Adds the arrays element by element. Every array must hold nAttr values, one per schema
    // field.
    val rslt = binsWithNbhd.reduceByKey( (aa,bb) => (0 until nAttr).map(ix => aa(ix) + bb(ix)).toArray )
      .map{ case (ky,vv) =>
        val nbhdArea =
          if (isGeodesic)
            nbhdMgr.neighbors(ky.binXY).map( aBin => gmsh.binArea(aBin) ).sum * areaConvFactor
          else
            stdArea

        summBinner.mkPolygonFeature(ky, vv.map(x => x / nbhdArea))
      }

    // Output columns keep the input order with a prefix, so "count" becomes "density_count".
    val outSchema = new StructType(summaryBins.metadata.schema.fields.map(fdf=> fdf.copy(name = "density_" + fdf.name)))
    val metadata = FeatureMetadata(schema = outSchema, sref = Some(sref), geometryType = Some(GeometryType.Polygon),
      timeType = timeCycle.map(x=>Interval))
    FeatureRDD(points.gaContext, rslt, metadata)
  }

}
