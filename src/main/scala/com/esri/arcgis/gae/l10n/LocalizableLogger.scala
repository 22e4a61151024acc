package com.esri.arcgis.gae.l10n

import org.slf4j.LoggerFactory
import reflect.ClassTag

/**
  * Localizable logger.
  */
trait LocalizableLogger {

  /**
    * Logs an error message.
    *
    * @param e Localizable exception
    */
  def error(e: => LocalizableException): Unit = error(e.localizableMessage, e.cause)
  
  /**
    * Logs a warning message.
    *
    * @param e Localizable exception
    */
  def warn(e: => LocalizableException): Unit = warn(e.localizableMessage, e.cause)
  
  /**
    * Logs an informative message.
    *
    * @param e Localizable exception
    */
  def info(e: => LocalizableException): Unit = info(e.localizableMessage, e.cause)
  
  /**
    * Logs a debugging message.
    *
    * @param e Localizable exception
    */
  def debug(e: LocalizableException): Unit = debug(e.localizableMessage, e.cause)

  /**
    * Logs an error message.
    *
    * @param message Localizable message
    * @param cause Throwable
    */
  def error(message: => LocalizableMessage, cause: Throwable = null): Unit

  /**
    * Logs a warning message.
    *
    * @param message Localizable message
    * @param cause Throwable
    */
  def warn(message: => LocalizableMessage, cause: Throwable = null): Unit

  /**
    * Logs an informative message.
    *
    * @param message Localizable message
    * @param cause Throwable
    */
  def info(message: => LocalizableMessage, cause: Throwable = null): Unit

  /**
    * Logs a debugging message.
    *
    * @param message Localizable message
    * @param cause Throwable
    */
  def debug(message: => LocalizableMessage, cause: Throwable = null): Unit

  /**
    * Logs a debugging message.
    *
    * @param text Localized text
    */
  def debug(text: => String): Unit

}

object LocalizableLogger {

  /**
    * Creates localizable logger for given class.
    *
    * @param className Class name
    * @return Localizable logger
    */
  def forClass(className: String): LocalizableLogger = {
    new SLF4JLocalizableLogger(LoggerFactory.getLogger(className))
  }

  /**
    * Creates localizable logger for given class.
    *
    * @param runtimeClass Runtime class
    * @return Localizable logger
    */
  def forClass(runtimeClass: Class[_]): LocalizableLogger = {
    new SLF4JLocalizableLogger(LoggerFactory.getLogger(runtimeClass))
  }

  /**
    * Creates localizable logger for given class.
    *
    * @tparam T Class
    * @return Localizable logger
    */
  def forClass[T](implicit tag: ClassTag[T]): LocalizableLogger = {
    // Uses the erased runtime class, so forClass[List[Int]] and forClass[List[String]] return
    // loggers with the same name.
    forClass(tag.runtimeClass)
  }

}

class SLF4JLocalizableLogger(impl: org.slf4j.Logger) extends LocalizableLogger {

  /**
   * The by-name message is only built when error logging is enabled, so disabled levels cost no
   * localization. The cause defaults to null from the trait.
   */
  override def error(localizableMessage: => LocalizableMessage, cause: Throwable): Unit = {
    if (impl.isErrorEnabled) {
      // Stored once so the by-name message is not localized a second time for the debug line
      // below.
      val localizedMessage = localizableMessage.getMessage
      impl.error(localizedMessage)
      // When cause is provided, add its stack trace to debug level
      if (cause != null) {
        // The stack trace appears only when debug is also enabled. The error line itself never
        // carries the cause.
        impl.debug(localizedMessage, cause)
      }
    }
  }

  override def warn(localizableMessage: => LocalizableMessage, cause: Throwable): Unit = {
    if (impl.isWarnEnabled) {
      val localizedMessage = localizableMessage.getMessage
      impl.warn(localizedMessage)
      // When cause is provided, add its stack trace to debug level
      if (cause != null) {
        impl.debug(localizedMessage, cause)
      }
    }
  }

  override def info(localizableMessage: => LocalizableMessage, cause: Throwable): Unit = {
    if (impl.isInfoEnabled) {
      val localizedMessage = localizableMessage.getMessage
      impl.info(localizedMessage)
      // When cause is provided, add its stack trace to debug level
      if (cause != null) {
        impl.debug(localizedMessage, cause)
      }
    }
  }

  override def debug(localizableMessage: => LocalizableMessage, cause: Throwable): Unit = {
    if (impl.isDebugEnabled) {
      val localizedMessage = localizableMessage.getMessage
      // With a cause, the same text is logged twice at debug level: first plain, then with the
      // stack trace.
      impl.debug(localizedMessage)
      // When cause is provided, add its stack trace to debug level
      if (cause != null) {
        impl.debug(localizedMessage, cause)
      }
    }
  }

  /**
   * The by-name text is never evaluated when debug is disabled.
   */
  override def debug(text: => String): Unit = if (impl.isDebugEnabled) impl.debug(text)

}
