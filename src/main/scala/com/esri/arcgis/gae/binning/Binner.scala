package com.esri.arcgis.gae.binning

import com.esri.arcgis.gae.{Feature, featureOps}
import com.esri.arcgis.gae.binning.mesh.Mesh
import com.esri.arcgis.gae.geometry.{Envelope, Point}
import com.esri.arcgis.gae.time.{Interval, Time, TimeCycle, MutableInterval}
import com.esri.core.geometry.{Unit => _, _}

/**
 * Abstract binner class.
 */
trait Binner extends Serializable {
   
  /** true if this binner bins t-component of feature geometry */
  def hasT: Boolean
  /** true if this binner bins xy-component of feature geometry */
  def hasXY: Boolean
  /** true if this binner bins z-component of feature geometry */
  def hasZ: Boolean
  
  /** Returns a bin representing bin that feature falls into. */
  final def bin1(f: Feature): Bin = bin1(f.geometry, f.time)
  /** Returns an iterator over all bins that feature intersects. */
  final def bins(f: Feature): TraversableOnce[Bin] = bins(f.geometry, f.time)
  
  /**
   * Returns bin representing bin that geometry falls into.
   * @param geometry feature geometry
   * @param time optional time attribute of feature
   */
  def bin1(geometry: Geometry, time: Time): Bin
  /**
   * Returns iterator over all bins that geometry intersects.
   * @param geometry feature geometry
   * @param time optional time attribute of feature
   */
  def bins(geometry: Geometry, time: Time): TraversableOnce[Bin]
  
  /** Returns extent of spatial bin no padding. */
  def queryBinExtent(bin: Bin, extent: Envelope): Unit
  /** Returns extent of spatial bin no padding. */
  def queryBinExtent(bin: Bin, extent: com.esri.core.geometry.Envelope2D): Unit
  /** Returns center of spatial bin. */
  def queryBinCenter(bin: Bin, center: Point): Unit
  /** Returns center of spatial bin. */
  def queryBinCenter(bin: Bin, center: Point2D): Unit
  /** Queries interval of temporal bin */
  def queryBinInterval(bin: Bin, interval: MutableInterval): Unit
  
  /**
   * Returns polygon representation of spatial bin.
   *
   * @param bin spatial bin
   * @return Polygon
   */
  def mkPolygon(bin: Bin): Polygon
  
  /**
   * Returns time representation of temporal bin.
   *
   * @param bin temporal bin
   * @return Interval
   */
  final def mkInterval(bin: Bin): Interval = {
    // The subclass fills this interval in place through queryBinInterval, and it is then returned
    // typed as Interval.
    val interval = MutableInterval()
    queryBinInterval(bin, interval)
    interval  
  }

  /**
   * Constructs polygon feature of spatial bin (if applicable) and/or time of temporal bin (if applicable) with attributes.
   *
   * @param bin bin
   * @param attributes attributes
   * @return Feature
   */
  final def mkPolygonFeature(bin: Bin, attributes: Array[Any]): Feature = (hasXY, hasT) match {
    // The match is on this binner's hasXY and hasT, not on the bin's; a component the binner does
    // not handle becomes null in the feature.
    case (true, true) => Feature(attributes, mkPolygon(bin), mkInterval(bin)).setid(bin)
    case (true, false) => Feature(attributes, mkPolygon(bin), null).setid(bin)
    case (false, true) => Feature(attributes, null, mkInterval(bin)).setid(bin)
    // With neither component, the feature carries only the attributes.
    case (false, false) => Feature(attributes, null, null).setid(bin)
  }
  
  /**
   * Constructs envelope feature of spatial bin (if applicable) and/or time of temporal bin (if applicable) with attributes.
   *
   * @param bin bin
   * @param attributes attributes
   * @return Feature
   */
  final def mkEnvelopeFeature(bin: Bin, attributes: Array[Any]): Feature = (hasXY, hasT) match {
    case (true, true) =>
      // A new Envelope is made per feature, since queryBinExtent writes into it and the feature
      // keeps it as its geometry.
      val extent = Envelope()
      queryBinExtent(bin, extent)
      Feature(attributes, extent, mkInterval(bin)).setid(bin)
    case (true, false) =>
      val extent = Envelope()
      queryBinExtent(bin, extent)
      Feature(attributes, extent, null).setid(bin)
    case (false, true) => Feature(attributes, null, mkInterval(bin)).setid(bin)
    case (false, false) => Feature(attributes, null, null).setid(bin)
  }
  
  /**
   * Constructs point feature of spatial bin (if applicable) and/or time of temporal bin (if applicable) with attributes.
   *
   * @param bin bin
   * @param attributes attributes
   * @return Feature
   */
  final def mkCenterFeature(bin: Bin, attributes: Array[Any]): Feature = (hasXY, hasT) match {
    case (true, true) =>
      // A new Point is made per feature for the same reason: queryBinCenter writes into it and the
      // feature keeps it.
      val center = Point()
      queryBinCenter(bin, center)
      Feature(attributes, center, mkInterval(bin)).setid(bin)
    case (true, false) =>
      val center = Point()
      queryBinCenter(bin, center)
      Feature(attributes, center, null).setid(bin)
    case (false, true) => Feature(attributes, null, mkInterval(bin)).setid(bin)
    case (false, false) => Feature(attributes, null, null).setid(bin)
  }
  
}

object Binner {
  
  /**
   * The binner kind follows from which of mesh and cycle are given, and padding for an absent
   * component is dropped. Both absent throws IllegalArgumentException.
   */
  def apply(mesh: Option[Mesh], cycle: Option[TimeCycle], paddingXY: Option[PaddingXY] = None, paddingT: Option[PaddingT] = None): Binner = {
    (mesh, cycle) match {  
      case (Some(m), Some(t)) => XYT(m, t, paddingXY, paddingT)
      case (Some(m), None) => XY(m, paddingXY)
      case (None, Some(t)) => T(t, paddingT)
      case _ => throw new IllegalArgumentException("mesh and/or cycle must be defined")
    }
  }

  /**
   * With no padding argument, the binner is built with paddingXY None.
   */
  def XY(mesh: Mesh, paddingXY: Option[PaddingXY] = None): MeshBinner = {
    new MeshBinner(mesh, paddingXY)
  }

  /**
   * The xy and time paddings are independent and each defaults to None.
   */
  def XYT(mesh: Mesh, cycle: TimeCycle, paddingXY: Option[PaddingXY] = None, paddingT: Option[PaddingT] = None): MeshAndTimeBinner = {
    new MeshAndTimeBinner(mesh, cycle, paddingXY, paddingT)
  }
  
  def T(cycle: TimeCycle, paddingT: Option[PaddingT] = None): TimeBinner = {
    new TimeBinner(cycle, paddingT)
  }
  
}
