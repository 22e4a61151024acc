package com.esri.arcgis.gae.stat

import com.esri.arcgis.gae.Feature

/**
 * A function that weights a statistic according to properties of the feature.
 *
 * Caveats:
 *  - The returned weight must change based on the value of the feature so that
 *  summarization is meaningful. Be careful of dividing by zero!
 *  - This function will be called multiple times on the same feature. It should only return
 *  the same value repeatedly for a given feature.
 */
trait SummaryStatisticWeighting extends Serializable {
  /**
   * The key argument allows the same feature to get different weights in different groups.
   */
  def apply(key:Any, ft:Feature):Double
}
