package com.esri.arcgis.gae.binning

/** Represents bin with only z-component */
trait BinZ extends Bin {
  /** Returns z-component */
  def z: Int
}
