package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.Feature

/**
 * Keeps, per key, the numberOfResults lowest and highest scores. The arrays are unsorted, and null
 * slots mark capacity not yet used.
 */
class SimilaritySearchCombiner(numberOfResults: Int) extends Serializable {

  /**
   * Each key gets its own fresh arrays, because both sides are mutated in place and must not share
   * storage.
   */
  def combiner(value: (Feature, Double)): (Array[(Feature, Double)], Array[(Feature, Double)]) = {
    val minArray = Array.ofDim[(Feature, Double)](numberOfResults)
    val maxArray = Array.ofDim[(Feature, Double)](numberOfResults)
    (getMinArray(minArray, value), getMaxArray(maxArray, value))
  }

  def mergeValue(combiner: (Array[(Feature, Double)], Array[(Feature, Double)]),
                 value: (Feature, Double)): (Array[(Feature, Double)], Array[(Feature, Double)]) = {
    (getMinArray(combiner._1, value), getMaxArray(combiner._2, value))
  }

  def mergeCombiners(c1: (Array[(Feature, Double)], Array[(Feature, Double)]), c2: (Array[(Feature, Double)], Array[(Feature, Double)])) = {
    (getFinalMinArray(c1._1, c2._1), getFinalMaxArray(c1._2, c2._2))
  }

  def minCombiner(value: (Feature, Double)): Array[(Feature, Double)] = {
    val minArray = Array.ofDim[(Feature, Double)](numberOfResults)
    getMinArray(minArray, value)
  }

  def minMergeValue(combiner: Array[(Feature, Double)],
                    value: (Feature, Double)): Array[(Feature, Double)] = {
    getMinArray(combiner, value)
  }

  def minMergeCombiners(c1: Array[(Feature, Double)], c2: Array[(Feature, Double)]) = {
    getFinalMinArray(c1, c2)
  }

  def maxCombiner(value: (Feature, Double)): Array[(Feature, Double)] = {
    val maxArray = Array.ofDim[(Feature, Double)](numberOfResults)
    getMaxArray(maxArray, value)
  }

  def maxMergeValue(combiner: Array[(Feature, Double)],
                    value: (Feature, Double)): Array[(Feature, Double)] = {
    getMaxArray(combiner, value)
  }

  def maxMergeCombiners(c1: Array[(Feature, Double)], c2: Array[(Feature, Double)]) = {
    getFinalMaxArray(c1, c2)
  }

  /**
   * Folds c2 into c1 in place and returns c1. Null slots in c2 do not match the typed pattern, so
   * they are skipped.
   */
  private def getFinalMinArray(c1: Array[(Feature, Double)], c2: Array[(Feature, Double)]) = {
    c2 foreach {
      case item: (Feature, Double) => getMinArray(c1, item)
      case _ =>
    }
    c1
  }

  private def getFinalMaxArray(c1: Array[(Feature, Double)], c2: Array[(Feature, Double)]) = {
    c2 foreach {
      case item: (Feature, Double) => getMaxArray(c1, item)
      case _ =>
    }
    c1
  }

  /**
   * Slots fill left to right, so the first null means the rest are empty and the value goes
   * straight there. Once the array is full, its highest score is replaced only by a strictly lower
   * one. With size 2 and scores 3 and 7, adding 5 gives 3 and 5; adding 7 changes nothing.
   */
  private def getMinArray(minArray: Array[(Feature, Double)],
                                   addedValue: (Feature, Double)): Array[(Feature, Double)] = {
    var i = 0
    var maxValue: (Feature, Double) = null
    var maxValueIndex: Int = -1
    while (i < minArray.length) {
      minArray(i) match {
        case tuple: (Feature, Double) =>
          if (maxValue != null) {
            tuple match {
              case (_, score) =>
                // both values are set, get the max value
                if (score > maxValue._2) {
                  maxValue = tuple
                  maxValueIndex = i
                }
              case _ =>
            }
          } else {
            // if max value is not set, then set it
            maxValue = tuple
            maxValueIndex = i
          }
          i += 1
        case _ =>
          // if the array value is not set yet, set it to the addedValue
          minArray.update(i, addedValue)
          return minArray
      }
    }
    // if all array values are set, then check if the new value is less than the max value from the array
    if (maxValueIndex >= 0 && addedValue._2 < maxValue._2) {
      minArray.update(maxValueIndex, addedValue)
    }
    minArray
  }

  /**
   * Mirror of getMinArray: when the array is full, its lowest score is replaced only by a strictly
   * higher one.
   */
  private def getMaxArray(maxArray: Array[(Feature, Double)],
                                   addedValue: (Feature, Double)): Array[(Feature, Double)] = {
    var i = 0
    var minValue: (Feature, Double) = null
    var minValueIndex: Int = -1
    while (i < maxArray.length) {
      maxArray(i) match {
        case value: (Feature, Double) =>
          if (minValue != null) {
            value match {
              case (_, score) =>
                // both values are set, get the min value
                if (score < minValue._2) {
                  minValue = value
                  minValueIndex = i
                }
              case _ =>
            }
          } else {
            // if min value is not set, then set it
            minValue = value
            minValueIndex = i
          }
          i += 1
        case _ =>
          // if the array value is not set yet, set it to the addedValue
          maxArray.update(i, addedValue)
          return maxArray
      }
    }
    // if all array values are set, then check if the new value is greater than the min value from the array
    if (minValueIndex >= 0 && addedValue._2 > minValue._2) {
      maxArray.update(minValueIndex, addedValue)
    }
    maxArray
  }

}
