package com.esri.arcgis.gae.geometry

import com.esotericsoftware.kryo.{Kryo, KryoException, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import com.esri.core.geometry.MultiVertexGeometry

/**
 * Kryo serializer of geometries, in a compact binary form built from the public geometry API.
 *
 * Every geometry is written as a one-byte kind code followed by its coordinates:
 *  - Point: empty flag, then x and y;
 *  - Line: start x, start y, end x, end y;
 *  - Envelope: empty flag, then xmin, ymin, xmax, ymax;
 *  - MultiPoint: vertex count, then x and y of each vertex;
 *  - Polyline, Polygon: path count, then for each path its vertex count and the x and y of each
 *    vertex (polygon rings are closed implicitly, so the closing vertex is not written).
 *
 * A serializer made for one kind reads and writes only that kind; one made for `GeometryType.Unknown`
 * handles every kind, using the kind code to pick the class to create.
 *
 * @param geometryType the kind this serializer is registered for, or Unknown for any kind
 */
class GeometryKryoSerializer(val geometryType: GeometryType) extends Serializer[Geometry] {

  import GeometryKryoSerializer._

  override def write(kryo: Kryo, output: Output, geometry: Geometry): scala.Unit = {
    val kind = geometry.getType
    checkKind(kind)
    output.writeByte(kindCode(kind))
    geometry match {
      case point: Point =>
        output.writeBoolean(point.isEmpty)
        if (!point.isEmpty) {
          output.writeDouble(point.getX)
          output.writeDouble(point.getY)
        }
      case line: Line =>
        output.writeDouble(line.getStartX)
        output.writeDouble(line.getStartY)
        output.writeDouble(line.getEndX)
        output.writeDouble(line.getEndY)
      case envelope: Envelope =>
        output.writeBoolean(envelope.isEmpty)
        if (!envelope.isEmpty) {
          output.writeDouble(envelope.getXMin)
          output.writeDouble(envelope.getYMin)
          output.writeDouble(envelope.getXMax)
          output.writeDouble(envelope.getYMax)
        }
      case multiPoint: MultiPoint =>
        writeVertices(output, multiPoint, 0, multiPoint.getPointCount)
      case multiPath: MultiPath =>
        val pathCount = multiPath.getPathCount
        output.writeVarInt(pathCount, true)
        var p = 0
        while (p < pathCount) {
          writeVertices(output, multiPath, multiPath.getPathStart(p), multiPath.getPathEnd(p))
          p += 1
        }
      case other =>
        throw new KryoException(s"Cannot serialize geometry of ${other.getClass.getName}")
    }
  }

  override def read(kryo: Kryo, input: Input, clazz: Class[Geometry]): Geometry = {
    val kind = codeKind(input.readByte())
    checkKind(kind)
    kind match {
      case GeometryType.Point =>
        if (input.readBoolean()) Point()
        else Point(input.readDouble(), input.readDouble())
      case GeometryType.Line =>
        new Line(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble())
      case GeometryType.Envelope =>
        if (input.readBoolean()) Envelope()
        else Envelope(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble())
      case GeometryType.MultiPoint =>
        val multiPoint = new MultiPoint()
        val count = input.readVarInt(true)
        var i = 0
        while (i < count) {
          multiPoint.add(input.readDouble(), input.readDouble())
          i += 1
        }
        multiPoint
      case GeometryType.Polyline =>
        readPaths(input, new Polyline())
      case GeometryType.Polygon =>
        readPaths(input, new Polygon())
      case other =>
        throw new KryoException(s"Cannot deserialize geometry of type $other")
    }
  }

  /**
   * A deep copy, for Kryo's copy support.
   */
  override def copy(kryo: Kryo, original: Geometry): Geometry = original.copy()

  private def checkKind(kind: GeometryType): scala.Unit = {
    if (geometryType != GeometryType.Unknown && kind != geometryType) {
      throw new KryoException(s"Serializer for $geometryType cannot handle a geometry of type $kind")
    }
  }
}

object GeometryKryoSerializer {

  def apply(geometryType: GeometryType): GeometryKryoSerializer = new GeometryKryoSerializer(geometryType)

  // Kind codes of the binary form; fixed, so that they do not depend on the order of any enum.
  private val kindCodes: Seq[(GeometryType, Byte)] = Seq(
    GeometryType.Point -> 1,
    GeometryType.Line -> 2,
    GeometryType.Envelope -> 3,
    GeometryType.MultiPoint -> 4,
    GeometryType.Polyline -> 5,
    GeometryType.Polygon -> 6
  ).map { case (kind, code) => (kind, code.toByte) }

  private val codeOfKind: Map[GeometryType, Byte] = kindCodes.toMap

  private val kindOfCode: Map[Byte, GeometryType] = kindCodes.map(_.swap).toMap

  private def kindCode(kind: GeometryType): Byte =
    codeOfKind.getOrElse(kind, throw new KryoException(s"Cannot serialize geometry of type $kind"))

  private def codeKind(code: Byte): GeometryType =
    kindOfCode.getOrElse(code, throw new KryoException(s"Unknown geometry kind code $code"))

  private def writeVertices(output: Output, geometry: MultiVertexGeometry, start: Int, end: Int): scala.Unit = {
    output.writeVarInt(end - start, true)
    val pt = new Point2D()
    var i = start
    while (i < end) {
      geometry.getXY(i, pt)
      output.writeDouble(pt.x)
      output.writeDouble(pt.y)
      i += 1
    }
  }

  private def readPaths[T <: MultiPath](input: Input, multiPath: T): T = {
    val pathCount = input.readVarInt(true)
    var p = 0
    while (p < pathCount) {
      val count = input.readVarInt(true)
      var i = 0
      while (i < count) {
        val x = input.readDouble()
        val y = input.readDouble()
        if (i == 0) multiPath.startPath(x, y) else multiPath.lineTo(x, y)
        i += 1
      }
      p += 1
    }
    multiPath
  }
}
