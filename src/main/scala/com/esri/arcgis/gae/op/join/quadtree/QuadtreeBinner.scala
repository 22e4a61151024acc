/*
 * Factories that wrap a quadtree mesh in a MeshBinner, with optional XY padding.
 */
package com.esri.arcgis.gae.op.join.quadtree

import com.esri.arcgis.gae.binning.{MeshBinner, PaddingXY}
import com.esri.arcgis.gae.geometry.GeometryType

object QuadtreeBinner {

  def apply(qtMesh: QuadtreeMesh, paddingXY: Option[PaddingXY] = None): MeshBinner = {
    new MeshBinner(qtMesh, paddingXY)
  }

  def apply(qtLinear: Array[Long], paddingXY: Option[PaddingXY],
            absLeft: Double, absBottom: Double, absRight: Double, absTop: Double,
            maxDepth: Int, minDepth: Int, theta: Int, geomType: GeometryType): MeshBinner = {

    // The second factory first rebuilds the mesh from its linear Long array plus extent, depth
    // range, theta and geometry type.
    val qtMesh = new QuadtreeMesh(qtLinear, absLeft, absBottom, absRight, absTop, maxDepth, minDepth, theta, geomType)

    new MeshBinner(qtMesh, paddingXY)
  }
}
