package com.esri.arcgis.gae

import com.esri.arcgis.gae.geometry.Geometry
import com.esri.arcgis.gae.time.Time

import scala.util.hashing.MurmurHash3

/**
 * What every feature offers: attributes read by index, a geometry and a time. T is the type the
 * copying members return, so a wrapper such as FeatureWithTransientID keeps its own type through
 * withGeometry, withTime and copyFeature. T is covariant so that a class can extend both
 * FeatureLike[Itself] and Feature (= FeatureLike[Feature]).
 *
 * Ids, isNullAt, getString and the other readers come from the featureOps enrichment in the
 * package object and are deliberately not members here.
 */
trait FeatureLike[+T] extends Serializable {

  /**
   * The geometry, or null when the feature has none.
   */
  def geometry: Geometry

  /**
   * The time, or null when the feature has none.
   */
  def time: Time

  /**
   * The i-th attribute value, boxed, or null.
   */
  def apply(i: Int): Any

  def attributeCount: Int

  /**
   * A fresh array holding the attribute values; changing it leaves this feature unchanged.
   */
  def cloneAttributes(): Array[Any] = {
    val attributes = new Array[Any](attributeCount)
    for (i <- attributes.indices) {
      attributes(i) = apply(i)
    }
    attributes
  }

  /**
   * A copy with the given parts; a part that is not given is taken from this feature.
   */
  def copyFeature(attributes: Array[Any] = cloneAttributes(), geometry: Geometry = geometry, time: Time = time): T

  def withGeometry(geometry: Geometry): T = copyFeature(geometry = geometry)

  def withTime(time: Time): T = copyFeature(time = time)
}

trait Feature extends FeatureLike[Feature]

object Feature {

  /**
   * Not overloaded on purpose: a single apply lets the expected type Array[Any] reach an argument
   * such as Array(1, 2).
   */
  def apply(attributes: Array[Any], geometry: Geometry, time: Time): Feature =
    GenericFeature(attributes, geometry, time)
}

/**
 * The default feature: the attribute array is held as given, not copied. Equality compares the
 * attribute values, the geometry and the time.
 */
case class GenericFeature(attributes: Array[Any], geometry: Geometry, time: Time) extends Feature {

  override def apply(i: Int): Any = attributes(i)

  override def attributeCount: Int = attributes.length

  override def cloneAttributes(): Array[Any] = attributes.clone()

  override def copyFeature(attributes: Array[Any] = cloneAttributes(), geometry: Geometry = geometry, time: Time = time): Feature =
    GenericFeature(attributes, geometry, time)

  override def equals(other: Any): Boolean = other match {
    case that: GenericFeature =>
      (this eq that) || (
        java.util.Arrays.deepEquals(attributes.asInstanceOf[Array[AnyRef]], that.attributes.asInstanceOf[Array[AnyRef]]) &&
          geometry == that.geometry &&
          time == that.time)
    case _ => false
  }

  override def hashCode(): Int = {
    val h = MurmurHash3.mix(MurmurHash3.arraySeed, java.util.Arrays.deepHashCode(attributes.asInstanceOf[Array[AnyRef]]))
    MurmurHash3.finalizeHash(MurmurHash3.mix(h, if (time == null) 0 else time.hashCode()), 2)
  }

  override def toString: String =
    attributes.mkString("GenericFeature([", ",", "]," + geometry + "," + time + ")")
}
