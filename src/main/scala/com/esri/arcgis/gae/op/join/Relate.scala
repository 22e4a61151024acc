/*
 * Supplies factory methods that build join relationships: the xy object returns
 * SpatialXYRelationship values wrapping a spatial type, and the time object returns
 * TemporalRelationship values wrapping a temporal type. Each call constructs a new instance, and
 * only the near variants take a parameter, a Distance or Duration carried inside the type. Mixing
 * in the trait gives callers both objects, as in xy.within() or time.during.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.geometry.Distance
import com.esri.arcgis.gae.time.Duration

trait Relate {

  object xy {

    def nearGeodesic(distance: Distance) = new SpatialXYRelationship(new SpatialXYRelationship.Type.GeodesicNear(distance))

    def nearPlanar(distance: Distance) = new SpatialXYRelationship(new SpatialXYRelationship.Type.PlanarNear(distance))

    /**
     * Plain near delegates to nearPlanar, so callers wanting geodesic distance must call
     * nearGeodesic explicitly.
     */
    def near(distance: Distance) = nearPlanar(distance)

    def within() = new SpatialXYRelationship(SpatialXYRelationship.Type.Within)

    def intersects() = new SpatialXYRelationship(SpatialXYRelationship.Type.Intersects)

    def crosses() = new SpatialXYRelationship(SpatialXYRelationship.Type.Crosses)

    def touches() = new SpatialXYRelationship(SpatialXYRelationship.Type.Touches)

    def contains() = new SpatialXYRelationship(SpatialXYRelationship.Type.Contains)

    def overlaps() = new SpatialXYRelationship(SpatialXYRelationship.Type.Overlaps)

    /**
     * Unlike the other spatial methods, equal takes no parentheses, so it is written as xy.equal.
     */
    def equal = new SpatialXYRelationship(SpatialXYRelationship.Type.Equals)

  }

  object time {

    /**
     * The Duration is kept in the Near type as the allowed temporal gap.
     */
    def near(interval: Duration) = new TemporalRelationship(TemporalRelationship.Type.Near(interval))

    def contains = new TemporalRelationship(TemporalRelationship.Type.Contains)

    def during = new TemporalRelationship(TemporalRelationship.Type.During)

    def equals = new TemporalRelationship(TemporalRelationship.Type.Equals)

    def finishedBy = new TemporalRelationship(TemporalRelationship.Type.FinishedBy)

    def finishes = new TemporalRelationship(TemporalRelationship.Type.Finishes)

    def intersects = new TemporalRelationship(TemporalRelationship.Type.Intersects)

    def meets = new TemporalRelationship(TemporalRelationship.Type.Meets)

    def metBy = new TemporalRelationship(TemporalRelationship.Type.MetBy)

    def overlappedBy = new TemporalRelationship(TemporalRelationship.Type.OverlappedBy)

    def overlaps = new TemporalRelationship(TemporalRelationship.Type.Overlaps)

    def starts = new TemporalRelationship(TemporalRelationship.Type.Starts)

    def startedBy = new TemporalRelationship(TemporalRelationship.Type.StartedBy)

  }

}
