package com.esri.arcgis.gae.binning

/** Generic bin with time component only */
case class GenericBinT(t: Int) extends BinT { me =>
  final def hasXY = false
  final def hasT = true
  final def hasZ = false
  final def binT = me
  /**
   * Only binT is defined here; binXY and binZ throw NotImplementedError.
   */
  final def binXY = ???
  final def binZ = ???
}
