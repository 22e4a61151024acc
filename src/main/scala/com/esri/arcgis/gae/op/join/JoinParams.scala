package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.op.join.quadtree.QuadtreeParams
import com.esri.arcgis.gae.geometry.Envelope
import com.esri.arcgis.gae.time.Duration
import com.esri.core.geometry.Geometry.GeometryAccelerationDegree

/** Spatiotemporal join operation parameters.
  *
  * @param cellSide Length of the side of cell.
  * @param timeSliceLength Length of the time slice.
  * @param numParts Number of parts each having approximately the same number of left (target) GDO's.
  *   Each part produces numFrags[left] x numFrags[right] partial fragments.
  * @param numFrags Number of cell fragments into which rows and columns are partitioned.
  *   Upper bound on number of partial fragments (rows x cols).
  * @param qtParm Quadtree parameters.
  * @param broadcastCountLimit Broadcast count limit.
  * @param broadcastDirection Force broadcast direction.
  * @param geometryAcceleration The set of geometry acceleration paths to build
  * @param extent The extent into which to insert input geometries.
  * @param ctrl Control flags (see [[JoinFlags]]).
  */
case class JoinParams(
  cellSide: Option[Double] = None,
  timeSliceLength: Option[Duration] = None,
  numParts: Option[Int] = None,
  numFrags: Option[Int] = None,
  qtParm: QuadtreeParams = QuadtreeParams(),
  broadcastCountLimit: Long = 20000L,
  broadcastDirection: JoinParams.Direction = JoinParams.Direction.Default,
  geometryAcceleration: Option[GeometryAccelerationDegree] = None,
  extent: Option[Envelope] = None,
  ctrl: Option[Int] = None)

object JoinParams {

  /**
   * Type alias so that JoinParams.Direction names the enumeration's value type. broadcastDirection
   * is declared with this alias, and the object below holds the values.
   */
  type Direction = Direction.Value

  object Direction extends Enumeration {
    /**
     * Default is what broadcastDirection takes when no direction is given; Target and Join force
     * one. Enumeration ids follow declaration order, so reordering these changes their ids.
     */
    val Default, Target, Join = Value
  }

}
