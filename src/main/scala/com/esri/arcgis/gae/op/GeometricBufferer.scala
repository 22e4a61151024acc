/*
 * Turns each feature's geometry into a buffer polygon, using a fixed distance, a per-feature
 * numeric or string field, or an expression, computed either planar or geodesic. The companion's
 * apply, byField and byDistance pick one concrete subclass up front from the BufferBy case, the
 * field's data type and the geodesic flag, so later per-feature work involves no further dispatch.
 * Callers run execute per feature, which screens out null or empty geometry and then delegates to
 * the subclass's executeInternal; each outcome is either Left with the new feature or Right with a
 * MessageCode, not an exception. resultMetadata and makeFeature must agree on
 * appendBufferDistance, because the first adds the trailing BUFF_DIST column and the second fills
 * it.
 */
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.MissingFieldsException
import com.esri.arcgis.gae.geometry.Distance
import com.esri.arcgis.gae.geometry.Geometry
import com.esri.arcgis.gae.geometry.GeometryOperator
import com.esri.arcgis.gae.geometry.GeometryType
import com.esri.arcgis.gae.geometry.ImplicitSpatialReferenceOps
import com.esri.arcgis.gae.geometry.SpatialReference
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.rdd.MutableWrappedFeaturePartition
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.NumericType
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType

/**
 * Base for every buffer strategy; metadata is transient, so executeInternal in subclasses works
 * from values derived at construction, such as sref and distances, rather than from metadata
 * itself.
 */
abstract class GeometricBufferer(@transient metadata: FeatureMetadata,
                                 appendBufferDistance: Boolean) extends Serializable {
  import GeometricBufferer._

  // Runs before any subclass field initializer, so a feature set without a geometry type fails at
  // construction for every strategy.
  if (metadata.geometryType.isEmpty) {
    throw new UnsupportedOperationException("geometryType must be defined")
  }

  /**
   * Null when the metadata carries no spatial reference; subclasses hand it straight to the buffer
   * operators.
   */
  protected val sref: SpatialReference = metadata.sref.orNull

  /**
   * Null or empty input geometry is answered here without calling the subclass, so executeInternal
   * may assume a non-empty geometry.
   */
  def execute(feature: Feature): Either[Feature, MessageCode] = {
    if (Geometry.isNullOrEmpty(feature.geometry)) {
      Right(MessageCode.NullOrEmptyGeometry)
    } else {
      executeInternal(feature)
    }
  }

  /**
   * Implementations return Right with a MessageCode for per-feature problems such as bad distances
   * or empty results, so one bad row does not abort the partition.
   */
  protected def executeInternal(feature: Feature): Either[Feature, MessageCode]

  /**
   * Appends one DoubleType column at the end, named by GPUtil.findUniqueName from BUFF_DIST
   * against the existing schema, and marks the geometry type as Polygon because every buffer
   * result is a polygon.
   */
  def resultMetadata: FeatureMetadata = {
    val newSchema = if (appendBufferDistance) {
      new StructType(metadata.schema.fields :+ StructField(GPUtil.findUniqueName(metadata.schema, "BUFF_DIST"), DoubleType))
    } else {
      metadata.schema
    }
    metadata.copy(schema = newSchema, geometryType = Some(GeometryType.Polygon))
  }

  /**
   * The default drops the partition extent, since per-feature distances make the grown bounds
   * unknown; among the shown classes only StaticDistancePlanarBuffer overrides this.
   */
  def modifyPartition(partition: MutableWrappedFeaturePartition): Unit = {
    partition.extent = None
  }

  /**
   * With appendBufferDistance the attributes are copied into an array one slot longer and
   * distanceUsed goes last, matching the column order from resultMetadata; for example, 3
   * attributes give a 4-slot array with the distance at index 3. Without it only the geometry is
   * replaced.
   */
  def makeFeature(original: Feature,
                  newGeometry: Geometry,
                  distanceUsed: Double): Feature = {
    if (appendBufferDistance) {
      val newAttributes = new Array[Any](original.attributeCount + 1)
      var i = 0
      while (i < original.attributeCount) {
        newAttributes(i) = original(i)
        i += 1
      }
      newAttributes(original.attributeCount) = distanceUsed
      original.copyFeature(newAttributes, newGeometry)
    } else {
      original.withGeometry(newGeometry)
    }
  }
}

object GeometricBufferer extends Serializable {

  /**
   * Reasons a single feature yields no buffer; execute and the subclasses return these on the
   * Right side.
   */
  object MessageCode extends Enumeration {
    val NegativeOrVerySmallDistance, NegativeDistanceNonPolygon, ZeroDistance,
    NullOrEmptyDistance, InvalidDistanceField, CannotConvert, NonLinear,
    NullOrEmptyGeometry = Value
  }

  type MessageCode = MessageCode.Value

  /**
   * Sealed so the match in apply covers all three ways of giving a distance.
   */
  sealed trait BufferBy

  object BufferBy {
    case class Distance(distance: com.esri.arcgis.gae.geometry.Distance) extends BufferBy
    case class Field(fieldName: String) extends BufferBy
    case class Expression(expression: String) extends BufferBy
  }

  /**
   * Chooses the strategy class once from how the distance is given; the result is then used for
   * every feature.
   */
  def apply(bufferBy: BufferBy,
            metadata: FeatureMetadata,
            geodesic: Boolean,
            appendBufferDistance: Boolean): GeometricBufferer = {
    bufferBy match {
      case BufferBy.Distance(distance) => byDistance(metadata, distance, geodesic, appendBufferDistance)
      case BufferBy.Field(fieldName) => byField(metadata, fieldName, geodesic, appendBufferDistance)
      case BufferBy.Expression(expression) => byExpression(metadata, expression, geodesic, appendBufferDistance)
    }
  }

  /**
   * A fixed distance is converted a single time in the chosen class's constructor, in sref units
   * for planar or meters for geodesic.
   */
  def byDistance(metadata: FeatureMetadata,
                 distance: Distance,
                 geodesic: Boolean,
                 appendBufferDistance: Boolean): GeometricBufferer = {
    if (geodesic) {
      new StaticDistanceGeodesicBuffer(metadata, distance, appendBufferDistance)
    } else {
      new StaticDistancePlanarBuffer(metadata, distance, appendBufferDistance)
    }
  }

  /**
   * The field must exist, otherwise MissingFieldsException names it; numeric and string fields
   * each get a planar or geodesic class, and any other data type throws
   * InvalidBufferFieldTypeException here rather than per feature.
   */
  def byField(metadata: FeatureMetadata,
              fieldName: String,
              geodesic: Boolean,
              appendBufferDistance: Boolean): GeometricBufferer = {
    val fieldIndex = GPUtil.fieldIndex(metadata.schema, fieldName)
    if (fieldIndex < 0) {
      throw new MissingFieldsException(Seq(fieldName))
    }
    (metadata.schema(fieldIndex).dataType, geodesic) match {
      case (_: NumericType, false) =>
        new FieldBufferNumericPlanar(metadata, fieldIndex, appendBufferDistance)
      case (_: NumericType, true) =>
        new FieldBufferNumericGeodesic(metadata, fieldIndex, appendBufferDistance)
      case (_: StringType, false) =>
        new FieldBufferStringPlanar(metadata, fieldIndex, appendBufferDistance)
      case (_: StringType, true) =>
        new FieldBufferStringGeodesic(metadata, fieldIndex, appendBufferDistance)
      case (_, _) =>
        throw new InvalidBufferFieldTypeException
    }
  }

  class InvalidBufferFieldTypeException extends Exception("Invalid buffer field type")

  /**
   * Returns the concrete type; geodesic is kept and checked per feature in FieldExpressionBuffer.
   */
  def byExpression(metadata: FeatureMetadata,
                   expression: String,
                   geodesic: Boolean,
                   appendBufferDistance: Boolean): FieldExpressionBuffer = {
    new FieldExpressionBuffer(metadata, expression, geodesic, appendBufferDistance)
  }

}

class StaticDistancePlanarBuffer(@transient metadata: FeatureMetadata,
                                 @transient distance: Distance,
                                 appendBufferDistance: Boolean)
  extends GeometricBufferer(metadata, appendBufferDistance) {
  import GeometricBufferer._
  import GeometricBufferer.MessageCode._

  /**
   * Converted once into the units of the metadata's spatial reference, so every feature uses the
   * same number.
   */
  val distanceDouble: Double = distance.convertTo(metadata.sref)

  /**
   * Grows the existing extent by the distance plus the spatial reference tolerance in x and y,
   * with tolerance 0.0 when sref is null; for example, distance 10 and tolerance 0.001 inflate by
   * 10.001.
   */
  override def modifyPartition(partition: MutableWrappedFeaturePartition): Unit = {
    val tolerance = Option(sref).map(_.getTolerance).getOrElse(0.0)
    partition.extent.foreach(_.inflate(distanceDouble + tolerance, distanceDouble + tolerance))
  }

  /**
   * An empty buffer result is reported as NegativeOrVerySmallDistance rather than emitting a
   * feature with empty geometry.
   */
  override def executeInternal(feature: Feature): Either[Feature, MessageCode] = {
    val bufferedGeometry = GeometryOperator.buffer.execute(feature.geometry,
      sref,
      distanceDouble,
      null)
    if (Geometry.isNullOrEmpty(bufferedGeometry)) {
      Right(NegativeOrVerySmallDistance)
    } else {
      Left(makeFeature(feature, bufferedGeometry, distanceDouble))
    }
  }
}

class StaticDistanceGeodesicBuffer(@transient metadata: FeatureMetadata,
                                   @transient distance: Distance,
                                   appendBufferDistance: Boolean)
  extends GeometricBufferer(metadata, appendBufferDistance) {
  import GeometricBufferer._
  import GeometricBufferer.MessageCode._

  /**
   * The geodesic operator receives this value in its distance argument, so it is converted to
   * meters once here.
   */
  val distanceDouble: Double = distance.convertToMeters

  override def executeInternal(feature: Feature): Either[Feature, MessageCode] = {
    val bufferedGeometry = GeometryOperator.geodesicBuffer.execute(feature.geometry,
      sref,
      0,
      distanceDouble,
      java.lang.Double.NaN,
      false,
      null)
    if (Geometry.isNullOrEmpty(bufferedGeometry)) {
      Right(NegativeOrVerySmallDistance)
    } else {
      Left(makeFeature(feature, bufferedGeometry, distanceDouble))
    }
  }

}

/**
 * Field values are used as-is in the spatial reference's linear units, with no unit conversion,
 * which is why the constructor demands a projected reference.
 */
class FieldBufferNumericPlanar(@transient metadata: FeatureMetadata,
                               fieldIndex: Int,
                               appendBufferDistance: Boolean)
  extends GeometricBufferer(metadata, appendBufferDistance) {
  import GeometricBufferer._
  import GeometricBufferer.MessageCode._

  // Throws IllegalArgumentException at construction when the spatial reference is missing or not
  // projected.
  require(metadata.sref.exists(_.isProjected),
    "Spatial reference must be projected for planar field buffer")

  override def executeInternal(feature: Feature): Either[Feature, MessageCode] = {
    // Only boxed Float, Double, Byte, Short, Int, Long and decimals are accepted. A null gives
    // NullOrEmptyDistance and any other runtime type gives InvalidDistanceField, never an exception.
    val distanceDouble = feature(fieldIndex) match {
      // return leaves executeInternal at once, so no buffering is attempted for a null or
      // unsupported field value.
      case null => return Right(NullOrEmptyDistance)
      case distance: Float => distance.toDouble
      case distance: Double => distance
      case distance: Byte => distance.toDouble
      case distance: Short => distance.toDouble
      case distance: Int => distance.toDouble
      case distance: Long => distance.toDouble
      case distance: java.math.BigDecimal => distance.doubleValue
      case _ => return Right(InvalidDistanceField)
    }
    val bufferedGeometry = GeometryOperator.buffer.execute(feature.geometry,
      sref,
      distanceDouble,
      null)
    if (Geometry.isNullOrEmpty(bufferedGeometry)) {
      Right(NegativeOrVerySmallDistance)
    } else {
      Left(makeFeature(feature, bufferedGeometry, distanceDouble))
    }
  }

}

class FieldBufferNumericGeodesic(@transient metadata: FeatureMetadata,
                                 fieldIndex: Int,
                                 appendBufferDistance: Boolean)
  extends GeometricBufferer(metadata, appendBufferDistance) {
  import GeometricBufferer._
  import GeometricBufferer.MessageCode._

  private val isGeographic = sref.isGeographic
  /**
   * Factor applied to every field value: 1.0 for a geographic reference, otherwise the projection
   * unit's conversion factor to meters; a factor of 0.3048 turns a value of 100 into 30.48.
   */
  private val meterConversion = if (isGeographic) {
    1.0
  } else {
    sref.getUnit.getConversionFactor(com.esri.core.geometry.Unit.create(Distance.UnitCode.Meters))
  }

  override def executeInternal(feature: Feature): Either[Feature, MessageCode] = {
    // The same accepted types and message codes as the planar numeric case, but each value is
    // scaled by meterConversion, and the scaled value is what gets appended.
    val distanceMeters = feature(fieldIndex) match {
      case null => return Right(NullOrEmptyDistance)
      case distance: Float => distance.toDouble * meterConversion
      case distance: Double => distance * meterConversion
      case distance: Byte => distance.toDouble * meterConversion
      case distance: Short => distance.toDouble * meterConversion
      case distance: Int => distance.toDouble * meterConversion
      case distance: Long => distance.toDouble * meterConversion
      case distance: java.math.BigDecimal => distance.doubleValue * meterConversion
      case _ => return Right(InvalidDistanceField)
    }
    val bufferedGeometry = GeometryOperator.geodesicBuffer.execute(feature.geometry,
      sref,
      0,
      distanceMeters,
      java.lang.Double.NaN,
      false,
      null)
    if (Geometry.isNullOrEmpty(bufferedGeometry)) {
      Right(NegativeOrVerySmallDistance)
    } else {
      Left(makeFeature(feature, bufferedGeometry, distanceMeters))
    }
  }

}

class FieldBufferStringPlanar(@transient metadata: FeatureMetadata,
                              fieldIndex: Int,
                              appendBufferDistance: Boolean)
  extends GeometricBufferer(metadata, appendBufferDistance) {
  import GeometricBufferer._
  import GeometricBufferer.MessageCode._

  require(metadata.sref.exists(_.isProjected),
    "Spatial reference must be projected for planar field buffer")

  override def executeInternal(feature: Feature): Either[Feature, MessageCode] = {
    // Only strings are parsed; any Throwable from Distance parsing becomes CannotConvert, a null
    // gives NullOrEmptyDistance and any other type gives InvalidDistanceField.
    val distance = feature(fieldIndex) match {
      case null => return Right(NullOrEmptyDistance)
      case distStr: String =>
        try {
          Distance(distStr)
        } catch {
          case _: Throwable => return Right(CannotConvert)
        }
      case _ => return Right(InvalidDistanceField)
    }
    // A string with a unit must be linear, else NonLinear, and is converted into sref units; a
    // bare number is taken as already in sref units.
    val distanceDouble = if (distance.unit.isDefined) {
      if (distance.isLinear) {
        distance.convertTo(sref)
      } else {
        return Right(NonLinear)
      }
    } else {
      distance.distance
    }
    val bufferedGeometry = GeometryOperator.buffer.execute(feature.geometry,
      sref,
      distanceDouble,
      null)
    if (Geometry.isNullOrEmpty(bufferedGeometry)) {
      Right(NegativeOrVerySmallDistance)
    } else {
      Left(makeFeature(feature, bufferedGeometry, distanceDouble))
    }
  }

}

class FieldBufferStringGeodesic(@transient metadata: FeatureMetadata,
                                fieldIndex: Int,
                                appendBufferDistance: Boolean)
  extends GeometricBufferer(metadata, appendBufferDistance) {
  import GeometricBufferer._
  import GeometricBufferer.MessageCode._

  private val isGeographic = sref.isGeographic
  /**
   * Used only for strings that carry no unit; strings with a linear unit are converted by Distance
   * itself.
   */
  private val unknownToMeterConversion = if (isGeographic) {
    1.0
  } else {
    sref.getUnit.getConversionFactor(com.esri.core.geometry.Unit.create(Distance.UnitCode.Meters))
  }

  override def executeInternal(feature: Feature): Either[Feature, MessageCode] = {
    val distance = feature(fieldIndex) match {
      case null => return Right(NullOrEmptyDistance)
      case distStr: String =>
        try {
          Distance(distStr)
        } catch {
          case _: Throwable => return Right(CannotConvert)
        }
      case _ => return Right(InvalidDistanceField)
    }
    // For example, with a factor of 0.3048, "25" becomes 7.62 meters, while a string with a linear
    // unit is converted by convertToMeters and ignores the factor.
    val distanceMeters = if (distance.unit.isDefined) {
      if (distance.isLinear) {
        distance.convertToMeters
      } else {
        return Right(NonLinear)
      }
    } else {
      distance.distance * unknownToMeterConversion
    }
    val bufferedGeometry = GeometryOperator.geodesicBuffer.execute(feature.geometry,
      sref,
      0,
      distanceMeters,
      java.lang.Double.NaN,
      false,
      null)
    if (Geometry.isNullOrEmpty(bufferedGeometry)) {
      Right(NegativeOrVerySmallDistance)
    } else {
      Left(makeFeature(feature, bufferedGeometry, distanceMeters))
    }
  }

}

class FieldExpressionBuffer(@transient metadata: FeatureMetadata,
                            @transient expression: String,
                            geodesic: Boolean,
                            appendBufferDistance: Boolean)
  extends GeometricBufferer(metadata, appendBufferDistance) {
  import GeometricBufferer._
  import GeometricBufferer.MessageCode._

  /**
   * Built once from the converted feature schema; only this evaluator is needed per feature, as
   * the expression text is transient.
   */
  val expressionEval = BufferDistanceExpression(FeatureMetadata.toFeatureSchema(metadata), expression)

  override def executeInternal(feature: Feature): Either[Feature, MessageCode] = {
    // NaN from the evaluator marks an unusable distance and becomes InvalidDistanceField; any
    // other value goes unscaled to whichever operator geodesic selects.
    val distanceDouble = expressionEval.evaluate(feature)
    if (distanceDouble.isNaN) {
      return Right(InvalidDistanceField)
    }
    val bufferedGeometry = if (geodesic) {
      GeometryOperator.geodesicBuffer.execute(feature.geometry,
        sref,
        0,
        distanceDouble,
        java.lang.Double.NaN,
        false,
        null)
    } else {
      GeometryOperator.buffer.execute(feature.geometry,
        sref,
        distanceDouble,
        null)
    }
    // Same empty-result handling as the other strategies, and the evaluated value is what gets
    // appended.
    if (Geometry.isNullOrEmpty(bufferedGeometry)) {
      Right(NegativeOrVerySmallDistance)
    } else {
      Left(makeFeature(feature, bufferedGeometry, distanceDouble))
    }
  }

}
