package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.st.bins._
import com.esri.arcgis.st.bins.mesh.{HasMesh, Mesh}
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.time._

/**
  * A SpaceFragmentBinner bins geometries in space and tags each bin with a fragment id.
  * Space is relative to a mesh.
  */
class SpaceFragmentBinner(val mesh: Mesh, paddingRadius: Option[PaddingXY], numFrags: Int, fragFlag: Boolean) extends Binner with HasMesh {

  val spcMgr = new MeshBinner(mesh, paddingRadius)
  val fragMgr = new RoundRobin(numFrags)

  override def hasT: Boolean = false

  override def hasXY: Boolean = true

  override def hasZ: Boolean = false

  override def bins(geometry: Geometry, time: Time): TraversableOnce[BinXYF] = {
    val baseRslt = spcMgr.bins(geometry, time)
    if (fragFlag) {
      // cycle through fragments
      val fragId: Int = fragMgr.next()
      // One fragment id is drawn per call, so every bin of this geometry shares it and the next
      // geometry gets the next fragment. A bin that is not a BinXY throws a MatchError.
      baseRslt.map {
        case binXY: BinXY => BinXYF(binXY, fragId)
      }
    }
    else {
      // replicate through fragments
      baseRslt.flatMap {
        // Each bin is copied once per fragment. For example, 3 bins with numFrags 4 give 12 BinXYF
        // values.
        case binXY: BinXY => (0 until numFrags).map(j => BinXYF(binXY, j))
      }
    }
  }

  override def bin1(geometry: Geometry, time: Time): BinXYF = ???

  override def mkPolygon(bin: Bin): Polygon = ???

  override def mkPolygonFeature(bin: Bin, attributes: Array[Any] = Array.empty[Any]): Feature = {
    spcMgr.mkPolygonFeature(bin, attributes)
  }

  override def mkEnvelopeFeature(bin: Bin, attributes: Array[Any] = Array.empty[Any]): Feature = {
    spcMgr.mkEnvelopeFeature(bin, attributes)
  }

  override def mkCenterFeature(bin: Bin, attributes: Array[Any] = Array.empty[Any]): Feature = {
    spcMgr.mkCenterFeature(bin, attributes)
  }

  override def queryBinExtent(bin: Bin, extent: Envelope): Unit = {
    spcMgr.queryBinExtent(bin, extent)
  }

  override def queryBinExtent(bin: Bin, extent: Envelope2D): Unit = {
    spcMgr.queryBinExtent(bin, extent)
  }

  override def queryBinCenter(bin: Bin, center: Point): Unit = {
    spcMgr.queryBinCenter(bin, center)
  }

  override def queryBinCenter(bin: Bin, center: Point2D): Unit = {
    spcMgr.queryBinCenter(bin, center)
  }

  override def queryBinInterval(bin: Bin, interval: MutableInterval): Unit = {
    spcMgr.queryBinInterval(bin, interval)
  }

  /**
    * Cycle through 0 until numFrags
    */
  class RoundRobin(val numFrags: Int) extends Serializable {
    /**
     * Starting at -1 makes the first next() return 0.
     */
    var curFrag = -1

    /**
      * Cycle to the next fragment
      */
    def next(): Int = {
      // numFrags must be positive, because Int % 0 throws. With numFrags 3 the calls return 0, 1,
      // 2, 0. curFrag stays below numFrags, so it never overflows.
      curFrag = (curFrag + 1) % numFrags
      curFrag
    }

    /**
      * Cycle to the next fragment
      *
      * @return A range containing an element for the next fragment number
      */
    def range() = {
      next()
      // A one-element range holding the fragment just advanced to.
      curFrag to curFrag
    }
  }
}
