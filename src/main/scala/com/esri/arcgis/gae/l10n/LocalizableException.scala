package com.esri.arcgis.gae.l10n

/**
  * An `Exception` with a localizable message.
  *
  * @param localizableMessage The localizable message
  * @param cause The underlying cause if any
  */
abstract class LocalizableException(val localizableMessage: LocalizableMessage,
                                    val cause: Throwable) extends Exception(localizableMessage.getMessage, cause)

object LocalizableException extends Serializable {
  /**
   * Always matches and yields (resource key, message, cause). The cause is read through getCause
   * rather than the cause field, so it is null when none was given.
   */
  def unapply(exception: LocalizableException): Option[(String, LocalizableMessage, Throwable)] =
    Some((exception.localizableMessage.resourceKey, exception.localizableMessage, exception.getCause))
}

case class GenericLocalizableException(override val localizableMessage: LocalizableMessage,
                                       override val cause: Throwable = null) extends LocalizableException(localizableMessage, cause)
