/*
 * Describes each Esri field type as a singleton object that carries its numeric code, its type
 * string, a Java class and a Spark SQL type. Lookup maps are built lazily from allValues on first
 * use, so only the types listed there can be found by ordinal or string. fromSparkType maps Spark
 * column types back to these field types.
 */
package com.esri.arcgis.gae

import com.esri.arcgis.gae.geometry.Geometry
import org.apache.spark.sql.types._

/**
 * Being sealed, every implementation is one of the objects below, so a match on EsriFieldType can
 * be checked for exhaustiveness.
 */
sealed trait EsriFieldType
{
  def esriTypeOrdinal: Int
  def esriTypeString: String
  def javaType: Class[_]
  def sparkType: org.apache.spark.sql.types.DataType
}

object EsriFieldType
{
  object SmallInteger extends EsriFieldType
  {
    val javaType = classOf[Short]
    val esriTypeOrdinal = 0
    val esriTypeString = "esriFieldTypeSmallInteger"
    val sparkType = ShortType
  }

  object Integer extends EsriFieldType
  {
    val javaType = classOf[Int]
    val esriTypeOrdinal = 1
    val esriTypeString = "esriFieldTypeInteger"
    val sparkType = IntegerType
  }

  object Single extends EsriFieldType
  {
    val javaType = classOf[Float]
    val esriTypeOrdinal = 2
    val esriTypeString = "esriFieldTypeSingle"
    val sparkType = FloatType
  }

  object Double extends EsriFieldType
  {
    val javaType = classOf[Double]
    val esriTypeOrdinal = 3
    val esriTypeString = "esriFieldTypeDouble"
    val sparkType = DoubleType
  }

  object String extends EsriFieldType
  {
    val javaType = classOf[String]
    val esriTypeOrdinal = 4
    val esriTypeString = "esriFieldTypeString"
    val sparkType = StringType
  }

  object Date extends EsriFieldType
  {
    val javaType = classOf[java.util.Date]
    val esriTypeOrdinal = 5
    val esriTypeString = "esriFieldTypeDate"
    val sparkType = TimestampType
  }

  object OID extends EsriFieldType
  {
    val javaType = classOf[Long]
    val esriTypeOrdinal = 6
    val esriTypeString = "esriFieldTypeOID"
    val sparkType = LongType
  }

  object Geometry extends EsriFieldType
  {
    val javaType = classOf[Geometry]
    val esriTypeOrdinal = 7
    val esriTypeString = "esriFieldTypeGeometry"
    val sparkType = ???
  }

  object Blob extends EsriFieldType
  {
    val javaType = classOf[Array[Byte]]
    val esriTypeOrdinal = 8
    val esriTypeString = "esriFieldTypeBlob"
    val sparkType = BinaryType
  }

  object Raster extends EsriFieldType
  {
    val javaType = classOf[Nothing]
    val esriTypeOrdinal = 9
    val esriTypeString = "esriFieldTypeRaster"
    val sparkType = ???
  }

  object GUID extends EsriFieldType
  {
    val javaType = ???
    val esriTypeOrdinal = 10
    val esriTypeString = "esriFieldTypeGUID"
    val sparkType = ???
  }

  object GlobalID extends EsriFieldType
  {
    val javaType = ???
    val esriTypeOrdinal = 11
    val esriTypeString = "esriFieldTypeGlobalID"
    val sparkType = ???
  }

  object XML extends EsriFieldType
  {
    val javaType = ???
    val esriTypeOrdinal = 12
    val esriTypeString = "esriFieldTypeXML"
    val sparkType = ???
  }

  object BigInteger extends EsriFieldType
  {
    val javaType = classOf[Long]
    /**
     * The ordinal -1 lies outside the 0 to 12 run of the other objects, so fromEsriType(-1)
     * resolves to BigInteger.
     */
    val esriTypeOrdinal = -1
    val esriTypeString = "esriFieldTypeBigInteger"
    val sparkType = LongType
  }

  // Field types available to the lookups below
  lazy val allValues: Seq[EsriFieldType] = Seq(
    SmallInteger,
    Integer,
    BigInteger,
    Single,
    Double,
    String,
    Date,
    OID,
    Blob
  )

  /**
   * toMap would keep only the last entry for a repeated key, so every ordinal and string in
   * allValues must stay distinct; today they are 0 to 6, 8 and -1.
   */
  private lazy val typeOrdinalToEsriFieldType = allValues.map(v => v.esriTypeOrdinal -> v).toMap
  private lazy val typeStringToEsriFieldType = allValues.map(v => v.esriTypeString -> v).toMap
  /**
   * These maps are keyed by the singleton objects themselves, so each lookup matches on object
   * identity.
   */
  private lazy val esriFieldTypeToTypeString = allValues.map(v => v -> v.esriTypeString).toMap
  private lazy val esriFieldTypeToTypeOrdinal = allValues.map(v => v -> v.esriTypeOrdinal).toMap

  /**
   * Throws NoSuchElementException for any ordinal outside allValues, for example 7 (Geometry).
   */
  def fromEsriType(ordinal: Int): EsriFieldType = typeOrdinalToEsriFieldType(ordinal)

  /**
   * Throws NoSuchElementException for any string not in allValues, for example
   * "esriFieldTypeGeometry".
   */
  def fromEsriType(typeString: String): EsriFieldType = typeStringToEsriFieldType(typeString)

  /**
   * Types outside allValues, such as Raster, throw NoSuchElementException here even though the
   * object has its own esriTypeString.
   */
  def toEsriTypeString(fieldType: EsriFieldType): String = esriFieldTypeToTypeString(fieldType)

  def toEsriTypeOrdinal(fieldType: EsriFieldType): Int = esriFieldTypeToTypeOrdinal(fieldType)

  /**
   * Any other DataType, such as BooleanType, gives None.
   */
  def fromSparkType(sparkType: DataType): Option[EsriFieldType] = {
    sparkType match {
      case StringType => Some(String)
      // Spark has no byte field type here, so ByteType widens: fromSparkType(ByteType) gives
      // SmallInteger, whose sparkType is ShortType.
      case ByteType | ShortType => Some(SmallInteger)
      case IntegerType => Some(Integer)
      // OID and BigInteger both use LongType, but a LongType column always maps to BigInteger and
      // never to OID.
      case LongType => Some(BigInteger)
      case FloatType => Some(Single)
      case DoubleType => Some(Double)
      case TimestampType => Some(Date)
      // DateType and TimestampType both give Date, and Date.sparkType is TimestampType, so a
      // DateType column comes back as TimestampType.
      case DateType => Some(Date)
      case BinaryType => Some(Blob)
      case _ => None
    }
  }
}
