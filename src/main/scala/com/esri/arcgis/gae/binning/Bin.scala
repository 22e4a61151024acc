package com.esri.arcgis.gae.binning

/** Generic Bin */
trait Bin extends Serializable {
  /** true if has x- and y-component */
  def hasXY: Boolean
  /** true if has t-component */
  def hasT: Boolean
  /** true if has z-component */
  def hasZ: Boolean
  /** Extract xy-component. */
  def binXY: BinXY
  /** Extract t-component. */
  def binT: BinT
  /** Extract z-component */
  def binZ: BinZ
}

object Bin {
  
  // convenience methods to construct bins
  def T(t: Int): GenericBinT = GenericBinT(t)
  /**
   * The xy-part is stored as given, so the resulting bin reports hasXY and hasT true and hasZ
   * false.
   */
  def XYT(binXY: BinXY, t: Int): GenericBinXYT = GenericBinXYT(binXY, t)
}
