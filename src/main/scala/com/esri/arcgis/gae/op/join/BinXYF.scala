package com.esri.arcgis.gae.op.join

import com.esri.arcgis.st.bins._

/**
  * BinXYF is a composite bin of BinXY and a fragment ID
  */
case class BinXYF(override val binXY: BinXY, fragId: Int) extends BinXY
