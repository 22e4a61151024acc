/*
 * Adds extension methods to every Feature through an implicit class in the gae package object.
 * They tag features with a transient id, read attributes by index with a cast, and build new
 * features whose attribute arrays extend the current one. The id setter updates an existing
 * FeatureWithTransientID in place instead of nesting a second wrapper. The appending methods copy
 * attributes by index into a new array and pass it to copyFeature. The package object also exposes
 * a relate object built from Relate.
 */
package com.esri.arcgis

import com.esri.arcgis.gae.op.join._
import com.esri.arcgis.gae.rdd.FeatureWithTransientID

import scala.reflect._

package object gae {

  implicit class featureOps(feature: Feature) {

    /**
     * If the feature already has a transient id, that wrapper is changed and returned, so wrappers
     * never nest. Otherwise a new wrapper is built around the feature.
     */
    def setid(id: Any): Feature = {
      feature match {
        case f: FeatureWithTransientID =>
          f.id = id
          f
        case _ =>
          new FeatureWithTransientID(id, feature)
      }
    }

    // Only features wrapped with a transient id carry one
    def id: Any = {
      feature match {
        case f: FeatureWithTransientID => f.id
        case _ => ???
      }
    }

    def isNullAt(i: Int): Boolean = feature(i) == null

    def hasTime: Boolean = feature.time != null

    def getString(i: Int): String = feature(i).asInstanceOf[String]

    /**
     * A null attribute cast to Int unboxes to 0 instead of failing, so call isNullAt first to tell
     * a missing value from zero.
     */
    def getInt(i: Int): Int = feature(i).asInstanceOf[Int]

    def getLong(i: Int): Long = feature(i).asInstanceOf[Long]

    def getDouble(i: Int): Double = feature(i).asInstanceOf[Double]

    /**
     * The ClassTag lets the result array be created for the element type R.
     */
    def mapAttributes[R](f: (Any) => R)(implicit classTag: ClassTag[R]): Array[R] = {
      val array = new Array[R](feature.attributeCount)
      array.indices.foreach { i =>
        array(i) = f(feature(i))
      }
      array
    }

    def attributesToSeq: Seq[Any] = {
      for (fieldIndex <- Range(0, feature.attributeCount))
        yield feature(fieldIndex)
    }

    def attributesContains(elem: Any): Boolean = {
      Range(0, feature.attributeCount).exists(i => feature(i) == elem)
    }

    /**
     * The result has attributeCount + 1 slots. For example, attributes [a, b] with c appended give
     * [a, b, c], which is then passed to copyFeature.
     */
    def withAttributeAppended(append: Any): Feature = {
      val currentAttributeCount = feature.attributeCount
      val newAttributes = new Array[Any](currentAttributeCount + 1)
      for (i <- 0 until currentAttributeCount) {
        newAttributes(i) = feature(i)
      }
      newAttributes(currentAttributeCount) = append
      feature.copyFeature(newAttributes)
    }

    def withAttributesAppended(append: Array[Any]): Feature = {
      val currentAttributeCount = feature.attributeCount
      val newAttributes = new Array[Any](currentAttributeCount + append.length)
      for (i <- 0 until currentAttributeCount) {
        newAttributes(i) = feature(i)
      }
      for (index <- append.indices) {
        newAttributes(currentAttributeCount + index) = append(index)
      }
      feature.copyFeature(newAttributes)
    }

    /**
     * The other feature's attributes follow this one's. With 2 and 3 attributes the result holds
     * 5, and indices 2 to 4 come from append.
     */
    def withAttributesAppended(append: Feature): Feature = {
      val currentAttributeCount = feature.attributeCount
      val appendAttributeCount = append.attributeCount
      val newAttributes = new Array[Any](currentAttributeCount + appendAttributeCount)
      for (i <- 0 until currentAttributeCount) {
        newAttributes(i) = feature(i)
      }
      for (index <- 0 until appendAttributeCount) {
        newAttributes(currentAttributeCount + index) = append(index)
      }
      feature.copyFeature(newAttributes)
    }
  }

  object relate extends Relate

}
