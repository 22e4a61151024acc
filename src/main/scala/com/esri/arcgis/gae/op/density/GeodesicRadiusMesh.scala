package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.binning.BinXY
import com.esri.arcgis.gae.binning.mesh.GridMesh
import com.esri.arcgis.gae.binning.mesh.GridMesh.GridBin
import com.esri.arcgis.gae.binning.mesh.HexMesh
import com.esri.arcgis.gae.binning.mesh.Mesh
import com.esri.arcgis.gae.binning.mesh.MeshCircleNeighborhood
import com.esri.arcgis.gae.binning.mesh.MeshNeighborhood
import com.esri.arcgis.gae.binning.mesh.MeshNeighborhoodSearch
import com.esri.arcgis.gae.geometry.Distance
import com.esri.arcgis.gae.geometry.Geometry
import com.esri.arcgis.gae.geometry.GeometryType
import com.esri.arcgis.gae.geometry.Point
import com.esri.arcgis.gae.geometry.Point2D
import com.esri.arcgis.gae.geometry.SpatialReference
import com.esri.core.geometry.Envelope2D

/*
 * A GeodesicRadiusMesh inflates search radius or neighborhood as necessary to ensure that 
 * geodesic radius around bin center will fully contain bin geometry.
 */
trait GeodesicRadiusMesh extends Mesh {
  /*
   * @return area of the given bin.
   */
  private[gae] def binArea(bin: BinXY): Double 

  /*
   * The planar area in a projected spatial reference. In a geographic one, the bin's ground area: the
   * planar area scaled by the geodesic width and height across the middle of its extent, in square
   * units of the reference taken as arcs along the equator, as Distance converts them.
   */
  private[gae] def groundArea(bin: BinXY, planarArea: Double, sref: SpatialReference): Double =
    if (!sref.isGeographic) planarArea else {
      val env = new Envelope2D()
      queryBinExtent(bin, env)
      val (cx, cy, unit) = (env.getCenterX, env.getCenterY, Distance(1.0, sref.getUnit).convertToMeters())
      planarArea * Geometry.geodesicDistance(Point(env.xmin, cy), Point(env.xmax, cy), sref) / env.getWidth *
        Geometry.geodesicDistance(Point(cx, env.ymin), Point(cx, env.ymax), sref) / env.getHeight / (unit * unit)
    }
  
  private[gae] def neighborhoodUtil(neighborhood: MeshNeighborhood, includeSelf: Boolean, sref: SpatialReference, 
      base: (Double) => Option[MeshNeighborhoodSearch]): Option[MeshNeighborhoodSearch] = 
    neighborhood match {
      // Only center-to-center circles get geodesic correction. Every other neighborhood yields
      // None.
      case c: MeshCircleNeighborhood if c.method == MeshCircleNeighborhood.CenterToCenter => 
        Some(new GeodesicCircleSearch(this, c, sref, includeSelf, base))
      case _ => None
  }
  
}

class SquareDensityMesh(width: Double, height: Double, sref: SpatialReference, origin: Point2D = Point2D(0.0,0.0)) 
    extends GridMesh(width, height, origin) with GeodesicRadiusMesh {
  
  override def binArea(bin: BinXY): Double = groundArea(bin, super.binArea, sref)
  
  // inflates radius as necessary to ensure radius from point will cover point's containing bin
  override def bins(geometry: Geometry, inflate: Double = 0.0): TraversableOnce[GridBin] = {
    // Non-point geometry fails here with IllegalArgumentException.
    require(geometry.getType == GeometryType.Point)
    val hlen = GeodesicRadiusUtils.geodesicRatio(geometry, sref) // geodesic length per unit of cartesian length 
    val (ctrPt, inPt) = (Point(0.0, 0.0), geometry.asInstanceOf[Point])
    // Scaling inflate by hlen widens the cartesian query. The filter then drops bins whose center
    // lies outside the geodesic inflate distance from the point; with no inflate the point's own
    // bin is kept.
    super.bins(geometry, inflate / hlen).filter { bin => 
      // ctrPt is shared across bins and overwritten here, so it is valid only inside this
      // predicate.
      queryBinCenter(bin, ctrPt)
      inflate == 0.0 || Geometry.geodesicNear(inflate, inPt, ctrPt, sref)
    }
  }
    
  // inflates radius as necessary to ensure radius from each focal bin center will cover all neighbor bin geometries
  override def neighborhoodSearch(neighborhood: MeshNeighborhood, includeSelf: Boolean): Option[MeshNeighborhoodSearch] = {
    def nbhdUtil(radius: Double): Option[MeshNeighborhoodSearch] =
      super.neighborhoodSearch(MeshNeighborhood.circleCenterToCenter(radius), includeSelf)
    neighborhoodUtil(neighborhood, includeSelf, sref, nbhdUtil)
  }

}

class HexDensityMesh(radius: Double, sref: SpatialReference, origin: Point2D = Point2D(0.0,0.0)) 
    extends HexMesh(radius, origin) with GeodesicRadiusMesh {
  
  override def binArea(bin: BinXY): Double = groundArea(bin, super.binArea, sref)
  
  // inflates radius as necessary to ensure radius from point will cover point's containing bin
  override def bins(geometry: Geometry, inflate: Double = 0.0): TraversableOnce[BinXY] = {
    require(geometry.getType == GeometryType.Point)
    val hlen = GeodesicRadiusUtils.geodesicRatio(geometry, sref) // geodesic length per unit of cartesian length 
    val (ctrPt, inPt) = (Point(0.0, 0.0), geometry.asInstanceOf[Point])
    super.bins(geometry, inflate/hlen).filter { bin => 
      queryBinCenter(bin, ctrPt)
      inflate == 0.0 || Geometry.geodesicNear(inflate, inPt, ctrPt, sref)
    }
  }
  
  // inflates radius as necessary to ensure radius from each focal bin center will cover all neighbor bin geometries
  override def neighborhoodSearch(neighborhood: MeshNeighborhood, includeSelf: Boolean): Option[MeshNeighborhoodSearch] = {
    def nbhdUtil(radius: Double): Option[MeshNeighborhoodSearch] =
      super.neighborhoodSearch(MeshNeighborhood.circleCenterToCenter(radius), includeSelf)
    neighborhoodUtil(neighborhood, includeSelf, sref, nbhdUtil)
  }

}

/**
  * MeshNeighborhoodSearch that uses a base search, with the radius scaled to cartesian units,
  * to quickly find candidate neighbors, then checks that each candidate is a true geodesic neighbor.
  */
class GeodesicCircleSearch(mesh: Mesh, val neighborhood: MeshCircleNeighborhood, sref: SpatialReference,
  includeSelf: Boolean, base: (Double) => Option[MeshNeighborhoodSearch]) extends MeshNeighborhoodSearch {

  val radius = neighborhood.radius

  def neighbors(bin: BinXY): TraversableOnce[BinXY] = {
    val env = new Envelope2D()
    mesh.queryBinExtent(bin, env)
    val ratio = GeodesicRadiusUtils.geodesicRatio(env, sref)
    // These points are allocated once per call and overwritten for each candidate, so the filter
    // must read chkPt before the next bin is queried.
    val (ctrPt, chkPt) = (Point(0.0, 0.0), Point(0.0, 0.0))
    mesh.queryBinCenter(bin, ctrPt)
    // This converts the geodesic radius to cartesian units for a cheap candidate search. For
    // example, 5000 / 78000 gives about 0.064. The filter then keeps only bins whose centers lie
    // within the true geodesic radius. If base returns None, the bin has no neighbors.
    base(radius / ratio) map { search =>
      search.neighbors(bin) filter { bn =>
        mesh.queryBinCenter(bn, chkPt)
        Geometry.geodesicNear(radius, chkPt, ctrPt, sref)
      }
    } getOrElse Nil
  }
}

object GeodesicRadiusUtils {
  
  /**
   * Compute geodesic length of a horizontal segment of unit 2D cartesian length, taking the smaller
   * positive one of the segments at the lower-left and upper-right corners of the geometry's envelope.
   */
  def geodesicRatio(geometry: Geometry, sref: SpatialReference): Double = {
    val env = new Envelope2D
    geometry.queryEnvelope2D(env)
    geodesicRatio(env, sref)
  }
  
  def geodesicRatio(env2d: Envelope2D, sref: SpatialReference): Double = {
    // These points are one cartesian unit apart along each envelope corner's row.
    val len1 = Geometry.geodesicDistance(Point(env2d.xmin, env2d.ymin), Point(env2d.xmin+1, env2d.ymin), sref)
    val len2 = Geometry.geodesicDistance(Point(env2d.xmax, env2d.ymax), Point(env2d.xmax-1, env2d.ymax), sref)
    // The smaller positive length is preferred because dividing a geodesic radius by a smaller
    // ratio gives a larger cartesian radius, so the candidate search over-covers. With len1 =
    // 111000 and len2 = 78000 the result is 78000. If len2 is zero or not smaller, len1 is
    // returned, even when it is zero.
    if (len2 < len1 && len2 > 0) len2 else len1
  }

  /**
   * Whether the point lies within the geodesic radius, in meters, of the box's nearest point to it.
   */
  def pointNearBoxGeodesic(env2d: Envelope2D, point: Point, radius: Double, sref: SpatialReference): Boolean = {
    val nearest = Point(point.getX.max(env2d.xmin).min(env2d.xmax), point.getY.max(env2d.ymin).min(env2d.ymax))
    Geometry.geodesicNear(radius, point, nearest, sref)
  }
}
