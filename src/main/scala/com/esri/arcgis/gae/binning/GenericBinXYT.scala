package com.esri.arcgis.gae.binning

/** Generic bin with xy- and time component */
case class GenericBinXYT(binXY: BinXY, t: Int) extends BinT { me =>
  final def hasXY = true
  final def hasT = true
  final def hasZ = false
  /**
   * binT returns the whole bin, so the binXY field stays reachable; binZ throws.
   */
  final def binT = me
  final def binZ = ???
}
