/*
 * The message is the missing field names joined by commas; sourceName is optional.
 */
package com.esri.arcgis.gae

case class MissingFieldsException(fields: Seq[String], sourceName: Option[String] = None)
  extends Exception(fields.mkString(","))
