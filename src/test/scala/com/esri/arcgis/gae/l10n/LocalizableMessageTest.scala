/*
 * Checks that arguments filled into a bundle message with named placeholders keep backslashes and
 * dollar signs exactly as written.
 */
package com.esri.arcgis.gae.l10n

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LocalizableMessageTest {

  private val bundle = new java.util.ListResourceBundle {
    override def getContents: Array[Array[AnyRef]] = Array(Array("saved", "Saved {path} for {price}"))
  }

  @Test
  def argumentsAreInsertedAsWritten(): Unit = {
    val message = LocalizableMessage("saved", Map("path" -> "C:\\data\\out", "price" -> "$5"), bundle, None)
    assertEquals("Saved C:\\data\\out for $5", message.getMessage)
  }
}
