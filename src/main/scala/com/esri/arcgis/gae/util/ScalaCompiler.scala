/*
 * Compiles a Scala syntax tree at runtime, runs the resulting code and returns its value cast to
 * the caller's type.
 */
package com.esri.arcgis.gae.util

object ScalaCompiler {
  import scala.reflect.runtime._
  import scala.tools.reflect.ToolBox

  private lazy val toolbox = universe.runtimeMirror(getClass.getClassLoader).mkToolBox()

  /**
   * The cast to generic T is unchecked here, so a wrong T fails later where the value is used.
   */
  def compileTo[T](tree:universe.Tree): T = toolbox.compile(tree)().asInstanceOf[T]
}
