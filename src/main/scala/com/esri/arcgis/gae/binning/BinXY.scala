package com.esri.arcgis.gae.binning

/** Represents bin with only x- and y-component */
trait BinXY extends Bin {
  final def hasXY = true
  final def hasT = false
  final def hasZ = false

  final def binXY = this
  /**
   * Calling binT or binZ on an xy-only bin throws NotImplementedError.
   */
  final def binT = ???
  final def binZ = ???
}
