/*
 * Extracts a Mesh from any object mixing in HasMesh, else None.
 */
package com.esri.arcgis.gae.binning.mesh

object HasMesh {

  def getIfImplements(obj: Any): Option[Mesh] = {
    if (obj.isInstanceOf[HasMesh]) Some(obj.asInstanceOf[HasMesh].mesh)
    else None
  }

}

trait HasMesh {

  def mesh: Mesh

}
