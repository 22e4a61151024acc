/*
 * Defines how a track is cut into segments: a serializable method creates a Splitter for a
 * context, and the Splitter answers for each next feature whether a new segment starts before it.
 * The default method never splits.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.Feature

trait TrackSplitMethod extends Serializable {

  def newSplitter(context: OpContext): TrackSplitMethod.Splitter

}

object TrackSplitMethod extends Serializable {

  def default(context: OpContext): TrackSplitMethod = {
    new NoopTrackSplitMethod()
  }

  trait Splitter {

    def splitBefore(nextFeature: Feature): Boolean

  }

}

class NoopTrackSplitMethod() extends TrackSplitMethod {

  def newSplitter(context: OpContext): TrackSplitMethod.Splitter with Serializable = {
    new TrackSplitMethod.Splitter with Serializable {
      override def splitBefore(nextFeature: Feature): Boolean = false
    }
  }

}
