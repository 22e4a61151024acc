package com.esri.arcgis.gae

import org.apache.spark.sql.types.{ByteType, DateType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EsriFieldTypeTest {

  @Test
  def lookups(): Unit = {
    import EsriFieldType._
    assertEquals(Seq(0, 1, -1, 2, 3, 4, 5, 8), allValues.map(toEsriTypeOrdinal))
    // Each type is found again by its ordinal, its type string and its Spark type
    allValues.foreach { t =>
      assertEquals(t, fromEsriType(t.esriTypeOrdinal))
      assertEquals(t, fromEsriType(toEsriTypeString(t)))
      assertEquals(Some(t), fromSparkType(t.sparkType))
    }
    assertEquals(Double, fromEsriType("esriFieldTypeDouble"))
    assertEquals((Some(SmallInteger), Some(Date)), (fromSparkType(ByteType), fromSparkType(DateType)))
    assertThrows(classOf[NoSuchElementException], () => fromEsriType(OID.esriTypeOrdinal))
  }
}
