package com.esri.arcgis.gae.binning

/** Represents bin with only a t-component */
trait BinT extends Bin {
  /** Returns t-component */
  def t: Int
}
