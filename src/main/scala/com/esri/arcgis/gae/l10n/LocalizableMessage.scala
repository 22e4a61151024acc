package com.esri.arcgis.gae.l10n

import java.util.regex.Matcher

import scala.util.Failure
import scala.util.control.NonFatal

case class LocalizableMessage(resourceKey: String,
                              resourceArgs: Map[String, Any],
                              resourceBundle: java.util.ResourceBundle,
                              altCode: Option[Int]) {

  def getMessage: String = {
    try {
      val resourceString = resourceBundle.getString(resourceKey)
      format(resourceString, resourceArgs)
    } catch {
      // A missing key or a failed format yields the key followed by the arguments as name -> value
      // pairs, so non-fatal errors never escape getMessage.
      case NonFatal(e) => s"$resourceKey ${resourceArgs.mkString(",")}"
    }
  }

  // Replaces every {name} placeholder in the resource string with the matching parameter value
  private def format(resourceString: String, params: Map[String, Any]) = {
    var formattedMessage = resourceString
    params.foreach {
      case (name, value) =>
        // Placeholders with no matching argument stay as written, e.g. "{0} of {n}" with Map("0"
        // -> 3) gives "3 of {n}". The value is inserted as it reads, backslashes and $ included.
        formattedMessage = formattedMessage.replaceAll(s"\\{$name\\}", if (value == null) null else Matcher.quoteReplacement(value.toString))
    }
    formattedMessage
  }

 def asException: LocalizableException = new GenericLocalizableException(this, null)

  def asException(cause: Throwable): LocalizableException = new GenericLocalizableException(this, cause)

  def asFailure: Failure[Nothing] = Failure(new GenericLocalizableException(this, null))

  def asFailure(cause: Throwable): Failure[Nothing] = Failure(new GenericLocalizableException(this, cause))

  override def toString(): String = getMessage

}
