/*
 * Builds LocalizableMessage values that share one resource bundle, found by location and locale.
 * Shorter overloads supply an empty argument map or no alternate code.
 */
package com.esri.arcgis.gae.l10n

import java.util.{Locale, ResourceBundle}

class LocalizableMessages(resourceLocation: String, locale: Locale = Locale.getDefault) {

  /**
   * Lazy, so the bundle is looked up on the first message built, not at construction; a missing
   * bundle throws then.
   */
  lazy val resources = ResourceBundle.getBundle(resourceLocation, locale)

  def apply(resourceKey: String, resourceArgs: => Map[String, Any], altCode: Option[Int]): LocalizableMessage =
    LocalizableMessage(resourceKey, resourceArgs, resources, altCode)

  def apply(resourceKey: String, resourceArgs: => Map[String, Any]): LocalizableMessage =
    LocalizableMessage(resourceKey, resourceArgs, resources, None)

  def apply(resourceKey: String, altCode: Option[Int]): LocalizableMessage =
    LocalizableMessage(resourceKey, Map.empty, resources, altCode)

  def apply(resourceKey: String): LocalizableMessage =
    LocalizableMessage(resourceKey, Map.empty, resources, None)

  // Positional arguments are keyed by their index, so they fill {0}, {1}, ...
  def apply(resourceKey: String, resourceArgs: Seq[Any], altCode: Option[Int] = None): LocalizableMessage =
    // For example, Seq("a", 7) becomes Map("0" -> "a", "1" -> 7).
    LocalizableMessage(resourceKey, resourceArgs.zipWithIndex.map(x => (x._2.toString, x._1)).toMap, resources, altCode)

}
