package com.esri.arcgis.gae.util

import com.esri.arcgis.gae.MissingFieldsException
import com.esri.arcgis.gae.geometry.SpatialReference
import com.esri.arcgis.gae.rdd.FeatureRDD
import org.apache.spark.sql.types.{StructField, StructType}

import scala.collection.immutable.ListMap

/**
 * Field lookups on Spark schemas. Lookups by name match the exact name; the uniqueness checks
 * ignore case, as field names of the platform do.
 */
object GPUtil {

  /**
   * Index of the field with exactly this name, or -1 when there is none.
   */
  def fieldIndex(schema: StructType, name: String): Int = schema.fieldNames.indexOf(name)

  /**
   * Indexes of the named fields, in the order of the names.
   *
   * @throws MissingFieldsException naming every field the schema lacks
   */
  def fieldIndexes(schema: StructType, names: Seq[String]): Seq[Int] = {
    val indexes = names.map(fieldIndex(schema, _)).toList
    val missing = names.zip(indexes).collect { case (name, index) if index < 0 => name }
    if (missing.nonEmpty) throw MissingFieldsException(missing.toList)
    indexes
  }

  /**
   * Index to name for each name, in the order of the names; a missing field has index -1.
   */
  def fieldIndexMap(schema: StructType, names: Seq[String]): Map[Int, String] =
    ListMap(names.map(name => fieldIndex(schema, name) -> name): _*)

  /**
   * The base name when no field has it, otherwise the first of base_1, base_2, ... that no field
   * has.
   */
  def findUniqueName(schema: StructType, base: String): String =
    uniqueName(base, schema.fieldNames.map(_.toLowerCase).toSet)

  /**
   * The schema with each field whose name an earlier field already has renamed to name_1, name_2,
   * ..., choosing a name no other field has.
   */
  def ensureAllFieldsNamesAreUnique(schema: StructType): StructType = {
    val original = schema.fieldNames.map(_.toLowerCase).toSet
    var used = Set.empty[String]
    StructType(schema.fields.map { field =>
      val lower = field.name.toLowerCase
      if (!used.contains(lower)) {
        used += lower
        field
      } else {
        val name = uniqueName(field.name, used ++ original)
        used += name.toLowerCase
        field.copy(name = name)
      }
    })
  }

  private def uniqueName(base: String, takenLowerCase: Set[String]): String = {
    if (!takenLowerCase.contains(base.toLowerCase)) base
    else Iterator.from(1).map(i => s"${base}_$i").find(name => !takenLowerCase.contains(name.toLowerCase)).get
  }

  /**
   * The features projected to the spatial reference when both it and the features' own are known
   * (unchanged when the two are equal); otherwise the features as they are.
   */
  def projectIfPossible(features: FeatureRDD, sref: Option[SpatialReference]): FeatureRDD =
    (features.metadata.sref, sref) match {
      case (Some(_), Some(to)) => features.project(to)
      case _ => features
    }
}
