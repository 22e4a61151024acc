/*
 * Describes a cube variable by data type, dimensionality, output name and parents, printed as its
 * uppercased name.
 */
package com.esri.arcgis.gae.op.cube

trait CubeVariable {

  def dataType: CubeDataType

  def dimensionality: CubeDimensionality

  def outputSchemaName: String

  def parents: Seq[CubeVariable]

  override def toString() = outputSchemaName.toUpperCase
}
