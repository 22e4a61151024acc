/*
 * Wraps a Feature with an id kept outside its attributes. Geometry, time and attribute reads go to
 * the wrapped feature. withGeometry, withTime and copyFeature rebuild the wrapped feature and
 * carry the same id into the new wrapper. Equality looks at the id alone.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.geometry.Geometry
import com.esri.arcgis.gae.time.Time
import com.esri.arcgis.gae.{Feature, FeatureLike}

/**
  * Wraps a Feature together with an id that is not part of its attributes.
  * Equality compares the ids only.
  */
class FeatureWithTransientID(var id: Any, feature: Feature) extends FeatureLike[FeatureWithTransientID] with Feature {
  override def geometry: Geometry = feature.geometry
  override def time: Time = feature.time
  override def apply(i: Int): Any = feature.apply(i)

  override def withGeometry(geometry: Geometry): FeatureWithTransientID = copyFeature(geometry = geometry)
  override def withTime(time: Time): FeatureWithTransientID = copyFeature(time = time)

  override def attributeCount: Int = feature.attributeCount
  /**
   * The defaults are the wrapped feature's cloneAttributes() result, geometry and time, so
   * withGeometry and withTime each replace only one part.
   */
  override def copyFeature(attributes: Array[Any] = feature.cloneAttributes(), geometry: Geometry = feature.geometry, time: Time = feature.time): FeatureWithTransientID = {
    new FeatureWithTransientID(id, feature.copyFeature(attributes, geometry, time))
  }

  override def equals(other: Any): Boolean = other match {
    case that: FeatureWithTransientID =>
      java.util.Objects.equals(id, that.id)
    case _ => false
  }

  override def hashCode(): Int = {
    // A null id uses the wrapped feature's hash. Otherwise the hash comes from the id, so wrappers
    // that are equal by id hash alike.
    if (id == null) feature.hashCode()
    else id.hashCode()
  }

  override def toString = "FeatureWithTransientID(" + id + "," + feature + ")"
}
