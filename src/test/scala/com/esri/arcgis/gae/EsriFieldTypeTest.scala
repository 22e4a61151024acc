package com.esri.arcgis.gae

import org.apache.spark.sql.types.{BooleanType, ByteType, DateType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EsriFieldTypeTest {

  @Test
  def lookups(): Unit = {
    import EsriFieldType._
    assertEquals(Seq(0, 1, -1, 2, 3, 4, 5, 6, 8), allValues.map(toEsriTypeOrdinal))
    // Each type is found again by its ordinal and its type string, and all but OID, whose LongType
    // reads back as BigInteger, by its Spark type
    allValues.foreach { t =>
      assertEquals(t, fromEsriType(t.esriTypeOrdinal))
      assertEquals(t, fromEsriType(toEsriTypeString(t)))
      assertEquals(Some(if (t == OID) BigInteger else t), fromSparkType(t.sparkType))
    }
    assertEquals(Double, fromEsriType("esriFieldTypeDouble"))
    assertEquals((Some(SmallInteger), Some(Date)), (fromSparkType(ByteType), fromSparkType(DateType)))
    assertEquals(None, fromSparkType(BooleanType))
    assertThrows(classOf[NoSuchElementException], () => fromEsriType(7))
  }
}
